package io.draveza.service.main;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;

import java.util.Locale;

import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;

/**
 * Process-wide app and device facts, the api loaded from the saved key, and the library's log.
 */
public class CoreManager {
    private static final String TAG = "DravezaLog";
    private static CoreManager instance;

    public String packageName, appVersionName, deviceModel, deviceBrand, deviceDevice, osVersion, locale, deviceId, phoneNumber;
    public int appVersionCode, deviceWidth, deviceHeight;
    public int sessionTimeout;
    // A stored session older than this (ms) is not resent.
    public long lifeCycleLimitTime = 3 * 24 * 60 * 60 * 1000L;

    private Context context;
    private IDravezaAPI api;
    private int transportMethod = 1;
    private int errorCount = 0;

    public static synchronized CoreManager getInstance() {
        if (instance == null) {
            instance = new CoreManager();
        }
        return instance;
    }

    public void init(Context ctx) {
        context = ctx.getApplicationContext();
        packageName = ctx.getPackageName();
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(packageName, 0);
            appVersionName = info.versionName;
            appVersionCode = info.versionCode;
        } catch (Exception e) {
            logError("CoreManager", "init", "packageInfo", e);
        }
        deviceModel = Build.MODEL;
        deviceBrand = Build.BRAND;
        deviceDevice = Build.DEVICE;
        osVersion = Build.VERSION.RELEASE;
        DisplayMetrics metrics = ctx.getResources().getDisplayMetrics();
        deviceWidth = metrics.widthPixels;
        deviceHeight = metrics.heightPixels;
        locale = Locale.getDefault().toString();
        deviceId = Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            phoneNumber = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getLine1Number();
        } catch (Exception e) {
            // needs READ_PHONE_STATE
            phoneNumber = "";
        }
        refreshApiKey();
    }

    /**
     * Loads the api from the key DravezaMain saved: type 0 is a TDC project key, 1 an API key.
     * Before init there is no context and nothing to read.
     */
    public void refreshApiKey() {
        if (context == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);
        String key = prefs.getString("preference_api_key", null);
        if (key == null) {
            api = null;
        } else if (prefs.getInt("preference_api_type", 1) == 0) {
            api = new TDCAPI(key);
        } else {
            api = new DravezaAPI(key);
        }
    }

    /**
     * Re-reads the app and device facts and the key, e.g. on a return from the background.
     */
    public static void restart() {
        getInstance().init(getInstance().context);
    }

    public IDravezaAPI getApi() {
        return api;
    }

    public int getTransportMethod() {
        return transportMethod;
    }

    public void setTransportMethod(int transportMethod) {
        this.transportMethod = transportMethod;
    }

    /**
     * The library's own data sent with a closing session, as a JSON object.
     */
    public static String getInnerData() {
        CoreManager core = getInstance();
        return "{\"session_timeout\":" + core.sessionTimeout + ",\"transport_method\":" + core.transportMethod
                + ",\"error_count\":" + core.errorCount + "}";
    }

    public static void log(String className, String method, String message, Exception e) {
        Log.w(TAG, className + "." + method + ": " + message, e);
    }

    public static void logError(String className, String method, String message, Exception e) {
        getInstance().errorCount++;
        Log.e(TAG, className + "." + method + ": " + message, e);
    }
}
