/*
 * Runs as a sticky background service that watches which app is on top and asks a LockManager to
 * show or dismiss a lock for apps in the locked set. It learns of app switches in two ways: a
 * Timer polls the detector every 200 ms, and start intents report accessibility window changes and
 * call state. Both paths feed onForegroundAppChanged, which posts lock (1) and dismiss (2)
 * messages to a handler. Three modes decide when to lock again: on every entry, once per screen-on
 * period, or after a delay. Screen off pauses polling and resets the per-session state, and screen
 * on resumes it.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.bribetix.applockfingerprint.kolik.core.ForegroundDetector;
import com.bribetix.applockfingerprint.kolik.core.LockManager;
import com.bribetix.applockfingerprint.kolik.core.daemon.DaemonService;
import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.lockscreen.LockScreenWindow;
import com.bribetix.applockfingerprint.kolik.fingerprint.FakeFingerprintActivity;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches the foreground app and shows the lock for apps that are locked.
 */
public class LockService extends Service implements LockManager.LockListener {

    private ForegroundDetector detector;
    private LockManager lockManager;
    /**
     * Package names that should be locked; loaded from preferences in init and wholly replaced by
     * the sync broadcast.
     */
    private HashSet<String> lockedApps = new HashSet<>();
    /**
     * Used only in mode 1: apps unlocked since the last screen off, which are not locked again
     * until the screen turns off.
     */
    private HashSet<String> unlockedApps = new HashSet<>();
    /**
     * Used only in mode 2: wall-clock time in ms, from System.currentTimeMillis, when each app was
     * last unlocked.
     */
    private HashMap<String, Long> unlockTimes = new HashMap<>();
    private LockScreenWindow lockScreen;
    /**
     * The last foreground package seen; null before the first check and set to "" on screen off so
     * that the next check counts as a switch.
     */
    private String currentPackage;
    /**
     * 0, 1 or 2, as read by onForegroundAppChanged; the receiver never sets any other value.
     */
    private int lockMode;
    /**
     * Delay in ms for mode 2, compared against the time elapsed since unlock.
     */
    private long delayTime;
    private Timer monitorTimer;
    private TimerTask monitorTask;
    private ActionReceiver actionReceiver;
    private ScreenReceiver screenReceiver;

    /**
     * START_STICKY lets the system recreate the service with a null intent after killing it, which
     * is why the intent is checked before its action is read.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("start_monitor".equals(intent.getAction())) {
                startMonitoring();
            } else if ("stop_monitor".equals(intent.getAction())) {
                stopMonitoring();
            } else if ("accessibility__window_action".equals(intent.getAction())) {
                // This path calls onForegroundAppChanged directly, so it shares currentPackage
                // with the poll and a switch reported by both is acted on only once.
                String packageName = intent.getStringExtra("accessibility_packageName");
                if (!shouldSkipLock(packageName)) {
                    onForegroundAppChanged(packageName);
                }
            } else if ("phone_state_change".equals(intent.getAction())) {
                int state = intent.getIntExtra("state", -1);
                switch (state) {
                    case 0:
                        // Only a window that was both destroyed and marked suspended by state 1 is
                        // rebuilt; one the user dismissed normally stays closed.
                        if (lockScreen != null && lockScreen.isDestroyed() && lockScreen.isSuspended()) {
                            Log.i("LockService", "showLockScreen by incoming call");
                            lockScreen = new LockScreenWindow(getApplicationContext());
                            lockScreen.show();
                        }
                        break;
                    case 1:
                        if (lockScreen != null && !lockScreen.isDestroyed()) {
                            Log.i("LockService", "hideLockScreen by incoming call");
                            lockScreen.hide();
                            // The suspended flag is what lets state 0 tell a window hidden here
                            // apart from one closed another way.
                            lockScreen.setSuspended(true);
                        }
                        break;
                    default:
                        break;
                }
            }
        }
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        com.sdk.core.SdkInitializer.init(this);
        init();
    }

    private void init() {
        // The detector and lockManager must exist before startMonitoring, because the first poll
        // task uses the detector and the handler uses lockManager.
        detector = new ForegroundDetector(getApplicationContext());
        lockManager = new LockManager(this, this);
        lockedApps.addAll(AppPreferences.getLockedApps(this));
        lockMode = AppPreferences.getLockMode(this);
        delayTime = AppPreferences.getLockDelay(this);
        // Receivers are registered before polling starts, so lock mode or locked-app updates are
        // not missed once checks begin.
        registerReceivers();
        startForegroundNotification();
        startMonitoring();
        scheduleKeepAlive();
    }

    // Schedule a periodic job, or a repeating alarm before API 21
    public void scheduleKeepAlive() {
        if (Build.VERSION.SDK_INT >= 21) {
            // Scheduling again with job id 1 replaces the existing job rather than adding a second
            // one.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(this.getApplication(), JobSchedulerService.class));
            builder.setPeriodic(90 * 1000);
            if (Build.VERSION.SDK_INT >= 24) {
                // On API 24 and up, the 90 s period set above is replaced with the platform's
                // minimum period and flex.
                builder.setPeriodic(JobInfo.getMinPeriodMillis(), JobInfo.getMinFlexMillis());
            }

            builder.setRequiresCharging(false);
            builder.setPersisted(true);
            builder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_NONE);
            builder.setRequiresDeviceIdle(false);
            JobScheduler jobScheduler = ((JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE));
            try {
                // Any failure to schedule is printed and ignored, so init still finishes.
                jobScheduler.schedule(builder.build());
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            AlarmManager alarmManager = (AlarmManager) this.getSystemService(Context.ALARM_SERVICE);
            Intent alarmIntent = new Intent(this, SyncAlarmReceiver.class);
            PendingIntent pending = PendingIntent.getBroadcast(this, 0, alarmIntent, 0);
            // An inexact alarm first fires about 100 ms from now and repeats about every 90 s;
            // ELAPSED_REALTIME does not wake the device to deliver it.
            alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 100, 90 * 1000, pending);
        }

        if (Build.VERSION.SDK_INT < 21) {
            Intent daemonIntent = new Intent(this, DaemonService.class);
            startService(daemonIntent);
        }
    }

    private void registerReceivers() {
        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter filter = new IntentFilter();
        filter.addAction("intent_sync_locked_apps");
        filter.addAction("intent_switch_lock_mode");
        filter.addAction("intent_switch_theme");
        filter.addAction("intent_vibrate_enabled");
        filter.addAction("intent_In_Stealth_Mode");
        actionReceiver = new ActionReceiver();
        // These actions arrive through LocalBroadcastManager, so only senders in this process
        // reach the receiver.
        localBroadcastManager.registerReceiver(actionReceiver, filter);
        IntentFilter screenFilter = new IntentFilter();
        screenFilter.addAction(Intent.ACTION_SCREEN_ON);
        screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
        screenFilter.addAction(Intent.ACTION_USER_PRESENT);
        screenFilter.setPriority(999);
        screenReceiver = new ScreenReceiver();
        // Screen on and off broadcasts can only be received by a receiver registered at runtime
        // like this; priority 999 matters only for ordered broadcasts.
        registerReceiver(screenReceiver, screenFilter);
    }

    private void startForegroundNotification() {
        try {
            int notifyId = 1220;
            // Below API 18 an empty Notification is used; from 18 through 24 EcmoService is
            // started instead of calling startForeground here; from 25 a minimum-priority
            // notification is built.
            if (Build.VERSION.SDK_INT < 25) {
                if (Build.VERSION.SDK_INT < 18) {
                    super.startForeground(notifyId, new Notification());
                } else {
                    EcmoService.init(this);
                    Intent intent = new Intent(this, EcmoService.class);
                    startService(intent);
                }
            } else {
                startForeground(notifyId, new NotificationCompat
                        .Builder(this)
                        .setSmallIcon(R.drawable.dialog_tips_icon)
                        .setContentTitle("Applock")
                        .setContentText("Applock is protecting your phone")
                        .setPriority(NotificationCompat.PRIORITY_MIN)
                        .build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    private void startMonitoring() {
        // Stopping first keeps at most one timer running, so repeated start intents or screen-on
        // events do not stack polls; a cancelled Timer cannot be reused, so a new one is made each
        // time.
        stopMonitoring();
        monitorTask = new TimerTask() {
            @Override
            public void run() {
                final String topPackage = detector.getForegroundPackage();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!shouldSkipLock(topPackage)) {
                            onForegroundAppChanged(topPackage);
                        }
                    }
                });
            }
        };
        monitorTimer = new Timer();
        // The first check runs 600 ms after start, then every 200 ms on the Timer's own thread.
        // Only the detector is asked there; the check itself is posted to the handler, so the
        // app sets and currentPackage are touched on the handler's thread alone.
        monitorTimer.schedule(monitorTask, 600, 200);

    }

    /**
     * Returns false for a null package; onForegroundAppChanged then ignores the null anyway.
     */
    private boolean shouldSkipLock(String topPackage) {
        // While FakeFingerprintActivity is active and this app is on top, the poll and the
        // accessibility path skip it so this app's own screen is not treated as a switch.
        if (FakeFingerprintActivity.isActive() && getPackageName().equals(topPackage)) {
            return true;
        }
        return false;
    }

    private void stopMonitoring() {
        try {
            if (monitorTimer != null) {
                monitorTimer.cancel();
                monitorTimer = null;
            }
            if (monitorTask != null) {
                monitorTask.cancel();
                monitorTask = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * This handler is created while the service is constructed, so messages run on that thread;
     * the lock message reads currentPackage when handled, not when sent.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    lockManager.requestLock(currentPackage);
                    break;
                case 2:
                    lockManager.dismissLock();
                    break;
            }
        }
    };

    private void onForegroundAppChanged(String topPackage) {
        if (topPackage == null) {
            return;
        }

        // Repeated polls of the same package do nothing, so the lock is requested only on a
        // switch, not every 200 ms.
        if (!topPackage.equals(currentPackage)) {
            //	如果是在应用间切换，把当前在前台的应用关闭
            if (lockedApps.contains(currentPackage)) {
                //当前锁定APP离开前台
                handler.sendEmptyMessage(2);

            }
            // 向被锁定应用切换
            if (lockedApps.contains(topPackage)) {
                if (lockMode == 0) {
                    currentPackage = topPackage;
                    handler.sendEmptyMessage(1);

                } else if (lockMode == 1) {
                    if (!unlockedApps.contains(topPackage)) {
                        currentPackage = topPackage;
                        handler.sendEmptyMessage(1);
                    }
                } else if (lockMode == 2) {//推迟锁定时间逻辑
                    // Example with delayTime 60000: unlocked at t, reopened at t+30000 gives
                    // 30000, which is not over 60000, so there is no lock and the entry stays;
                    // reopened at t+90000 it locks and removes the entry, so the next entry locks
                    // again.
                    if (unlockTimes.containsKey(topPackage)) {
                        long unlockTime = unlockTimes.get(topPackage);
                        if (System.currentTimeMillis() - unlockTime > delayTime) {
                            currentPackage = topPackage;
                            handler.sendEmptyMessage(1);
                            unlockTimes.remove(topPackage);
                        }
                    } else {
                        // currentPackage is not set here, but the assignment below runs before the
                        // queued message is handled, so the lock still targets this package.
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
        // Set for every non-null package, locked or not, so leaving a locked app can be detected
        // on the next change.
        currentPackage = topPackage;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopMonitoring();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(actionReceiver);
        unregisterReceiver(screenReceiver);
        Intent mLockService = new Intent(this, LockService.class);
        // The service starts itself again right after tearing down its timer and receivers.
        startService(mLockService);
    }

    @Override
    public void onLockDismissed() {
    }

    @Override
    public void onAppUnlocked() {
        // Both unlock modes record currentPackage, which still names the app that was locked; in
        // mode 0 nothing is recorded, so the next entry locks again.
        handler.sendEmptyMessage(2);
        if (lockMode == 1) {
            unlockedApps.add(currentPackage);
        } else if (lockMode == 2) {
            unlockTimes.put(currentPackage, System.currentTimeMillis());
        }
    }

    class ActionReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("intent_sync_locked_apps")) {
                Log.i("LockService", "INTENT_SYNC_LOCKED_APPS");
                // The extra is cast to HashSet and replaces the whole set rather than merging into
                // it.
                HashSet<String> apps = (HashSet<String>) intent.getSerializableExtra("intent_sync_locked_apps_key");
                lockedApps.clear();
                lockedApps.addAll(apps);

            } else if (intent.getAction().equals("intent_switch_lock_mode")) {
                Log.i("LockService", "onReceive: intent_switch_lock_mode");
                int mode = intent.getIntExtra("intent_switch_lock_mode_key", 0);
                // An unknown mode value leaves lockMode unchanged, and switching modes keeps
                // whatever is already in unlockedApps and unlockTimes.
                switch (mode) {
                    case 0:
                        lockMode = 0;
                        break;
                    case 1:
                        lockMode = 1;
                        break;
                    case 2:
                        lockMode = 2;
                        // Without the extra, the delay defaults to 60000 ms.
                        delayTime = intent.getLongExtra("intent_delay_lock_time_key", 60 * 1000L);
                        break;
                }
            } else if (intent.getAction().equals("intent_vibrate_enabled")) {
                if (lockManager != null) {
                    boolean enable = intent.getBooleanExtra("VibrateEnabled", true);
                    lockManager.setVibrate(enable);
                }
            } else if (intent.getAction().equals("intent_switch_theme")) {
                // The old manager is released before it is replaced, and both instances get this
                // service as context and listener.
                lockManager.release();
                lockManager = new LockManager(LockService.this, LockService.this);

            } else if (intent.getAction().equals("intent_In_Stealth_Mode")) {
                boolean isStealth = intent.getBooleanExtra("InStealthMode", true);
                lockManager.setInStealthMode(isStealth);
            }
        }
    }

    class ScreenReceiver extends BroadcastReceiver {

        /**
         * Created on the thread that builds the receiver, so the delayed start below runs there
         * and can be cancelled on screen on.
         */
        Handler h = new Handler();

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                Log.i("LockService", "action_screen_off");
                stopMonitoring();
                // Clearing here ends mode 1 unlocks at screen off; unlockTimes is kept, so mode 2
                // delays run across screen off.
                unlockedApps.clear();
                currentPackage = "";
                ScreenOffActivity.start(getApplicationContext());
                // The activity is started again after 1200 ms; the screen-on branch removes this
                // callback if the screen comes back first.
                h.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ScreenOffActivity.start(getApplicationContext());
                    }
                }, 1200);
                if (AppPreferences.isLockscreenEnabled(context)) {
                    // A new window is made only when there is none or the last one was destroyed,
                    // so repeated screen-off events do not stack windows.
                    if (lockScreen == null || lockScreen.isDestroyed()) {
                        lockScreen = new LockScreenWindow(getApplicationContext());
                        lockScreen.show();
                    }
                }
                AdManager.getInstance().clearCache();
            } else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
                Log.i("LockService", "action_screen_on");
                startMonitoring();
                // null removes every pending callback on h, including the delayed start above.
                h.removeCallbacksAndMessages(null);
                ScreenOffActivity.finishInstance();
                if (lockScreen != null && !lockScreen.isDestroyed()) {
                    lockScreen.refreshMainPage();
                }
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                // Unlocking the keyguard is only logged; polling has already resumed on screen on.
                Log.i("LockService", "action_user_present");

            }
        }
    }
}
