package com.bribetix.applockfingerprint.kolik.update;

/**
 * The update file, read by Gson.
 */
public class UpdateModel {

    private int versionCode;

    public int getVersionCode() {
        return versionCode;
    }
}
