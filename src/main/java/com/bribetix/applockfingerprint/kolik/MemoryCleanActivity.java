/*
 * Shows memory use and frees memory by stopping running apps. On creation it reads total and
 * available memory, draws the used share as the water level of a circular wave that scrolls
 * forever, and loads the running apps in the background into a list. When
 * LockApplication.canClean() is false it shows the cleaned state instead, rebuilt from the static
 * usedMemory that an earlier run saved. Tapping clean adds up the memory of the listed processes
 * and runs an animation of size × 320 ms that raises the free-memory figure, lowers the wave,
 * blends the header color and removes rows, while a background task stops the processes. Results
 * go into LockApplication's static fields, and the back button is blocked while the button reads
 * "cleaning".
 */
package com.bribetix.applockfingerprint.kolik;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.gelitenight.waveview.library.WaveView;
import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.ad.view.NativeAdView;
import com.bribetix.applockfingerprint.kolik.process.MemoryHelper;
import com.bribetix.applockfingerprint.kolik.process.ProcessInfo;
import com.bribetix.applockfingerprint.kolik.process.RunningAppAdapter;
import com.bribetix.applockfingerprint.kolik.util.ColorBlender;
import com.bribetix.applockfingerprint.kolik.util.DensityUtil;
import com.bribetix.applockfingerprint.kolik.util.ParallelAsyncTask;
import com.bribetix.applockfingerprint.kolik.util.ToastUtils;
import com.bribetix.applockfingerprint.kolik.view.DividerDecoration;
import com.tracking.analytics.EventLogger;

import java.util.List;

public class MemoryCleanActivity extends BaseActivity implements View.OnClickListener {


    private View topContainer;
    /**
     * End colors for the header blend; overheadColor applies when usage is high and primaryColor
     * after cleaning.
     */
    private int primaryColor, overheadColor;
    /**
     * Set in loadProcesses when integer usage reaches 55%; only then do the header and button
     * colors blend during cleaning.
     */
    private boolean highUsage;

    private TextView percentText, memoryInfoText;
    private TextView cleanButton;

    private RecyclerView processList;

    private View adContainer;
    private NativeAdView nativeAdView;

    /**
     * Memory amounts from MemoryHelper, shown with an "M" suffix; totalMemory is a divisor in
     * every ratio and percentage.
     */
    private int totalMemory, freeMemory;

    private MemoryHelper cleaner;
    /**
     * Null until the background load finishes; it is assigned together with processAdapter, so
     * onClick's null check on the adapter also protects startCleaning.
     */
    private List<ProcessInfo> processes;
    private RunningAppAdapter processAdapter;
    private ProgressBar loadingBar;

    private WaveView waveView;
    /**
     * Runs for as long as the screen exists and is cancelled in onDestroy.
     */
    private ObjectAnimator waveShiftAnim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupWindow();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(0x00000000);     // APP界面顶部手机状态栏背景设置成透明的
        }
        setContentView(R.layout.activity_memory_clean);
        EventLogger.logEvent("MemoryCleanActivity");

        setupViews();
    }


    private void setupViews() {
        primaryColor = getResources().getColor(R.color.primary);
        overheadColor = getResources().getColor(R.color.memory_overhead);

        findViewById(R.id.iv_back).setOnClickListener(this);

        topContainer = findViewById(R.id.ll_top_container);
        nativeAdView = (NativeAdView) findViewById(R.id.adView);
        adContainer = findViewById(R.id.cv_ad_container);
        percentText = (TextView) findViewById(R.id.tv_percent);
        memoryInfoText = (TextView) findViewById(R.id.tv_memory_info);
        cleaner = new MemoryHelper(getApplicationContext());

        cleanButton = (TextView) findViewById(R.id.tv_clean);
        cleanButton.setOnClickListener(this);

        // Read before the wave is set up, because the water level divides by totalMemory.
        totalMemory = cleaner.getTotalMemory();
        freeMemory = cleaner.getAvailableMemory();

        waveView = (WaveView) findViewById(R.id.waveView);
        waveView.setBorder(DensityUtil.dpToPx(this, .7f), 0xffffffff);

        waveView.setCircleMargin(DensityUtil.dpToPx(this, 5.0F));
        waveView.setAmplitudeRatio(0.03f);
        waveView.setShapeType(WaveView.ShapeType.CIRCLE);
        // Used share of memory; for example, total 4000 and free 1000 give a level of 0.75.
        waveView.setWaterLevelRatio((totalMemory - freeMemory) * 1f / totalMemory);
        waveView.setShowWave(true);
        // Sweeps the wave shift from 0 to 1 every 1500 ms at a constant speed and repeats forever,
        // so the wave scrolls steadily.
        waveShiftAnim = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        waveShiftAnim.setRepeatCount(ValueAnimator.INFINITE);
        waveShiftAnim.setDuration(1500);
        waveShiftAnim.setInterpolator(new LinearInterpolator());
        waveShiftAnim.start();

        loadingBar = (ProgressBar) findViewById(R.id.progress_bar);

        processList = (RecyclerView) findViewById(R.id.recyclerView);
        processList.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        processList.setLayoutManager(layoutManager);
        DividerDecoration dividerDecoration = new DividerDecoration(Color.parseColor("#50cdcdcd"), 1, 1);
        processList.addItemDecoration(dividerDecoration);
        processList.setItemAnimator(new DefaultItemAnimator());
        // 100 ms removals are shorter than the 320 ms each cleaning step gets, so one row's
        // removal ends before the next starts.
        processList.getItemAnimator().setRemoveDuration(100L);

        loadProcesses();
    }

    private void loadProcesses() {
        if (LockApplication.canClean()) {
            // Integer percentage; for example, total 4000 and free 1800 give 2200 × 100 / 4000 =
            // 55, which counts as high usage.
            if (((totalMemory - freeMemory) * 100 / totalMemory) >= 55) {
                topContainer.setBackgroundColor(overheadColor);
                cleanButton.setTextColor(overheadColor);
                highUsage = true;
            }

            updateMemoryText(totalMemory, freeMemory);

            // The process list is built off the main thread; until onPostExecute sets the adapter,
            // a tap on clean shows a loading toast.
            ParallelAsyncTask<Void, Void, List<ProcessInfo>> task = new ParallelAsyncTask<Void, Void, List<ProcessInfo>>() {

                @Override
                protected List<ProcessInfo> doInBackground(Void... params) {
                    return cleaner.getRunningApps();
                }

                @Override
                protected void onPostExecute(List<ProcessInfo> result) {
                    loadingBar.setVisibility(View.INVISIBLE);
                    processes = result;
                    processAdapter = new RunningAppAdapter(getApplicationContext(), result);
                    processList.setAdapter(processAdapter);
                }
            };
            task.execute();
        } else {
            // Rebuilds free memory from the used figure that the last updateMemoryText saved, so
            // the screen shows the result of the earlier clean.
            freeMemory = totalMemory - LockApplication.usedMemory;
            cleanButton.setEnabled(false);
            cleanButton.setText(R.string.cleaned);
            processList.setVisibility(View.INVISIBLE);
            adContainer.setVisibility(View.VISIBLE);
            loadingBar.setVisibility(View.INVISIBLE);
            updateMemoryText(totalMemory, freeMemory);
            waveView.setWaterLevelRatio((totalMemory - freeMemory) * 1f / totalMemory);
        }
    }

    private void updateMemoryText(int totalMemory, int freeMemory) {
        int usedMemory = totalMemory - freeMemory;
        StringBuilder stringBuilder = new StringBuilder();
        // The percentage is truncated by integer division; for example, 2200 used of 4000 shows
        // 55.
        percentText.setText(usedMemory * 100 / totalMemory + "");
        stringBuilder.append(totalMemory - freeMemory)
                .append("M").append("/").append(totalMemory).append("M");
        memoryInfoText.setText(stringBuilder.toString());

        // Called on every animation frame, so the last frame leaves the used figure after cleaning
        // here for the canClean() false path.
        LockApplication.usedMemory = usedMemory;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                closeWithDelay();
                break;
            case R.id.tv_clean:
                if (processAdapter == null) {
                    ToastUtils.show(getApplicationContext(), R.string.loading_process);
                    return;
                }
                startCleaning();
                break;
        }
    }

    private void startCleaning() {
        cleanButton.setEnabled(false);
        cleanButton.setText(R.string.cleaning);
        int releaseMemory = 0;
        // The released amount is the sum of the listed processes' memory; for example, 600 freed
        // from a total of 4000 gives a releaseRatio of 0.15.
        for (ProcessInfo info : processes) {
            releaseMemory += info.getMemory();
        }
        final float releaseRatio = (releaseMemory * 1.0f) / totalMemory;
        final int size = processes.size();
        LockApplication.lastCleanTime = System.currentTimeMillis();
        LockApplication.releasedMemory = releaseMemory;

        // Counts from 0 to size × 10 over size × 320 ms; dividing the value by 10 gives a step
        // that moves up about once every 320 ms. For example, 10 processes run 0 to 100 over 3200
        // ms.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, size * 10).setDuration(size * 320);

        valueAnimator.setInterpolator(new LinearInterpolator());
        final int finalReleaseMemory = releaseMemory;
        valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

            // These belong to this listener and persist across frames: the last step handled and
            // whether the final state has been scheduled.
            private int lastStep = -1;
            private boolean shownFinal;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float animatedFraction = animation.getAnimatedFraction();
                // The freeMemory field does not change here, so each frame adds the released share
                // to the same base value.
                updateMemoryText(totalMemory, (int) (freeMemory + (finalReleaseMemory * animatedFraction)));
                if (highUsage) {
                    int blended = ColorBlender.getInstance().blend(animatedFraction, overheadColor, primaryColor);
                    topContainer.setBackgroundColor(blended);
                    cleanButton.setTextColor(blended);
                }
                // The wave falls from the starting used ratio by up to releaseRatio; 0.75 with a
                // ratio of 0.15 ends at 0.60.
                waveView.setWaterLevelRatio((totalMemory - freeMemory) * 1f / totalMemory - (releaseRatio * animatedFraction));
                // Turns the outer ring 540 degrees and the middle ring 1080 degrees over the full
                // run.
                waveView.setOuterRotate(540.0F * animatedFraction);
                waveView.setMiddleRotate(animatedFraction * 1080.0F);

                int step = ((Integer) animation.getAnimatedValue()) / 10;
                // Acts once per step change. While the previous step is below four fifths of size,
                // one row is removed; after that the rest are cleared. With size 10 the limit is
                // 8, so steps 0 to 8 remove nine rows one by one and step 9 clears what is left.
                if (lastStep != step) {
                    if (lastStep >= size * 4 / 5) {
                        processAdapter.clearItems();
                        if (!shownFinal) {
                            shownFinal = true;

                            // The final state comes 400 ms later, and only once; until then the
                            // button still reads "cleaning", which keeps back blocked.
                            adContainer.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    cleanButton.setText(R.string.cleaned);
                                    processList.setVisibility(View.INVISIBLE);
                                    adContainer.setVisibility(View.VISIBLE);
                                }
                            }, 400);

                        }
                    } else {
                        processAdapter.removeItem(0);
                    }
                    lastStep = step;
                }
            }
        });
        valueAnimator.start();

        // Stopping the processes runs alongside the animation, and the animation does not wait for
        // it to finish.
        ParallelAsyncTask<Void, Void, Void> task = new ParallelAsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                cleaner.killProcesses(processes);
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
            }
        };

        task.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Resets the state of the clean screen's ad placement when the screen is destroyed.
        AdManager.getInstance().resetAdState("YOUR_FB_PLACEMENT_ID_CLEAN");
        // The wave animator repeats forever, so it has to be cancelled here.
        waveShiftAnim.cancel();
        if (nativeAdView != null) {
            nativeAdView.destroy();
            nativeAdView = null;
        }
    }

    @Override
    public void onBackPressed() {
        // Back is refused only while the button reads "cleaning", which lasts until the delayed
        // final-state runnable changes it.
        if (cleanButton.getText().equals(getResources().getText(R.string.cleaning))) {
            ToastUtils.show(getApplicationContext(), R.string.wait_clean);
        } else {
            closeWithDelay();
        }
    }

    private void closeWithDelay() {
        Handler handler = new Handler();
        // The window flag is set first; finish is then posted 1 ms later and run with no exit
        // animation.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN, WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                finish();
                overridePendingTransition(0, 0);
            }
        }, 1);
    }
}
