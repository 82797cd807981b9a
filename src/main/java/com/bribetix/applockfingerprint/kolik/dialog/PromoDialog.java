package com.bribetix.applockfingerprint.kolik.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.PackageUtils;

/**
 * Asks for a rating. Rate opens this app's store page and remembers it, so the home screen stops
 * asking; Later only closes the dialog.
 */
public class PromoDialog extends Dialog implements View.OnClickListener {

    public PromoDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_promo);
        findViewById(R.id.tv_rate).setOnClickListener(this);
        findViewById(R.id.tv_later).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_rate) {
            PackageUtils.openStore(getContext(), getContext().getPackageName());
            AppPreferences.setHasRated(getContext(), true);
        }
        dismiss();
    }
}
