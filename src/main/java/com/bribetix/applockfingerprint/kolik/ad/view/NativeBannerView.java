/*
 * Ad stand-in: takes the place of a native banner ad view. No ad ever loads here, so it stays
 * empty.
 */
package com.bribetix.applockfingerprint.kolik.ad.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeBannerView extends FrameLayout {

    public NativeBannerView(Context context) {
        super(context);
    }

    public NativeBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
