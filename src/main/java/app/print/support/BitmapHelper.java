/*
 * Turns a line of text into print data. renderText trims the text with fitText, paints it bold and
 * white on a black bitmap from createSolidBitmap, and toBmpBytes packs such a bitmap into an
 * 18-byte header followed by rows of one bit per pixel. Each call reads DeviceManagerState again,
 * using defaultBfaCode as the text size, defaultFlags as the width limit and defaultMode as the
 * bitmap height.
 */
package app.print.support;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

public class BitmapHelper {

    /***
     * 用颜色值创建一个纯色的图片
     * @return Bitmap
     */
    public static Bitmap createSolidBitmap(int color, int width, int height) {
        // ARGB_8888 is the only config that toBmpBytes accepts, so bitmaps made here can always be
        // packed.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);// 用位图创建一个bitmap
        Canvas canvas = new Canvas(bitmap);// 用位图创建画布
        Paint paint = new Paint();//画笔
        paint.setColor(color);
        canvas.drawRect(new Rect(0, 0, width, height), paint);//画纯色在bitmap上
        return bitmap;
    }

    /***
     * 根据文字的长度和要传入屏幕的长度计算的画布区域，
     * 而要画的文字有可能超过画布区域而导致写不进画布，所以要判断文字区域size和画布区域size的差值，
     * 差值>0则判定文字超出画布设置了一个新字符串截取了文字，文字区域>画布区域，string截取文字
     * @return 符合打印区域的文字
     */
    public static String fitText(String text) {
        // Starts empty, so null or empty text, or text whose first character is already wider than
        // the limit, gives an empty string.
        String result = "";
        if (text == null) {
            text = "";
        }
        int printWidth = DeviceManagerState.getInstance().defaultFlags;
        int textSize = DeviceManagerState.getInstance().defaultBfaCode;

        Typeface typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD);// 创建加粗样式的字体
        Paint paint = new Paint();//画笔
        paint.setTypeface(typeface);
        paint.setTextSize(textSize);
        paint.setAntiAlias(true);

        // Measures longer and longer prefixes with the same bold typeface and size that renderText
        // uses, and keeps the last prefix that fits. For example, if two characters measure 22 and
        // three measure 30 against a limit of 25, the loop breaks at i = 2 and returns the
        // two-character prefix.
        for (int i = 0; i < text.length(); i++) {
            result = text.substring(0, i + 1);
            if (paint.measureText(result) > printWidth) {
                result = text.substring(0, i);
                break;
            }
        }
        return result;
    }

    /***
     * 将位图数据读取进缓冲池之后转化为最终需要的bmp数据
     * @return byte[] bmp数据
     */
    public static byte[] toBmpBytes(Bitmap bitmap) {
        byte[] retVal = null;
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        bitmap.getRowBytes();
        //判断图片是否32位
        if (bitmap.getConfig() != Bitmap.Config.ARGB_8888) {
            // Any other config returns null, so callers must check the result.
            return retVal;
        }
        // 下面用像素点来储存图像
        int[] pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
        // 每行字节数，向上取整到8的倍数
        int width8 = width / 8;
        if ((width % 8) != 0) {
            width8++;
        }
        // 图片的头数据
        StreamBuffer stream = StreamBuffer.allocate(18);
        stream.setBigEndian(false);// default little
        stream.writeByte((byte) 0x41);//1
        stream.writeByte((byte) 0x00);//1
        stream.writeByte((byte) 0x41);//1
        stream.writeByte((byte) 0x00);//1
        stream.writeInt(1);//4
        stream.writeInt(12);//4
        stream.writeByte((byte) (8 * width8));//1
        stream.writeByte((byte) (8 * width8));//1
        stream.writeByte((byte) height);//1
        stream.writeByte((byte) 0x00);//1
        stream.writeByte((byte) 0x00);//1
        stream.writeByte((byte) 0x00);//1

        // Holds the 18 header bytes plus width8 bytes per row, so a 10 by 3 bitmap gives width8 =
        // 2 and a 24-byte array.
        byte[] temp = new byte[width8 * height + 18];
        System.arraycopy(stream.toArray(), 0, temp, 0, stream.getLimit());

        int limit = stream.getLimit();

        int indx = limit;
        int i = 0;
        int rbyte = 0;
        //处理图像，每个像素占1位：颜色值(低24位) > 0x80 时置1，每行末尾不足8位的补齐一个字节
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int color = pixels[y * width + x];
                long rgb = (long) color & 0xFFFFFFL;
                i++;
                if (rgb > 0x80) {// 128
                    // Bits fill from the top, so the first pixel of each group of eight lands in
                    // bit 7. The black background from renderText gives 0 bits and its white text
                    // gives 1 bits.
                    rbyte |= 1 << (7 - ((i - 1) % 8));
                }
                if ((i % 8) == 0) {
                    temp[indx++] = (byte) (rbyte & 0xFF);
                    rbyte = 0;
                }
            }
            // For a width of 10, pixels 9 and 10 fill bits 7 and 6 of a second byte, which is
            // written out here; i is then reset so each row starts on a fresh byte.
            if ((i % 8) != 0) {
                temp[indx++] = (byte) (rbyte & 0xFF);
                rbyte = 0;
                i = 0;
            }
        }
        return temp;
    }

    /***
     * 画出要传输进热敏头的bitmap
     * @return 画出的bitmap
     */
    public static Bitmap renderText(String text) {
        String fittedText = text == null ? "" : text;
        int textSize = DeviceManagerState.getInstance().defaultBfaCode;
        Paint textPaint = new Paint();
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));// 设置画笔的字体为粗体
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTextSize(textSize);
        textPaint.setAntiAlias(true);// 抗锯齿

        fittedText = fitText(fittedText);//按照画布区域截取文字
        // Width follows the fitted text, with at least 1 pixel since createBitmap rejects width 0.
        int bitmapWidth = Math.max(1, (int) textPaint.measureText(fittedText));// 根据文字区域设置图片区域
        int bitmapHeight = DeviceManagerState.getInstance().defaultMode;// 图片高度

        Bitmap bitmap = createSolidBitmap(0xFF000000, bitmapWidth, bitmapHeight);
        bitmapWidth = bitmap.getWidth();
        bitmapHeight = bitmap.getHeight();
        Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();

        Rect textRect = new Rect(0, 0, bitmapWidth, bitmapHeight);
        int textHeight = textRect.bottom - textRect.top;

        // 文字垂直居中的基线位置
        float verticalPos = (float) (textHeight / 2) + ((fontMetrics.bottom - fontMetrics.top) / 2F) - fontMetrics.bottom;

        Canvas canvas = new Canvas(bitmap);
        canvas.drawText(fittedText, 0, (int) verticalPos, textPaint);
        return bitmap;
    }
}
