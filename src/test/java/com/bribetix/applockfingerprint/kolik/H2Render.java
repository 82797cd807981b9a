package com.bribetix.applockfingerprint.kolik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import com.bribetix.applockfingerprint.kolik.util.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp")
public class H2Render {
    static void save(Activity a, String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        View root = a.getWindow().getDecorView();
        Bitmap b = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(b));
        try (FileOutputStream out = new FileOutputStream("/tmp/h2_" + name + ".png")) { b.compress(Bitmap.CompressFormat.PNG, 100, out); }
    }
    @Test
    public void render() throws Exception {
        Activity a = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        View v = a.findViewById(R.id.lockPatternView);
        int pad = v.getPaddingLeft();
        float side = Math.min(v.getWidth() - 2 * pad, v.getHeight() - 2 * pad) / 3f;
        int[] cells = {0, 1, 2, 4};
        for (int i = 0; i < cells.length; i++) {
            float x = v.getWidth() / 2f + side * (cells[i] % 3 - 1), y = v.getHeight() / 2f + side * (cells[i] / 3 - 1);
            v.dispatchTouchEvent(MotionEvent.obtain(0, i, i == 0 ? 0 : 2, x, y, 0));
        }
        v.dispatchTouchEvent(MotionEvent.obtain(0, 9, 2, v.getWidth() / 2f, v.getHeight() - pad, 0));
        save(a, "pattern");
        AppPreferences.setLockModePinPattern(RuntimeEnvironment.getApplication(), 0);
        a = Robolectric.buildActivity(SetupPasswordActivity.class).setup().get();
        SetupPasswordActivityTest.type(a.findViewById(R.id.pinView), "12");
        save(a, "pin");
        a = Robolectric.buildActivity(ChangePasswordActivity.class, new Intent().putExtra("intent_mode", 1).putExtra("intent_setUp", true)).setup().get();
        save(a, "change");
        a = Robolectric.buildActivity(RecommendLockActivity.class).setup().get();
        save(a, "recommend");
        a = Robolectric.buildActivity(com.bribetix.applockfingerprint.kolik.fingerprint.FakeFingerprintActivity.class).setup().get();
        save(a, "fake");
    }
}
