package com.bribetix.applockfingerprint.kolik.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.R;

/**
 * Looks resources up by name in the app's own package; every getter returns a fallback instead of
 * throwing.
 */
public class ThemeResources2 {

    /**
     * Any failure gives a ColorDrawable in R.color.primary; an OutOfMemoryError first requests
     * garbage collection.
     */
    public static Drawable getDrawable(String s) {
        Drawable drawable;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(resources, resources.getIdentifier(s, "drawable", LockApplication.getAppContext().getPackageName()), null);
        } catch (OutOfMemoryError e) {
            System.gc();
            drawable = new ColorDrawable(resources.getColor(R.color.primary));
        } catch (Exception e2) {
            drawable = new ColorDrawable(resources.getColor(R.color.primary));
        }
        return drawable;
    }

    /**
     * Returns -1 on failure, which is also opaque white (0xFFFFFFFF), so the two cannot be told
     * apart.
     */
    public static int getColor(String s) {
        int i = -1;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            i = android.support.v4.content.res.ResourcesCompat.getColor(resources, resources.getIdentifier(s, "color", LockApplication.getAppContext().getPackageName()), null);
        } catch (Exception e) {
        }
        return i;
    }

    /**
     * Returns null on any exception.
     */
    public static Bitmap getBitmap(String s) {
        Bitmap bitmap = null;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(s, "drawable", LockApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
        }
        return bitmap;
    }

    /**
     * Returns -1f on any exception.
     */
    public static float getDimension(String s) {
        float f = -1.0f;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            f = resources.getDimension(resources.getIdentifier(s, "dimen", LockApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
        }
        return f;
    }
}
