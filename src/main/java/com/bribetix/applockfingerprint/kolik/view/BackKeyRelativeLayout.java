package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

/**
 * Root of a window that has no activity: hands the back key to a listener. While the back key is
 * disabled (a panel inside is open), the listener is expected to close that panel instead of
 * leaving the window.
 */
public class BackKeyRelativeLayout extends RelativeLayout {

    private boolean disableBackKey;
    private OnBackKeyListener backKeyListener;

    public BackKeyRelativeLayout(Context context) {
        super(context);
    }

    public BackKeyRelativeLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean isBackKeyDisabled() {
        return disableBackKey;
    }

    public void setDisableBackKey(boolean disableBackKey) {
        this.disableBackKey = disableBackKey;
    }

    public void setOnBackKeyListener(OnBackKeyListener backKeyListener) {
        this.backKeyListener = backKeyListener;
    }

    /**
     * The listener hears the key once, when it is released.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && backKeyListener != null) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                backKeyListener.onBackKey();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    public interface OnBackKeyListener {
        void onBackKey();
    }
}
