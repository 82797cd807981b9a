/*
 * Gives screens a shared setup: subclasses call setupWindow before setContentView and initViews
 * after it. initViews makes the toolbar the action bar with an up arrow and no built-in title, so
 * each screen writes its title into titleView.
 */
package com.bribetix.applockfingerprint.kolik;

import android.os.Build;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * Screens with an optional toolbar (id toolbar, title toolbar_title) whose home button finishes.
 */
public class BaseActivity extends AppCompatActivity {

    protected TextView titleView;

    protected void setupWindow() {
        // setStatusBarColor exists only from API 21; older versions keep the default bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.primary_dark));
        }
    }

    protected void initViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // A layout without a toolbar leaves titleView null, and subclasses that set a title then
        // fail.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setDisplayShowTitleEnabled(false);
            titleView = (TextView) toolbar.findViewById(R.id.toolbar_title);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Up only closes this screen; it doesn't navigate to a parent.
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
