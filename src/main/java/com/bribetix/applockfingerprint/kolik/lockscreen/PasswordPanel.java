/*
 * Sets up the lock screen's password page: an UnlockInputHandler is attached to both the pattern
 * and PIN views, the current theme's type decides which one is visible, and the results go to the
 * owning LockScreenWindow. A correct entry calls unlock; a wrong one flashes the guide text for
 * 1150 ms through a Handler that release clears.
 */
package com.bribetix.applockfingerprint.kolik.lockscreen;

import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.core.UnlockInputHandler;
import com.bribetix.applockfingerprint.kolik.theme.PatternTheme;
import com.bribetix.applockfingerprint.kolik.theme.PinTheme;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.view.LockPatternView;
import com.bribetix.applockfingerprint.kolik.view.LockPinView;

public class PasswordPanel {

	private LockScreenWindow listener;
	private View rootView;

	private LockPatternView patternView;
	private LockPinView pinView;
	private TextView guideText;

	private Context context;
	/**
	 * Used only to hide the guide text after a failed attempt.
	 */
	private Handler handler;

	public PasswordPanel(LockScreenWindow listener, View rootView, Context context) {
		this.listener = listener;
		this.rootView = rootView;
		this.context = context;

		handler = new Handler();

		setupUnlockViews();
	}

	private void setupUnlockViews() {
		guideText = (TextView) rootView.findViewById(R.id.tv_guide);
		// The back button goes straight to the window's click listener.
		rootView.findViewById(R.id.iv_back).setOnClickListener(listener);
		patternView = (LockPatternView) rootView.findViewById(R.id.lockPatternView);
		pinView = (LockPinView) rootView.findViewById(R.id.lockPinView);

		// Setup unlock handler
		UnlockInputHandler handler = new UnlockInputHandler(context, new UnlockInputHandler.UnlockStateListener() {
			@Override
			public void onResult(boolean success) {
				if (success) {
					guideText.setVisibility(View.INVISIBLE);
					listener.unlock();
				} else {
					// Pending hides are removed first, so a second failure within 1150 ms keeps
					// the text up for a full delay again.
					PasswordPanel.this.handler.removeCallbacksAndMessages(null);
					guideText.setVisibility(View.VISIBLE);
					PasswordPanel.this.handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							guideText.setVisibility(View.INVISIBLE);
						}
					}, 1150);
				}
			}
		});
		handler.attach(patternView);
		handler.attach(pinView);

		// Setup lock view
		Theme theme = ThemeManager.getInstance().getCurrentTheme();
		// A null theme means ThemeManager has not been initialised yet; it is initialised and the
		// lookup is retried.
		if (theme == null) {
			ThemeManager.getInstance().init(context);
			theme = ThemeManager.getInstance().getCurrentTheme();
		}
		// 200 is the pattern theme type
		if (theme.getThemeType() == 200) {
			// Pattern mode uses the theme under key "2", hides the PIN view and clears any PIN
			// already entered.
			Theme t = (Theme) ThemeManager.getInstance().getThemes().get("2");
			patternView.setVisibility(View.VISIBLE);
			patternView.applyTheme(new PatternTheme(t));
			pinView.setVisibility(View.INVISIBLE);
			pinView.clearPin();
			guideText.setText(R.string.wrong_pattern);
		} else {
			// Any other type uses the theme under key "0" and shows the PIN view.
			Theme t = (Theme) ThemeManager.getInstance().getThemes().get("0");
			pinView.applyTheme(new PinTheme(t));
			patternView.setVisibility(View.INVISIBLE);
			pinView.setVisibility(View.VISIBLE);
			guideText.setText(R.string.wrong_pincode);
		}
	}

	public void release() {
		// Drops a pending hide so it doesn't run after the panel is gone.
		handler.removeCallbacksAndMessages(null);
	}
}
