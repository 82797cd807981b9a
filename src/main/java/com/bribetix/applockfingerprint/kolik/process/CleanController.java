/*
 * Runs a memory-clean panel inside a parent layout: it slides the panel in, shows the cleanable
 * memory figure and, when a rescan is due, scans running apps on a background task through
 * MemoryHelper. The scan stores its sum in LockApplication's static fields and keeps the app list.
 * Back on the main thread it then runs a per-app count-up with a moving scan icon and ends by
 * pulsing the total. dismiss() hides the panel, re-enables the parent's back key, clears
 * animations, cancels a running scan and ends the count.
 */
package com.bribetix.applockfingerprint.kolik.process;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.R;
import com.bribetix.applockfingerprint.kolik.util.ParallelAsyncTask;
import com.bribetix.applockfingerprint.kolik.view.BackKeyLinearLayout;
import com.bribetix.applockfingerprint.kolik.view.BackKeyRelativeLayout;

import java.util.ArrayList;
import java.util.List;

public class CleanController implements View.OnClickListener {
    private final View scanIcon;
    private final TextView infoText;
    private final TextView packageText;
    private final TextView scanText;
    private final MemoryHelper memoryHelper;
    private BackKeyLinearLayout cleanLayout;
    private BackKeyRelativeLayout parentLayout;
    private TranslateAnimation slideInAnim;
    private TranslateAnimation slideOutAnim;
    private TranslateAnimation scanAnim;
    private ScaleAnimation pulseAnim;
    /**
     * Written on the worker thread in doInBackground and read in animateResults after
     * onPostExecute.
     */
    private List<ProcessInfo> processes;
    private ValueAnimator countAnimator;
    private ParallelAsyncTask<Void, Void, Integer>scanTask;

    public CleanController(BackKeyRelativeLayout parentLayout, Context context) {
        this.parentLayout = parentLayout;

        cleanLayout = (BackKeyLinearLayout) parentLayout.findViewById(R.id.layout_clean);
        // Clicks on the panel itself reach onClick but match no case; the listener makes the panel
        // clickable, so touches do not pass to views behind it.
        cleanLayout.setOnClickListener(this);
        cleanLayout.findViewById(R.id.iv_back).setOnClickListener(this);

        scanIcon = cleanLayout.findViewById(R.id.iv_scan);
        infoText = (TextView) cleanLayout.findViewById(R.id.tv_info);
        packageText = (TextView) cleanLayout.findViewById(R.id.tv_packageName);
        scanText = (TextView) cleanLayout.findViewById(R.id.tv_scan);
        memoryHelper = new MemoryHelper(context);

        initAnimations();
    }

    private void initAnimations() {
        // Starts one full panel width to the right and moves to its place over 350 ms.
        slideInAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        slideInAnim.setDuration(350);
        slideInAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        // The reverse slide over 300 ms; its end sets the panel GONE so it no longer takes space
        // or touches.
        slideOutAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, 0);
        slideOutAnim.setDuration(300);
        slideOutAnim.setInterpolator(new AccelerateInterpolator());
        slideOutAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                cleanLayout.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        // Moves the scan icon from the top to the full parent height and back, each way 450 ms,
        // repeating until clearAnimation is called.
        scanAnim = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 0,
                Animation.RELATIVE_TO_PARENT, 0, Animation.RELATIVE_TO_PARENT, 1.0f);
        scanAnim.setDuration(450);
        scanAnim.setRepeatCount(TranslateAnimation.INFINITE);
        scanAnim.setRepeatMode(TranslateAnimation.REVERSE);

        // Scales from 1.3 down to normal around the center; two repeats in reverse give three
        // passes (shrink, grow, shrink) over 1200 ms, ending at normal size.
        pulseAnim = new ScaleAnimation(1.3f, 1f, 1.3f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        pulseAnim.setDuration(400);
        pulseAnim.setRepeatCount(2);
        pulseAnim.setInterpolator(new DecelerateInterpolator());
        pulseAnim.setRepeatMode(Animation.REVERSE);
    }

    public void startClean() {
        cleanLayout.setVisibility(View.VISIBLE);
        cleanLayout.startAnimation(slideInAnim);
        // The cached figure shows at once, before any scan finishes.
        infoText.setText(LockApplication.cleanableMemory + "M");
        if (!LockApplication.needsRescan()) {
            infoText.startAnimation(pulseAnim);
        } else {
            // Each rescan builds a new task and overwrites scanTask, so dismiss() can only cancel
            // the latest one.
            scanTask = new ParallelAsyncTask<Void, Void, Integer>() {
                @Override
                protected void onCancelled() {
                    super.onCancelled();

                }

                @Override
                protected Integer doInBackground(Void... params) {
                    // Runs on the worker thread; the sum is in MB since each entry's memory is.
                    ArrayList<ProcessInfo> processes = memoryHelper.getRunningApps();
                    int freeMemory = 0;
                    for (ProcessInfo processInfo : processes) {
                        freeMemory += processInfo.getMemory();
                    }

                    LockApplication.cleanableMemory = freeMemory;
                    CleanController.this.processes = processes;
                    return freeMemory;
                }

                @Override
                protected void onPostExecute(Integer freeMemory) {
                    LockApplication.lastScanTime = System.currentTimeMillis();
                    LockApplication.cleanableMemory = freeMemory;
                    // All values are MB; for example 3000 total, 1200 available and 400 cleanable
                    // give 1400 used.
                    LockApplication.usedMemory = memoryHelper.getTotalMemory() - memoryHelper.getAvailableMemory() - freeMemory;
                    animateResults();
                }
            };

            scanTask.execute();
        }
    }

    private void animateResults() {
        // An empty scan shows its zero and returns here, so neither the count-up nor the pulse
        // runs.
        if (processes == null || processes.size() == 0) {
            infoText.setText(LockApplication.cleanableMemory + "M");
            return;
        }

        final int count = processes.size();
        // Animates the index 0 to count-1 over 250 ms per app: 4 apps animate 0..3 over 1000 ms,
        // and a single app gives ofInt(0, 0) over 250 ms so only index 0 shows.
        countAnimator = ValueAnimator.ofInt(0, count - 1).setDuration(count * 250);
        countAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            // Starts at -1 so the first index 0 counts; frames that repeat an index are skipped,
            // so each app's memory is added at most once.
            int lastIndex = -1;
            int totalMemory;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int index = (int) animation.getAnimatedValue();

                if (lastIndex != index && index < count) {
                    lastIndex = index;

                    ProcessInfo processInfo = processes.get(index);
                    totalMemory += processInfo.getMemory();
                    infoText.setText(totalMemory + "M");
                    packageText.setText(processInfo.getPackageName());
                }
            }
        });

        countAnimator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Hides the scan views and stops the icon's endless motion before pulsing the
                // final total.
                scanIcon.setVisibility(View.INVISIBLE);
                packageText.setVisibility(View.INVISIBLE);
                scanText.setVisibility(View.INVISIBLE);
                scanIcon.clearAnimation();
                infoText.startAnimation(pulseAnim);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });

        countAnimator.start();
        packageText.setText("");
        packageText.setVisibility(View.VISIBLE);
        scanText.setVisibility(View.VISIBLE);
        scanIcon.setVisibility(View.VISIBLE);
        scanIcon.startAnimation(scanAnim);
    }

    /**
     * When animated is true the panel is set GONE at once with no animation; when false the
     * slide-out plays and its listener sets GONE at the end. The back icon passes false.
     */
    public void dismiss(boolean animated) {
        if (animated)
            cleanLayout.setVisibility(View.GONE);
        else
            cleanLayout.startAnimation(slideOutAnim);

        // The parent's back key may have been disabled while the panel showed; it is re-enabled
        // here.
        if (parentLayout.isBackKeyDisabled()) {
            parentLayout.setDisableBackKey(false);
        }

        packageText.setVisibility(View.INVISIBLE);
        scanText.setVisibility(View.INVISIBLE);
        scanIcon.setVisibility(View.INVISIBLE);
        scanIcon.clearAnimation();
        infoText.clearAnimation();

        // Only a task in the RUNNING state is cancelled; a pending or finished one is left alone.
        if (scanTask != null) {
            if (scanTask.getStatus() == ParallelAsyncTask.Status.RUNNING) {
                scanTask.cancel(true);
            }
        }

        // end() jumps to the final value and fires the end listener.
        if (countAnimator != null && countAnimator.isRunning()) {
            countAnimator.end();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.iv_back:
                dismiss(false);
                break;
        }
    }
}
