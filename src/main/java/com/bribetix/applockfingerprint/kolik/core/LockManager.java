/*
 * Builds the lock overlay once in the constructor and reuses it: requestLock resets the icon,
 * guide text and both input views on every call but adds the window only when it is not already
 * up, while dismissLock removes it and tells the listener. The showing flag keeps adding and
 * removing paired. Entry results come back through onResult from UnlockInputHandler: a wrong one
 * rewrites the guide text and may vibrate, and a right one or a recognised finger goes to
 * onAppUnlocked. The boost button opens a CleanController panel that takes over the back key while
 * it is open.
 */
package com.bribetix.applockfingerprint.kolik.core;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.fingerprint.FakeFingerprintActivity;
import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.process.CleanController;
import com.bribetix.applockfingerprint.kolik.theme.PatternTheme;
import com.bribetix.applockfingerprint.kolik.theme.PinTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.view.BackKeyRelativeLayout;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPinView;

/**
 * Shows the lock over a locked app: a full-screen window added straight to the WindowManager, with
 * the app's icon and the PIN or pattern view of the theme current when this manager was built.
 * A right entry or a recognised finger tells the listener, which hides it; back goes home.
 */
public class LockManager implements View.OnClickListener, UnlockInputHandler.UnlockStateListener,
        FingerprintAuthHelper.AuthCallback, BackKeyRelativeLayout.OnBackKeyListener {

    private Context context;
    private LockListener listener;
    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private BackKeyRelativeLayout rootView;
    private ImageView appIcon;
    private TextView guideText;
    private LockPatternView patternView;
    private LockPinView pinView;
    private CleanController cleanController;
    /**
     * Decided once in setupView from the theme current at that moment; a theme chosen later is not
     * picked up by this instance.
     */
    private boolean patternMode;
    private boolean vibrate;
    /**
     * True from a successful addView until the next dismissLock; it stops the window being added
     * twice and stops dismissLock removing it or notifying the listener twice.
     */
    private boolean showing;

    public LockManager(Context context, LockListener listener) {
        this.context = context;
        this.listener = listener;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        createLayoutParams();
        // setupView must run before setInStealthMode below, which calls into the patternView found
        // here.
        setupView();
        setVibrate(AppPreferences.isVibrate(context));
        setInStealthMode(AppPreferences.isInStealthMode(context));
    }

    private void createLayoutParams() {
        params = new WindowManager.LayoutParams();
        // TYPE_SYSTEM_ALERT draws over other apps and needs the overlay permission.
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ALERT;
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        // FLAG_NOT_FOCUSABLE is not set, so the window can take focus and receive key events such
        // as the back key that rootView reports.
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = 0;
    }

    private void setupView() {
        rootView = (BackKeyRelativeLayout) LayoutInflater.from(context).inflate(R.layout.layout_lock_overlay, null);
        rootView.setOnBackKeyListener(this);
        rootView.findViewById(R.id.tv_boost).setOnClickListener(this);
        appIcon = (ImageView) rootView.findViewById(R.id.iv_app_icon);
        guideText = (TextView) rootView.findViewById(R.id.tv_guide);
        patternView = (LockPatternView) rootView.findViewById(R.id.lockPatternView);
        pinView = (LockPinView) rootView.findViewById(R.id.lockPinView);

        // One handler serves both input views; only the one matching the theme stays visible.
        UnlockInputHandler inputHandler = new UnlockInputHandler(context, this);
        inputHandler.attach(patternView);
        inputHandler.attach(pinView);

        // 200 is the pattern theme type, anything else shows the PIN keypad.
        Theme theme = ThemeManager.getInstance().getCurrentTheme();
        // A null current theme also falls to the PIN branch.
        patternMode = theme != null && theme.getThemeType() == 200;
        Theme themeBase;
        if (patternMode) {
            themeBase = new PatternTheme(theme);
            patternView.applyTheme(themeBase);
            pinView.setVisibility(View.GONE);
        } else {
            themeBase = new PinTheme(theme);
            pinView.applyTheme(themeBase);
            patternView.setVisibility(View.GONE);
        }
        // The wrapper chosen above supplies both the background and the guide text colour, so they
        // come from the same theme as the input view.
        themeBase.setThemeBackground(rootView);
        guideText.setTextColor(themeBase.getTextColor());
    }

    /**
     * Shows the lock for the package, or refreshes it when it is already up.
     */
    public void requestLock(String packageName) {
        try {
            // An uninstalled package throws NameNotFoundException; the icon is then cleared so the
            // previous app's icon does not linger.
            appIcon.setImageDrawable(context.getPackageManager().getApplicationIcon(packageName));
        } catch (PackageManager.NameNotFoundException e) {
            appIcon.setImageDrawable(null);
        }
        guideText.setText(patternMode ? R.string.lock_draw_pattern : R.string.lock_enter_pin);
        // Both views are cleared even when the lock is already up, so a half-finished entry never
        // carries over to the next app.
        patternView.clearPattern();
        pinView.clearPin();

        // Already on screen: the refreshed content above is all that is needed, and a second
        // addView is avoided.
        if (showing) {
            return;
        }
        try {
            // Without the overlay permission addView throws, and the lock stays unshown.
            windowManager.addView(rootView, params);
            // Set only after addView succeeds, so a failed add leaves it false and the next
            // request tries again.
            showing = true;
            // Fingerprint listening starts only when the helper reports it enabled and the
            // preference is on; dismissLock stops it under the same two checks.
            if (FingerprintAuthHelper.getInstance(context).isEnabled() && AppPreferences.isFingerprintEnabled(context))
                FakeFingerprintActivity.start(context, this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void dismissLock() {
        if (!showing) {
            return;
        }
        // Cleared first, so a finger recognised from here on is ignored by onAuthSucceeded and a
        // repeated call returns at once.
        showing = false;
        // The boost panel is closed before the window it lives in is removed.
        if (cleanController != null) {
            cleanController.dismiss(true);
        }
        try {
            windowManager.removeView(rootView);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (FingerprintAuthHelper.getInstance(context).isEnabled() && AppPreferences.isFingerprintEnabled(context))
            FakeFingerprintActivity.stop();
        // The listener is told even when removeView threw.
        listener.onLockDismissed();
    }

    /**
     * Called before this manager is dropped for a new one.
     */
    public void release() {
        dismissLock();
    }

    public void setVibrate(boolean vibrate) {
        this.vibrate = vibrate;
    }

    /**
     * Stealth mode draws the pattern without its trail.
     */
    public void setInStealthMode(boolean inStealthMode) {
        patternView.setInStealthMode(inStealthMode);
    }

    @Override
    public void onResult(boolean success) {
        // Success does not remove the window here; that happens only through dismissLock.
        if (success) {
            listener.onAppUnlocked();
        } else {
            // This message stays until the next requestLock puts the prompt back; the optional
            // vibration lasts 200 ms.
            guideText.setText(patternMode ? R.string.wrong_pattern : R.string.wrong_pincode);
            if (vibrate) {
                ((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(200);
            }
        }
    }

    @Override
    public void onAuthSucceeded() {
        // A finger recognised after the lock went away is ignored.
        if (showing) {
            // A finger goes through the same onResult path as a right PIN or pattern.
            onResult(true);
        }
    }

    @Override
    public void onAuthFailed() {

    }

    /**
     * With the boost panel open the back key closes it; otherwise it leaves for the home screen.
     */
    @Override
    public void onBackKey() {
        // The flag is set when the boost button is tapped, which also creates cleanController.
        if (rootView.isBackKeyDisabled()) {
            cleanController.dismiss(false);
            return;
        }
        // Goes to the launcher while the lock window stays up; the locked app is not unlocked.
        Intent home = new Intent(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(home);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_boost:
                // The controller is created on the first tap and reused; the back key is taken
                // over before the clean starts.
                if (cleanController == null) {
                    cleanController = new CleanController(rootView, context);
                }
                rootView.setDisableBackKey(true);
                cleanController.startClean();
                break;
        }
    }

    public interface LockListener {
        void onLockDismissed();

        void onAppUnlocked();
    }
}
