/*
 * Builds a title bar by inflating the title_bar layout, which holds a left button, left text,
 * title, right button and right text. The constructors call initView, which reads the styled
 * attributes, applies them to those parts, routes all five clicks to this class and adds the
 * layout as a child. onClick passes the clicked view's id to an optional ClickListener and then
 * reports the click to the Sensors analytics helper. The public setters change text or images and
 * also make that part visible. The show and hide methods switch visibility.
 */
package com.galsanix.sdk.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.galsanix.sdk.R;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;
import com.sensorsdata.analytics.android.sdk.SensorsDataInstrumented;

public class MWTitleBar extends FrameLayout implements View.OnClickListener {
    private ImageView leftButton, rightButton;
    private TextView leftTextView, rightTextView, titleTextView;
    private View wrap;
    private ClickListener clickListener;

    /**
     * Reads every attribute first, recycles the TypedArray, and only then touches the views.
     * Missing colours fall back to white, and a missing resource id comes back as -1.
     */
    private void initView(AttributeSet attrs) {
        //获得所有自定义属性
        TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.MWTitleBar);
        //左边按钮
        boolean leftButtonVisible = ta.getBoolean(R.styleable.MWTitleBar_left_button_visible, false);
        // -1 marks an attribute that was not set, so the checks further down leave the layout's
        // own image or background in place.
        int leftButtonDrawableId = ta.getResourceId(R.styleable.MWTitleBar_left_button, -1);
        //左边文字
        boolean leftTextVisible = ta.getBoolean(R.styleable.MWTitleBar_left_text_visible, false);
        int leftTextColor = ta.getColor(R.styleable.MWTitleBar_left_text_color, ContextCompat.getColor(getContext(),R.color.white));
        String leftText = ta.getString(R.styleable.MWTitleBar_left_text);
        //标题
        boolean titleVisible = ta.getBoolean(R.styleable.MWTitleBar_title_visible, false);
        int titleColor = ta.getColor(R.styleable.MWTitleBar_title_color, ContextCompat.getColor(getContext(),R.color.white));
        String titleText = ta.getString(R.styleable.MWTitleBar_title_text);
        //右边按钮
        boolean rightButtonVisible = ta.getBoolean(R.styleable.MWTitleBar_right_button_visible, false);
        int rightButtonDrawableId = ta.getResourceId(R.styleable.MWTitleBar_right_button, -1);
        //右边文字
        boolean rightTextVisible = ta.getBoolean(R.styleable.MWTitleBar_right_text_visible, false);
        int rightTextColor = ta.getColor(R.styleable.MWTitleBar_right_text_color, ContextCompat.getColor(getContext(),R.color.white));
        String rightText = ta.getString(R.styleable.MWTitleBar_right_text);
        //背景
        int background = ta.getResourceId(R.styleable.MWTitleBar_i_background, -1);

        // Comes after the last read, because a recycled TypedArray must not be read again.
        ta.recycle();//释放属性值的资源
        //初始化view
        View v = View.inflate(getContext(), R.layout.title_bar, null);
        // wrap holds the inflated root. Both the background attribute and setBarBackground colour
        // this view rather than the FrameLayout itself.
        wrap = v;
        leftButton = v.findViewById(R.id.title_bar_left_button);
        leftTextView = v.findViewById(R.id.title_bar_left_text);
        titleTextView = v.findViewById(R.id.title_bar_title);
        rightButton = v.findViewById(R.id.title_bar_right_button);
        rightTextView = v.findViewById(R.id.title_bar_right_text);
        //获取属性值设置
        if (leftButtonVisible) leftButton.setVisibility(View.VISIBLE);
        if (leftButtonDrawableId != -1) leftButton.setImageResource(leftButtonDrawableId);
        leftTextView.setTextColor(leftTextColor);
        if (leftTextVisible) leftTextView.setVisibility(View.VISIBLE);
        if (leftText != null) leftTextView.setText(leftText);
        titleTextView.setTextColor(titleColor);
        if (titleVisible) titleTextView.setVisibility(View.VISIBLE);
        if (titleText != null) titleTextView.setText(titleText);
        if (rightButtonVisible) rightButton.setVisibility(View.VISIBLE);
        if (rightButtonDrawableId != -1) rightButton.setImageResource(rightButtonDrawableId);
        rightTextView.setTextColor(rightTextColor);
        if (rightTextVisible) rightTextView.setVisibility(View.VISIBLE);
        if (rightText != null) rightTextView.setText(rightText);
        if (background != -1) wrap.setBackgroundResource(background);

        // All five parts share this listener, and onClick tells them apart by view id.
        leftButton.setOnClickListener(this);
        leftTextView.setOnClickListener(this);
        titleTextView.setOnClickListener(this);
        rightTextView.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        addView(v, 0);
    }

    /**
     * click receives the id of the tapped part, such as R.id.title_bar_left_button, so callers
     * compare it against the layout's ids.
     */
    public interface ClickListener {
        void click(int id);
    }

    /**
     * GONE removes the part from layout, so its space is freed. A part that is currently INVISIBLE
     * is left as it is.
     */
    public void hideLeftButton() {
        if (leftButton.getVisibility() == View.VISIBLE) {
            leftButton.setVisibility(View.GONE);
        }
    }

    public void hideLeftText() {
        if (leftTextView.getVisibility() == View.VISIBLE) {
            leftTextView.setVisibility(View.GONE);
        }
    }

    public void hideRightButton() {
        if (rightButton.getVisibility() == View.VISIBLE) {
            rightButton.setVisibility(View.GONE);
        }
    }

    public void hideRightText() {
        if (rightTextView.getVisibility() == View.VISIBLE) {
            rightTextView.setVisibility(View.GONE);
        }
    }

    @Override
    @SensorsDataInstrumented
    public void onClick(View v) {
        // The listener is optional, but the analytics call runs on every click either way.
        if (clickListener != null) clickListener.click(v.getId());
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Takes a colour value, not a resource id. It replaces any background set by the i_background
     * attribute.
     */
    public void setBarBackground(int color) {
        wrap.setBackgroundColor(color);
    }

    /**
     * Replaces any earlier listener. Passing null stops click forwarding, but tracking continues.
     */
    public void setClickListener(ClickListener clickListener) {
        this.clickListener = clickListener;
    }

    /**
     * id is a drawable resource. The button is also made visible, so it does not need a separate
     * showLeftButton call.
     */
    public void setLeftButton(int id) {
        leftButton.setImageResource(id);
        if (leftButton.getVisibility() != View.VISIBLE) leftButton.setVisibility(View.VISIBLE);
    }

    public void setLeftText(String text) {
        leftTextView.setText(text);
        if (leftTextView.getVisibility() != View.VISIBLE) leftTextView.setVisibility(View.VISIBLE);
    }

    public void setLeftTextColor(int color) {
        leftTextView.setTextColor(color);
    }

    public void setRightButton(int id) {
        rightButton.setImageResource(id);
        if (rightButton.getVisibility() != View.VISIBLE) rightButton.setVisibility(View.VISIBLE);
    }

    /**
     * id is a string resource. Use the String overload for literal text.
     */
    public void setRightText(int id) {
        rightTextView.setText(id);
        if (rightTextView.getVisibility() != View.VISIBLE) rightTextView.setVisibility(View.VISIBLE);
    }

    public void setRightTextColor(int color) {
        rightTextView.setTextColor(color);
    }

    public void setTitle(int id) {
        titleTextView.setText(id);
        if (titleTextView.getVisibility() != View.VISIBLE) titleTextView.setVisibility(View.VISIBLE);
    }

    public void setTitleColor(int color) {
        titleTextView.setTextColor(color);
    }

    /**
     * The show methods restore VISIBLE from either GONE or INVISIBLE.
     */
    public void showLeftButton() {
        if (leftButton.getVisibility() != View.VISIBLE) {
            leftButton.setVisibility(View.VISIBLE);
        }
    }

    public void showLeftText() {
        if (leftTextView.getVisibility() != View.VISIBLE) {
            leftTextView.setVisibility(View.VISIBLE);
        }
    }

    public void showRightButton() {
        if (rightButton.getVisibility() != View.VISIBLE) {
            rightButton.setVisibility(View.VISIBLE);
        }
    }

    public void showRightText() {
        if (rightTextView.getVisibility() != View.VISIBLE) {
            rightTextView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This constructor is the one used when the bar is inflated from XML, so the declared
     * attributes reach initView.
     */
    public MWTitleBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(attrs);
    }
    /**
     * This constructor passes no attributes to initView, so every part keeps the layout and
     * attribute defaults.
     */
    public MWTitleBar(Context context) {
        super(context);
        initView(null);
    }
    /**
     * The style attribute is passed to the superclass only. initView still resolves attributes
     * without it.
     */
    public MWTitleBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(attrs);
    }



    /**
     * String-resource overload of setLeftText. It also reveals the left text.
     */
    public void setLeftText(int id) {
        leftTextView.setText(id);
        if (leftTextView.getVisibility() != View.VISIBLE) leftTextView.setVisibility(View.VISIBLE);
    }

    public void setRightText(String text) {
        rightTextView.setText(text);
        if (rightTextView.getVisibility() != View.VISIBLE) rightTextView.setVisibility(View.VISIBLE);
    }

    /**
     * Literal-text overload, which also makes the title visible.
     */
    public void setTitle(String title) {
        titleTextView.setText(title);
        if (titleTextView.getVisibility() != View.VISIBLE) titleTextView.setVisibility(View.VISIBLE);
    }
}
