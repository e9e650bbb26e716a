package bluetooth;

import static org.junit.Assert.assertArrayEquals;

import java.util.Calendar;

import org.junit.Test;

public class TimeBytesEncoderTest {

    @Test
    public void encodesDateFieldsAndIntegers() {
        Calendar calendar = Calendar.getInstance();
        calendar.clear();
        calendar.set(2024, Calendar.MARCH, 5, 6, 7, 8);
        TimeBytesEncoder encoder = TimeBytesEncoder.getInstance();

        assertArrayEquals(new byte[] { 24, 3, 5, 6, 7, 8 },
                encoder.encodeFields(encoder.getDateFields(calendar.getTimeInMillis(), true)));
        assertArrayEquals(new byte[] { 24, 3, 5, 6, 7 },
                encoder.encodeFields(encoder.getDateFields(calendar.getTimeInMillis(), false)));
        assertArrayEquals(new byte[] { 4, 3, 2, 1 }, encoder.intToLittleEndianBytes(0x01020304));
    }
}
