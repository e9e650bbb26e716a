/*
 * Parses a Bluetooth LE advertising payload into flags, a device name, service UUIDs, service
 * data, manufacturer data and a raw block for type 254. The payload is read structure by structure
 * as described in parse. A manufacturer id, when one is given, keeps only the manufacturer entries
 * whose first two bytes match it. Any read past the end of the array is caught: the UUID and
 * manufacturer lists become null, while fields set before the failure keep their values.
 */
package bluetooth;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanRecord {
    public byte[] rawData;
    public List<ParcelUuid> serviceUuids;
    public Map<ParcelUuid, byte[]> serviceData;
    public String deviceName;
    /**
     * Stays -1 when no flags structure (type 1) is present.
     */
    public int flags = -1;
    public List<byte[]> manufacturerData = new ArrayList();

    public ScanRecord(byte[] data) {
            this(data, -1);
    }

    // Walks the advertising structures: one length byte, one type byte, then the data.
    public final void parse(byte[] data, int manufacturerId) {
        this.serviceUuids = new ArrayList();
        try {
            int pos = 0;
            // Example: {0x02, 0x01, 0x06, ...} gives length 2 and type 1 at index 1. flags becomes
            // 6 from index 2, then pos moves to 2 + (2 - 1) = 3, the next length byte.
            while (pos < data.length) {
                int typePos = pos + 1;
                int length = data[pos] & 255;
                // A zero length byte ends parsing, so zero padding after the last structure is
                // skipped.
                if (length == 0) {
                    break;
                }
                // The length byte counts the type byte, so the data is one byte shorter.
                int dataLength = length - 1;
                pos = typePos + 1;
                int type = data[typePos] & 255;
                int uuidLength = 4;
                if (!(type == 22 || type == 32 || type == 33)) {
                    if (type != 254) {
                        if (type != 255) {
                            switch (type) {
                                // Flags read a single byte at pos and ignore any further data
                                // bytes in the structure.
                                case 1:
                                    this.flags = data[pos] & 255;
                                    break;
                                case 2:
                                case 3:
                                    // Types 2/3, 4/5 and 6/7 are the standard 16-, 32- and 128-bit
                                    // service UUID lists, read as 2-, 4- and 16-byte entries.
                                    parseUuids(data, pos, dataLength, 2, this.serviceUuids);
                                    break;
                                case 4:
                                case 5:
                                    parseUuids(data, pos, dataLength, 4, this.serviceUuids);
                                    break;
                                case 6:
                                case 7:
                                    parseUuids(data, pos, dataLength, 16, this.serviceUuids);
                                    break;
                                case 8:
                                case 9:
                                    // Types 8 and 9 are the shortened and complete local name; the
                                    // bytes are decoded with the platform default charset, and a
                                    // later name structure replaces an earlier one.
                                    this.deviceName = new String(copyRange(data, pos, dataLength));
                                    break;
                            }
                        } else if (manufacturerId == -1) {
                            this.manufacturerData.add(copyRange(data, pos, dataLength));
                        } else if ((((data[pos + 1] & 255) << 8) + (data[pos] & 255)) == manufacturerId) {
                            // Little-endian manufacturer id matches the requested one
                            this.manufacturerData.add(copyRange(data, pos, dataLength));
                        }
                    } else {
                        this.rawData = copyRange(data, pos, dataLength);
                    }
                } else {
                    // Service data types: 32 takes a 4-byte UUID, 33 a 16-byte UUID, and 22 a
                    // 2-byte UUID. The bytes after the UUID become the value stored under that
                    // UUID.
                    if (type == 32) {
                        uuidLength = 4;
                    } else if (type != 33) {
                        uuidLength = 2;
                    } else {
                        uuidLength = 16;
                    }
                    ParcelUuid uuid = BleUuidParser.parseUuidFrom(copyRange(data, pos, uuidLength));
                    byte[] serviceBytes = copyRange(data, pos + uuidLength, dataLength - uuidLength);
                    if (this.serviceData == null) {
                        this.serviceData = new HashMap();
                    }
                    // A repeated UUID overwrites the earlier service data, because values are
                    // stored in a map keyed by UUID.
                    this.serviceData.put(uuid, serviceBytes);
                }
                pos += dataLength;
            }
            // An empty UUID list becomes null, so callers see null both when no UUIDs were
            // advertised and after a parse failure.
            if (this.serviceUuids != null && this.serviceUuids.isEmpty()) {
                this.serviceUuids = null;
            }
        } catch (Exception e) {
            this.serviceUuids = null;
            this.manufacturerData = null;
            e.printStackTrace();
        }
    }

    /**
     * Throws if offset + length runs past src, or if length is negative; parse relies on that to
     * reach its catch block.
     */
    public static byte[] copyRange(byte[] src, int offset, int length) {
        byte[] copy = new byte[length];
        System.arraycopy(src, offset, copy, 0, length);
        return copy;
    }

    /**
     * Reads length bytes as UUIDs of uuidLength bytes each and returns the index after the last
     * one; a length that is not a multiple of uuidLength reads past it.
     */
    public static int parseUuids(byte[] data, int offset, int length, int uuidLength, List<ParcelUuid> out) {
        while (length > 0) {
            out.add(BleUuidParser.parseUuidFrom(copyRange(data, offset, uuidLength)));
            length -= uuidLength;
            offset += uuidLength;
        }
        return offset;
    }

    /**
     * May be null after a parse failure, even though the field starts as an empty list.
     */
    public List<byte[]> getManufacturerData() {
        return this.manufacturerData;
    }

    public List<ParcelUuid> getServiceUuids() {
        return this.serviceUuids;
    }

    public ScanRecord(byte[] data, int manufacturerId) {
        parse(data,manufacturerId);
    }
}
