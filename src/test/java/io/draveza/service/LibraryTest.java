/*
 * Robolectric tests of the analytics library as activity_viewpager drives it. Before each test,
 * start resets the singletons, binds the service, builds and shows the activity, starts the
 * service and keeps the session that is then current. Tests read that session's local flow file,
 * screenshots and app views, or poll AnalyticsServer until requests for the session's UUID arrive.
 * Several tests call Host.newProcess partway through to start the library again under other
 * conditions: a changed key source, missing metadata or services, a crash, or a service that
 * starts with no activity.
 */
package io.draveza.service;

import static com.dranotia.dressn.Host.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.dranotia.dressn.Host;
import com.dranotia.dressn.R;
import com.dranotia.dressn.activity_viewpager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.Files;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.DravezaMain;
import io.draveza.service.main.data.Session;
import io.draveza.service.main.data.SessionManager;
import io.draveza.service.main.key.TDCAPI;
import io.draveza.service.main.service.DravezaService;
import stubs.AnalyticsServer;
import stubs.Stubs;

/** The analytics library as the app joins it: activity_viewpager starts and stops it. */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
    /**
     * Screen keys join an orientation marker with the activity class name. A fragment tag is
     * appended after another dollar sign, for example SCREEN followed by $page1.
     */
    private static final String SCREEN = "$PORTRAIT$" + activity_viewpager.class.getName();

    /**
     * The same controller is kept so tests can pause, stop and restart the activity and reach its
     * window for touches.
     */
    private ActivityController<activity_viewpager> controller;
    /**
     * This is the session that was current right after start. Later sessions are compared with it.
     */
    private Session session;

    @BeforeClass
    public static void servers() throws Exception {
        Stubs.start();
    }

    /** A new process: the how-to activity starts the library, and the host starts its service. */
    @Before
    public void start() throws Exception {
        Host.newProcess();
        DravezaService service = Host.bindDraveza();
        // The activity is built before the service starts, because startDraveza reconnects the
        // service connections that have been bound by then.
        controller = Robolectric.buildActivity(activity_viewpager.class).setup();
        Host.startDraveza(service);
        session = SessionManager.getInstance().getCurrentSession();
    }

    private AnalyticsServer.Session server(Session session) throws InterruptedException {
        // The library's requests run off the test thread, so the server record for this UUID is
        // polled for. It is then fetched again, because waitFor returns nothing.
        waitFor(() -> AnalyticsServer.session(session.getUuid()) != null);
        return AnalyticsServer.session(session.getUuid());
    }

    private String flow() throws Exception {
        // Idling first lets work posted to the main looper write its events before the file is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return new String(Files.readAllBytes(session.getFlowFile().toPath()), "UTF-8");
    }

    /**
     * Turns offsets x and y inside the view into screen coordinates and dispatches the event from
     * the decor view, so the touch passes through the whole window as a real one would.
     */
    private void touch(View view, int action, float x, float y) {
        int[] at = new int[2];
        view.getLocationOnScreen(at);
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, at[0] + x, at[1] + y, 0);
        controller.get().getWindow().getDecorView().dispatchTouchEvent(event);
    }

    @Test
    public void startOpensSessionWithManifestKey() throws Exception {
        AnalyticsServer.Session opened = server(session);
        waitFor(() -> opened.open != null);
        // The key comes from the manifest meta-data dravezaApiKey, which
        // startsNothingWithoutKeyOrService removes to show that start then does nothing.
        assertEquals("dressn-api-key", opened.open.get("app_session[api_key]"));
        // State reads 1 while a session is open. stopClosesSessionWithItsParts expects 2 after it
        // closes.
        assertEquals(1, DravezaMain.getState());

        Host.newProcess();
        DravezaMain.startWithKey(controller.get(), "");
        assertEquals("dressn-api-key", CoreManager.getInstance().getApi().getAPIKey());
    }

    @Test
    public void startWithTdcApiSendsItsProjectKey() throws Exception {
        Host.newProcess();
        DravezaService service = Host.bindDraveza();
        // A TDCAPI built from a project key gives the API key "sk_" plus that key, and the project
        // key is also sent as its own open parameter.
        DravezaMain.startWithApi(controller.get(), new TDCAPI("project"));
        Host.startDraveza(service);
        AnalyticsServer.Session opened = server(SessionManager.getInstance().getCurrentSession());
        waitFor(() -> opened.open != null);
        assertEquals("sk_project", opened.open.get("app_session[api_key]"));
        assertEquals("project", opened.open.get("TDCProjectKey"));

        // After a stop, starting again with the same TDCAPI gives the same derived key.
        controller.pause().stop();
        DravezaMain.startWithApi(controller.get(), new TDCAPI("project"));
        assertEquals("sk_project", CoreManager.getInstance().getApi().getAPIKey());
    }

    @Test
    public void startsNothingWithoutKeyOrService() throws Exception {
        Activity activity = controller.get();
        // The metadata and services of this package info are edited below, and each following
        // start behaves differently because of the edits.
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(activity.getPackageName());
        Host.newProcess();
        info.applicationInfo.metaData.remove("dravezaApiKey");
        Draveza.activityStart(activity);
        assertFalse(DravezaMain.isInitialized());

        Host.newProcess();
        info.applicationInfo.metaData.putString("dravezaApiKey", "dressn-api-key");
        // With the key back but no services declared, the start still does nothing.
        info.services = null;
        Draveza.activityStart(activity);
        assertFalse(DravezaMain.isInitialized());
    }

    @Test
    public void screenFlowRecordsScreensPathsAndViews() throws Exception {
        // Setting a fragment tag adds a sub-screen keyed SCREEN plus $page1. It reaches the app
        // views asynchronously, so the test waits for it.
        DravezaMain.setFragmentTag("page1");
        waitFor(() -> session.getAppViews().stream().anyMatch(s -> s.getKey().equals(SCREEN + "$page1")));
        String flow = flow();
        assertTrue(flow.contains("\"type\":1,\"time\":") && flow.contains("\"screen\":\"" + SCREEN + "\""));
        assertTrue(flow.contains("\"screen\":\"" + SCREEN + "$page1\""));
        // App views chain the screens: the launch leads to the activity screen, and that screen
        // leads to its page1 sub-screen and holds view info for the pager under its resource name.
        assertTrue(session.getAppViews().stream().anyMatch(s -> s.getKey().equals("$APP_LAUNCH$") && s.getNextScreens().contains(SCREEN)));
        assertTrue(session.getAppViews().stream().anyMatch(s -> s.getKey().equals(SCREEN)
                && s.getNextScreens().contains(SCREEN + "$page1") && s.getViewInfos().containsKey("com.dranotia.dressn:id/pager")));
    }

    @Test
    public void touchesAndGesturesAreRecordedAndStillReachTheApp() throws Exception {
        ViewPager pager = (ViewPager) controller.get().findViewById(R.id.pager);
        View finish = controller.get().findViewById(R.id.finish);
        // A tap on the finish button gives a type 7 event that names the view by its resource
        // name. The button still gets the click, so an activity start is recorded.
        touch(finish, MotionEvent.ACTION_DOWN, 5, 5);
        touch(finish, MotionEvent.ACTION_UP, 5, 5);
        assertTrue(flow().contains("\"type\":7"));
        assertTrue(flow().contains("\"view\":\"com.dranotia.dressn:id/finish\""));
        assertNotNull(shadowOf(controller.get()).getNextStartedActivity());

        // A drag from x 250 down to x 10 in steps of 20 is a leftward swipe. The flow gets a type
        // 9 event, and the pager must still move to page 1.
        touch(pager, MotionEvent.ACTION_DOWN, 250, 100);
        for (int x = 230; x > 0; x -= 20) {
            touch(pager, MotionEvent.ACTION_MOVE, x, 100);
        }
        touch(pager, MotionEvent.ACTION_UP, 10, 100);
        assertTrue(flow().contains("\"type\":9"));
        waitFor(() -> pager.getCurrentItem() == 1);

        // Of two overlapping views the touch names the one on top, whatever order their hashes give.
        View below = new View(controller.get()) { public int hashCode() { return 1; } };
        View above = new View(controller.get()) { public int hashCode() { return 0; } };
        below.setId(R.id.email);
        above.setId(R.id.password);
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(below);
        ((ViewGroup) controller.get().findViewById(android.R.id.content)).addView(above);
        // Idling lets the new views be laid out before their screen locations are read.
        shadowOf(Looper.getMainLooper()).idle();
        touch(above, MotionEvent.ACTION_DOWN, 5, 5);
        assertTrue(flow().contains("\"view\":\"com.dranotia.dressn:id/password\""));
    }

    @Test
    public void screenshotHidesSensitiveViewsAndBlanksEditTexts() throws Exception {
        View pager = controller.get().findViewById(R.id.pager);
        // The pager is marked sensitive before the screenshot. It must be visible again
        // afterwards, while its colour must be missing from the saved picture.
        DravezaMain.makeViewSensitive(pager);
        DravezaMain.takeScreenshot();
        shadowOf(Looper.getMainLooper()).idle();
        // Screenshots are stored per screen key and are marked completed once the file is written.
        assertTrue(session.getScreenshots().get(SCREEN).isCompleted());
        assertEquals(View.VISIBLE, pager.getVisibility());
        // The saved file is decoded and sampled 10 px inside the pager's window position, so the
        // check looks at the picture itself.
        android.graphics.Bitmap shot = android.graphics.BitmapFactory.decodeFile(session.getScreenshots().get(SCREEN).getFile().getPath());
        int[] at = new int[2];
        pager.getLocationInWindow(at);
        // The page's own colour is not in the picture where the hidden pager stood.
        assertTrue(shot.getPixel(at[0] + 10, at[1] + 10) != 0xFFE3F2FD);

        // A second activity makes a view sensitive while it is created, before its start is reported.
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create();
        // The activity is only created here, so makeViewSensitive runs before activityStart
        // reports it. The mark must still apply to that activity's screenshot.
        View green = new View(second.get());
        green.setBackgroundColor(0xFF00FF00);
        second.get().setContentView(green);
        DravezaMain.makeViewSensitive(green);
        Draveza.activityStart(second.start().resume().visible().get());
        DravezaMain.takeScreenshot();
        shadowOf(Looper.getMainLooper()).idle();
        // A plain Activity gets its screen key by the same rule as SCREEN.
        shot = android.graphics.BitmapFactory.decodeFile(session.getScreenshots().get("$PORTRAIT$android.app.Activity").getFile().getPath());
        green.getLocationInWindow(at);
        assertTrue(shot.getPixel(at[0] + 10, at[1] + 10) != 0xFF00FF00);
    }

    @Test
    public void contentIsAddedToTheFlow() throws Exception {
        // setContent adds a type 3 event with the name and content to the flow, and it is readable
        // once the looper idles.
        DravezaMain.setContent("read", "en");
        assertTrue(flow().contains("\"type\":3,\"time\""));
        assertTrue(flow().contains("\"name\":\"read\",\"content\":\"en\""));
    }

    @Test
    public void stopClosesSessionWithItsParts() throws Exception {
        AnalyticsServer.Session sent = server(session);
        waitFor(() -> sent.open != null);
        // Stopping the only activity ends the session. The server then receives the app views, the
        // flow with $APP_QUIT$, the screenshots and the inner data, followed by a delete action.
        controller.pause().stop();
        waitFor(() -> sent.actions.contains("delete"));
        assertTrue(sent.appViews.toString().contains(SCREEN));
        assertTrue(sent.flow.toString().contains("$APP_QUIT$"));
        assertFalse(sent.screenshots.isEmpty());
        assertTrue(sent.params.get("online_session[inner_data]").contains("transport_method"));
        // Only after that upload does the session leave SessionManager and its flow file get
        // removed, and the state then reads 2.
        waitFor(() -> SessionManager.getInstance().getCurrentSession() == null);
        assertFalse(session.getFlowFile().exists());
        assertEquals(2, DravezaMain.getState());
    }

    @Test
    public void resumeFromBackgroundOpensNewSession() throws Exception {
        // Returning to the foreground after the session closed opens a different session with its
        // own UUID, and the state is back to 1.
        controller.pause().stop();
        waitFor(() -> SessionManager.getInstance().getCurrentSession() == null);
        controller.start();
        Session resumed = SessionManager.getInstance().getCurrentSession();
        assertTrue(resumed != session);
        AnalyticsServer.Session opened = server(resumed);
        waitFor(() -> opened.open != null);
        assertEquals(1, DravezaMain.getState());
    }

    @Test
    public void crashIsReportedAndHandedOn() throws Exception {
        // The handler that was there before is restored in finally, so later tests in the same JVM
        // get their own handler back.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Throwable[] handedOn = new Throwable[1];
        // This handler is installed before the library starts. The library's handler passes the
        // crash on to it, and handedOn records what it received.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn[0] = e);
        try {
            Host.newProcess();
            DravezaService service = Host.bindDraveza();
            controller = Robolectric.buildActivity(activity_viewpager.class).setup();
            Host.startDraveza(service);
            AnalyticsServer.Session opened = server(SessionManager.getInstance().getCurrentSession());
            // The first report fails; its retry still carries the stack trace.
            AnalyticsServer.failNextCrash = true;
            Exception crash = new IllegalStateException("crash in the app");
            // Calling the current default handler directly runs the library's handler on this
            // thread without ending the test.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);
            assertSame(crash, handedOn[0]);
            waitFor(() -> AnalyticsServer.crashes.stream().anyMatch(c -> c.get("app_crash[stacktrace]").contains("crash in the app")));
            // The open session's flow also gets an $APP_CRASH$ event.
            waitFor(() -> opened.flow != null && opened.flow.toString().contains("$APP_CRASH$"));
            // A crash once the session is closed is still reported.
            waitFor(() -> SessionManager.getInstance().getCurrentSession() == null);
            // With no current session, the crash is still sent as its own report.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new IllegalStateException("no session"));
            waitFor(() -> AnalyticsServer.crashes.stream().anyMatch(c -> c.get("app_crash[stacktrace]").contains("no session")));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
    }

    @Test
    public void serviceClosesSessionLeftOpenByForcedQuit() throws Exception {
        Host.newProcess();
        // This service starts with no activity running, after newProcess cleared the in-memory
        // singletons. It must still find the session that start left open, send its flow with
        // $APP_QUIT$ and a delete, and then drop it from SessionManager.
        DravezaService service = Robolectric.buildService(DravezaService.class).create().get();
        service.onStartCommand(null, 0, 1);
        AnalyticsServer.Session closed = server(session);
        waitFor(() -> closed.actions.contains("delete"));
        assertTrue(closed.flow.toString().contains("$APP_QUIT$"));
        waitFor(() -> SessionManager.getInstance().findSession(session.getSerialNumber()) == null);
    }
}
