/*
 * Holds one installed app's package name, label, icon and locked flag; only the locked flag can
 * change after construction, and instances sort by label without regard to case.
 */
package com.bribetix.applockfingerprint.kolik.bean;

import android.graphics.drawable.Drawable;

/**
 * An installed app in a lock list; ordered by label.
 */
public class AppInfo implements Comparable<AppInfo> {
    private String packageName;
    private String label;
    private Drawable icon;
    private boolean locked;

    public AppInfo(String packageName, String label, Drawable icon, boolean locked) {
        this.packageName = packageName;
        this.label = label;
        this.icon = icon;
        this.locked = locked;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getLabel() {
        return label;
    }

    public Drawable getIcon() {
        return icon;
    }

    public boolean isLocked() {
        return locked;
    }

    public void setLocked(boolean locked) {
        this.locked = locked;
    }

    @Override
    public int compareTo(AppInfo another) {
        // Case is ignored, so "alpha" sorts before "Beta", though plain String order would put
        // "Beta" first.
        return label.compareToIgnoreCase(another.label);
    }
}
