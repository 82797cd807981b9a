/*
 * Turns finger drags over a 3×3 grid into an ordered list of cells and reports it to a
 * PatternListener. A touch-down clears the old pattern and reports the start, and each newly
 * reached cell goes into both the ordered list and the selected grid and is reported. Lifting the
 * finger reports the whole pattern if at least one cell was joined. Cell centres are recomputed
 * from the view size and padding on every use. onDraw draws the trail, open to the finger while
 * drawing, and then the dots as theme bitmaps or plain circles.
 */
package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.bribetix.applockfingerprint.kolik.theme.PatternTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * A 3×3 grid of dots joined by dragging a finger. The grid is a square centred in the view; a dot
 * counts once it is touched within a third of a cell of its centre.
 */
public class LockPatternView extends View {

    private static final int DEFAULT_DOT_COLOR = 0xFFFFFFFF;
    private static final int DEFAULT_PATH_COLOR = 0xB3FFFFFF;

    /**
     * Order in which cells were joined; selected mirrors it as a quick lookup so a cell is never
     * joined twice.
     */
    private final List<PatternCell> pattern = new ArrayList<>();
    private final boolean[][] selected = new boolean[3][3];
    private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint pathPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final RectF rect = new RectF();

    private PatternListener listener;
    private Bitmap dotBitmap;
    private Bitmap selectedBitmap;
    private boolean inStealthMode;
    /**
     * True from a touch-down until its release; moves outside that span add no cells and the trail
     * stops following the finger.
     */
    private boolean drawing;
    /**
     * touchX and touchY hold the latest finger position, where the open end of the trail is drawn.
     */
    private float touchX;
    private float touchY;

    public LockPatternView(Context context) {
        this(context, null);
    }

    public LockPatternView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dotPaint.setColor(DEFAULT_DOT_COLOR);
        pathPaint.setColor(DEFAULT_PATH_COLOR);
        selectedPaint.setColor(DEFAULT_PATH_COLOR);
        pathPaint.setStyle(Paint.Style.STROKE);
        pathPaint.setStrokeCap(Paint.Cap.ROUND);
        pathPaint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnPatternListener(PatternListener listener) {
        this.listener = listener;
    }

    /**
     * Takes the dot and path colours and the dot bitmaps of the theme; missing ones keep the plain
     * white dots and trail.
     */
    public void applyTheme(Theme theme) {
        PatternTheme patternTheme = theme instanceof PatternTheme ? (PatternTheme) theme : new PatternTheme(theme);
        int pathColor = patternTheme.getPathColor();
        dotPaint.setColor(patternTheme.getDotColor());
        // A path colour of -1 is taken as unset and falls back to the translucent white default.
        pathPaint.setColor(pathColor == -1 ? DEFAULT_PATH_COLOR : pathColor);
        // The disc behind chosen dots always takes the trail's colour.
        selectedPaint.setColor(pathPaint.getColor());
        dotBitmap = patternTheme.getDotBitmap();
        selectedBitmap = patternTheme.getSelectedBitmap();
        invalidate();
    }

    /**
     * In stealth mode the dots are still joined but neither the trail nor the chosen dots show.
     */
    public void setInStealthMode(boolean inStealthMode) {
        this.inStealthMode = inStealthMode;
        invalidate();
    }

    public void clearPattern() {
        pattern.clear();
        for (boolean[] row : selected) {
            Arrays.fill(row, false);
        }
        drawing = false;
        invalidate();
    }

    /**
     * Each cell as its index row * 3 + column, e.g. the top row then the centre is "0124".
     */
    public static String patternToString(List<PatternCell> pattern) {
        StringBuilder sb = new StringBuilder();
        if (pattern != null) {
            for (PatternCell cell : pattern) {
                // row * 3 + column maps the grid to single digits 0 to 8, so the string has
                // exactly one character per cell, e.g. row 2 column 1 gives "7".
                sb.append(cell.row * 3 + cell.column);
            }
        }
        return sb.toString();
    }

    private float cellSize() {
        // The grid is a square whose side is the smaller content dimension, so content of 300 ×
        // 450 px gives 100 px cells.
        return Math.min(getWidth() - getPaddingLeft() - getPaddingRight(),
                getHeight() - getPaddingTop() - getPaddingBottom()) / 3f;
    }

    private float centerX(int column) {
        // The leftover width is split evenly to centre the square: content 450 wide and 300 high
        // gives 100 px cells, a grid starting 75 px in, and column 1 centred at 225 px past the
        // left padding.
        float gridLeft = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - cellSize() * 3) / 2;
        return gridLeft + cellSize() * (column + 0.5f);
    }

    private float centerY(int row) {
        float gridTop = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom() - cellSize() * 3) / 2;
        return gridTop + cellSize() * (row + 0.5f);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false while disabled leaves the whole gesture unhandled, so no cells join.
        if (!isEnabled()) {
            return false;
        }
        touchX = event.getX();
        touchY = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Every new touch starts a fresh pattern, even if the last one is still shown.
                clearPattern();
                drawing = true;
                if (listener != null) {
                    listener.onPatternStart();
                }
                addCellAt(touchX, touchY);
                break;
            case MotionEvent.ACTION_MOVE:
                if (drawing) {
                    // Historical points batched into one move event are checked in order, so a
                    // fast swipe still picks up the cells it crossed between frames.
                    for (int i = 0; i < event.getHistorySize(); i++) {
                        addCellAt(event.getHistoricalX(i), event.getHistoricalY(i));
                    }
                    addCellAt(touchX, touchY);
                }
                break;
            case MotionEvent.ACTION_UP:
                if (drawing) {
                    drawing = false;
                    // The listener gets a copy of the list, so clearing the pattern later does not
                    // empty the list it holds.
                    if (!pattern.isEmpty() && listener != null) {
                        listener.onPatternDetected(new ArrayList<>(pattern));
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture is dropped without calling onPatternDetected.
                clearPattern();
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Adds the dot under the finger, and first the dot passed over between it and the last one
     * when that one is not chosen yet.
     */
    private void addCellAt(float x, float y) {
        float size = cellSize();
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                float dx = x - centerX(column);
                float dy = y - centerY(row);
                // Squared distances avoid a square root: the limit is (size / 3)², so with 90 px
                // cells the finger must come within 30 px of a centre. Already chosen cells are
                // skipped, so passing over them again adds nothing.
                if (!selected[row][column] && dx * dx + dy * dy <= size * size / 9) {
                    if (!pattern.isEmpty()) {
                        PatternCell last = pattern.get(pattern.size() - 1);
                        // Both sums are even only when the two cells are two apart in a row, a
                        // column or a diagonal, and the midpoint then is a real cell. For example,
                        // (0,0) then (2,2) adds (1,1), and (0,0) then (0,2) adds (0,1).
                        // Neighbouring cells give an odd sum, so nothing is added between them.
                        if ((last.row + row) % 2 == 0 && (last.column + column) % 2 == 0) {
                            addCell((last.row + row) / 2, (last.column + column) / 2);
                        }
                    }
                    addCell(row, column);
                    return;
                }
            }
        }
    }

    private void addCell(int row, int column) {
        // A midpoint that is already in the pattern is not added again.
        if (selected[row][column]) {
            return;
        }
        selected[row][column] = true;
        pattern.add(new PatternCell(row, column));
        if (listener != null) {
            listener.onPatternCellAdded(new ArrayList<>(pattern));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float size = cellSize();
        // Before layout, or when the padding fills the view, there is no grid to draw.
        if (size <= 0) {
            return;
        }
        // In stealth mode cells are still tracked and reported; only the trail and the chosen-dot
        // look are hidden.
        boolean showTrail = !inStealthMode;
        if (showTrail && !pattern.isEmpty()) {
            path.reset();
            for (int i = 0; i < pattern.size(); i++) {
                PatternCell cell = pattern.get(i);
                if (i == 0) {
                    path.moveTo(centerX(cell.column), centerY(cell.row));
                } else {
                    path.lineTo(centerX(cell.column), centerY(cell.row));
                }
            }
            if (drawing) {
                // While the finger is down, the trail runs on from the last joined cell to the
                // finger.
                path.lineTo(touchX, touchY);
            }
            // The line width scales with the grid, e.g. 100 px cells give a line about 8.3 px
            // wide.
            pathPaint.setStrokeWidth(size / 12);
            canvas.drawPath(path, pathPaint);
        }
        for (int row = 0; row < 3; row++) {
            for (int column = 0; column < 3; column++) {
                boolean chosen = showTrail && selected[row][column];
                float cx = centerX(column);
                float cy = centerY(row);
                // A chosen dot uses the selected bitmap when the theme has one, and otherwise the
                // plain dot bitmap. Circles are drawn only when neither bitmap applies.
                Bitmap bitmap = chosen && selectedBitmap != null ? selectedBitmap : dotBitmap;
                if (bitmap != null) {
                    // Bitmaps are scaled into a square 0.6 of a cell wide around the centre, e.g.
                    // 60 px in a 100 px cell.
                    float half = size * 0.3f;
                    rect.set(cx - half, cy - half, cx + half, cy + half);
                    canvas.drawBitmap(bitmap, null, rect, null);
                } else {
                    if (chosen) {
                        // Without bitmaps, a chosen dot gets a disc of radius size / 5 under the
                        // small dot of radius size / 14, about 20 px and 7 px for 100 px cells.
                        canvas.drawCircle(cx, cy, size / 5, selectedPaint);
                    }
                    canvas.drawCircle(cx, cy, size / 14, dotPaint);
                }
            }
        }
    }

    /**
     * A dot of the grid; row and column run from 0 to 2.
     */
    public static class PatternCell {
        public final int row;
        public final int column;

        public PatternCell(int row, int column) {
            this.row = row;
            this.column = column;
        }
    }

    /**
     * Each callback that takes a list gets a fresh copy of the pattern so far.
     */
    public interface PatternListener {
        void onPatternStart();

        void onPatternCellAdded(List<PatternCell> pattern);

        void onPatternDetected(List<PatternCell> pattern);
    }
}
