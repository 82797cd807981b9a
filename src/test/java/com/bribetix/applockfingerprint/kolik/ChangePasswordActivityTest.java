/*
 * Checks that ChangePasswordActivity, opened in mode 0 with the set-up flag, accepts a four-digit
 * PIN typed twice, stores its MD5 hash and finishes with RESULT_OK and the setUpSuccessfull extra.
 * Typing reuses the helper from SetupPasswordActivityTest.
 */
package com.bribetix.applockfingerprint.kolik;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;
import com.bribetix.applockfingerprint.kolik.util.Md5Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChangePasswordActivityTest {

    @Test
    public void newPinEnteredTwiceIsSavedAndReported() {
        Application app = RuntimeEnvironment.getApplication();
        // Mode 0 is the PIN mode, as the test drives pinView; setUp true is what makes the
        // activity report the result back with the setUpSuccessfull extra.
        Intent intent = new Intent(app, ChangePasswordActivity.class).putExtra("intent_mode", 0).putExtra("intent_setUp", true);
        Activity activity = Robolectric.buildActivity(ChangePasswordActivity.class, intent).setup().get();

        // The first entry is the new PIN and the second confirms it; both must match for the save.
        SetupPasswordActivityTest.type(activity.findViewById(R.id.pinView), "2580");
        SetupPasswordActivityTest.type(activity.findViewById(R.id.pinView), "2580");

        // Only the hash is stored, never the digits.
        assertEquals(Md5Utils.md5("2580"), AppPreferences.getLockPinPassword(app));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(shadowOf(activity).getResultIntent().getBooleanExtra("setUpSuccessfull", false));
        assertTrue(activity.isFinishing());
    }
}
