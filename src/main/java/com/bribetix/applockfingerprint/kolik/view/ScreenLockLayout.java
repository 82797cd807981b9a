package com.bribetix.applockfingerprint.kolik.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * The lock screen's main page. Dragging it to the right moves it with the finger; let go past a
 * third of its width it slides away and the listener's unlock() is called, otherwise it slides
 * back. Taps still reach the views inside.
 */
public class ScreenLockLayout extends FrameLayout {

    public interface LockLayoutListener {
        void unlock();
    }

    private LockLayoutListener listener;
    private boolean touchEnabled = true;
    private final int touchSlop;
    private float downX, downY;
    private boolean dragging;

    public ScreenLockLayout(Context context) {
        this(context, null);
    }

    public ScreenLockLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * false leaves every drag to the views around it, so no swipe unlocks.
     */
    public void setEnableTouchEvent(boolean enable) {
        touchEnabled = enable;
    }

    public void setOnDismissListener(LockLayoutListener listener) {
        this.listener = listener;
    }

    /**
     * Tells the ViewPager around the page that a drag to the right is this view's own, so the
     * pager leaves it alone.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        return touchEnabled && direction < 0;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A drag starts once the finger has gone right by more than the slop, and more
                // sideways than up or down.
                float dx = ev.getRawX() - downX;
                if (dx > touchSlop && dx > Math.abs(ev.getRawY() - downY)) {
                    dragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!touchEnabled) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getRawX();
                downY = ev.getRawY();
                dragging = false;
                return true;
            case MotionEvent.ACTION_MOVE:
                setTranslationX(Math.max(0, ev.getRawX() - downX));
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                if (ev.getActionMasked() == MotionEvent.ACTION_UP && getTranslationX() > getWidth() / 3f) {
                    animate().translationX(getWidth()).setDuration(200).setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            listener.unlock();
                        }
                    });
                } else {
                    animate().translationX(0).setDuration(200).setListener(null);
                }
                return true;
        }
        return true;
    }
}
