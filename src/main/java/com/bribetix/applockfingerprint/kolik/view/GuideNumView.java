/*
 * Shows centred text on an oval background whose 1.5 dp ring is always white. activate fills the
 * oval white and switches the text to the primary colour; deactivate clears the fill and turns the
 * text white again. The constructor ends deactivated.
 */
package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;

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
        // The stroke width is rounded from dp, e.g. 1.5 dp at density 1.5 gives 2.25 + 0.5, cast
        // to 2 px.
        circle.setStroke(DensityUtil.dpToPx(context, 1.5f), COLOR);
        setBackgroundDrawable(circle);
        deactivate();
    }

    public void activate() {
        circle.setColor(COLOR);
        setTextColor(getResources().getColor(R.color.primary));
    }

    public void deactivate() {
        // Colour 0 is fully transparent, so only the ring shows behind the white text.
        circle.setColor(0);
        setTextColor(COLOR);
    }
}
