// Stand-in for the WaveView library view (com.gelitenight.waveview.library.WaveView), which no
// registry serves: a circle filled with water up to a level, the water's top a moving sine wave,
// with two rings around it that can be turned. Only the members MemoryCleanActivity and
// lockscreen/LockScreenPanel call.
package com.gelitenight.waveview.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class WaveView extends View {

    /**
     * The shape the water is drawn in; only the circle is used.
     */
    public enum ShapeType {
        CIRCLE
    }

    private final Paint borderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint waterPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wavePath = new Path();
    private final Path circlePath = new Path();
    private final RectF ringRect = new RectF();

    private int circleMargin;
    private float amplitudeRatio = 0.05f;
    private float waterLevelRatio;
    private float waveShiftRatio;
    private boolean showWave;
    private boolean showMiddleRing = true;
    private float outerRotate;
    private float middleRotate;

    public WaveView(Context context) {
        this(context, null);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);
        borderPaint.setColor(0xffffffff);
        backPaint.setColor(0x28ffffff);
        waterPaint.setColor(0x88ffffff);
    }

    /**
     * Line width in px and colour of the rings.
     */
    public void setBorder(int width, int color) {
        borderPaint.setStrokeWidth(width);
        borderPaint.setColor(color);
        invalidate();
    }

    /**
     * Gap in px between the rings, and between the inner ring and the water.
     */
    public void setCircleMargin(int margin) {
        circleMargin = margin;
        invalidate();
    }

    /**
     * Wave height as a share of the view's height.
     */
    public void setAmplitudeRatio(float ratio) {
        amplitudeRatio = ratio;
        invalidate();
    }

    /**
     * The circle is the only shape, so there is nothing to change.
     */
    public void setShapeType(ShapeType shapeType) {
    }

    /**
     * 0 is empty, 1 full.
     */
    public void setWaterLevelRatio(float ratio) {
        waterLevelRatio = ratio;
        invalidate();
    }

    /**
     * Without the wave nothing but the rings is drawn.
     */
    public void setShowWave(boolean showWave) {
        this.showWave = showWave;
        invalidate();
    }

    /**
     * Moves the wave sideways: 0 to 1 is one whole wavelength.
     */
    public void setWaveShiftRatio(float ratio) {
        waveShiftRatio = ratio;
        invalidate();
    }

    /**
     * Turns the outer ring, in degrees.
     */
    public void setOuterRotate(float degrees) {
        outerRotate = degrees;
        invalidate();
    }

    /**
     * Turns the middle ring, in degrees.
     */
    public void setMiddleRotate(float degrees) {
        middleRotate = degrees;
        invalidate();
    }

    /**
     * Shows or hides the middle ring.
     */
    public void setShowMiddleRing(boolean show) {
        showMiddleRing = show;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float half = borderPaint.getStrokeWidth() / 2f;
        float radius = Math.min(cx, cy) - half;
        if (radius <= 0) {
            return;
        }

        // Each ring is an open arc, so its turning can be seen.
        drawRing(canvas, cx, cy, radius, outerRotate);
        if (showMiddleRing) {
            radius -= circleMargin;
            drawRing(canvas, cx, cy, radius, middleRotate);
        }
        radius -= circleMargin + half;
        if (!showWave || radius <= 0) {
            return;
        }

        canvas.drawCircle(cx, cy, radius, backPaint);

        // The water's top sits at the level within the circle's height, one sine wavelength
        // across the circle, moved sideways by the shift.
        float top = cy + radius - waterLevelRatio * 2 * radius;
        float amplitude = amplitudeRatio * getHeight();
        float left = cx - radius;
        float width = 2 * radius;
        wavePath.reset();
        wavePath.moveTo(left, cy + radius);
        for (int i = 0; i <= 40; i++) {
            float x = left + width * i / 40;
            double angle = 2 * Math.PI * (i / 40.0 + waveShiftRatio);
            wavePath.lineTo(x, top + amplitude * (float) Math.sin(angle));
        }
        wavePath.lineTo(left + width, cy + radius);
        wavePath.close();

        circlePath.reset();
        circlePath.addCircle(cx, cy, radius, Path.Direction.CW);
        canvas.save();
        canvas.clipPath(circlePath);
        canvas.drawPath(wavePath, waterPaint);
        canvas.restore();
    }

    private void drawRing(Canvas canvas, float cx, float cy, float radius, float rotate) {
        ringRect.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawArc(ringRect, rotate - 90, 300, false, borderPaint);
    }
}
