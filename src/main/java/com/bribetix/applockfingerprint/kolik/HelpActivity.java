package com.bribetix.applockfingerprint.kolik;

import android.os.Bundle;

/**
 * Help text: how locking works, the permissions it needs, and the relock modes.
 */
public class HelpActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_help);
        initViews();
    }

    @Override
    protected void initViews() {
        super.initViews();
        titleView.setText(R.string.help_title);
    }
}
