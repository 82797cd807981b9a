/*
 * Shows a full-screen overlay window that works as a lock screen, with a ViewPager holding a main
 * page and, when a lockscreen password is set, a password page before it. Construction registers a
 * battery receiver, builds the window layout params once and inflates the view; the receiver
 * forwards battery intents to the main page while one exists. show() adds the root view to the
 * WindowManager and may start fingerprint auth. hide(), unlock() or a successful fingerprint
 * callback release the receiver and pages through destroy() and then remove the view, and init()
 * can rebuild them afterwards.
 */
package com.bribetix.applockfingerprint.kolik.lockscreen;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.os.Build;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewCompat;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.fingerprint.FakeFingerprintActivity;
import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.view.ScreenLockLayout;

public class LockScreenWindow implements View.OnClickListener, FingerprintAuthHelper.AuthCallback, ScreenLockLayout.LockLayoutListener {
    private Context context;
    private WindowManager.LayoutParams params;
    private WindowManager windowManager;
    private FrameLayout rootView;
    private LockPagerAdapter pagerAdapter;
    private ViewPager pager;
    private LockScreenPanel mainPage;
    private PasswordPanel passwordPage;
    private BatteryReceiver receiver;
    /**
     * Set true by destroy() and false by init(); onAuthSucceeded ignores callbacks that arrive
     * once it is true.
     */
    private boolean destroyed;
    /**
     * Only stored and returned through its accessors; nothing in this class acts on it.
     */
    private boolean suspended;

    public LockScreenWindow(Context context) {
        this.context = context;
        windowManager = (WindowManager) this.context.getSystemService(Context.WINDOW_SERVICE);
        init();
    }

    /**
     * Public so it can run again after destroy() to register a fresh receiver and inflate a new
     * root view, while the layout params from the first call are kept.
     */
    public void init() {
        destroyed = false;
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // Battery changes are a sticky broadcast, so the receiver also gets the last known battery
        // state soon after registering, not just later changes.
        filter.setPriority(999);

        receiver = new BatteryReceiver();
        context.registerReceiver(receiver, filter);

        // Params are built once per object, so repeated init() calls reuse them.
        if (params == null) {
            createLayoutParams();
        }

        setupView();
    }

    private void setupView() {
        rootView = (FrameLayout) LayoutInflater.from(context).inflate(R.layout.layout_win_lockscreen, null);
        // From API 25 the navigation bar is hidden in sticky immersive mode; on 16 through 24
        // content is only laid out behind the system bars without hiding them, and below 16 no
        // flags are set.
        if (Build.VERSION.SDK_INT > 24) {
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        } else if (Build.VERSION.SDK_INT >= 16) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }
        pager = (ViewPager) rootView.findViewById(R.id.viewPaper);
        // The page count is fixed by the preference read here: two pages with a password, one
        // without, so a later preference change needs a new view.
        pagerAdapter = new LockPagerAdapter(AppPreferences.isLockscreenPassword(context));
        pager.setAdapter(pagerAdapter);
        // With a password, item 1 is the main page; with a single page ViewPager clamps the index
        // to 0, which is again the main page.
        pager.setCurrentItem(1);
    }

    private void createLayoutParams() {
        params = new WindowManager.LayoutParams();
        // A system alert window draws over other apps, which needs the overlay permission granted
        // to the app.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;

        // From API 19 the status and navigation bars are made translucent; older versions get
        // FLAG_LAYOUT_INSET_DECOR instead.
        if (Build.VERSION.SDK_INT >= 19) {
            params.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION
                    ;
        } else {
            params.flags = WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON
                    | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                    | WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR
            ;
        }
        Log.i("LockScreenWindow", "WindowParams.flags: " + params.flags);
        // Translucent format lets transparent parts of the layout show what lies beneath, and 0
        // turns off window enter and exit animations.
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;
    }

    /**
     * Adds the window only when rootView is set and ViewCompat.isAttachedToWindow gives false. An exception from
     * addView is printed and the window is destroyed, so the next screen off builds a new one. Fingerprint starts only when
     * both the helper and the preference are enabled.
     */
    public void show() {
        try {
            if (rootView != null && !ViewCompat.isAttachedToWindow(rootView)) {
                windowManager.addView(rootView, params);
                if (FingerprintAuthHelper.getInstance(context).isEnabled() && AppPreferences.isFingerprintEnabled(context))
                    FakeFingerprintActivity.start(context, this);
            }
        } catch (Exception e) {
            e.printStackTrace();
            destroy();
        }
    }

    /**
     * destroy() runs first on every call, even if the view was never attached, so the receiver and
     * pages are always released. The view is removed only while still attached; if removeView
     * throws, the exception is printed and fingerprint is not stopped.
     */
    public void hide() {
        destroy();
        if (rootView != null && ViewCompat.isAttachedToWindow(rootView)) {
            try {
                windowManager.removeView(rootView);
                if (FingerprintAuthHelper.getInstance(context).isEnabled() && AppPreferences.isFingerprintEnabled(context))
                    FakeFingerprintActivity.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public boolean isSuspended() {
        return suspended;
    }

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Each resource is nulled after release, so a second call only sets the flag; this also keeps
     * unregisterReceiver from being called twice, which would throw for a receiver no longer
     * registered.
     */
    public void destroy() {
        destroyed = true;
        if (receiver != null) {
            context.unregisterReceiver(receiver);
            receiver = null;
        }

        if (mainPage != null) {
            mainPage.release();
            mainPage = null;
        }

        if (passwordPage != null) {
            passwordPage.release();
            passwordPage = null;
        }
    }

    public boolean isDestroyed() {
        return destroyed;
    }

    /**
     * Unlocking from the lock layout just hides the window.
     */
    @Override
    public void unlock() {
        hide();
    }

    @Override
    public void onClick(View v) {
        // The back icon returns the pager to item 1, the main page when a password page exists.
        switch (v.getId()) {
            case R.id.iv_back:
                if (pagerAdapter != null) {
                    pager.setCurrentItem(1);
                }
                break;
        }
    }

    /**
     * A failed fingerprint attempt leaves the window showing.
     */
    @Override
    public void onAuthFailed() {

    }

    @Override
    public void onAuthSucceeded() {
        // A success that arrives after the window was already destroyed, for example after an
        // unlock, is dropped so hide() is not repeated.
        if (destroyed)
            return;

        hide();
    }

    /**
     * Redraws the main page; does nothing before the page is built or after destroy() has released
     * it.
     */
    public void refreshMainPage() {
        if (mainPage != null) {
            mainPage.show();
        }
    }

    class LockPagerAdapter extends PagerAdapter {
        private boolean hasPassword;

        /**
         * Index 0 is the password layout and index 1 the main layout.
         */
        int[] layoutIds = {
                R.layout.layout_win_lockscreen_password,
                R.layout.layout_win_lockscreen_main};

        public LockPagerAdapter(boolean hasPassword) {
            this.hasPassword = hasPassword;
        }

        @Override
        public int getCount() {
            return hasPassword ? 2 : 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // Each page view is itself the key object returned by instantiateItem.
            return view == o;
        }

        /**
         * With a password the position picks the layout directly (0 password, 1 main); without
         * one, position 0 always uses the main layout. Each call overwrites mainPage or
         * passwordPage, so destroy() releases the panel built last of each kind.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View pageView = null;

            if (hasPassword) {
                pageView = LayoutInflater.from(context).inflate(layoutIds[position], container, false);

                if (position == 0) {
                    passwordPage = new PasswordPanel(LockScreenWindow.this, pageView, context);
                } else {
                    mainPage = new LockScreenPanel(LockScreenWindow.this, pageView, context, hasPassword);
                }
            } else {
                pageView = LayoutInflater.from(context).inflate(layoutIds[1], container, false);
                mainPage = new LockScreenPanel(LockScreenWindow.this, pageView, context, hasPassword);
            }

            container.addView(pageView);
            return pageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }

    /**
     * Battery intents that arrive before the main page is built or after it is released are
     * dropped.
     */
    class BatteryReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (mainPage != null) {
                mainPage.onBatteryChanged(intent);
            }
        }
    }
}
