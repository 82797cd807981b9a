/*
 * Exercises the periodic theme and ad-config sync end to end under Robolectric. setUp waits out
 * any sync already running. It resets ThemeManager's themes to what ThemeConfigLoader loads,
 * empties AdManager's adMates map and zeroes SyncAlarmReceiver's lastSyncTime. It then starts a
 * MockWebServer and puts a client into LockApplication's static httpClient whose interceptor
 * points every request at that server. Each test sets themeList, triggers a sync, and calls
 * waitIdle before asserting, so background callbacks have finished. tearDown waits again, nulls
 * the client and stops the server.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.bribetix.applockfingerprint.kolik.ad.AdCacheUtil;
import com.bribetix.applockfingerprint.kolik.ad.AdConfigLoader;
import com.bribetix.applockfingerprint.kolik.ad.AdManager;
import com.bribetix.applockfingerprint.kolik.ad.AdTimeCache;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeConfigLoader;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.CacheUtils;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The periodic sync: the app's OkHttpClient is swapped for one that sends every request to a
 * MockWebServer, which serves {@link #themeList} and drops the ad config request.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Robolectric shadows this manager, so tests can count posted notifications, read one back by
     * id and clear them with cancelAll.
     */
    private final NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final MockWebServer server = new MockWebServer();
    /**
     * Written on the test thread but read by the dispatcher on MockWebServer's own thread;
     * volatile makes a test's latest list visible there.
     */
    private volatile String themeList;

    @Before
    public void setUp() throws Exception {
        // Waiting first keeps a sync started when the app launched from finishing after the reset
        // below and undoing it.
        waitIdle(); // the start's own theme sync
        // Clearing before putAll drops themes an earlier test added, so every test counts from the
        // loader's list.
        ThemeManager.getInstance().getThemes().clear();
        ThemeManager.getInstance().getThemes().putAll(new ThemeConfigLoader(app).loadThemes());
        ((Map<?, ?>) field(AdManager.class, "adMates").get(AdManager.getInstance())).clear();
        // A static field, so it outlives each test; zero puts the first alarm of a test outside
        // the half-hour window.
        field(SyncAlarmReceiver.class, "lastSyncTime").set(null, 0L);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // Dropping the ad config request makes that load fail, which is why the first test
                // expects the three placement ids of the bundled config.
                if (request.getPath().contains("ad_applock")) {
                    return new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST);
                }
                // Every other request, the theme list included, gets the JSON the running test
                // set.
                return new MockResponse().setBody(themeList);
            }
        });
        // Started before server.url is called, because the URL needs the port the server binds.
        server.start();
        final HttpUrl base = server.url("/");
        // The field is static, hence the null owner. The interceptor keeps each request's path and
        // query and swaps only scheme, host and port, so the app's real URLs reach the mock
        // server.
        field(LockApplication.class, "httpClient").set(null, new OkHttpClient.Builder().addInterceptor(new Interceptor() {
            @Override
            public Response intercept(Chain chain) throws IOException {
                Request request = chain.request();
                HttpUrl url = request.url().newBuilder().scheme("http").host(base.host()).port(base.port()).build();
                return chain.proceed(request.newBuilder().url(url).build());
            }
        }).build());
    }

    @After
    public void tearDown() throws Exception {
        waitIdle();
        // Cleared only after waitIdle, so no sync is still using this client when the server shuts
        // down.
        field(LockApplication.class, "httpClient").set(null, null);
        server.shutdown();
    }

    @Test
    public void alarmCachesAppliesAndAnnouncesNewThemeAndFallsBackToBundledAdConfig() throws Exception {
        int count = ThemeManager.getInstance().getThemes().size();
        // One theme more than the manager holds, so the sync sees a longer list and should accept
        // it.
        themeList = themes(count + 1);

        // A fresh receiver with an empty intent; lastSyncTime was zeroed in setUp, so this alarm
        // is outside the interval and syncs.
        new SyncAlarmReceiver().onReceive(app, new Intent());
        waitIdle();

        // Besides syncing, the alarm starts LockService.
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(count + 1, ThemeManager.getInstance().getThemes().size());
        // The cache holds the served JSON exactly as received.
        assertEquals(themeList, CacheUtils.loadCache(app, "themesConfig.cache"));
        assertEquals(1, shadowOf(nm).size());
        // The announcement is notification id 1000, and tapping it opens SetupPasswordActivity.
        Intent open = shadowOf(shadowOf(nm).getNotification(1000).contentIntent).getSavedIntent();
        assertEquals(SetupPasswordActivity.class.getName(), open.getComponent().getClassName());
        // With the ad request dropped, adMates is keyed by exactly these three placement ids.
        assertEquals(new HashSet<>(Arrays.asList("YOUR_FB_PLACEMENT_ID_HOME", "YOUR_FB_PLACEMENT_ID_CLEAN", "YOUR_PLACEMENT_ID")),
                ((Map<?, ?>) field(AdManager.class, "adMates").get(AdManager.getInstance())).keySet());
    }

    @Test
    public void themeSyncAnnouncesACountOnceAndRefusesAShorterList() throws Exception {
        ThemeManager manager = ThemeManager.getInstance();
        int count = manager.getThemes().size();
        themeList = themes(count + 1);
        // First sync of a longer list: one notification is expected.
        manager.syncThemes();
        waitIdle();
        assertEquals(1, shadowOf(nm).size());
        // Cleared so the next assertion counts only what the repeat sync posts.
        nm.cancelAll();

        // The same list again posts nothing, because that theme count was already announced.
        manager.syncThemes();
        waitIdle();
        assertEquals(0, shadowOf(nm).size());

        // The cached JSON is kept so it can be compared after a shorter list is served.
        String cached = CacheUtils.loadCache(app, "themesConfig.cache");
        // count is one fewer than the manager now holds, so this list is shorter and must be
        // refused: size and cache stay as they were.
        themeList = themes(count);
        manager.syncThemes();
        waitIdle();
        assertEquals(count + 1, manager.getThemes().size());
        assertEquals(cached, CacheUtils.loadCache(app, "themesConfig.cache"));
    }

    @Test
    public void themeScreenSyncReachesTheManagerSoApplyFindsTheNewTheme() throws Exception {
        // The PIN is stored as its MD5 hash, as AppPreferences expects.
        AppPreferences.setLockPinPassword(app, Md5Utils.md5("1234"));
        themeList = themes(ThemeManager.getInstance().getThemes().size() + 1);
        // Setting up ThemeActivity starts a sync on its own; the test never calls syncThemes.
        Robolectric.buildActivity(ThemeActivity.class).setup();
        waitIdle();

        Theme[] served = new Gson().fromJson(themeList, Theme[].class);
        // themes() appends new entries at the end, so the last served theme is the one the manager
        // did not have.
        Theme added = served[served.length - 1];
        Intent open = new Intent(app, ThemeDetailActivity.class).putExtra("Theme", added);
        // Apply can make the theme current only if the screen's sync put it into the manager.
        Robolectric.buildActivity(ThemeDetailActivity.class, open).setup().get().findViewById(R.id.tv_apply).performClick();
        assertEquals(added.getId(), ThemeManager.getInstance().getCurrentTheme().getId());
    }

    @Test
    public void noFillBackOffOutlivesTheTimeCacheForAnHour() {
        // A fresh AdTimeCache checks the record, so the no-fill time must be persisted, not only
        // held by the instance that recorded it.
        new AdTimeCache(AdManager.getInstance(), app).recordNoFill("YOUR_PLACEMENT_ID");
        assertFalse(new AdTimeCache(AdManager.getInstance(), app).isNoFillExpired("YOUR_PLACEMENT_ID"));

        HashMap<String, Long> old = new HashMap<>();
        // 61 minutes ago is past the one-hour back-off. A time a minute short of that would still
        // be blocked.
        old.put("YOUR_PLACEMENT_ID", System.currentTimeMillis() - 61 * 60 * 1000L);
        // Written straight through AdCacheUtil, so the next AdTimeCache reads the backdated time.
        AdCacheUtil.saveNoFillTimes(old, app);
        assertTrue(new AdTimeCache(AdManager.getInstance(), app).isNoFillExpired("YOUR_PLACEMENT_ID"));
    }

    @Test
    public void alarmSyncsAtMostEveryHalfHour() throws Exception {
        // Same size as the current list, so this sync changes no themes and posts nothing.
        themeList = themes(ThemeManager.getInstance().getThemes().size());
        SyncAlarmReceiver receiver = new SyncAlarmReceiver();
        receiver.onReceive(app, new Intent());
        waitIdle();
        int requests = server.getRequestCount();
        // At least two requests: the theme list and the ad config.
        assertTrue(requests >= 2);

        receiver.onReceive(app, new Intent());
        waitIdle();
        // A second alarm inside the half hour makes no request at all.
        assertEquals(requests, server.getRequestCount());

        // Moved 31 minutes back, just past the 30-minute window, so the next alarm syncs again.
        field(SyncAlarmReceiver.class, "lastSyncTime").set(null, System.currentTimeMillis() - 31 * 60 * 1000L);
        receiver.onReceive(app, new Intent());
        waitIdle();
        assertTrue(server.getRequestCount() > requests);
    }

    /** The current themes, cut to n or filled up to n with new PIN themes, as the server's JSON. */
    private static String themes(int n) {
        // Values come in the map's own order, so the current themes keep their places and new ones
        // go at the end.
        List<Theme> list = new ArrayList<>(ThemeManager.getInstance().getThemes().values());
        // Example: 5 current themes and n = 6 adds one theme with id 105, name "New 5", type 100
        // and resType 1000.
        while (list.size() < n) {
            Theme theme = new Theme();
            theme.setId(100 + list.size());
            theme.setName("New " + list.size());
            theme.setThemeType(100);
            theme.setResType(1000);
            list.add(theme);
        }
        // For n below the current size, subList cuts off the last themes, which gives the shorter
        // list the refusal test needs.
        return new Gson().toJson(list.subList(0, n));
    }

    /** Waits until neither loader is syncing; their callbacks run on okhttp's threads. */
    private static void waitIdle() throws Exception {
        // Gives up after 20 seconds, polling every 20 ms.
        long end = System.currentTimeMillis() + 20000;
        // Both flags are private statics of the loaders, so they are read by reflection with a
        // null owner.
        while ((Boolean) field(ThemeConfigLoader.class, "syncing").get(null)
                || (Boolean) field(AdConfigLoader.class, "syncing").get(null)) {
            assertTrue("sync still running", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
        // Run after the flags drop, because callbacks finishing on okhttp threads may post work to
        // the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Field field(Class<?> owner, String name) throws Exception {
        Field field = owner.getDeclaredField(name);
        // Needed because every field read or set here is private.
        field.setAccessible(true);
        return field;
    }
}
