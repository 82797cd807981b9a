/*
 * Ad stand-in: takes the place of the rewarded-ad dialog shown while a theme is applied. No ad
 * ever loads here; it shows a plain "applying" dialog until it is closed.
 */
package com.bribetix.applockfingerprint.kolik.ad.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;

import com.bribetix.applockfingerprint.kolik.R;

public class RewardAdDialog {

    private Dialog dialog;

    public RewardAdDialog(Context context) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_reward_ad);
        dialog.setCancelable(false);
    }

    public void show() {
        dialog.show();
    }

    public void close() {
        if (dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Called when the owning screen goes away.
     */
    public void release() {
        close();
    }
}
