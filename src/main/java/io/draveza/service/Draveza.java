package io.draveza.service;

import android.app.Activity;

import io.draveza.service.main.DravezaMain;

/**
 * The library's entry point for the app: each activity starts and stops tracking from its onStart
 * and onStop.
 */
public class Draveza {

    public static void activityStart(Activity activity) {
        DravezaMain.startWithManifestKey(activity);
    }

    public static void activityStop(Activity activity) {
        DravezaMain.stopActivity(activity);
    }
}
