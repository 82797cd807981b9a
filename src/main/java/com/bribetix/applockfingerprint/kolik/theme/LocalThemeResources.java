/*
 * Looks up the app's own resources by string name at runtime through Resources.getIdentifier in
 * the application package, so theme data can refer to drawables, colors, bitmaps and dimensions by
 * name. Each method catches failures and returns a fallback instead of throwing: a ColorDrawable
 * of R.color.primary, the color -1, a null bitmap, or the dimension -1.0f. All four read the
 * context from LockApplication.getAppContext().
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;

import com.bribetix.applockfingerprint.kolik.LockApplication;
import com.bribetix.applockfingerprint.kolik.R;

public class LocalThemeResources {

    public static Drawable getDrawable(String resName) {
        Drawable drawable;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            // An unknown name makes getIdentifier return 0, and loading id 0 throws
            // Resources.NotFoundException, which reaches the Exception branch below.
            drawable = ResourcesCompat.getDrawable(resources, resources.getIdentifier(resName, "drawable", LockApplication.getAppContext().getPackageName()), null);
        } catch (OutOfMemoryError e) {
            // Running out of memory while decoding a large theme image gives the primary color
            // instead of passing the error on to the caller.
            System.gc();
            drawable = new ColorDrawable(resources.getColor(R.color.primary));
        } catch (Exception e) {
            drawable = new ColorDrawable(resources.getColor(R.color.primary));
        }
        return drawable;
    }

    public static int getColor(String resName) {
        // Returned when the lookup fails; as an ARGB int, -1 equals opaque white 0xFFFFFFFF.
        int color = -1;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            color = ResourcesCompat.getColor(resources, resources.getIdentifier(resName, "color", LockApplication.getAppContext().getPackageName()), null);
        } catch (Exception e) {
        }
        return color;
    }

    public static Bitmap getBitmap(String resName) {
        Bitmap bitmap = null;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            // decodeResource returns null both for an unknown id and for a resource that cannot be
            // decoded as an image, so null covers both cases.
            bitmap = BitmapFactory.decodeResource(resources, resources.getIdentifier(resName, "drawable", LockApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
        }
        return bitmap;
    }

    public static float getDimension(String resName) {
        float dimension = -1.0f;
        Resources resources = LockApplication.getAppContext().getResources();
        try {
            // getDimension converts the dimen to pixels for the current display metrics.
            dimension = resources.getDimension(resources.getIdentifier(resName, "dimen", LockApplication.getAppContext().getPackageName()));
        } catch (Exception e) {
        }
        return dimension;
    }
}
