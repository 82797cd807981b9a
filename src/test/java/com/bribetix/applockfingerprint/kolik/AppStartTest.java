/*
 * Checks the first start of the app: the launcher entry resolves to SetupPasswordActivity, which
 * asks for a pattern with its guide and step numbers visible and starts LockService. The activity
 * is built from the same launch intent the package manager returns, so the manifest's launcher
 * entry is what gets tested.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void launcherAsksForPatternOnFirstStart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof LockApplication);
        // Resolves the launcher entry from the manifest, rather than naming the activity directly,
        // so a change of entry activity fails this test.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> screen = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(SetupPasswordActivity.class, screen);

        Activity activity = Robolectric.buildActivity(screen, launch).setup().get();

        assertEquals(app.getString(R.string.draw_locker_pattern), ((TextView) activity.findViewById(R.id.tv_guide)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.lockPatternView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_guide_num).getVisibility());
        // getNextStartedService returns the first service the activity started, which must be
        // LockService.
        assertEquals(LockService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
