/*
 * Records and reads when a download was last attempted, as milliseconds since the epoch, in the
 * default shared preferences.
 */
package com.dranotia.dressn.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Sync bookkeeping kept in the default shared preferences.
 */
public class PrefUtils {
    private static final String PREF_LAST_DOWNLOAD_ATTEMPTED = "last_download_attempted_time";

    public static long getLastDownloadAttemptedTime(Context context) {
        // Returns 0 until markDownloadAttemptedNow has run once.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(PREF_LAST_DOWNLOAD_ATTEMPTED, 0);
    }

    public static void markDownloadAttemptedNow(Context context) {
        // commit writes synchronously on the calling thread.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(PREF_LAST_DOWNLOAD_ATTEMPTED, System.currentTimeMillis()).commit();
    }
}
