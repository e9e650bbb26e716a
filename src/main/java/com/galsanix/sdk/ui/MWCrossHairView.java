package com.galsanix.sdk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.galsanix.sdk.databinding.WidgetCrossHairBinding;

/**
 * The level of the camera screen: the moving ring (iv_move) is off the fixed centre (iv_center)
 * by the phone's tilt from upright, and locks onto it when the tilt is within the limits.
 */
public class MWCrossHairView extends FrameLayout {
    private final WidgetCrossHairBinding binding;

    public MWCrossHairView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // With attach true the widget's views go under this FrameLayout.
        binding = WidgetCrossHairBinding.inflate(LayoutInflater.from(context), this, true);
    }

    /**
     * Moves the ring by the tilt: {pitch, yaw} in degrees, 90 being upright; 90 degrees off moves
     * it by the view's half width or height.
     */
    public void move(double[] pitchYaw) {
        // Unselected while moving. lock() selects it, so the selected state is the locked look.
        binding.ivMove.setSelected(false);
        // Example: yaw 120 on a 600 px wide view moves the ring (120 - 90) * 600 / 180 = 100 px
        // right. Before layout the width is 0, so the ring stays centred.
        binding.ivMove.setTranslationX((float) ((pitchYaw[1] - 90) * getWidth() / 180));
        binding.ivMove.setTranslationY((float) ((pitchYaw[0] - 90) * getHeight() / 180));
    }

    public void lock() {
        binding.ivMove.setSelected(true);
        binding.ivMove.setTranslationX(0);
        binding.ivMove.setTranslationY(0);
    }
}
