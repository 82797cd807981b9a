/*
 * Lets the user either create a lock PIN or pattern, or unlock with the one already stored, then
 * moves on to the next screen. initViews picks PIN or pattern mode from preferences, or from a
 * theme named in the launching intent. configureLockMode sets isSetUp when no password of that
 * kind is stored yet. In set-up mode onPinEntered and onPatternDetected take the code twice, keep
 * the first entry in firstInput, and on a match store its MD5 and make the chosen theme current.
 * Otherwise they compare the MD5 of the entry with the stored value. A fingerprint check runs
 * alongside unlock when both the helper and the preference allow it, and its success opens
 * MainActivity just as a correct code does.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.theme.PatternTheme;
import com.bribetix.applockfingerprint.kolik.theme.PinTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.theme.ThemeResources;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.view.GuideNumView;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPinView;
import com.tracking.analytics.EventLogger;

import java.util.List;

public class SetupPasswordActivity extends BaseActivity implements View.OnClickListener, FingerprintAuthHelper.AuthCallback,
        LockPatternView.PatternListener, LockPinView.PinListener {

    private TextView guideText;
    private TextView resetText;
    private LockPinView pinView;
    /**
     * True while waiting for the first of the two set-up entries. The reset text's click sets it
     * back to true.
     */
    private boolean firstStep = true;
    private LockPatternView patternView;
    private GuideNumView guideNum1;
    private GuideNumView guideNum2;
    private GuideNumView guideNum3;
    private View guideLayout;
    private TextView titleText;
    private ImageView appIcon;
    private View fingerprintIcon;
    /**
     * Set only in configureLockMode, when the current mode has no stored password; false means the
     * screen unlocks instead of creating a code.
     */
    private boolean isSetUp;
    /**
     * Raw first entry, either a PIN string or the string form of a pattern; it is hashed only
     * after the confirm entry matches it.
     */
    private String firstInput;
    /**
     * hintRes, confirmRes and errorRes hold the string resources for the current mode; initViews
     * picks them, and onClick reuses hintRes when a reset returns to the first step.
     */
    private int hintRes;
    private int confirmRes;
    private int errorRes;
    private Theme theme;
    /**
     * Start count after this launch's increment; the value 1 marks the first launch, which logs
     * set-up events and decides where PIN set-up goes next.
     */
    private int launchCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();

        // Window.setStatusBarColor exists only from API 21, so older systems keep their default
        // status bar.
        if (Build.VERSION.SDK_INT >= 21) {
            getWindow().setStatusBarColor(Color.TRANSPARENT);
        }
        setContentView(R.layout.activity_setup_password);
        initViews();
        incrementLaunchCount();

        // LockService is started each time this screen is created, whichever mode it opens in.
        startService(new Intent(this, LockService.class));

    }

    /**
     * Reads the persisted start count, adds one and writes it back; e.g. a stored 0 becomes 1,
     * which the callbacks treat as the first launch. onBackPressed takes the one off again.
     */
    private void incrementLaunchCount() {
        launchCount = AppPreferences.getStartCount(this);
        launchCount++;
        AppPreferences.setStartCount(this, launchCount);

    }


    @Override
    protected void initViews() {
        super.initViews();
        // 0 selects PIN entry and any other value pattern entry, as the branches below test.
        int modePinPattern = AppPreferences.getLockModePinPattern(this);

        theme = ThemeManager.getInstance().getCurrentTheme();

        patternView = (LockPatternView) findViewById(R.id.lockPatternView);
        pinView = (LockPinView) findViewById(R.id.pinView);
        Intent intent = getIntent();
        if (intent != null) {
            boolean fromThemePlugin = intent.getBooleanExtra("FromThemePlugin", false);
            int themeId = intent.getIntExtra("ThemeId", -1);
            String themeName = intent.getStringExtra("ThemeName");
            String themePackageName = intent.getStringExtra("ThemePackageName");
            int themeType = intent.getIntExtra("ThemeType", -1);
            // A plugin theme with a positive id overrides both the current theme and the stored
            // mode.
            if (fromThemePlugin && themeId > 0 ) {
                // Themes are keyed by the id as a string, e.g. id 7 is looked up under "7".
                theme = ThemeManager.getInstance().getThemes().get("" + themeId);
                if (theme == null) {
                    // An unknown theme without a type cannot be built, so the screen closes; a
                    // missing ThemeType extra gives -1 and lands here.
                    if (themeType < 0){
                        finish();
                        return;
                    }
                    theme = new Theme();
                    theme.setId(themeId);
                    theme.setName(themeName);
                    theme.setPackageName(themePackageName);
                    theme.setThemeType(themeType);
                    // Resource type 2000 is the value ThemeDetailActivity's install check tests
                    // for.
                    theme.setResType(2000);
                    ThemeManager.getInstance().addTheme(theme);
                }
                ThemeResources.getInstance().init(getApplicationContext(), theme.getPackageName());

                // Type 200 forces pattern mode (1) and any other type PIN mode (0), replacing the
                // preference read above.
                if (theme.getThemeType() == 200) { //pattern lock
                    patternView.applyTheme(theme);
                    modePinPattern = 1;
                } else {
                    pinView.applyTheme(theme);
                    modePinPattern = 0;
                }
            }
        }

        if (modePinPattern == 0) {
            pinView.setVisibility(View.VISIBLE);
            pinView.setOnPinListener(this);
            hintRes = R.string.input_four_pin;
            confirmRes = R.string.confirm_four_pin;
            errorRes = R.string.pin_not_match;
        } else {
            patternView.setOnPatternListener(this);
            patternView.setVisibility(View.VISIBLE);
            hintRes = R.string.draw_locker_pattern;
            confirmRes = R.string.draw_to_confirm;
            errorRes = R.string.pattern_to_redraw;
        }

        guideLayout = findViewById(R.id.ll_guide_num);
        guideNum1 = (GuideNumView) findViewById(R.id.gnv_1);
        guideNum2 = (GuideNumView) findViewById(R.id.gnv_2);
        guideNum3 = (GuideNumView) findViewById(R.id.gnv_3);
        // Guide numbers advance with set-up: the first now, the second after the first drawing,
        // the third on a confirmed pattern.
        guideNum1.activate();

        guideText = (TextView) findViewById(R.id.tv_guide);
        appIcon = (ImageView) findViewById(R.id.iv_app_icon);
        resetText = (TextView) findViewById(R.id.tv_reset);
        titleText = (TextView) findViewById(R.id.tv_title);
        resetText.setOnClickListener(this);
        guideText.setText(hintRes);
        fingerprintIcon = findViewById(R.id.iv_fingerprint);

        // Runs after the views are found, since it changes guideLayout, appIcon, titleText and
        // fingerprintIcon.
        configureLockMode(modePinPattern);

        //apply theme
        Theme themeBase;
        // Pattern styling is used only for type 200; a null theme also takes the PinTheme branch.
        if (theme != null && theme.getThemeType() == 200) {
            themeBase = new PatternTheme(theme);
        } else {
            themeBase = new PinTheme(theme);
        }
        themeBase.setThemeBackground(findViewById(R.id.rl_content));
        guideText.setTextColor(themeBase.getTextColor());
        resetText.setTextColor(themeBase.getTextColor());
        titleText.setTextColor(themeBase.getTextColor());
    }

    /**
     * Only the password of the current mode decides set-up: a stored PIN does not count when the
     * mode is pattern. Pattern set-up also shows the three-step guide in place of the app icon.
     * When a password exists, the fingerprint check starts only if the helper reports it is
     * enabled and the user preference allows it, with this activity receiving the result.
     */
    private void configureLockMode(int modePinPattern) {
        String patternPassword = AppPreferences.getLockPatternPassword(this);
        String pinPassword = AppPreferences.getLockPinPassword(this);
        if (modePinPattern == 0) {
            if (TextUtils.isEmpty(pinPassword)) {
                isSetUp = true;
            }
        } else {
            if (TextUtils.isEmpty(patternPassword)) {
                isSetUp = true;
                guideLayout.setVisibility(View.VISIBLE);
                appIcon.setVisibility(View.INVISIBLE);
            }
        }

        if (isSetUp) {
            titleText.setVisibility(View.VISIBLE);
        } else {
            if (FingerprintAuthHelper.getInstance(this).isEnabled() && AppPreferences.isFingerprintEnabled(this)) {
                fingerprintIcon.setVisibility(View.VISIBLE);
                FingerprintAuthHelper.getInstance(this).authenticate(this);
            }
        }
    }

    /**
     * Fingerprint errors and failures leave the screen unchanged; PIN or pattern entry still
     * works.
     */
    public void onFingerprintError() {

    }

    public void onFingerprintFailed() {

    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

    }

    /**
     * Patterns of fewer than 4 cells are turned away first in both modes; e.g. a 3-dot drawing
     * shows the hint and is cleared. Unlock compares the MD5 of the pattern string with the stored
     * value. Set-up needs two drawings whose strings match exactly, and only then is the MD5
     * stored.
     */
    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
        if (pattern != null && pattern.size() < 4) {
            guideText.setText(R.string.pattern_least_4_dots);
            patternView.clearPattern();
            return;
        }
        if (!isSetUp) { //unlock app
            String passwd = Md5Utils.md5(LockPatternView.patternToString(pattern));
            if (passwd.equals(AppPreferences.getLockPatternPassword(getApplicationContext()))) {
                startActivity(new Intent(this, MainActivity.class));
                finishWithoutAnimation();
            } else {
                guideText.setText(R.string.wrong_pattern);
                patternView.clearPattern();
            }
        } else {
            if (this.firstStep) {
                // Set-up events are logged only on the first launch.
                if (launchCount == 1) {
                    EventLogger.logEvent("SetupPasswordActivity_FirstStep");
                }
                guideText.setText(confirmRes);
                this.firstInput = LockPatternView.patternToString(pattern);
                patternView.clearPattern();
                firstStep = false;
                guideNum2.activate();
            } else {
                String s = LockPatternView.patternToString(pattern);
                if (this.firstInput.equals(s)) {
                    if (launchCount == 1) {
                        EventLogger.logEvent("SetupPasswordActivity_SecondStep");
                    }
                    guideNum3.activate();
                    String passwd = Md5Utils.md5(this.firstInput);
                    AppPreferences.setLockPatternPassword(getApplicationContext(), passwd);
                    //设置主题
                    ThemeManager.getInstance().switchTheme(theme.getId());
                    // Pattern set-up always goes on to RecommendLockActivity, 800 ms after the
                    // third guide number is activated, whatever the launch count; PIN set-up
                    // checks the count instead.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            startActivity(new Intent(SetupPasswordActivity.this, RecommendLockActivity.class));
                            finishWithoutAnimation();
                        }
                    }, 800);
                } else {
                    // firstStep stays false, so the next drawing is checked against the same
                    // firstInput until the user taps reset.
                    guideText.setText(errorRes);
                    patternView.clearPattern();
                    this.resetText.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Reset returns to the first step and dims the second guide number; firstInput is kept until
     * the next first entry overwrites it.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset:
                firstStep = true;
                guideText.setText(hintRes);
                resetText.setVisibility(View.INVISIBLE);
                EventLogger.logEvent("reset pin");
                guideNum2.deactivate();
                break;
        }
    }

    /**
     * Follows the pattern flow without the length check or guide numbers. A confirmed PIN leads to
     * RecommendLockActivity when launchCount is 1, and to MainActivity on any later launch.
     */
    @Override
    public void onPinEntered(String pin) {
        if (!isSetUp) { //unlock
            String passwd = Md5Utils.md5(pin);
            if (passwd.equals(AppPreferences.getLockPinPassword(this))) {
                startActivity(new Intent(this, MainActivity.class));
                finishWithoutAnimation();
            } else {
                guideText.setText(R.string.wrong_pincode);
                pinView.clearPin();
            }
        } else {
            if (this.firstStep) {
                guideText.setText(confirmRes);
                this.firstInput = pin;
                pinView.clearPin();
                firstStep = false;
            } else {
                if (this.firstInput.equals(pin)) {
                    String passwd = Md5Utils.md5(this.firstInput);
                    AppPreferences.setLockPinPassword(getApplicationContext(), passwd);
                    //设置主题
                    ThemeManager.getInstance().switchTheme(theme.getId());
                    if (launchCount == 1) {
                        startActivity(new Intent(this, RecommendLockActivity.class));
                    } else {
                        startActivity(new Intent(this, MainActivity.class));
                    }
                    finishWithoutAnimation();
                } else {
                    guideText.setText(errorRes);
                    pinView.clearPin();
                    this.resetText.setVisibility(View.VISIBLE);
                    EventLogger.logEvent("confirm pin");
                }
            }
        }
    }

    /**
     * Undoes this launch's increment without going below 0; e.g. a count of 1 is stored as 0, and
     * a count of 0 stays 0. Then the home screen opens and this activity finishes.
     */
    @Override
    public void onBackPressed() {
        int startCount = AppPreferences.getStartCount(this);
        if (startCount > 0) {
            AppPreferences.setStartCount(this, startCount - 1);
        } else {
            AppPreferences.setStartCount(this, startCount);
        }
        // A failure to start the home screen is only logged, so finish still runs.
        try {
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addCategory(Intent.CATEGORY_HOME);
            startActivity(home);
        } catch (Exception e) {
            e.printStackTrace();
        }
        finish();
    }

    private void finishWithoutAnimation() {
        finish();
        // Called right after finish so the closing screen has no exit animation.
        overridePendingTransition(0, 0);
        // An unlock by PIN or pattern stops the finger check that configureLockMode started.
        if (!isSetUp && FingerprintAuthHelper.getInstance(this).isEnabled() && AppPreferences.isFingerprintEnabled(this)) {
            FingerprintAuthHelper.getInstance(this).cancel();
        }
    }

    @Override
    public void onAuthFailed() {

    }

    /**
     * A fingerprint match opens MainActivity the same way a correct PIN or pattern does.
     */
    @Override
    public void onAuthSucceeded() {

        startActivity(new Intent(this, MainActivity.class));
        finishWithoutAnimation();
        if (FingerprintAuthHelper.getInstance(this).isEnabled() && (!isSetUp && AppPreferences.isFingerprintEnabled(this))) {
            FingerprintAuthHelper.getInstance(this).cancel();
        }
    }
}
