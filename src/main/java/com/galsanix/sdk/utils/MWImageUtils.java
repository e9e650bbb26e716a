/*
 * Decodes image files into bitmaps, applies the EXIF-derived rotation and horizontal flip, can
 * resample so the shorter side matches a target size, and encodes bitmaps as base64 data-URI
 * strings. getImageRotation and getImageFlip turn an EXIF orientation into the transform used by
 * loadBitmap, getImageBase64 and loadBitmapByUri. fetchImageBase64 chains loadBitmap into the
 * encoding step.
 */
package com.galsanix.sdk.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.util.Base64;
import android.util.Log;

import androidx.exifinterface.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public final class MWImageUtils {
    private static final String TAG = "MWImageUtils";
    /**
     * Target length in pixels for the shorter side, not strictly the width, of photos encoded by
     * fetchImageBase64.
     */
    private static final int UPLOAD_PHOTO_WIDTH = 1080;

    public static String fetchImageBase64(String src, int orientation, boolean useOrientation) {
        Bitmap bitmap = loadBitmap(src, UPLOAD_PHOTO_WIDTH, orientation, useOrientation);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String encodedString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return String.format("data:image/jpeg;base64,%s", encodedString);
    }

    public static String getBitmapBase64(Bitmap bitmap) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String encodedString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return String.format("data:image/jpeg;base64,%s", encodedString);
    }

    public static String getImageBase64(String src, int exifOrientation) {
        // Decodes at full resolution with no sampling, and applies only the rotation, not the
        // flip.
        Bitmap bitmap = BitmapFactory.decodeFile(src);
        int rotate = getImageRotation(exifOrientation);
        if (rotate != 0) {
            bitmap = rotateBitmap(bitmap, rotate);
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        String encodedString = Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        return String.format("data:image/jpeg;base64,%s", encodedString);
    }

    // [hflip, vflip]
    public static int[] getImageFlip(int exifOrientation) {
        int[] rs = new int[]{1, 1};
        // Only the horizontal entry can become -1; the vertical entry is always 1.
        if (exifOrientation == 2 || exifOrientation == 7 || exifOrientation == 4 || exifOrientation == 5) {
            rs[0] = -1;
        }
        return rs;
    }

    public static Bitmap loadBitmap(String src, int maxSize, int exifOrientation, boolean useOrientation) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // This first pass only reads the dimensions into options and does not allocate pixels.
        BitmapFactory.decodeFile(src, options);
        int min = Math.min(options.outWidth, options.outHeight);
        int inSampleSize = 1;
        // Doubles the sample size while the shorter side would still exceed maxSize; e.g.
        // 4000x3000 with 1080 tries 3000 and 1500, then stops at 4, which gives about 750.
        while (min / inSampleSize > maxSize) {
            inSampleSize *= 2;
        }
        options.inSampleSize = inSampleSize;
        options.inJustDecodeBounds = false;
        Bitmap bitmap = BitmapFactory.decodeFile(src, options);
        int imgWidth = bitmap.getWidth();
        int imgHeight = bitmap.getHeight();
        int minScaled = Math.min(imgWidth, imgHeight);
        Matrix matrix = new Matrix();
        int rotate = getImageRotation(exifOrientation);
        if (rotate > 0) {
            matrix.setRotate(rotate);
        }
        int[] flip = getImageFlip(exifOrientation);
        // Rescales so the decoded shorter side becomes exactly maxSize, enlarging it when sampling
        // undershot; e.g. 750 gives 1080/750 = 1.44.
        float scale = (float) maxSize / minScaled;
        // postScale applies after the rotation, so a -1 flip factor mirrors along x in the rotated
        // frame.
        matrix.postScale(scale * flip[0], scale * flip[1]);
        Bitmap bitmapScaled = Bitmap.createBitmap(bitmap, 0, 0, imgWidth, imgHeight, matrix, false);
        Log.d(TAG, "scale: " + scale + ", rotation: " + rotate + ", flip: " + flip[0]);
        return bitmapScaled;
    }

    public static Bitmap loadBitmapByUri(String imageFilePath) {
        int rotate = 0;
        try {
            final ExifInterface exif = new ExifInterface(imageFilePath);
            // A missing tag defaults to 0, which getImageRotation maps to no rotation; a read
            // failure also leaves rotate at 0.
            rotate = getImageRotation(exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0));
        } catch (IOException e) {
            e.printStackTrace();
        }
        Bitmap scaledBitmap = BitmapFactory.decodeFile(imageFilePath);
        if (rotate > 0) {
            scaledBitmap = rotateBitmap(scaledBitmap, rotate);
        }
        // Landscape results get an extra 90 degree turn so the returned bitmap is never wider than
        // tall; e.g. 4000x3000 becomes 3000x4000.
        if (scaledBitmap.getWidth() > scaledBitmap.getHeight()) {
            scaledBitmap = rotateBitmap(scaledBitmap, 90);
        }
        return scaledBitmap;
    }

    public static Bitmap rotateBitmap(Bitmap source, int angle) {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // Filtering is enabled here, unlike the unfiltered transform in loadBitmap.
        return Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    // Maps an EXIF orientation value to a clockwise rotation in degrees
    public static int getImageRotation(int exifOrientation) {
        int rotation = 0;
        // Orientations 1, 2 and 4, and any other value, fall through to 0 degrees.
        switch (exifOrientation) {
            case 5:
            case 6:
                rotation = 90;
                break;
            case 3:
                rotation = 180;
                break;
            case 7:
            case 8:
                rotation = 270;
                break;
        }
        return rotation;
    }
}
