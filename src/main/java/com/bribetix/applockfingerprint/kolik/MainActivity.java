/*
 * Runs the lock app's home screen. On creation it starts loading an interstitial ad, wires the
 * feature tiles to onClick, and checks for usage access; when that is missing it shows a dialog
 * that cannot be cancelled and sends the user to the system settings, then asks for the overlay
 * permission. The shared uiHandler polls with message 100 every 200 ms until access is granted,
 * then relaunches the activity on top of itself, so onNewIntent resets the views and replays the
 * lock-opening animation. That animation rotates the lock, slides the two panels apart, raises the
 * ad card, and on a first arrival only may show the promo or rate dialog depending on the launch
 * count. The clean tile shows a loaded interstitial, or otherwise opens the memory-clean screen at
 * once; after a shown interstitial, onResume opens that screen.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.appalytic.android.Appalytic;
import com.appalytic.android.AppalyticProperties;
import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.ad.view.NativeAdView;
import com.bribetix.applockfingerprint.kolik.bean.AlphaAd;
import com.bribetix.applockfingerprint.kolik.core.UsageAccessHelper;
import com.bribetix.applockfingerprint.kolik.dialog.PromoDialog;
import com.bribetix.applockfingerprint.kolik.dialog.RateDialog;
import com.bribetix.applockfingerprint.kolik.helper.LockReleaser;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;
import com.bribetix.applockfingerprint.kolik.util.FloatWindowUtils;
import com.bribetix.applockfingerprint.kolik.util.PackageUtils;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.update.UpdateChecker;
import com.bribetix.applockfingerprint.kolik.update.UpdateModel;

import java.io.IOException;
import java.util.List;

public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Rotated and then faded out by playLockAnimation; initViews and onNewIntent make it visible
     * again before each replay.
     */
    private View lockIcon;

    /**
     * Panels that slide up and down by their own height during the animation and are then set
     * invisible.
     */
    private View topAnimView, bottomAnimView;

    /**
     * Clickable banner at the top; message 200 stores the current entry's package name in its tag.
     */
    private View actionAdView;

    /**
     * Has elevation 0 while the panels cover it and 2 dp once the panels have slid away.
     */
    private CardView adCardContainer;

    private NativeAdView nativeAdView;
    /**
     * Stays null when the remote flag turns the placement off, which makes showInterstitial go
     * straight to the clean screen.
     */
    private InterstitialAd admobInterstitial;
    /**
     * Set when an interstitial was shown, so the next onResume opens the clean screen;
     * startInterstitial clears it.
     */
    private boolean isShowedAdmob = false;

    /**
     * Read from preferences in onCreate and set true when the user taps the overlay dialog's
     * button; onResume closes that dialog while it is true.
     */
    private boolean floatWindowGranted;
    /**
     * Becomes true once onNewIntent runs and stays true, so later animation ends skip the promo
     * and rate dialogs.
     */
    private boolean returningFromIntent;

    private AlertDialog usageAccessDialog, floatWindowDialog;
    /**
     * Released and cleared in onDestroy when it is set.
     */
    private LockReleaser adManager;

    /**
     * Chooses what the message-100 poll waits for: the accessibility service when true, usage
     * access when false.
     */
    private boolean waitingForAccessibility;

    private ImageView adTopImage;
    private TextView adTopText;

    private View newBadge;

    /**
     * Message 200 shows entry adIndex % adList.size() and then increments, so the entries repeat
     * in order.
     */
    private int adIndex;
    private List<AlphaAd> adList;

    /**
     * 展示广告界面
     */
    private void showInterstitial() {
        // An ad is shown only if one exists and has finished loading.
        if (admobInterstitial != null && admobInterstitial.isLoaded()) {
            admobInterstitial.show();
            // The clean screen is not started here; onResume starts it when the user comes back
            // from the ad.
            isShowedAdmob = true;
        } else {
            Log.i("admobInterstitial", "Can not show");
            // With no loaded ad the tap still goes straight to the clean screen.
            startInterstitial();
        }
    }

    /**
     * 打开内存清理界面
     */
    private void startInterstitial() {
        // Cleared first, so returning from the clean screen does not open it a second time.
        isShowedAdmob = false;

        Intent intent = new Intent(this, MemoryCleanActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    private void preloadAdmob() {
        AppalyticProperties appalyticProperties = AppalyticProperties.with(this);
        SharedPreferences gadPreferences = appalyticProperties.getGADPreferences();

        String ad_works = "it_home_junk_clean_live";
        String ad_unit_id = "it_home_junk_clean";
        // The live flag defaults to true, and the unit id comes from the same preferences, with a
        // built-in fallback.
        if (gadPreferences.getBoolean(ad_works, true)) {
            admobInterstitial = new InterstitialAd(this);
            admobInterstitial.setAdUnitId(gadPreferences.getString(ad_unit_id, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX"));
            admobInterstitial.loadAd(new AdRequest.Builder().build());
            Log.i("admobInterstitial", "BeginLoad");
        }
    }

    private void admobInterstitialInitOnResume() {
        if (admobInterstitial != null) {
            // Acts only after an ad was shown: it opens the clean screen and requests a fresh ad
            // so that the next tap can show one.
            if (isShowedAdmob) {
                startInterstitial();
                admobInterstitial.loadAd(new AdRequest.Builder().build());
                Log.i("admobInterstitial", "Load Next");
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_main);

        Appalytic.getInstance().syncSubcribedMessageTopics(false);
        preloadAdmob();     // admob

        // Read before the views and the permission dialogs are set up, because onResume and
        // showFloatWindowDialog rely on it.
        floatWindowGranted = AppPreferences.isPermitWindow(this);

        initViews();

        checkUsageAccess(this);

        // The update check runs 1600 ms after creation; onDestroy's removeCallbacksAndMessages
        // drops it if the activity closes first.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkForUpdate();
            }
        }, 1600);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Marks this arrival as a relaunch, so the animation's end does not show the promo or rate
        // dialog.
        returningFromIntent = true;
        // Undoes what the last run left behind: flat card, cleared fill-after animations and all
        // three views visible, so the animation plays from the closed state again.
        adCardContainer.setCardElevation(0);
        lockIcon.clearAnimation();
        topAnimView.clearAnimation();
        bottomAnimView.clearAnimation();
        lockIcon.setVisibility(View.VISIBLE);
        topAnimView.setVisibility(View.VISIBLE);
        bottomAnimView.setVisibility(View.VISIBLE);
        // Uses the same 120 ms delay as the first run in initViews.
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                playLockAnimation();
            }
        }, 120);
    }

    public void checkUsageAccess(Context context) {
        // Nothing is shown when usage access is already granted.
        if (!UsageAccessHelper.hasUsageAccess(this)) {
            usageAccessDialog = new AlertDialog.Builder(context)
                    .setView(R.layout.dialog_usage_access)
                    .create();

            // With both cancel paths off, the dialog closes only from onResume, once access or the
            // accessibility service is found, or from the check below.
            usageAccessDialog.setCanceledOnTouchOutside(false);
            usageAccessDialog.setCancelable(false);
            usageAccessDialog.show();
            // The dialog's layout exists only after show(), so the button is looked up here.
            View goButton = usageAccessDialog.findViewById(R.id.tv_go);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // 检测需要使用辅助功能
                    if (UsageAccessHelper.openUsageAccessSettings(MainActivity.this)) {
                        // A second tap restarts the poll rather than adding another chain.
                        uiHandler.removeMessages(100);
                        // Starts the poll: message 100 reschedules itself every 200 ms until
                        // uiHandler sees the grant and relaunches this activity.
                        uiHandler.sendMessageDelayed(uiHandler.obtainMessage(100), 200);
                    } else {
                        // When the usage settings cannot be opened, the poll checks the
                        // accessibility service instead.
                        waitingForAccessibility = true;
                        if (!AccessibilityHelperService.isServiceEnabled(MainActivity.this))
                            AccessibilityHelperService.openSettings(MainActivity.this);
                    }
                }
            });

            // check if already granted
            if (AccessibilityHelperService.isServiceEnabled(this))
                usageAccessDialog.dismiss();

        }
    }

    @Override
    protected void initViews() {
        super.initViews();

        // Turns off the transition animation for this screen's entry.
        overridePendingTransition(0, 0);

        titleView.setText(R.string.home);

        // The home screen has no up arrow.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        lockIcon = findViewById(R.id.iv_lock);

        topAnimView = findViewById(R.id.ani_top);
        bottomAnimView = findViewById(R.id.ani_bottom);
        // Starts with the lock and both panels visible and still, the same state that onNewIntent
        // restores.
        lockIcon.clearAnimation();
        topAnimView.clearAnimation();
        bottomAnimView.clearAnimation();
        lockIcon.setVisibility(View.VISIBLE);
        topAnimView.setVisibility(View.VISIBLE);
        bottomAnimView.setVisibility(View.VISIBLE);

        findViewById(R.id.iv_help).setOnClickListener(this);
        findViewById(R.id.ll_apps).setOnClickListener(this);
        findViewById(R.id.ll_theme).setOnClickListener(this);

        // 内存清理
        findViewById(R.id.ll_clean).setOnClickListener(this);

        findViewById(R.id.ll_setting).setOnClickListener(this);

        newBadge = findViewById(R.id.iv_new);

        nativeAdView = (NativeAdView) findViewById(R.id.adView);
        adCardContainer = (CardView) findViewById(R.id.cv_ad_container);

        adTopImage = (ImageView) findViewById(R.id.iv_ad_top);
        adTopText = (TextView) findViewById(R.id.tv_ad_top);
        actionAdView = findViewById(R.id.fl_action_ad_top);
        actionAdView.setOnClickListener(this);

        primeHandler();

        // The animation plays only when the start count is above 1 or the device runs below
        // Lollipop; for example, with a count of 1 on API 21 the panels stay closed until a
        // relaunch through onNewIntent.
        if (AppPreferences.getStartCount(this) > 1 || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {

            AdManager.getInstance().loadInterstitialAd("YOUR_FB_PLACEMENT_ID_HOME");

            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    playLockAnimation();
                }
            }, 120);
        }

    }

    // posts an empty task
    private void primeHandler() {
        uiHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
            }
        }, 200);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Runs first, so after an ad closes the clean screen opens before any dialog logic.
        admobInterstitialInitOnResume();

        // Usage access and the accessibility service are checked separately because either one is
        // enough; after the first block dismisses the dialog, isShowing is false, so the second
        // block cannot show the overlay dialog again.
        if (usageAccessDialog != null && usageAccessDialog.isShowing() && UsageAccessHelper.hasUsageAccess(this)) {
            usageAccessDialog.dismiss();
            showFloatWindowDialog();
        }

        if (usageAccessDialog != null && usageAccessDialog.isShowing() && AccessibilityHelperService.isServiceEnabled(this)) {
            usageAccessDialog.dismiss();
            showFloatWindowDialog();
        }

        // Closes the overlay dialog once the flag has been set, for example after the user comes
        // back from the permission screen.
        if (floatWindowDialog != null && floatWindowDialog.isShowing() && floatWindowGranted) {
            floatWindowDialog.dismiss();
        }

        // The badge shows when there are more themes than the count saved at the last visit to the
        // theme screen; for example, 8 saved and 10 available makes it visible.
        int lastThemeCount = AppPreferences.getLastThemeCount(this);
        if (lastThemeCount < ThemeManager.getInstance().getThemes().size())
            newBadge.setVisibility(View.VISIBLE);
        else
            newBadge.setVisibility(View.INVISIBLE);
    }

    private void showFloatWindowDialog() {
        // Shown only when the platform needs the overlay permission and it has not been recorded
        // as granted.
        if (FloatWindowUtils.needsPermission(this) && !floatWindowGranted) {
            floatWindowDialog = new AlertDialog.Builder(this)
                    .setView(R.layout.dialog_float_window_permit)
                    .create();

            floatWindowDialog.setCanceledOnTouchOutside(false);
            floatWindowDialog.setCancelable(false);
            floatWindowDialog.show();
            View goButton = floatWindowDialog.findViewById(R.id.tv_go);
            goButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The grant is recorded in the field and in preferences as soon as the request
                    // is launched.
                    FloatWindowUtils.requestPermission(MainActivity.this);
                    floatWindowDialog.dismiss();
                    floatWindowGranted = true;
                    AppPreferences.setPermitWindow(MainActivity.this, true);
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Removes every pending task and message on uiHandler, including the 200 ms poll and the
        // delayed animation and update runnables, so none of them runs after destroy.
        uiHandler.removeCallbacksAndMessages(null);

        if (adManager != null) {
            adManager.release();
            adManager = null;
        }
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }

        // Asks Glide to trim its in-memory caches.
        Glide.with(getApplicationContext()).onLowMemory();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_setting:
                startActivityForResult(new Intent(this, SettingActivity.class), 10001);
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.iv_help:
                startActivity(new Intent(this, HelpActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.ll_apps:
                startActivity(new Intent(this, AppListActivity.class));
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.ll_theme:
                startActivity(new Intent(this, ThemeActivity.class));
                // Saves the current theme count so that the badge hides on the next onResume.
                AppPreferences.setLastThemeCount(this, ThemeManager.getInstance().getThemes().size());
                overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                break;
            case R.id.fl_action_ad_top:
                Log.i("MainActivity", "click ad instaSave");
                PackageUtils.openPackage(this, "com.sailinglab.photo.editor.collage.maker");
                break;
            case R.id.ll_clean:
                showInterstitial();
                break;
        }
    }

    public void relaunchSelf() {
        Intent intent = new Intent();
        intent.setClass(this, MainActivity.class);
        // Because of SINGLE_TOP together with CLEAR_TOP, the existing instance is brought back and
        // any activities above it are closed; it then receives onNewIntent, which replays the
        // animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        startActivity(intent);
    }

    private void checkForUpdate() {
        // Any exception while building or starting the checker is caught and printed, so the
        // launch flow goes on.
        try {
            UpdateChecker updateChecker = new UpdateChecker("https://update.example/TestServer/master/applock_update.json", new UpdateChecker.UpdateCallback() {
                @Override
                public void onResponse(okhttp3.Call call, UpdateModel model) {
                    if (isFinishing() || model == null || model.getVersionCode() <= 152) {
                    }
                }

                @Override
                public void onFailure(okhttp3.Call call, IOException e) {
                    // ignore
                }
            }, getApplicationContext());

            updateChecker.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void playLockAnimation() {
        // Turns the lock 90 degrees about its center in 950 ms; the overshoot swings it past 90
        // and back, and fill-after keeps it at the end angle.
        RotateAnimation rotateAnimation = new RotateAnimation(0, 90, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F);
        rotateAnimation.setDuration(950L);
        rotateAnimation.setInterpolator(new OvershootInterpolator());
        rotateAnimation.setFillAfter(true);


        // Moves the top panel up by its own full height (-1 relative to itself), starting 120 ms
        // late and speeding up.
        final TranslateAnimation topAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -1);
        topAnimation.setDuration(550L);
        topAnimation.setFillAfter(true);
        topAnimation.setStartOffset(120L);
        topAnimation.setInterpolator(new AccelerateInterpolator(2F));

        // Mirrors the top panel with the same timing, moving down by its own height.
        final TranslateAnimation bottomAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1);
        bottomAnimation.setDuration(550L);
        bottomAnimation.setFillAfter(true);
        bottomAnimation.setStartOffset(120L);
        bottomAnimation.setInterpolator(new AccelerateInterpolator(2F));
        // Only this animation has a listener; both panels share start and duration, so its end
        // marks both as done.
        bottomAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                topAnimView.setVisibility(View.INVISIBLE);
                bottomAnimView.setVisibility(View.INVISIBLE);
                // 2 dp turned into pixels for the current density.
                int cardElevation = DensityUtil.dpToPx(getApplicationContext(), 2.0F);
                adCardContainer.setCardElevation(cardElevation);
                nativeAdView.invalidate();

                // The dialogs appear only on the first arrival and not after relaunchSelf.
                if (!returningFromIntent) {
                    int startCount = AppPreferences.getStartCount(MainActivity.this);
                    showPromoDialog(startCount);
                    showRateDialogIfNeeded(startCount);
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Chains the stages: when the rotation ends, the lock fades out in 100 ms and the panels
        // begin to slide, so the whole sequence lasts about 950 + 120 + 550 = 1620 ms.
        rotateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                AlphaAnimation alphaAnimation = new AlphaAnimation(1, 0);
                alphaAnimation.setDuration(100);
                alphaAnimation.setFillAfter(true);
                lockIcon.startAnimation(alphaAnimation);
                topAnimView.startAnimation(topAnimation);
                bottomAnimView.startAnimation(bottomAnimation);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        lockIcon.startAnimation(rotateAnimation);
    }

    private void showPromoDialog(int count) {
        // Only on launches 4, 12 and 20, and only while the user has not rated; for example, count
        // 12 shows it and count 13 does not.
        if ((count == 4 || count == 12 || count == 20) && !AppPreferences.hasRated(MainActivity.this)) {
            PromoDialog dialog = new PromoDialog(MainActivity.this);
            dialog.show();
        }
    }

    private void showRateDialogIfNeeded(int count) {
        // Needs more than one launch, the lockscreen turned off and no earlier notice; setting the
        // notice flag afterwards means it shows once.
        if (count > 1 && !AppPreferences.isLockscreenEnabled(MainActivity.this) && !AppPreferences.isNoticeLockscreen(MainActivity.this)) {
            RateDialog dialog = new RateDialog(MainActivity.this);
            dialog.show();
            AppPreferences.setNoticeLockscreen(MainActivity.this, true);
        }
    }

    /**
     * Built without a Looper, so it binds to the thread that creates the activity, which is the
     * main thread.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            // Message 100 is the permission poll; a successful check relaunches and returns
            // without rescheduling.
            if (msg.what == 100) {
                if (waitingForAccessibility) {
                    if (AccessibilityHelperService.isServiceEnabled(MainActivity.this)) {
                        relaunchSelf();
                        return;
                    }
                } else {
                    if (UsageAccessHelper.hasUsageAccess(MainActivity.this)) {
                        relaunchSelf();
                        return;
                    }
                }
                // Reschedules itself every 200 ms; only a grant, removeMessages(100) or onDestroy
                // ends the chain.
                uiHandler.sendMessageDelayed(obtainMessage(100), 200);
            }
            if (msg.what == 200) {
                // Rotates the top banner every 3000 ms, moving to the next entry in adList each
                // time.
                AlphaAd alphaAd = adList.get(adIndex % adList.size());
                adIndex++;

                adTopText.setText(alphaAd.getName());
                Glide.with(MainActivity.this).load(alphaAd.getIconUrl()).into(adTopImage);
                actionAdView.setTag(alphaAd.getPackageName());
                uiHandler.sendMessageDelayed(obtainMessage(200), 3000);
            }
        }
    };
}
