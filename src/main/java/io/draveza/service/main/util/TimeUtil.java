/*
 * Time and network helpers for session data. They format a timestamp in local time, give the
 * default zone's UTC offset as text, and map the active network to a small code.
 */
package io.draveza.service.main.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtil {

    /**
     * Local time, e.g. "2024-05-01 13:45:10".
     */
    public static String formatDate(long time) {
        // A new formatter is made on each call, so callers on different threads share no formatter
        // state.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(time));
    }

    /**
     * The default time zone's current offset from UTC, e.g. "+09:00" or "-03:30".
     */
    public static String getTimezoneOffset() {
        // The offset includes daylight saving at this instant. For example, -12600000 ms divides
        // to -210 minutes, and abs splits that into 3 hours and 30 minutes.
        int minutes = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 60000;
        return (minutes < 0 ? "-" : "+") + String.format(Locale.US, "%02d:%02d", Math.abs(minutes) / 60, Math.abs(minutes) % 60);
    }

    /**
     * 0 no connection, 1 mobile (any connected network but Wi-Fi), 2 Wi-Fi.
     */
    public static int getNetworkState(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // No active network gives null, which also counts as no connection.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }
}
