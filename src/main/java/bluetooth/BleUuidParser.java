/*
 * Reads an advertised service UUID from its raw bytes: 16 bytes are reversed into a full UUID,
 * while 2 or 4 bytes form a number placed in the top half of the base UUID.
 */
package bluetooth;

import android.os.ParcelUuid;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.UUID;

/**
 * Turns the little-endian 16-, 32- or 128-bit UUID of an advertising record into a ParcelUuid;
 * the short forms are offsets into the Bluetooth base UUID.
 */
public class BleUuidParser {
    private static final UUID BASE_UUID = UUID.fromString("00000000-0000-1000-8000-00805F9B34FB");

    public static ParcelUuid parseUuidFrom(byte[] uuidBytes) {
        if (uuidBytes == null) {
            throw new IllegalArgumentException("uuidBytes cannot be null");
        }
        int length = uuidBytes.length;
        if (length != 2 && length != 4 && length != 16) {
            throw new IllegalArgumentException("uuidBytes length invalid - " + length);
        }
        if (length == 16) {
            ByteBuffer buf = ByteBuffer.wrap(uuidBytes).order(ByteOrder.LITTLE_ENDIAN);
            // The bytes are little-endian, so the first eight give the low half of the UUID and
            // the last eight the high half.
            long lsb = buf.getLong(0);
            long msb = buf.getLong(8);
            return new ParcelUuid(new UUID(msb, lsb));
        }
        long shortUuid = (uuidBytes[0] & 0xFF) | ((uuidBytes[1] & 0xFF) << 8);
        if (length == 4) {
            // The long casts keep byte 3 from sign-extending: as an int, 0x80 << 24 would be
            // negative.
            shortUuid |= ((long) (uuidBytes[2] & 0xFF) << 16) | ((long) (uuidBytes[3] & 0xFF) << 24);
        }
        // Example: bytes 0D 18 give 0x180D, which shifted by 32 lands in the first group, giving
        // 0000180D-0000-1000-8000-00805F9B34FB.
        long msb = BASE_UUID.getMostSignificantBits() + (shortUuid << 32);
        return new ParcelUuid(new UUID(msb, BASE_UUID.getLeastSignificantBits()));
    }
}
