/*
 * Checks DitherEncoder format 2 with alpha on a one-row, four-pixel bitmap. After a four-byte
 * prefix, each pixel must be its RGB565 value, high byte first, followed by its alpha byte.
 */
package app.print.support;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DitherEncoderTest {

    @Test
    public void rgb565BigEndianWithAlphaWritesEachPixelsAlpha() {
        int[] colors = {Color.RED, Color.GREEN, Color.BLUE, Color.WHITE};
        Bitmap bitmap = Bitmap.createBitmap(colors, colors.length, 1, Bitmap.Config.ARGB_8888);
        DitherEncoder encoder = new DitherEncoder();
        assertTrue(encoder.loadBitmap(bitmap));

        byte[] out = encoder.encode(2, true);

        // The first four bytes are skipped and not checked.
        byte[] pixels = new byte[out.length - 4];
        System.arraycopy(out, 4, pixels, 0, pixels.length);
        // Red is F800, green 07E0, blue 001F and white FFFF, each followed by an opaque alpha of
        // FF.
        assertArrayEquals(new byte[]{(byte) 0xF8, 0x00, (byte) 0xFF, 0x07, (byte) 0xE0, (byte) 0xFF,
                0x00, 0x1F, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF}, pixels);
    }
}
