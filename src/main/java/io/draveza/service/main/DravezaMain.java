/*
 * Provides the static entry points an app calls from its activities to start and track sessions.
 * The first start checks for a key and a declared service, builds the single instance, starts and
 * binds the background service, and creates a background handler. It then records a session in
 * shared preferences. A later start while in background state records a new session and restarts
 * the core. Every start registers the activity, attaches a tracking layout to its window and sends
 * code 1. The other static calls turn app events into numbered messages for dispatch, which runs
 * SessionHandler directly on the caller's thread.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import io.draveza.service.main.content.Content;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;
import io.draveza.service.main.key.DravezaAPI;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.data.Session;
import io.draveza.service.main.data.SessionManager;

import java.util.ArrayList;
import java.util.List;

public class DravezaMain {

    /**
     * The single shared instance. It is null until the first start that passes checkDravezaInit,
     * and each static entry point checks it or getState before use.
     */
    private static DravezaMain instance = null;

    private Handler handler;
    private ActivityTracker activityTracker;
    private TrackingLayout trackingLayout;

    /**
     * Loaded from and saved back to shared preferences around each recorded session. sessionCount
     * grows by one per session; serialNumber is replaced by SessionManager's value.
     */
    private int serialNumber, sessionCount;

    /**
     * Static so SessionHandler can reach it through getService. It is set when the bind completes
     * and cleared when the service disconnects.
     */
    private static DravezaService dravezaService;

    // 0: not started, 1: running, 2: in background
    private int state = 0;

    /**
     * Reports 0 while no instance exists, so callers can test the state without a null check.
     */
    public static int getState() {
        return instance == null ? 0 : instance.state;
    }

    public static void setState(int state) {
        if (instance != null) {
            instance.state = state;
        }
    }

    /**
     * The same connection object is passed to every bindService call made by initService.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            dravezaService = ((DravezaService.LocalBinder) service).getService();

            // Codes 20 and 22 are sent once the service is reachable, because SessionHandler drops
            // codes 20 to 24 while no running service is set.
            instance.dispatchEmpty(20);
            instance.dispatchEmpty(22);
        }

        public void onServiceDisconnected(ComponentName className) {
            dravezaService = null;
        }
    };

    // App 에서 호출하는 API Key 처리 프로세스.
    public static void startWithManifestKey(Activity activity) {
        // A null key with type -1 makes checkDravezaInit read the key from the manifest meta-data.
        startSession(activity, null, -1);
    }

    public static void startWithKey(Activity activity, String key) {
        // A non-empty key given with type -1 is treated as a Draveza API key by checkDravezaInit.
        startSession(activity, key, -1);
    }

    public static void startWithApi(Activity activity, IDravezaAPI api) {
        // TDC keys use type 0 and Draveza keys use type 1. Any other IDravezaAPI implementation
        // matches neither branch, so no session starts.
        if (api instanceof TDCAPI) {
            startSession(activity, ((TDCAPI) api).getTDCProjectKey(), 0);
        } else if (api instanceof DravezaAPI) {
            startSession(activity, api.getAPIKey(), 1);
        }
    }

    private static void saveApiKey(Activity activity, int type, String key) {
        // The preference file name ends with the package name. The same file also holds the
        // session counters written by savePreferences.
        SharedPreferences pref = activity.getSharedPreferences("draveza_service_preference" + activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt("preference_api_type", type);
        editor.putString("preference_api_key", key);
        // commit writes synchronously, so the new type and key are stored before refreshApiKey
        // runs.
        editor.commit();

        CoreManager.getInstance().refreshApiKey();
    }

    /**
     * Acts on the current state. State 0 runs the full first-time setup, state 2 resumes from
     * background, and state 1 skips both and only registers the activity. If the check fails in
     * state 0, the method returns with the state still 0, so the next call tries again. Exceptions
     * are logged, not thrown, so a failure here never reaches the calling activity.
     */
    private static void startSession(Activity activity, String key, int keyType) {
        try {
            if (getState() == 0) {
                if (!checkDravezaInit(activity, key, keyType)) {
                    return;
                }
                // The instance must exist before initService, whose connect callback calls
                // instance.dispatchEmpty.
                instance = new DravezaMain();

                CoreManager.getInstance().init(activity);

                if (!SessionManager.getInstance().isInitialized()) {
                    SessionManager.getInstance().init(activity);
                }

                SessionManager.getInstance().prepare();
                instance.initService(activity);
                // The handler must exist before the first dispatch, because dispatch calls it
                // without a null check.
                instance.initHandler(activity);

                // The previous default handler is passed into CrashHandler rather than discarded.
                Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(Thread.getDefaultUncaughtExceptionHandler()));
                // Creates the activity tracker used at the end of this method. On the resume path
                // it already exists.
                instance.initLifecycle();
                instance.loadPreferences(activity);
                // Loading, recording and saving in this order persists the incremented count. For
                // example, a stored count of 4 records the session with 4 and saves 5.
                instance.recordSession();
                instance.savePreferences(activity);
                // State becomes 1 only after every setup step above has run.
                instance.state = 1;

            } else if (getState() == 2) {
                // Resume path: a new session is recorded and the service is bound again, but the
                // instance, handler and tracker are reused.
                SessionManager.getInstance().prepare();
                instance.loadPreferences(activity);
                instance.recordSession();
                instance.savePreferences(activity);

                instance.initService(activity);

                if (key != null && !"".equals(key)) {
                    // Any type other than 0 is stored as 1, so -1 from startWithKey becomes 1. A
                    // null or empty key leaves the stored key unchanged.
                    saveApiKey(activity, keyType == 0 ? 0 : 1, key);
                }
                CoreManager.restart();


                // Codes 20 and 22 go out here only if the service is already connected; otherwise
                // the connect callback sends them.
                if (dravezaService != null && dravezaService.isService()) {
                    instance.dispatchEmpty(20);
                    instance.dispatchEmpty(22);
                }
                instance.state = 1;
            }

            // These steps run for every start, including while state is already 1.
            instance.activityTracker.addActivity(activity);
            instance.addTrackingLayout(activity);
            instance.addLayoutListener(activity);
            instance.dispatch(1, activity);
        } catch (Exception e) {
            if (activity != null) {
                CoreManager.logError("DravezaMain", "activityStart", "activityName:" + activity.getClass().getSimpleName(), e);
            } else {
                CoreManager.logError("DravezaMain", "activityStart", "activityName:null", e);
            }
        }
    }

    /**
     * Removes the activity from the tracker. When no tracked activity remains, it dispatches code
     * 10, which SessionHandler passes to appQuitEvent.
     */
    public static void stopActivity(Activity activity, boolean isFinish) {
        try {
            if (instance != null) {
                if (instance.activityTracker != null) {
                    instance.activityTracker.removeActivity(activity);

                    if (instance.activityTracker.isEmpty()) {
                        instance.dispatchEmpty(10);
                    }
                }
            }
        } catch (Exception e) {
            if (activity != null) {
                CoreManager.logError("DravezaMain", "activityStop", "activityName:" + activity.getClass().getSimpleName(), e);
            } else {
                CoreManager.logError("DravezaMain", "activityStop", "activityName:null", e);
            }
        }
    }

    public static void stopActivity(Activity activity) {
        // Delegates with isFinish set to false.
        stopActivity(activity, false);
    }

    public static void setFragmentTag(String fragmentName) {
        try {
            if (instance != null) {
                // Code 8 sets the tag and then takes a screenshot. Nothing happens before the
                // first start.
                instance.dispatch(8, fragmentName);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "setFragmentTag", "fragmentName:" + fragmentName, e);
        }
    }

    public static void makeViewSensitive(View view) {
        try {
            if (instance != null) {
                instance.dispatch(5, view);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "makeViewSensitive", "View", e);
        }
    }

    public static void makeViewIdSensitive(int id) {
        try {
            if (instance != null) {
                // Uses the same code 5 as makeViewSensitive. The boxed Integer lets SessionHandler
                // tell an id apart from a view.
                instance.dispatch(5, id);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "makeViewSensitive", "int", e);
        }
    }

    public static void setContent(String action, String language) {
        try {
            if (instance != null) {
                instance.dispatch(11, new Content(action, language));
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "setContent", "action:" + action + " contentName:" + language, e);
        }
    }

    public static void takeScreenshot() {
        try {
            // Unlike the other calls, this one acts only in state 1, so nothing is sent while the
            // app is in the background.
            if (instance != null && getState() == 1) {
                instance.dispatchEmpty(4);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "takeScreenshot", "basic", e);
        }
    }

    // type -1 means no key type was given; 0 is a TDC project key, 1 a Draveza API key.
    private static boolean checkDravezaInit(Activity activity, String key, int type) {
        try {
            // A non-empty key given without a type is treated as an API key. With an explicit type
            // and a non-empty key, neither branch runs and the type is kept.
            if (type == -1 && key != null && !"".equals(key)) {
                type = 1;
            } else if (key == null || "".equals(key) || type == -1) {
                ApplicationInfo ai;
                try {
                    // If the package itself cannot be found, the start stops with a log message.
                    ai = activity.getPackageManager().getApplicationInfo(activity.getPackageName(), PackageManager.GET_META_DATA);
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                    Log.e("DravezaLog",
                            "API key is not set. Please insert the API key into your AndroidManifest.xml.");
                    return false;
                }

                Object dravezaTDCProjectKeyRawObj = ai.metaData.get("dravezaTDCProjectKey");
                Object dravezaApiKeyRawObj = ai.metaData.get("dravezaApiKey");

                // Absent entries become empty strings. A non-string value throws
                // ClassCastException, which the outer catch logs before returning false.
                String dravezaTDCProjectKey = dravezaTDCProjectKeyRawObj == null ? "" : (String) dravezaTDCProjectKeyRawObj;
                String dravezaApikey = dravezaApiKeyRawObj == null ? "" : (String) dravezaApiKeyRawObj;

                int keyCount = 0;

                if (dravezaTDCProjectKey != null && dravezaTDCProjectKey.length() > 0) {
                    type = 0;
                    key = dravezaTDCProjectKey;
                    keyCount++;
                }

                // The API key is checked second, so when both keys exist it wins. Both set gives
                // keyCount 2, one log line, and type 1 with the Draveza API key.
                if (dravezaApikey != null && dravezaApikey.length() > 0) {
                    type = 1;
                    key = dravezaApikey;
                    keyCount++;
                }

                if (keyCount > 1) {
                    Log.i("DravezaLog", "Api Key duplicated");
                } else if (keyCount == 0) {
                    // With no key in either place, the start stops without storing anything.
                    return false;
                }
            }
            boolean serviceDeclared = false;
            try {
                PackageInfo packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_SERVICES);

                ServiceInfo[] services = packageInfo.services;
                // packageInfo.services is null when the manifest declares no services. The
                // resulting NullPointerException is caught below and treated as not declared.
                for (ServiceInfo service : services) {
                    // Matches by simple class name substring, so any declared service whose name
                    // contains "DravezaService" counts.
                    if (service.name.contains(DravezaService.class.getSimpleName())) {
                        serviceDeclared = true;
                    }
                }
            } catch (PackageManager.NameNotFoundException e) {
                Log.e("DravezaLog", "Draveza Service is not set. Please insert the Draveza Service into your AndroidManifest.xml.");
                serviceDeclared = false;
            } catch (NullPointerException e) {
                Log.e("DravezaLog", "Draveza Service is not set. Please insert the Draveza Service into your AndroidManifest.xml.");
                serviceDeclared = false;
            }
            // The key is stored even when the service check fails.
            try {
                saveApiKey(activity, type, key);
            } catch (Exception e) {
                CoreManager.logError("DravezaMain", "dravezaInitCheck", "basic", e);
            }
            // The result reflects only the service check, since reaching this line means a key was
            // found.
            return serviceDeclared;
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "dravezaInitCheck", "basic", e);
            return false;
        }
    }

    public static DravezaService getService() {
        return dravezaService;
    }

    /**
     * Starts the service only when none is already running in the main process, then binds in both
     * cases so serviceConnection receives the binder. Both calls use the application context, so
     * the binding is not tied to this activity.
     */
    private void initService(Activity activity) {
        try {
            boolean serviceFlag = false;

            ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Detects a DravezaService already running in the app's main process, the one named
            // after the package.
            for (ActivityManager.RunningServiceInfo runningServiceInfo : am.getRunningServices(Integer.MAX_VALUE)) {
                if (runningServiceInfo.service.getClassName().contains(DravezaService.class.getSimpleName()) && runningServiceInfo.process.equals(activity.getPackageName())) {
                    serviceFlag = true;
                }
            }

            if (!serviceFlag) {
                Intent serviceIntent = new Intent(activity.getApplicationContext(), DravezaService.class);
                activity.getApplicationContext().startService(serviceIntent);
                activity.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                Intent serviceIntent = new Intent(activity.getApplicationContext(), DravezaService.class);
                activity.getApplicationContext().bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "serviceInit", "basic", e);
        }
    }

    /**
     * Creates the tracker once. Later calls keep the existing tracker and its callback.
     */
    private synchronized void initLifecycle() {
        if (activityTracker == null) {
            SessionCallback callback = new SessionCallback() {
                @Override
                public void onBackground() {
                    instance.dispatchEmpty(6);
                    // State 2 makes the next startSession take the resume path.
                    instance.state = 2;
                }
            };
            activityTracker = new ActivityTracker(callback);
        }
    }

    private void initHandler(Activity activity) {
        // dispatch calls handleMessage directly, so work reaches this thread only through messages
        // queued on the handler itself.
        HandlerThread thread = new HandlerThread(SessionHandler.class.getSimpleName(), Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        handler = new SessionHandler(activity, thread.getLooper());
    }

    private void loadPreferences(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("draveza_service_preference" + activity.getPackageName(), Activity.MODE_PRIVATE);
        // Both values default to 0 on the first run.
        sessionCount = prefs.getInt("preference_session_count", 0);
        serialNumber = prefs.getInt("preference_serial_number", 0);
    }

    private void savePreferences(Activity activity) {
        SharedPreferences prefs = activity.getSharedPreferences("draveza_service_preference" + activity.getPackageName(), Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("preference_serial_number", serialNumber);
        editor.putInt("preference_session_count", sessionCount);
        editor.commit();
    }

    private void recordSession() {
        serialNumber = SessionManager.getInstance().getSerialNumber();
        // The session gets the current count, and the post-increment leaves the next value for
        // savePreferences to store.
        Session session = SessionManager.getInstance().createSession(serialNumber, sessionCount++);
        SessionManager.getInstance().addSession(session);
    }

    public void dispatchEmpty(int messageWhat) {
        dispatch(messageWhat, null);
    }

    public void dispatch(int messageWhat, Object obj) {
        // Builds a Message and runs handleMessage synchronously instead of queueing it, so
        // handling finishes before dispatch returns.
        handler.handleMessage(handler.obtainMessage(messageWhat, obj));
    }

    public static DravezaMain getInstance() {
        return instance;
    }

    public static boolean isInitialized() {
        return instance != null;
    }

    public static void setSessionTimeout(int timeout) {
        // Ignored before the first start, because CoreManager may not have been initialised yet.
        if (getState() != 0) {
            CoreManager.getInstance().sessionTimeout = timeout;
        }
    }

    private void addTrackingLayout(Activity activity) {
        try {
            View contentView = activity.findViewById(android.R.id.content);
            // The tracking layout is added to the window's root view rather than the content view.
            ViewGroup rootView = (ViewGroup) contentView.getRootView();

            // Removes tracking layouts left by earlier starts on the same window, and the layout
            // listeners they hold, so they don't stack.
            ArrayList<View> old = new ArrayList<View>();
            for (int i = 0; i < rootView.getChildCount(); i++) {
                View v = rootView.getChildAt(i);
                if (v instanceof TrackingLayout) {
                    old.add(v);
                }
            }

            for (View v : old) {
                rootView.getViewTreeObserver().removeOnGlobalLayoutListener((ViewTreeObserver.OnGlobalLayoutListener) v.getTag());
                rootView.removeView(v);
            }

            // The layout holds the application context, not the activity.
            Context context = activity.getApplicationContext();
            trackingLayout = new TrackingLayout(context, rootView, handler);
            // If a view whose string form contains YouTubePlayerView is found, the tracking layout
            // goes at index 0, beneath the other children. Otherwise it is added on top.
            List<View> youtube = ViewFinder.findViewsByText(rootView, "YouTubePlayerView");
            if(youtube.size() > 0) {
                rootView.addView(trackingLayout, 0);
            } else {
                rootView.addView(trackingLayout);
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "addTrackingLayout", "basic", e);
        }

    }

    /**
     * Must run after addTrackingLayout, because it stores the listener as the new trackingLayout's
     * tag. The next addTrackingLayout on this window reads that tag to unregister the listener.
     */
    private void addLayoutListener(final Activity activity) {
        final ViewTreeObserver.OnGlobalLayoutListener layoutListener;
        try {
            final View view = activity.findViewById(android.R.id.content);
            final ViewGroup rootView = (ViewGroup) view.getRootView();

            layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Sends code 12 on every global layout pass of the window, with the activity
                    // captured at registration.
                    instance.dispatch(12, activity);
                }
            };
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
            trackingLayout.setTag(layoutListener);

        } catch (Exception e) {
            CoreManager.logError("DravezaMain", "onLayoutChange", "basic", e);
        }

    }
}
