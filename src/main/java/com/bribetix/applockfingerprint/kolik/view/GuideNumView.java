package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;

/**
 * A numbered step of the set-up guide: a ring around its number, filled once the step is reached.
 */
public class GuideNumView extends TextView {

    private static final int COLOR = 0xFFFFFFFF;

    private final GradientDrawable circle = new GradientDrawable();

    public GuideNumView(Context context) {
        this(context, null);
    }

    public GuideNumView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        circle.setShape(GradientDrawable.OVAL);
        circle.setStroke((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1.5f,
                getResources().getDisplayMetrics()), COLOR);
        setBackgroundDrawable(circle);
        deactivate();
    }

    public void activate() {
        setActivated(true);
        circle.setColor(COLOR);
        setTextColor(getResources().getColor(R.color.primary));
    }

    public void deactivate() {
        setActivated(false);
        circle.setColor(0);
        setTextColor(COLOR);
    }
}
