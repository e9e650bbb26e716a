/*
 * Builds byte payloads from the current local date and time and from integers. getDateFields
 * splits a timestamp into calendar fields, encodeFields packs them one byte each with the year
 * stored as an offset from 2000, and intToLittleEndianBytes packs an int low byte first.
 */
package bluetooth;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class TimeBytesEncoder {
    public static TimeBytesEncoder instance;

    public static TimeBytesEncoder getInstance() {
        if (instance == null) {
            synchronized (TimeBytesEncoder.class) {
                if (instance == null) {
                    instance = new TimeBytesEncoder();
                }
            }
        }

        return instance;
    }

    /**
     * Each field is cast to one byte, so values above 255 wrap: year 2300 gives 300, which is
     * stored as 44. An empty list gives an empty array.
     */
    public byte[] encodeFields(List<Integer> fields) {

        byte[] timeBytes = new byte[fields.size()];
        for (int i = 0; i < fields.size(); i++) {
            if (i == 0) {
                // The year is sent as an offset from 2000
                timeBytes[0] = (byte) (fields.get(0) - 2000);
            } else {
                timeBytes[i] = (byte) ((int) fields.get(i));
            }
        }

        return timeBytes;
    }

    public List<Integer> currentDateFields() {
        long timestamp = System.currentTimeMillis();
        return getDateFields(timestamp, true);
    }

    /**
     * Fields use the default time zone: year, month 1-12 (Calendar months start at 0), day of
     * month, hour 0-23, minute, and second only when isSec is true.
     */
    public List<Integer> getDateFields(long timestamp, boolean isSec) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int hour_current = calendar.get(Calendar.HOUR_OF_DAY);
        int minute_current = calendar.get(Calendar.MINUTE);
        int second_current = calendar.get(Calendar.SECOND);
        final List<Integer> fields = new ArrayList<>();
        fields.add(year);
        fields.add(month);
        fields.add(day);
        fields.add(hour_current);
        fields.add(minute_current);
        if (isSec) {
            fields.add(second_current);
        }

        return fields;
    }

    /**
     * 0x12345678 gives {0x78, 0x56, 0x34, 0x12}. Each shifted value is masked to eight bits, so -1
     * gives four 0xFF bytes.
     */
    public byte[] intToLittleEndianBytes(int intValue) {
        return new byte[] { (byte) ((intValue) & 0xFF), (byte) ((intValue >> 8) & 0xFF),
                (byte) ((intValue >> 16) & 0xFF), (byte) ((intValue >> 24) & 0xFF) };
    }
}
