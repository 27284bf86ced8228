package com.dranotia.dressn;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dranotia.dressn.sync.ArticleDownloader;
import com.dranotia.dressn.sync.ArticleUploader;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.DravezaMain;
import io.draveza.service.main.data.SessionManager;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.service.session.RequestWorker;

/** What the tests do in the host's place: run the main looper, launch, sign in, bind the service. */
public final class Host {

    /** Runs the main looper until the condition holds (background work and callbacks included). */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    public static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The text of every visible text view under the view (an empty field shows its hint). */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        if (view instanceof TextView && view.isShown()) {
            TextView text = (TextView) view;
            out.append('[').append(text.length() > 0 ? text.getText() : text.getHint()).append(']');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    public static boolean screenViewSent(String name) {
        return ShadowLog.getLogsForTag("Tracker").stream().anyMatch(log -> log.msg.endsWith(": " + name));
    }

    public static void saveLogin(String token, String userId) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(MainActivity.KEY_NAME, token).putString(MainActivity.KEY_USER_ID, userId).commit();
    }

    /** Creates a user on the REST stand-in, as the sign-up form posts it. */
    public static void createUser(String name, String email, String password) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(GlobalDefine.URL_SIGNUP).openConnection();
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("username=" + URLEncoder.encode(name, "UTF-8") + "&email=" + URLEncoder.encode(email, "UTF-8")
                    + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        assertTrue(c.getResponseCode() == 201);
    }

    /**
     * Forgets the singletons of the sync and the library, and ends the library's request workers, as a
     * new process would; Robolectric keeps static fields, threads and the application they hold, from
     * one test to the next.
     */
    public static void newProcess() throws Exception {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof RequestWorker) thread.interrupt();
        }
        for (Class<?> type : new Class<?>[]{ArticleDownloader.class, ArticleUploader.class,
                DravezaMain.class, CoreManager.class, SessionManager.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
        Field service = DravezaMain.class.getDeclaredField("dravezaService");
        service.setAccessible(true);
        service.set(null, null);
    }

    /** The binder that bindService hands to the library, for a service that is not started yet. */
    public static DravezaService bindDraveza() {
        DravezaService service = Robolectric.buildService(DravezaService.class).create().get();
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DravezaService.class), service.onBind(null));
        return service;
    }

    /** Starts the service once the library runs, then connects it again, as the system would. */
    public static void startDraveza(DravezaService service) {
        service.onStartCommand(null, 0, 1);
        for (ServiceConnection connection : shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections()) {
            connection.onServiceConnected(new ComponentName(RuntimeEnvironment.getApplication(), DravezaService.class), service.onBind(null));
        }
    }
}
