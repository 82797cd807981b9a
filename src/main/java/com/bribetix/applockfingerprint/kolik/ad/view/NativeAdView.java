/*
 * Ad stand-in: takes the place of a native ad view. No ad ever loads here, so it stays empty.
 */
package com.bribetix.applockfingerprint.kolik.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {

    public NativeAdView(Context context) {
        super(context);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Called when the owning screen goes away.
     */
    public void destroy() {
        removeAllViews();
    }
}
