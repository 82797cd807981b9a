package com.bribetix.applockfingerprint.kolik.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The memory-boost panel inside a BackKeyRelativeLayout. The back key reaches it through that
 * parent, which is told while the panel is open.
 */
public class BackKeyLinearLayout extends LinearLayout {

    public BackKeyLinearLayout(Context context) {
        super(context);
    }

    public BackKeyLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
