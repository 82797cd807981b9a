/*
 * Robolectric tests that drive the theme screens, ThemeManager and the theme receivers together.
 * They check the resulting current theme, the extras passed along and the saved theme list. Every
 * test starts from the cleared ThemeManager singleton re-initialised with the application, and
 * clears it again afterwards. The helpers build plug-in themes, register fake installed packages
 * with the shadow PackageManager and send the activation broadcast. The main looper is idled
 * before assertions so that queued work has run.
 */
package com.bribetix.applockfingerprint.kolik;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.bribetix.applockfingerprint.kolik.receiver.AppInstallReceiver;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeConfigLoader;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;
import com.bribetix.applockfingerprint.kolik.theme.LocalThemeResources;
import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;
import com.google.gson.Gson;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.LinkedHashMap;

@RunWith(RobolectricTestRunner.class)
public class ThemesTest {

    private static final String PLUGIN = "com.example.locktheme.plugin";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The singleton under test; without the clearing before and after each test, themes from one
     * test would carry into the next.
     */
    private final ThemeManager manager = ThemeManager.getInstance();

    /** ThemeManager is a singleton: start from this test's own themes and leave none behind. */
    @Before
    public void freshThemes() {
        manager.getThemes().clear();
        manager.init(app);
    }

    @After
    public void dropThemes() {
        manager.getThemes().clear();
    }

    @Test
    public void gridOpensThemeAndApplyMakesItCurrent() {
        // A PIN password is stored, so applying theme 0 goes straight through, unlike the pattern
        // theme in the next test.
        AppPreferences.setLockPinPassword(app, Md5Utils.md5("1234"));
        // Theme 2 starts as current. The tile clicked below is theme 0, which apply then makes
        // current.
        manager.switchTheme(2);
        ActivityController<ThemeActivity> controller = Robolectric.buildActivity(ThemeActivity.class).setup();
        ThemeActivity activity = controller.get();
        // Idling lets posted layout and loading work finish so that the view holders exist.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView grid = (RecyclerView) activity.findViewById(R.id.recycler_view);

        // Positions 0 and 3 are section headers and 1 and 2 are theme tiles. The checks below show
        // that a header spans the grid's width while the two tiles share a row.
        assertEquals("New themes", row(grid, 0).toString());
        assertEquals("More themes", row(grid, 3).toString());
        View current = grid.findViewHolderForAdapterPosition(1).itemView;
        View tile = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(grid.getWidth(), grid.findViewHolderForAdapterPosition(0).itemView.getWidth());
        assertEquals(current.getTop(), tile.getTop());
        assertTrue(current.getLeft() < tile.getLeft());
        assertEquals(View.VISIBLE, current.findViewById(R.id.iv_selected).getVisibility());
        assertEquals(View.INVISIBLE, tile.findViewById(R.id.iv_selected).getVisibility());

        tile.performClick();
        ShadowActivity.IntentForResult open = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(100, open.requestCode);
        // The recorded intent is reused to build the detail screen, so the screen receives exactly
        // the extras the tile click sent.
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, open.intent).setup().get();
        Button apply = (Button) detail.findViewById(R.id.tv_apply);
        assertEquals(app.getString(R.string.apply), apply.getText().toString());
        apply.performClick();

        // Applying changes the manager's current theme at once, before the grid receives the
        // result.
        assertEquals(0, manager.getCurrentTheme().getId());
        assertEquals(Activity.RESULT_OK, shadowOf(detail).getResultCode());
        assertTrue(detail.isFinishing());

        shadowOf(activity).receiveResult(open.intent, Activity.RESULT_OK, null);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The pause, resume and 3500 ms of looper time let the work queued after the result run;
        // it ends with the apply toast, the dialog closed and the mark redrawn at position 2.
        controller.pause().resume();
        shadowOf(Looper.getMainLooper()).idleFor(3500, MILLISECONDS);
        assertEquals(app.getString(R.string.apply_theme), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        View moved = grid.findViewHolderForAdapterPosition(2).itemView;
        assertEquals(View.VISIBLE, moved.findViewById(R.id.iv_selected).getVisibility());
    }

    @Test
    public void patternThemeWithoutPasswordGoesThroughSetUpAndLeavingRestores() {
        AppPreferences.setLockPinPassword(app, Md5Utils.md5("1234"));
        // Only a PIN password exists, so pattern theme 4 has no password of its kind and applying
        // it must go through set-up.
        manager.switchTheme(0);
        Intent intent = new Intent(app, ThemeDetailActivity.class).putExtra("Theme", manager.getThemes().get("4"));
        ThemeDetailActivity detail = Robolectric.buildActivity(ThemeDetailActivity.class, intent).setup().get();
        detail.findViewById(R.id.tv_apply).performClick();

        ShadowActivity.IntentForResult setUp = shadowOf(detail).getNextStartedActivityForResult();
        assertEquals(ChangePasswordActivity.class.getName(), setUp.intent.getComponent().getClassName());
        assertEquals(300, setUp.requestCode);
        // Mode 1 matches theme 4's pattern type. The previous theme id 0 and the restore flag tell
        // the set-up screen what to put back if the user leaves it.
        assertEquals(1, setUp.intent.getIntExtra("intent_mode", -1));
        assertTrue(setUp.intent.getBooleanExtra("intent_setUp", false));
        assertEquals(0, setUp.intent.getIntExtra("intent_pre_theme_id", -1));
        assertTrue(setUp.intent.getBooleanExtra("intent_restore_theme", false));
        // Theme 4 is already current while set-up is open, and the detail screen stays open
        // underneath it.
        assertEquals(4, manager.getCurrentTheme().getId());
        assertFalse(detail.isFinishing());

        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, setUp.intent).setup().get();
        // Leaving by the home button restores theme 0 and stores no pattern password.
        shadowOf(change).clickMenuItem(android.R.id.home);
        assertTrue(change.isFinishing());
        assertEquals(0, manager.getCurrentTheme().getId());
        assertEquals("", AppPreferences.getLockPatternPassword(app));
    }

    @Test
    public void managerRestoresKeepsLargerListAndFallsBack() {
        AppPreferences.setLockMode(app, 1);
        manager.switchTheme(3);
        // Calling init again after a switch must keep the stored current theme, here 3.
        manager.init(app);
        assertEquals(3, manager.getCurrentTheme().getId());

        int size = manager.getThemes().size();
        LinkedHashMap<String, Theme> fewer = new LinkedHashMap<>();
        fewer.put("0", manager.getThemes().get("0"));
        // A smaller list and a null list are both ignored, so the size stays the same; a list one
        // entry larger replaces the current one.
        manager.onThemesLoaded(fewer);
        manager.onThemesLoaded(null);
        assertEquals(size, manager.getThemes().size());
        LinkedHashMap<String, Theme> more = new LinkedHashMap<>(manager.getThemes());
        more.put("30", plugin(30, 200, "com.example.missing"));
        manager.onThemesLoaded(more);
        assertEquals(size + 1, manager.getThemes().size());

        // Theme 30 names a package that is not installed, so switching to it falls back to theme
        // 2.
        manager.switchTheme(30);
        assertEquals(2, manager.getCurrentTheme().getId());

        install(PLUGIN);
        manager.addTheme(plugin(31, 100, PLUGIN));
        manager.switchTheme(31);
        assertEquals(31, manager.getCurrentTheme().getId());
        // Removing the plug-in while its theme is current sends the current theme back to 0.
        new AppInstallReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + PLUGIN)));
        assertEquals(0, manager.getCurrentTheme().getId());
    }

    @Test
    public void activeReceiverChecksTypeAndPassword() {
        install(PLUGIN);
        // Type 300 is neither a PIN nor a pattern type, so the receiver adds nothing.
        active(40, 300);
        assertNull(manager.getThemes().get("40"));

        // A valid pattern theme is added as a plug-in theme and saved, but with no pattern
        // password the current theme is 2, not 40.
        active(40, 200);
        assertEquals(2000, manager.getThemes().get("40").getResType());
        assertEquals(2, manager.getCurrentTheme().getId());
        assertTrue(new ThemeConfigLoader(app).loadThemes().containsKey("40"));

        // Once a pattern password exists, the same broadcast makes theme 40 current.
        AppPreferences.setLockPatternPassword(app, Md5Utils.md5("0125"));
        active(40, 200);
        assertEquals(40, manager.getCurrentTheme().getId());
    }

    @Test
    public void savedThemesLoadBackTheSame() {
        // The plug-in added here has every optional field set, so the round trip covers all
        // fields.
        LinkedHashMap<String, Theme> themes = new LinkedHashMap<>(manager.getThemes());
        Theme plugin = plugin(50, 100, PLUGIN);
        plugin.setPreviewUrl("https://example.com/50.png");
        plugin.setNew(true);
        themes.put("50", plugin);
        ThemeConfigLoader loader = new ThemeConfigLoader(app);
        loader.saveThemes(themes);

        Gson gson = new Gson();
        // Comparing Gson output of both value lists checks every field and the order, without
        // Theme needing equals.
        assertEquals(gson.toJson(new ArrayList<>(themes.values())), gson.toJson(new ArrayList<>(loader.loadThemes().values())));
    }

    @Test
    public void builtInThemeDimensionIsFoundByName() {
        // A resource name resolves to the same dimension as its R id, compared with zero
        // tolerance.
        assertEquals(app.getResources().getDimension(R.dimen.abc_action_bar_default_height_material),
                LocalThemeResources.getDimension("abc_action_bar_default_height_material"), 0f);
    }

    private static CharSequence row(RecyclerView grid, int position) {
        return ((TextView) grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText();
    }

    /**
     * Every helper theme has resType 2000, so its resources are looked up in packageName, whether
     * or not that package is installed.
     */
    private static Theme plugin(int id, int type, String packageName) {
        Theme theme = new Theme();
        theme.setId(id);
        theme.setName("Plug-in " + id);
        theme.setPackageName(packageName);
        theme.setThemeType(type);
        theme.setResType(2000);
        return theme;
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Makes the package appear installed to any code that asks the application's
        // PackageManager.
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    /** Sends what a plug-in sends when it is opened, through the manifest's receiver. */
    private void active(int id, int type) {
        app.sendBroadcast(new Intent("com.bribetix.applockfingerprint.kolik.THEME_ACTIVE")
                .putExtra("theme_receiver_packagename", PLUGIN)
                .putExtra("theme_receiver_name", "Plug-in")
                .putExtra("theme_receiver_id", id)
                .putExtra("theme_receiver_type", type));
        // sendBroadcast only queues delivery, so idling here runs the receiver before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
