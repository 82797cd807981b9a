/*
 * Activates a theme described by broadcast extras. A known theme id is switched to directly. An
 * unknown id is first registered with ThemeManager as a resType 2000 theme tied to the sending
 * package. In both cases the switch happens only when the matching password is saved: themeType
 * 100 needs a PIN password and 200 a pattern password.
 */
package com.bribetix.applockfingerprint.kolik.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.theme.Theme;
import com.bribetix.applockfingerprint.kolik.theme.ThemeManager;

public class ThemeActiveReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String packageName = intent.getStringExtra("theme_receiver_packagename");
        String name = intent.getStringExtra("theme_receiver_name");
        int id = intent.getIntExtra("theme_receiver_id", -1);
        int type = intent.getIntExtra("theme_receiver_type", -1);
        // Missing int extras default to -1, so a broadcast without a positive id, or with an empty
        // package, is dropped.
        if (TextUtils.isEmpty(packageName) || id <= 0) {
            return;
        }

        // Themes are keyed by the id as a string, so id 7 is looked up as "7".
        Theme theme = ThemeManager.getInstance().getThemes().get("" + id);
        if (theme != null) {
            // An existing theme whose themeType is neither 100 nor 200 is left inactive.
            if (theme.getThemeType() == 100) {
                if (!TextUtils.isEmpty(AppPreferences.getLockPinPassword(context))) {
                    ThemeManager.getInstance().switchTheme(id);
                }
            } else if(theme.getThemeType() == 200){
                if (!TextUtils.isEmpty(AppPreferences.getLockPatternPassword(context))) {
                    ThemeManager.getInstance().switchTheme(id);
                }
            }
        } else {
            // A new theme must declare type 100 or 200; anything else is not registered.
            if (type != 100 && type != 200) {
                return;
            }
            theme = new Theme();
            theme.setId(id);
            theme.setName(name);
            theme.setPackageName(packageName);
            theme.setThemeType(type);
            theme.setResType(2000);
            ThemeManager.getInstance().addTheme(theme);
            if (theme.getThemeType() == 100) {
                if (!TextUtils.isEmpty(AppPreferences.getLockPinPassword(context))) {
                    ThemeManager.getInstance().switchTheme(id);
                }
            } else if (theme.getThemeType() == 200) {
                if (!TextUtils.isEmpty(AppPreferences.getLockPatternPassword(context))) {
                    ThemeManager.getInstance().switchTheme(id);
                }
            }
        }

    }
}
