package com.appalytic.android;

import android.util.Log;

/**
 * Stands in for a remote messaging SDK; topic sync only logs.
 */
public class Appalytic {

    private static Appalytic instance;

    public static synchronized Appalytic getInstance() {
        if (instance == null) {
            instance = new Appalytic();
        }
        return instance;
    }

    public void syncSubcribedMessageTopics(boolean force) {
        Log.i("Appalytic", "syncSubcribedMessageTopics " + force);
    }
}
