package com.bribetix.applockfingerprint.kolik.bean;

/**
 * An app shown in the home screen's rotating top ad row.
 */
public class AlphaAd {

    private String name;
    private String iconUrl;
    private String packageName;

    public String getName() {
        return name;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public String getPackageName() {
        return packageName;
    }
}
