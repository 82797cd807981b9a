package com.bribetix.applockfingerprint.kolik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

/**
 * The lock-screen notice: offers to turn the lock screen on. LockService reads the setting at the
 * next screen off.
 */
public class RateDialog extends Dialog implements View.OnClickListener {

    public RateDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_lockscreen_notice);
        findViewById(R.id.tv_enable).setOnClickListener(this);
        findViewById(R.id.tv_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_enable) {
            AppPreferences.setLockscreenEnabled(getContext(), true);
        }
        dismiss();
    }
}
