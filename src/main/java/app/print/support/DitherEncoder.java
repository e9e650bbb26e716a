/*
 * Turns an ARGB_8888 Bitmap into a byte array: a 4-byte little-endian header holding a format
 * code, width and height, then each pixel packed as RGB332, RGB565 in either byte order, or BGRA,
 * optionally with an alpha byte. loadBitmap must run first; it reads the pixels, sizes the error
 * rows and resets dithering to false. encode then walks the pixels row by row through writePixel,
 * which calls quantizePixel to reduce each channel. If dithering is switched on between those two
 * calls, quantizePixel also spreads the rounding error to neighbouring pixels. Intermediate
 * channel values pass through the red, green and blue fields.
 */
package app.print.support;

import android.graphics.Bitmap;

public class DitherEncoder {

    /**
     * Buffer returned by encode; outputPos is the next index writeByte fills.
     */
    public byte[] output;
    public int outputPos;
    
    public int[] pixels;
    public boolean dithering = false;
    public int width;
    public int height;
    
    public int rowWidth;
    /**
     * One slot wider on each side than the image, so a pixel at column x uses index x + 1 and its
     * neighbours use x and x + 2 without bounds checks. Values are stored as bytes, so sums
     * outside -128 to 127 wrap.
     */
    public byte[] errorRed;
    public byte[] errorGreen;
    public byte[] errorBlue;
    /**
     * Error carried to the next pixel in the same row; resetErrors clears it at the start of each
     * row.
     */
    public int carryRed;
    public int carryGreen;
    public int carryBlue;
    public int rowBytes;
    public String lastError;
    // pixel packing: 0 = RGB332, 1 = RGB565 little-endian, 2 = RGB565 big-endian, 3 = BGRA
    public int format = 0;
    public boolean hasAlpha = false;
    public int outputLength;
    
    public int red, green, blue;
    
    public DitherEncoder(){
        width = 0;
        height = 0;
    }
    
    public final void writeByte(int value) {
        output[outputPos] = (byte)value;
        outputPos += 1;
    }
    
    /**
     * Floors value to a multiple of 2^(8 - bits); the integer division already truncates, so
     * Math.round changes nothing. E.g. quantize(200, 3): step 32, 200 / 32 = 6, result 192.
     * Negative input ends at 0.
     */
    public final int quantize(int value, int bits) {
        int step = 1 << (8 - bits);
        int result = Math.round(value / step) * step;
        if (result < 0) {
            result = 0;
        }
        return result;
    }
    
    /**
     * Stores the reduced channels in red, green and blue rather than returning them.
     */
    public final void quantizePixel(int r, int g, int b, int x) {
        
        if (dithering) {
            // Adds the carry from the left neighbour and the error left for this column by the
            // previous row. It then clears that slot so it can collect this row's error for the
            // next row.
            red = carryRed + r + errorRed[x+1];
            errorRed[x+1] = 0;
            green = carryGreen + g + errorGreen[x+1];
            errorGreen[x+1] = 0;
            blue = carryBlue + b + errorBlue[x+1];
            errorBlue[x+1] = 0;
            
            if (format == 0) {
                red = quantize(red, 3);
                green = quantize(green, 3);
                blue = quantize(blue, 2);
                // The caps keep each channel inside its bit field when dithered sums pass 255. Red
                // 250 quantizes to 224 and stays, while 260 gives 256 and is capped to 224.
                if (red > 224) {
                    red = 224;
                }
                if (green > 224) {
                    green = 224;
                }
                if (blue > 192) {
                    blue = 192;
                }
            } else if (format == 1 || format == 2) {
                red = quantize(red, 5);
                green = quantize(green, 5);
                blue = quantize(blue, 5);
                if (red > 248) {
                    red = 248;
                }
                if (green > 252) {
                    green = 252;
                }
                if (blue > 248) {
                    blue = 248;
                }
            } else if (format == 3) {
                red = quantize(red, 8);
                green = quantize(green, 8);
                blue = quantize(blue, 8);
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
            }
            
            // The error is measured against the raw input, not the dithered sum.
            int errorR = r - red;
            int errorG = g - green;
            int errorB = b - blue;
            
            
            // Spreads the error with weights 7, 3, 5 and 1 out of 16 to the right, lower-left,
            // lower and lower-right pixels, as in Floyd–Steinberg. Each product is divided with
            // integer truncation, so an error of 20 gives 8, 3, 6 and 1.
            carryRed = Math.round(7 * errorR / 16);
            carryGreen = Math.round(7 * errorG / 16);
            carryBlue = Math.round(7 * errorB / 16);
            
            errorRed[x] += Math.round(3 * errorR / 16);
            errorGreen[x] += Math.round(3 * errorG / 16);
            errorBlue[x] += Math.round(3 * errorB / 16);
            
            
            errorRed[x+1] += Math.round(5 * errorR / 16);
            errorGreen[x+1] += Math.round(5 * errorG / 16);
            errorBlue[x+1] += Math.round(5 * errorB / 16);
            
            errorRed[x+2] += Math.round(errorR / 16);
            errorGreen[x+2] += Math.round(errorG / 16);
            errorBlue[x+2] += Math.round(errorB / 16);
            
        } else {
            
            if (format == 0) {
                red = quantize(r, 3);
                green = quantize(g, 3);
                blue = quantize(b, 2);
                if (red > 224) {
                    red = 224;
                }
                if (green > 224) {
                    green = 224;
                }
                if (blue > 192) {
                    blue = 192;
                }
            } else if (format == 1 || format == 2) {
                red = quantize(r, 5);
                green = quantize(g, 6);
                blue = quantize(b, 5);
                if (red > 248) {
                    red = 248;
                }
                if (green > 252) {
                    green = 252;
                }
                if (blue > 248) {
                    blue = 248;
                }
            } else if (format == 3) {
                red = quantize(r, 8);
                green = quantize(g, 8);
                blue = quantize(b, 8);
                if (red > 255) {
                    red = 255;
                }
                if (green > 255) {
                    green = 255;
                }
                if (blue > 255) {
                    blue = 255;
                }
            }
        }
    }
    
    public final void resetErrors() {
        if (dithering) {
            carryRed = 0;
            carryGreen = 0;
            carryBlue = 0;
        }
    }
    
    public final void writePixel(int x, int y) {
        // The pixels were copied with a stride of width, so this index equals y * width + x
        // whenever rowBytes is width * 4.
        int index = y * rowBytes / 4 + x;
        int color = pixels[index];
        // only the low byte (0xFF) ends up in the output
        int alpha = hasAlpha ? 16777471 : 255;
        int r = (color & 0x00ff0000) >> 16;
        int g = (color & 0x0000ff00) >> 8;
        int b = (color & 0x000000ff) >> 0;
        
        quantizePixel(r, g, b, x);
        
        if (format == 0) {
            // RGB332 layout: red keeps bits 7..5, green is shifted into bits 4..2 and blue into
            // bits 1..0, so 224, 224, 192 packs to 0xFF.
            output[outputPos] = (byte)(red | green >> 3 | blue >> 6);
            writeByte((red | green >> 3 | blue >> 6));
            if (hasAlpha) {
                writeByte(alpha);
            }
        } else if (format == 1) {
            // Quantized red is a multiple of 8, so shifting by 8 puts its top 5 bits in bits
            // 15..11; green lands in 10..5 and blue in 4..0. E.g. 248, 252, 248 gives 0xFFFF.
            // Format 1 writes the low byte first.
            int rgb565 = (red << 8) | (green << 3) | (blue >> 3);
            writeByte(rgb565 & 0xff);
            writeByte((rgb565 >> 8) & 0xff);
            if (hasAlpha) {
                writeByte(alpha);
            }
        } else if (format == 2) {
            int rgb565 = (red << 8) | (green << 3) | (blue >> 3);
            writeByte((rgb565 >> 8) & 0xff);
            writeByte((rgb565 & 0xff));
            if (hasAlpha) {
                writeByte(alpha);
            }
        } else if (format == 3) {
            // BGRA always carries the alpha byte, matching the 4 bytes per pixel counted in
            // encode.
            writeByte(blue);
            writeByte(green);
            writeByte(red);
            writeByte(alpha);
        }
    }
    
    
    public byte[] encode(int imageType, boolean aHasAlpha) {
        format = imageType;
        output = null;
        hasAlpha = aHasAlpha;
        
        // Types 12 and 13 produce no output.
        if (imageType == 12 ||
            imageType == 13 ||
            imageType == 12) {
            return null;
        }
        
        int dither_format = 12;
        int bytesPerPixel = 3;
        // Bytes per pixel must match what writePixel emits. For types other than 0 to 3 it is 0
        // and only the header is written, since writePixel matches no layout for them.
        if (imageType == 0) {
            bytesPerPixel = hasAlpha ? 2 : 1;
        } else if (imageType == 1) {
            bytesPerPixel = hasAlpha ? 3 : 2;
        } else if (imageType == 2) {
            bytesPerPixel = hasAlpha ? 3 : 2;
        } else if (imageType == 3) {
            bytesPerPixel = 4;
        } else {
            bytesPerPixel = 0;
        }

        // Maps the image type to the format code placed in the header; types 0 to 3 fall to the
        // default 4.
        switch (imageType){
            case 4:
                dither_format = 11;
                break;
            case 5:
                dither_format = 12;
                break;
            case 6:
                dither_format = 13;
                break;
            case 7:
                dither_format = 14;
                break;
            case 8:
                dither_format = 7;
                break;
            case 9:
                dither_format = 8;
                break;
            case 10:
                dither_format = 9;
                break;
            case 11:
                dither_format = 10;
                break;
            case 101:
                dither_format = 5;
                break;
            case 102:
                dither_format = 6;
                break;
            default:
                dither_format = 4;
                break;
        }
        
        // header: format id in the low bits, width from bit 10, height from bit 21
        int metadata = dither_format + (width << 10) + (height << 21);
        // E.g. a 100 x 50 image of type 0 without alpha gives metadata = 4 + 102400 + 104857600 =
        // 104960004, and the buffer holds 4 + 5000 = 5004 bytes. Width and height must stay below
        // 2048 so their fields do not overlap.
        outputLength = 4 + width * height * bytesPerPixel;
        output = new byte[outputLength];
        outputPos = 0;
        // Header bytes are written low byte first.
        writeByte(metadata & 0xff);
        writeByte((metadata & 0xff00) >> 8);
        writeByte((metadata & 0xff0000) >> 16);
        writeByte((metadata & 0xff000000) >> 24);
        
        for (int y = 0; y < height; y++) {
            // Clears the horizontal carry so that error never flows from the end of one row into
            // the start of the next.
            resetErrors();
            
            for (int x = 0; x < width; x++) {
                
                writePixel(x,y);
            }
        }
        return output;
    }

    /**
     * Sets width and height before checking the config, so they change even when it returns false
     * for a non-ARGB_8888 bitmap. The new error rows start zeroed from allocation.
     */
    public boolean loadBitmap(Bitmap bitmap){
        dithering = false;
        lastError = null;
        width = bitmap.getWidth();
        height = bitmap.getHeight();

        outputPos = 0;
        if(bitmap.getConfig() != Bitmap.Config.ARGB_8888){
            return false;
        }

        rowBytes = bitmap.getRowBytes();

        pixels = new int[width * height];
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

        rowWidth = width + 2;
        errorRed = new byte[rowWidth];
        errorGreen = new byte[rowWidth];
        errorBlue = new byte[rowWidth];
        int x;
        if (dithering) {
            for (x = 0; x < rowWidth; x++) {
                errorRed[x] = 0;
                errorGreen[x] = 0;
                errorBlue[x] = 0;
            }
        }
        
        carryRed = 0;
        carryGreen = 0;
        carryBlue = 0;

        return true;
    }
}
