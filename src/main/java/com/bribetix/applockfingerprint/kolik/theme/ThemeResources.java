/*
 * Lazily created singleton that reads drawables, colors, bitmaps and dimensions by resource name
 * from another installed package. init records the package name and builds a context for it. Until
 * that succeeds, every getter returns its fallback; after that, each getter looks the name up with
 * getIdentifier in that package's resources. Errors are swallowed and give the same fallback: null
 * for drawables and bitmaps, Color.WHITE for colors, and -1 for dimensions, which PinTheme treats
 * as missing.
 */
package com.bribetix.applockfingerprint.kolik.theme;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

public class ThemeResources {

    /**
     * Created on the first getInstance call and shared by every caller afterwards.
     */
    private static ThemeResources instance;
    /**
     * Null until an init succeeds; each getter tests it before looking anything up.
     */
    private Context remoteContext;
    /**
     * Package whose resources are searched; init sets it even when loading the context fails.
     */
    private String packageName;

    private ThemeResources() {
    }

    public static ThemeResources getInstance() {
        if (instance == null) {
            instance = new ThemeResources();
        }
        return instance;
    }

    /**
     * Must run before the getters return theme values; returns false for an empty package name or
     * one that is not installed.
     */
    public boolean init(Context context, String packageName) {
        this.packageName = packageName;
        return loadContext(context, packageName);
    }

    private boolean loadContext(Context context, String packageName) {
        boolean result = false;
        if (!TextUtils.isEmpty(packageName)) {
            try {
                // CONTEXT_IGNORE_SECURITY asks the platform to ignore security restrictions on the
                // requested context.
                remoteContext = context.createPackageContext(packageName, Context.CONTEXT_IGNORE_SECURITY);
                result = true;
            } catch (PackageManager.NameNotFoundException ex) {
                ex.printStackTrace();
            }
        }
        return result;
    }

    public Drawable getDrawable(String resName) {
        Drawable drawable = null;
        if (remoteContext == null) {
            return null;
        }
        try {
            PackageManager pm = remoteContext.getPackageManager();
            Resources remoteRes = pm.getResourcesForApplication(packageName);
            // getIdentifier returns 0 when no drawable of that name exists, which leaves the
            // result null.
            int resId = remoteRes.getIdentifier(resName, "drawable", packageName);
            if (resId != 0) {
                drawable = remoteRes.getDrawable(resId);
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        } catch (OutOfMemoryError error) {
            // An out-of-memory error while loading is absorbed: a garbage collection is requested
            // and the fallback is returned.
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return drawable;
    }

    public int getColor(String colorName) {
        // White is returned when the context is missing, the name is absent or the lookup fails.
        int color = Color.WHITE;
        if (remoteContext == null) {
            return color;
        }
        try {
            PackageManager pm = remoteContext.getPackageManager();
            Resources remoteRes = pm.getResourcesForApplication(packageName);
            int resId = remoteRes.getIdentifier(colorName, "color", packageName);
            if (resId != 0) {
                color = remoteRes.getColor(resId);
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        } catch (OutOfMemoryError error) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return color;
    }

    public Bitmap getBitmap(String resName) {
        Bitmap bitmap = null;
        if (remoteContext == null) {
            return null;
        }
        try {
            PackageManager pm = remoteContext.getPackageManager();
            Resources remoteRes = pm.getResourcesForApplication(packageName);
            int resId = remoteRes.getIdentifier(resName, "drawable", packageName);
            if (resId != 0) {
                // Decodes the drawable resource into a Bitmap, unlike getDrawable, which returns
                // the Drawable itself.
                bitmap = BitmapFactory.decodeResource(remoteRes, resId);
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        } catch (OutOfMemoryError error) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return bitmap;
    }

    public float getDimension(String resName) {
        // -1 marks no value; PinTheme replaces any value at or below zero with its own default.
        float dimension = -1;
        if (remoteContext == null) {
            return dimension;
        }
        try {
            PackageManager pm = remoteContext.getPackageManager();
            Resources remoteRes = pm.getResourcesForApplication(packageName);
            int resId = remoteRes.getIdentifier(resName, "dimen", packageName);
            if (resId != 0) {
                dimension = remoteRes.getDimension(resId);
            }
        } catch (PackageManager.NameNotFoundException ne) {
            ne.printStackTrace();
        } catch (OutOfMemoryError error) {
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dimension;
    }
}
