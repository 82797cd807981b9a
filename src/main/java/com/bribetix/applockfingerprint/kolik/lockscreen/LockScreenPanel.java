/*
 * Drives the lock screen's main panel inside a given root view. The constructor binds the views,
 * builds the settings and blink animations, and loads storage, memory and battery readings into
 * three circular wave gauges, while a background task collects the running apps. show starts the
 * wave and shimmer animations and release stops them, so the owner calls them around the panel's
 * visible life. Tapping the memory gauge runs a boost: it kills the collected apps, animates the
 * gauge down, and stores the figures in static LockApplication fields that later panels read while
 * boosting is not allowed.
 */
package com.bribetix.applockfingerprint.kolik.lockscreen;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Switch;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.ad.view.NativeAdView;
import com.bribetix.applockfingerprint.kolik.fingerprint.FingerprintAuthHelper;
import com.bribetix.applockfingerprint.kolik.process.MemoryHelper;
import com.bribetix.applockfingerprint.kolik.process.ProcessInfo;
import com.bribetix.applockfingerprint.kolik.process.StorageInfo;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;
import com.bribetix.applockfingerprint.kolik.util.ParallelAsyncTask;
import com.bribetix.applockfingerprint.kolik.util.ToastUtils;
import com.bribetix.applockfingerprint.kolik.view.LockScreenClock;
import com.bribetix.applockfingerprint.kolik.view.ScreenLockLayout;
import com.bribetix.applockfingerprint.kolik.view.ShimmerController;
import com.bribetix.applockfingerprint.kolik.view.ShimmerTextView;

import java.util.List;

public class LockScreenPanel {

	/**
	 * Owning window; it also receives the lock layout's dismiss events.
	 */
	private LockScreenWindow controller;
	private Context context;

	private View rootView;
	private ScreenLockLayout lockLayout;
	private View optionButton;
	private View fingerprintIcon;
	private ShimmerTextView shimmerTitle;
	/**
	 * When true, the lock layout ignores touches and the option button is hidden, so the settings
	 * page cannot be reached.
	 */
	private boolean touchDisabled;
	private LinearLayout settingLayout;
	private Animation settingShowAnim;
	private Animation settingHideAnim;
	private Switch enableSwitch;

	private LockScreenClock clockView;
	private NativeAdView adView;

	private Animation blinkAnim;
	private ImageView chargingIcon;
	private ShimmerController shimmerController;
	private WaveView memoryWave;
	private WaveView storageWave;
	private WaveView batteryWave;
	private TextView memoryPercent;
	private TextView storagePercent;
	private TextView batteryPercent;
	/**
	 * Created in loadStatus; it supplies the storage, memory and running-app data and performs the
	 * kill during a boost.
	 */
	private MemoryHelper processManager;
	/**
	 * Filled by the background task in loadStatus; while it is still null or empty, a boost only
	 * shows a loading toast.
	 */
	private List<ProcessInfo> processes;
	/**
	 * Kept so release can cancel a boost animation that is still running.
	 */
	private ValueAnimator cleanAnimator;

	/**
	 * A new popup is built on each tap of the option button, but only when none is showing.
	 */
	private PopupWindow settingPopup;

	public LockScreenPanel(LockScreenWindow controller, View rootView, Context context, boolean touchDisabled) {
		this.controller = controller;
		this.rootView = rootView;
		this.context = context;
		this.touchDisabled = touchDisabled;

		initViews();
		initAnimations();
		loadStatus();
	}

	private void initViews() {
		lockLayout = (ScreenLockLayout) rootView.findViewById(R.id.lockLayout);
		lockLayout.setEnableTouchEvent(!touchDisabled);
		lockLayout.setOnDismissListener(controller);

		optionButton = rootView.findViewById(R.id.iv_option);

		if (touchDisabled) {
			optionButton.setVisibility(View.GONE);
		} else {
			optionButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The guard stops repeated taps from stacking popups on top of each other.
					if (settingPopup == null || !settingPopup.isShowing()) {
						showSettingPopup(v);
					}
				}
			});
		}

		settingLayout = (LinearLayout) rootView.findViewById(R.id.ll_setting);
		// Returning true consumes every touch on the open settings page, so it never reaches the
		// lock views behind it.
		settingLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		enableSwitch = (Switch) rootView.findViewById(R.id.sc_enable);
		// The switch starts from the stored preference and writes each change straight back.
		enableSwitch.setChecked(AppPreferences.isLockscreenEnabled(context));
		enableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				AppPreferences.setLockscreenEnabled(context, isChecked);
			}
		});
		rootView.findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The page is not hidden here; the hide animation's end listener sets it to GONE.
				settingLayout.startAnimation(settingHideAnim);
			}
		});

		clockView = (LockScreenClock) rootView.findViewById(R.id.clockView);
		adView = (NativeAdView) rootView.findViewById(R.id.adView);

		memoryWave = (WaveView) rootView.findViewById(R.id.waveView);
		storageWave = (WaveView) rootView.findViewById(R.id.waveView2);
		batteryWave = (WaveView) rootView.findViewById(R.id.waveView3);

		memoryPercent = (TextView) rootView.findViewById(R.id.tv_percent);
		storagePercent = (TextView) rootView.findViewById(R.id.tv_percent2);
		batteryPercent = (TextView) rootView.findViewById(R.id.tv_percent3);

		chargingIcon = (ImageView) rootView.findViewById(R.id.iv_charging);

		memoryWave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When a boost isn't allowed, a toast is shown and nothing is killed.
				if (LockApplication.canBoost()) {
					cleanProcesses();
				} else {
					ToastUtils.show(context, R.string.boosted);
				}
			}
		});

		fingerprintIcon = rootView.findViewById(R.id.iv_fingerprint);

		shimmerTitle = (ShimmerTextView) rootView.findViewById(R.id.shimmer_text_view);

		styleWave(memoryWave);
		styleWave(storageWave);
		styleWave(batteryWave);
	}

	private void styleWave(WaveView w) {
		// Each gauge gets a thin white 0.4 dp border, a 2 dp margin, a circular shape and a small
		// wave amplitude of 0.03.
		w.setBorder(DensityUtil.dpToPx(context, 0.4f), Color.WHITE);
		w.setCircleMargin(DensityUtil.dpToPx(context, 2f));
		w.setShapeType(WaveView.ShapeType.CIRCLE);
		w.setShowWave(true);
		w.setShowMiddleRing(false);
		w.setAmplitudeRatio(0.03f);
	}

	private void startWaveAnimation(WaveView w) {
		// Any animator left in the tag by an earlier call is cancelled first, so calling show
		// again doesn't stack animators; releaseWaves also finds the animator through the tag.
		Object tag = w.getTag();
		if (tag != null && tag instanceof ObjectAnimator) {
			((ObjectAnimator) tag).cancel();
		}
		// Shifts the wave from 0 to 1 every 2000 ms, linearly and forever, which scrolls it across
		// the circle.
		ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(w, "waveShiftRatio", 0f, 1f);
		objectAnimator.setRepeatCount(ValueAnimator.INFINITE);
		objectAnimator.setDuration(2000);
		objectAnimator.setInterpolator(new LinearInterpolator());
		objectAnimator.start();
		w.setTag(objectAnimator);
	}

	private void initAnimations() {
		// The settings page slides in from one full width to the right over 350 ms.
		settingShowAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, +1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		settingShowAnim.setDuration(350);
		settingShowAnim.setInterpolator(new AccelerateDecelerateInterpolator());
		// It slides back out to the right over 300 ms and becomes GONE when the slide ends.
		settingHideAnim = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, +1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
		settingHideAnim.setDuration(300);
		settingHideAnim.setInterpolator(new AccelerateInterpolator());
		settingHideAnim.setAnimationListener(new Animation.AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				settingLayout.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}
		});
		// Fades the charging icon from opaque to clear over 1300 ms, then back, forever.
		blinkAnim = new AlphaAnimation(1, 0);
		blinkAnim.setDuration(1300);
		blinkAnim.setRepeatMode(Animation.REVERSE);
		blinkAnim.setRepeatCount(Animation.INFINITE);
	}

	private void loadStatus() {
		// The fingerprint icon is shown only when the helper reports fingerprint enabled and the
		// user preference is on; otherwise it keeps its layout visibility.
		if (FingerprintAuthHelper.getInstance(context).isEnabled()
				&& AppPreferences.isFingerprintEnabled(context)) {
			fingerprintIcon.setVisibility(View.VISIBLE);
		}
		processManager = new MemoryHelper(context);
		StorageInfo storageInfo = processManager.getStorageInfo();
		if (storageInfo != null) {
			// Used share of storage; with a total of 64 and 16 available, percent is 0.75 and the
			// text reads 75, truncated to a whole number.
			float percent = (storageInfo.total - storageInfo.available) * 1.0f / storageInfo.total;
			storageWave.setWaterLevelRatio(percent);
			storagePercent.setText((int) (percent * 100) + "");
		}

		int totalMemory = processManager.getTotalMemory();
		int usedMemory = totalMemory - processManager.getAvailableMemory();
		// After a recent boost, show the memory usage recorded at that time
		float percent = (LockApplication.canBoost() ? usedMemory : LockApplication.usedMemoryAfterBoost) * 1.0f / totalMemory;
		// With a total of 4000 and 1000 available, used is 3000, so the gauge fills to 0.75 and
		// reads 75.
		memoryWave.setWaterLevelRatio(percent);
		memoryPercent.setText((int) (percent * 100) + "");

		// A null receiver returns the sticky battery broadcast without registering anything; the
		// result may be null, which onBatteryChanged ignores.
		Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		onBatteryChanged(batteryStatus);

		// The running-app list is built off the main thread; onPostExecute assigns it on the main
		// thread, where cleanProcesses reads it.
		new ParallelAsyncTask<Void, Void, List<ProcessInfo>>() {
			@Override
			protected List<ProcessInfo> doInBackground(Void... params) {
				return processManager.getRunningApps();
			}

			@Override
			protected void onPostExecute(List<ProcessInfo> list) {
				processes = list;
			}
		}.execute();
	}

	private void showSettingPopup(View anchor) {
		View contentView = LayoutInflater.from(context).inflate(
				R.layout.layout_settting_popup_window, null);
		contentView.findViewById(R.id.tv_setting).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (settingPopup != null) {
					settingPopup.dismiss();
				}
				settingLayout.setVisibility(View.VISIBLE);
				settingLayout.startAnimation(settingShowAnim);
			}
		});
		settingPopup = new PopupWindow(
				contentView,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT,
				true);
		settingPopup.setTouchable(true);
		settingPopup.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.lock_screen_popup_bg));

		int[] location = new int[2];
		anchor.getLocationOnScreen(location);

		// The popup has not been laid out yet, so it is measured unconstrained to learn its width
		// before it is placed.
		contentView.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
		// Aligns the popup's right edge with the anchor's centre: an anchor at x 1000 and 48 wide
		// with a popup 300 wide gives 724, so the right edge falls at 1024; py places it 2 dp
		// below the anchor.
		final int px = location[0] - contentView.getMeasuredWidth() + anchor.getWidth() / 2;
		final int py = location[1] + anchor.getHeight() + DensityUtil.dpToPx(context, 2);
		settingPopup.showAtLocation(anchor, Gravity.NO_GRAVITY, px, py);
	}

	private void cleanProcesses() {
		if (processes == null || processes.size() == 0) {
			ToastUtils.show(context, R.string.loading_process);
			return;
		}
		int cleaned = 0;
		// The freed amount is the sum of the collected apps' memory, the figure the final toast
		// labels with M.
		for (ProcessInfo processInfo : processes) {
			cleaned += processInfo.getMemory();
		}

		final int totalMemory = processManager.getTotalMemory();
		final int availableMemory = processManager.getAvailableMemory();
		// Share of total memory that the boost frees; the wave drops by this much over the
		// animation.
		final float ratio = cleaned * 1.0f / totalMemory;
		// Recorded before the kill runs, so a panel built afterwards shows usedMemoryAfterBoost
		// while a new boost isn't allowed.
		LockApplication.usedMemoryAfterBoost = totalMemory - availableMemory - cleaned;
		LockApplication.lastBoostTime = System.currentTimeMillis();
		LockApplication.cleanedMemory = cleaned;

		// Drives the gauge from 0 to 1 over 2500 ms at constant speed.
		cleanAnimator = ValueAnimator.ofFloat(0, 1).setDuration(2500);
		cleanAnimator.setInterpolator(new LinearInterpolator());
		final int cleanedTotal = cleaned;
		cleanAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				float value = animation.getAnimatedFraction();
				// With a total of 4000, 1000 available and 600 cleaned, the text goes from 75 at
				// fraction 0 to 60 at fraction 1, using integer division.
				int percentValue = totalMemory - (int) (availableMemory + cleanedTotal * value);
				memoryPercent.setText("" + percentValue * 100 / totalMemory);
				// releaseWaves clears memoryWave, so the check keeps a late update from touching a
				// released gauge.
				if (memoryWave != null) {
					// The wave level falls along the same line, 0.75 to 0.6 in that example, while
					// the outer ring turns a full 360 degrees.
					memoryWave.setWaterLevelRatio((totalMemory - availableMemory) * 1.0f / totalMemory - ratio * value);
					memoryWave.setOuterRotate(value * 360);
				}
			}
		});
		cleanAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				ToastUtils.show(context, cleanedTotal + "M cleaned");
			}
		});
		cleanAnimator.start();

		// The kill runs in the background alongside the animation; the animation uses the
		// precomputed figures, not the kill's outcome.
		new ParallelAsyncTask<Void, Void, Void>() {
			@Override
			protected Void doInBackground(Void... params) {
				processManager.killProcesses(processes);
				return null;
			}

			@Override
			protected void onPostExecute(Void aVoid) {
			}
		}.execute();
	}

	private void releaseWaves() {
		// Returns early once the fields are cleared, so a second call does nothing.
		if (memoryWave == null || storageWave == null || batteryWave == null) {
			return;
		}
		Object tag = memoryWave.getTag();
		if (tag != null && tag instanceof ObjectAnimator) {
			((ObjectAnimator) tag).cancel();
		}

		tag = storageWave.getTag();
		if (tag != null && tag instanceof ObjectAnimator) {
			((ObjectAnimator) tag).cancel();
		}

		tag = batteryWave.getTag();
		if (tag != null && tag instanceof ObjectAnimator) {
			((ObjectAnimator) tag).cancel();
		}
		// The tags are cleared as well, so the views no longer hold references to the animators.
		memoryWave.setTag(null);
		memoryWave = null;
		storageWave.setTag(null);
		storageWave = null;
		batteryWave.setTag(null);
		batteryWave = null;
	}

	public void release() {
		// clockView is set to null after stopping, so repeated release calls skip it.
		if (clockView != null) {
			clockView.stop();
			clockView = null;
		}
		if (shimmerController != null) {
			shimmerController.cancel();
		}
		if (cleanAnimator != null) {
			cleanAnimator.cancel();
		}
		// The waves are released last, after the boost animator that updates memoryWave has been
		// cancelled.
		releaseWaves();
	}

	public void onBatteryChanged(Intent intent) {
		// The sticky lookup in loadStatus can yield null, so a null intent is ignored.
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		if (action.equals(Intent.ACTION_BATTERY_CHANGED)) {
			// The level is read only from a battery-changed intent and taken as a percent: 57
			// fills the gauge to 0.57 and reads 57; a missing level reads 0.
			int value = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			batteryWave.setWaterLevelRatio(value * 1.0f / 100);
			batteryPercent.setText("" + value);
		}
		int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
			// The blink is started only when the icon was INVISIBLE, so repeated charging
			// broadcasts don't restart it.
			if (chargingIcon.getVisibility() == View.INVISIBLE) {
				chargingIcon.setVisibility(View.VISIBLE);
				chargingIcon.startAnimation(blinkAnim);
			}
		} else {
			chargingIcon.setVisibility(View.INVISIBLE);
			chargingIcon.clearAnimation();
		}
	}

	public void show() {
		startWaveAnimation(memoryWave);
		startWaveAnimation(storageWave);
		startWaveAnimation(batteryWave);

		// Any earlier shimmer is cancelled before a new 1500 ms one starts on the title.
		if (shimmerController != null) {
			shimmerController.cancel();
		}
		shimmerController = new ShimmerController();
		shimmerController.setDuration(1500);
		shimmerController.start(shimmerTitle);
	}
}
