/*
 * Runs a two-step entry for a new password. onCreate reads the mode and theme extras, and
 * initViews shows either the PIN view or the pattern view, themed from the current theme and
 * reporting into this activity. Both input paths end in onInput: the first entry is kept, and a
 * matching second one is stored as an MD5 digest before the screen returns its result. A mismatch
 * keeps the first entry and shows a reset link; reset starts over. finish switches back to the
 * earlier theme when no password was saved.
 */
package com.bribetix.applockfingerprint.kolik;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.theme.PatternTheme;
import com.bribetix.applockfingerprint.kolik.theme.PinTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPinView;

import java.util.List;

/**
 * Sets a new PIN (intent_mode 0) or pattern (1), entered twice, and returns setUpSuccessfull.
 * Left without one, it switches back to intent_pre_theme_id when intent_restore_theme is set.
 */
public class ChangePasswordActivity extends BaseActivity implements View.OnClickListener,
        LockPatternView.PatternListener, LockPinView.PinListener {

    private TextView guideText;
    private TextView resetText;
    private LockPatternView patternView;
    private LockPinView pinView;
    /**
     * 0 selects the PIN view; any other value selects the pattern view.
     */
    private int mode;
    private boolean restoreTheme;
    private int preThemeId;
    /**
     * True while waiting for the first entry; a mismatch leaves it false, so the next entry is
     * compared with the same first input.
     */
    private boolean firstStep = true;
    private String firstInput;
    /**
     * Set only on a stored password; finish reads it to decide whether to restore the theme.
     */
    private boolean succeeded;
    /**
     * The three guide texts are chosen per mode in initViews, so onInput and onClick need no mode
     * check for them.
     */
    private int hintRes;
    private int confirmRes;
    private int errorRes;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupWindow();
        setContentView(R.layout.activity_change_password);
        Intent intent = getIntent();
        mode = intent.getIntExtra("intent_mode", 0);
        restoreTheme = intent.getBooleanExtra("intent_restore_theme", false);
        preThemeId = intent.getIntExtra("intent_pre_theme_id", 0);
        initViews();
        // Must come after initViews, because BaseActivity fills titleView there.
        titleView.setText(intent.getBooleanExtra("intent_setUp", false) ? R.string.set_password : R.string.change_password);
    }

    @Override
    protected void initViews() {
        super.initViews();
        guideText = (TextView) findViewById(R.id.tv_guide);
        resetText = (TextView) findViewById(R.id.tv_reset);
        resetText.setOnClickListener(this);
        patternView = (LockPatternView) findViewById(R.id.lockPatternView);
        pinView = (LockPinView) findViewById(R.id.pinView);

        // The current theme is wrapped for the chosen view, and its background and text colour are
        // applied to the whole content.
        Theme theme = ThemeManager.getInstance().getCurrentTheme();
        Theme themeBase;
        if (mode == 0) {
            themeBase = new PinTheme(theme);
            pinView.applyTheme(themeBase);
            pinView.setOnPinListener(this);
            pinView.setVisibility(View.VISIBLE);
            hintRes = R.string.input_four_pin;
            confirmRes = R.string.confirm_four_pin;
            errorRes = R.string.pin_not_match;
        } else {
            themeBase = new PatternTheme(theme);
            patternView.applyTheme(themeBase);
            patternView.setOnPatternListener(this);
            patternView.setVisibility(View.VISIBLE);
            hintRes = R.string.draw_locker_pattern;
            confirmRes = R.string.draw_to_confirm;
            errorRes = R.string.pattern_to_redraw;
        }
        guideText.setText(hintRes);
        themeBase.setThemeBackground(findViewById(R.id.rl_content));
        guideText.setTextColor(themeBase.getTextColor());
        resetText.setTextColor(themeBase.getTextColor());
    }

    /**
     * The first entry is kept, the second must match it; a match saves the MD5 of the entry.
     */
    private void onInput(String input) {
        if (firstStep) {
            firstInput = input;
            firstStep = false;
            guideText.setText(confirmRes);
        } else if (firstInput.equals(input)) {
            if (mode == 0) {
                // Only the digest is stored, so any later check must hash the entry the same way
                // before comparing.
                AppPreferences.setLockPinPassword(getApplicationContext(), Md5Utils.md5(input));
            } else {
                AppPreferences.setLockPatternPassword(getApplicationContext(), Md5Utils.md5(input));
            }
            succeeded = true;
            setResult(RESULT_OK, new Intent().putExtra("setUpSuccessfull", true));
            finish();
            // Returning skips clearing the view, since the screen is closing.
            return;
        } else {
            guideText.setText(errorRes);
            resetText.setVisibility(View.VISIBLE);
        }
        // Reached after a first entry or a mismatch; the view is emptied for the next entry.
        if (mode == 0) {
            pinView.clearPin();
        } else {
            patternView.clearPattern();
        }
    }

    @Override
    public void onPinEntered(String pin) {
        onInput(pin);
    }

    @Override
    public void onPatternStart() {

    }

    @Override
    public void onPatternCellAdded(List<LockPatternView.PatternCell> pattern) {

    }

    @Override
    public void onPatternDetected(List<LockPatternView.PatternCell> pattern) {
        // A pattern under four cells never reaches onInput, so the step doesn't change. A
        // three-dot pattern at the confirm step shows the hint and keeps the first entry.
        if (pattern.size() < 4) {
            guideText.setText(R.string.pattern_least_4_dots);
            patternView.clearPattern();
            return;
        }
        onInput(LockPatternView.patternToString(pattern));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_reset:
                // firstInput isn't cleared here; the next entry overwrites it because firstStep is
                // true again.
                firstStep = true;
                guideText.setText(hintRes);
                resetText.setVisibility(View.INVISIBLE);
                break;
        }
    }

    @Override
    public void finish() {
        // Every way out passes through here, including back and the toolbar's up arrow. The theme
        // is restored only when no password was saved and the caller asked for it.
        if (!succeeded && restoreTheme) {
            ThemeManager.getInstance().switchTheme(preThemeId);
        }
        super.finish();
    }
}
