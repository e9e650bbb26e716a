/*
 * Static converters from byte arrays to hex text, UTF-8 text and a colon-separated address string.
 */
package bluetooth;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public class HexUtils {
    /**
     * Same output as bytesToHex, with a space after each byte, the last one included: {0x01,
     * (byte) 0xAB} gives "01 ab ".
     */
    public static String bytesToHexWithSpaces(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            // Masking keeps negative bytes in 0..255, so (byte) 0xAB gives "ab" and not
            // "ffffffab"; values below 16 are padded with a "0".
            int ib = b & 0xFF;
            String hex = intToHex(ib);
            if (hex.length() == 1) {
                result.append("0").append(hex);
            } else {
                result.append(hex);
            }

            result.append(" ");
        }
        return result.toString();
    }

    public static String bytesToHex(final byte[] bytes) {
        if (bytes == null) {
            return "";
        }

        StringBuilder result = new StringBuilder();
        for (byte b : bytes) {
            int ib = b & 0xFF;
            String hex = intToHex(ib);
            if (hex.length() == 1) {
                result.append("0").append(hex);
            } else {
                result.append(hex);
            }

        }
        return result.toString();
    }

    public static String intToHex(int value) {
        return Integer.toHexString(value);
    }

    /**
     * Returns null for null or empty input, since bytesToHex gives "" for both; otherwise the
     * result is the input bytes decoded as UTF-8.
     */
    public static String hexToString(byte[] bytes) {
        String hex = bytesToHex(bytes);
        if (hex == null || hex.equals("")) {
            return null;
        }
        hex = hex.toUpperCase();
        ByteBuffer buff = ByteBuffer.allocate(hex.length() / 2);
        for (int i = 0; i < hex.length(); i += 2) {
            buff.put((byte) Integer.parseInt(hex.substring(i, i + 2), 16));
        }
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * bytes must not be null. Bytes come out in reverse order, two uppercase hex digits each,
     * joined by colons: {0x11, 0x22, 0x33} gives "33:22:11". An empty array gives "". %02X on a
     * negative byte prints its unsigned value, so (byte) 0xAB gives "AB".
     */
    public static String bytesToMacAddress(byte[] bytes) {
        StringBuilder result = new StringBuilder();
        for (int i = bytes.length - 1; i >= 0; i--) {
            String macAddress;
            if (i != 0) {
                macAddress = String.format("%02X", bytes[i]);
                result.append(macAddress.toUpperCase());
                result.append(":");
            } else {
                macAddress = String.format("%02X", bytes[i]);
                result.append(macAddress.toUpperCase());
            }
        }
        return String.valueOf(result);
    }
}
