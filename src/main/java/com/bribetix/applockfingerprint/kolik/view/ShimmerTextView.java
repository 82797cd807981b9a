package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView whose text a bright band can sweep across from left to right. ShimmerController
 * moves the band; without it the text is drawn plainly.
 */
public class ShimmerTextView extends TextView {
    private final Matrix gradientMatrix = new Matrix();
    private LinearGradient gradient;
    private boolean shimmering;
    private float progress;

    public ShimmerTextView(Context context) {
        super(context);
    }

    public ShimmerTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * 0 puts the band just left of the text, 1 just right of it.
     */
    void setShimmerProgress(float progress) {
        this.progress = progress;
        shimmering = true;
        invalidate();
    }

    void stopShimmer() {
        shimmering = false;
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One view width wide: the text colour, white in the middle, the text colour again.
        int color = getCurrentTextColor();
        gradient = new LinearGradient(-w, 0, 0, 0, new int[]{color, 0xffffffff, color},
                new float[]{0f, 0.5f, 1f}, Shader.TileMode.CLAMP);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (shimmering && gradient != null) {
            gradientMatrix.setTranslate(progress * 2 * getWidth(), 0);
            gradient.setLocalMatrix(gradientMatrix);
            getPaint().setShader(gradient);
        } else {
            getPaint().setShader(null);
        }
        super.onDraw(canvas);
    }
}
