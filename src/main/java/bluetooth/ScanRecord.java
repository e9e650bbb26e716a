package bluetooth;

import android.os.ParcelUuid;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Parses a raw advertising payload into flags, service UUIDs, service data, name and manufacturer
 * data. Any parse exception nulls serviceUuids and manufacturerData.
 */
public class ScanRecord {
    public byte[] rawData;
    public List<ParcelUuid> serviceUuids;
    public Map<ParcelUuid, byte[]> serviceData;
    public String deviceName;
    public int flags = -1;
    public List<byte[]> manufacturerData = new ArrayList();

    public ScanRecord(byte[] bArr) {
            this(bArr, -1);
    }

    // Walks the advertising structures: one length byte, one type byte, then the data.
    public final void parse(byte[] bArr, int i) {
        this.serviceUuids = new ArrayList();
        try {
            int i2 = 0;
            while (i2 < bArr.length) {
                int i3 = i2 + 1;
                // A zero length byte ends the payload, so trailing padding is not read as
                // structures.
                int i4 = bArr[i2] & 255;
                if (i4 == 0) {
                    break;
                }
                // The length counts the type byte, so the data that follows is one byte shorter.
                int i5 = i4 - 1;
                i2 = i3 + 1;
                int b = bArr[i3] & 255;
                int i6 = 4;
                // Types 22, 32 and 33 are service data carrying a 2-, 4- or 16-byte UUID prefix,
                // chosen below.
                if (!(b == 22 || b == 32 || b == 33)) {
                    if (b != 254) {
                        if (b != 255) {
                            switch (b) {
                                case 1:
                                    this.flags = bArr[i2] & 255;
                                    break;
                                case 2:
                                case 3:
                                    parseUuids(bArr, i2, i5, 2, this.serviceUuids);
                                    break;
                                case 4:
                                case 5:
                                    parseUuids(bArr, i2, i5, 4, this.serviceUuids);
                                    break;
                                case 6:
                                case 7:
                                    parseUuids(bArr, i2, i5, 16, this.serviceUuids);
                                    break;
                                case 8:
                                case 9:
                                    this.deviceName = new String(copyRange(bArr, i2, i5));
                                    break;
                            }
                        } else if (i == -1) {
                            byte[] copyRange = copyRange(bArr, i2, i5);
                            this.manufacturerData.add(copyRange);
                        } else if ((((bArr[i2 + 1] & 255) << 8) + (bArr[i2] & 255)) == i) {
                            // Little-endian manufacturer id matches the requested one
                            byte[] copyRange2 = copyRange(bArr, i2, i5);
                            this.manufacturerData.add(copyRange2);
                        }
                    } else {
                        this.rawData = copyRange(bArr, i2, i5);
                    }
                } else {
                    if (b == 32) {
                        i6 = 4;
                    } else if (b != 33) {
                        i6 = 2;
                    } else {
                        i6 = 16;
                    }
                    ParcelUuid uuid = BleUuidParser.parseUuidFrom(copyRange(bArr, i2, i6));
                    // Service data is what follows the UUID prefix, e.g. 7 data bytes with a
                    // 2-byte UUID leave 5.
                    byte[] copyRange3 = copyRange(bArr, i2 + i6, i5 - i6);
                    if (this.serviceData == null) {
                        this.serviceData = new HashMap();
                    }
                    this.serviceData.put(uuid, copyRange3);
                }
                i2 += i5;
            }
            List<ParcelUuid> list = this.serviceUuids;
            // An empty UUID list becomes null, so callers see null both for none and for a failed
            // parse.
            if (list != null && list.isEmpty()) {
                this.serviceUuids = null;
            }
        } catch (Exception e) {
            this.serviceUuids = null;
            this.manufacturerData = null;
            e.printStackTrace();
        }
    }

    public static byte[] copyRange(byte[] bArr, int i, int i2) {
        byte[] bArr2 = new byte[i2];
        System.arraycopy(bArr, i, bArr2, 0, i2);
        return bArr2;
    }

    /**
     * Reads i2 bytes as UUIDs of i3 bytes each and returns the index after the last one; a length
     * that is not a multiple of i3 reads past it.
     */
    public static int parseUuids(byte[] bArr, int i, int i2, int i3, List<ParcelUuid> list) {
        while (i2 > 0) {
            list.add(BleUuidParser.parseUuidFrom(copyRange(bArr, i, i3)));
            i2 -= i3;
            i += i3;
        }
        return i;
    }

    public List<byte[]> getManufacturerData() {
        return this.manufacturerData;
    }

    public List<ParcelUuid> getServiceUuids() {
        return this.serviceUuids;
    }

    public ScanRecord(byte[] bArr, int i) {
        parse(bArr,i);
    }
}
