/*
 * Shared helper that turns bytes into lowercase hex or text and formats whole numbers with leading
 * zeros. It is created lazily as a single instance.
 */
package bluetooth;

import java.text.DecimalFormat;

public class ByteFormatter {
    public static ByteFormatter instance;

    public static ByteFormatter getInstance() {
        if (instance == null) {
            synchronized (ByteFormatter.class) {
                if (instance == null) {
                    instance = new ByteFormatter();
                }
            }
        }
        return instance;
    }

    /**
     * Each byte becomes two lowercase hex digits and a space, including after the last byte:
     * {0x0A, (byte) 0xFF} gives "0a ff ". Null input gives "".
     */
    public String bytesToHexSpaced(byte[] bt) {
        String strDIN = "";
        String strTmp;
        if (null == bt) {
            return "";
        }

        for (byte b : bt) {
            // Masking with 0xFF keeps a negative byte such as -1 as 255 ("ff"); without it
            // toHexString would give "ffffffff".
            strTmp = toHex(b & 0xFF);
            if (strTmp.length() == 1) {
                strDIN += "0";
                strDIN += strTmp + " ";
            } else
                strDIN += strTmp + " ";
        }
        return strDIN;
    }

    public String bytesToString(byte[] data) {
        if (data == null) {
            return "";
        }

        // Decodes with the platform default charset.
        return new String(data);
    }

    public String toHex(int data) {
        return Integer.toHexString(data);
    }

    /**
     * decimal sets the minimum number of digits, not fraction digits: formatNumber(7, 3) builds
     * pattern "000" and gives "007". A decimal of zero or less gives plain String.valueOf.
     */
    public String formatNumber(long value, int decimal) {
        if (decimal > 0) {
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < decimal; i++) {
                builder.append("0");
            }
            DecimalFormat decimalFormat = new DecimalFormat(builder.toString());
            return decimalFormat.format(value).replaceAll(",", ".");
        }
        return String.valueOf(value);
    }

}
