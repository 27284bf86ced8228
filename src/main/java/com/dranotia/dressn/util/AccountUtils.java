/*
 * Reads the token and user id that sign-in saved under MainActivity's keys in the default shared
 * preferences; each is null when it was never saved.
 */
package com.dranotia.dressn.util;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.dranotia.dressn.MainActivity;

/**
 * The account that sign-in saved in the default shared preferences.
 */
public class AccountUtils {

    public static String getToken(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MainActivity.KEY_NAME, null);
    }

    public static String getUserId(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(MainActivity.KEY_USER_ID, null);
    }

    public static boolean isLoggedIn(Context context) {
        // A null or empty token counts as signed out; the user id plays no part.
        return !TextUtils.isEmpty(getToken(context));
    }
}
