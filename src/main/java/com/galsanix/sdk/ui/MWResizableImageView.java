/*
 * Sizes an image view so the drawable keeps its own aspect ratio inside the space the parent
 * offers. Only the size part of each measure spec is read. Without a drawable, normal image view
 * measuring applies.
 */
package com.galsanix.sdk.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class MWResizableImageView extends AppCompatImageView {

    public MWResizableImageView(Context context) {
        super(context);
    }

    public MWResizableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 按图片原始宽高比，在控件可用尺寸内等比缩放
     */
    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        Drawable d = getDrawable();

        if (d != null) {
            int originalWidth = d.getIntrinsicWidth();
            int originalHeight = d.getIntrinsicHeight();

            int width = View.MeasureSpec.getSize(widthMeasureSpec);
            int height = View.MeasureSpec.getSize(heightMeasureSpec);
            //与上面控件Width和Height相对应，缩放后的Width和Height
            int newWidth = originalWidth * height / originalHeight; //按原比例以控件高度缩放后的宽度
            int newHeight = originalHeight * width / originalWidth;

            // Fits whichever side is tighter. For a 200x100 drawable in a 300x300 slot, newWidth
            // is 600, which is larger than 300, so the view measures 300x150. For a 100x200
            // drawable, newWidth is 150 and the view measures 150x300.
            if (newWidth > width) {
                setMeasuredDimension(width, newHeight);
            } else {
                setMeasuredDimension(newWidth, height);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
