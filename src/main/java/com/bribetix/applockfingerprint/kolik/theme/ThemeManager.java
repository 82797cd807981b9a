/*
 * A process-wide singleton that holds the theme catalog and the selected theme. init must run
 * before any other method, because it sets the context and loader they use. It loads the local
 * catalog, starts a forced network sync with this object as listener, and then resolves the
 * current theme from the stored lock mode and theme id. switchTheme and refreshCurrentTheme change
 * currentTheme and send the local broadcast "intent_switch_theme". onThemesLoaded replaces the
 * catalog when a synced list is no smaller than the current one.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import java.util.HashMap;
import java.util.LinkedHashMap;

public class ThemeManager implements ThemeConfigLoader.ThemesListener {
    private static final ThemeManager instance = new ThemeManager();

    private Context context;
    private ThemeConfigLoader loader;
    private Theme currentTheme;

    /**
     * Final and changed only in place, so the map returned by getThemes always shows the current
     * contents.
     */
    private final LinkedHashMap<String, Theme> themes = new LinkedHashMap<>();

    private ThemeManager() {

    }

    public static ThemeManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        this.context = context;

        loader = new ThemeConfigLoader(context);

        LinkedHashMap<String, Theme> list = loader.loadThemes();
        themes.putAll(list);

        // The sync is asynchronous, so the resolution below sees only the local catalog.
        loader.sync(this, true);

        // Mode 0 reads the pin theme id and falls back to id 0; any other value reads the pattern
        // id and falls back to id 2.
        if (AppPreferences.getLockModePinPattern(this.context) == 0) {
            int themeId = AppPreferences.getPinThemeId(this.context);
            currentTheme = themes.get(themeId + "");
            if (currentTheme == null) {
                switchTheme(0);
            } else {
                // A resType 2000 theme is used only if ThemeResources can init its package;
                // otherwise the fallback theme is selected.
                if (currentTheme.getResType() == 2000 && !ThemeResources.getInstance().init(this.context, currentTheme.getPackageName()))
                    switchTheme(0);
            }
        } else {
            int themeId = AppPreferences.getPatternThemeId(this.context);
            currentTheme = themes.get(themeId + "");
            if (currentTheme == null) {
                switchTheme(2);
            } else {
                if (currentTheme.getResType() == 2000 && !ThemeResources.getInstance().init(this.context, currentTheme.getPackageName()))
                    switchTheme(2);
            }
        }
    }

    public Theme getCurrentTheme() {
        return currentTheme;
    }

    public void switchTheme(int id) {
        // Skipping the current id also ends the recursion below: if the fallback is already
        // current, the nested call does nothing. Otherwise the nested call sends its own broadcast
        // before this one.
        if (currentTheme == null || currentTheme.getId() != id) {
            // An unknown id changes nothing and sends no broadcast.
            Theme theme = themes.get(id + "");
            if (theme != null) {
                currentTheme = theme;

                // The preferences are written before the package check, so after a failed init the
                // nested fallback call overwrites them with the fallback id.
                if (currentTheme.getThemeType() == 100) {
                    AppPreferences.setLockModePinPattern(this.context, 0);
                    AppPreferences.setPinThemeId(this.context, currentTheme.getId());
                    if (currentTheme.getResType() == 2000 && !ThemeResources.getInstance().init(this.context, currentTheme.getPackageName()))
                        switchTheme(0);
                } else {
                    AppPreferences.setLockModePinPattern(this.context, 1);
                    AppPreferences.setPatternThemeId(this.context, currentTheme.getId());
                    if (currentTheme.getResType() == 2000 && !ThemeResources.getInstance().init(this.context, currentTheme.getPackageName()))
                        switchTheme(2);
                }

                LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent_switch_theme"));
            }
        }
    }

    /**
     * Re-reads the preferences without any fallback, so currentTheme becomes null when the stored
     * id is not in the map; the broadcast is sent either way.
     */
    public void refreshCurrentTheme() {
        if (AppPreferences.getLockModePinPattern(this.context) == 0) {
            int themeId = AppPreferences.getPinThemeId(this.context);
            currentTheme = themes.get(themeId + "");
        } else {
            int themeId = AppPreferences.getPatternThemeId(this.context);
            currentTheme = themes.get(themeId + "");
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("intent_switch_theme"));
    }

    /**
     * Returns the live map rather than a copy; ThemeConfigLoader compares its size against
     * incoming lists.
     */
    public HashMap<String, Theme> getThemes() {
        return themes;
    }

    /**
     * Ignores null and any theme whose id is already present; a new theme is saved to the cache
     * with the whole map, so the next loadThemes includes it.
     */
    public void addTheme(Theme theme) {
        if (theme == null)
            return;

        Theme existing = themes.get(theme.getId() + "");
        if (existing == null) {
            themes.put(theme.getId() + "", theme);
            loader.saveThemes(themes);
        }
    }

    public void syncThemes() {
        // With noCache false, an HTTP-cached response less than 4 hours old leaves the catalog
        // unchanged.
        loader.sync(this, false);
    }

    @Override
    public void onThemesLoaded(LinkedHashMap<String, Theme> themes) {
        // Same rule the loader uses for its cache file: a null or smaller list leaves the current
        // catalog as it is.
        if (themes != null && themes.size() >= this.themes.size()) {
            this.themes.clear();
            this.themes.putAll(themes);
        }
    }
}
