package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

/** Stand-in for Google Analytics' Tracker: logs each screen view it is sent (tag "Tracker"). */
public class Tracker {
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Log.i("Tracker", "Screen view: " + mScreenName);
    }
}
