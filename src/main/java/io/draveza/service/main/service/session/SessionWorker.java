/*
 * Records an Android app's screen flow, touches, gestures and screenshots into the current session
 * held by SessionManager. Activity starts and fragment tag changes become Screen objects, cached
 * in a map under a key that includes orientation and tag. Each transition links the two screens
 * both ways, adds a screen-enter action, and charges the time spent to the screen being left.
 * Touch-downs are hit-tested against the view tree to attach view names, scroll offsets or labels,
 * and layout changes trigger a one-time view collection and a masked screenshot. The open screen
 * is saved as JSON so that forceAppQuitCheck, on a later start, can close a run that never reached
 * a quit event.
 */
package io.draveza.service.main.service.session;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.data.Screenshot;
import io.draveza.service.main.data.Session;
import io.draveza.service.main.data.SessionManager;
import io.draveza.service.main.content.Content;
import io.draveza.service.main.model.ActionFactory;
import io.draveza.service.main.model.ActionRecorder;
import io.draveza.service.main.model.Screen;
import io.draveza.service.main.model.ViewInfo;
import io.draveza.service.main.ViewTraverser;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Expects startActivity before any touch, gesture, fragment or layout call, because those read
 * currentActivity and currentScreen without creating them.
 */
public class SessionWorker {
    /**
     * Set by loadSessionInfo to the stored count minus one, so it can be compared with the session
     * found by serialNumber.
     */
    private int sessionCount;
    private int serialNumber;
    /**
     * Screen the user is on now; null before the first startActivity and after a quit or crash
     * event.
     */
    private Screen currentScreen = null;
    /**
     * Screen still open, persisted by saveTempScreen; set to null and saved as an empty string
     * once a quit path has been recorded.
     */
    private Screen tempScreen = null;
    /**
     * Elapsed-realtime base for charging activity screens; 0 means timing has not started, so
     * setDurationToScreen adds nothing.
     */
    private long lastActivityTime = 0;
    /**
     * Elapsed-realtime base for fragment screens, started by the first setFragmentTag; 0 again
     * means no duration is charged.
     */
    private long lastFragmentTime = 0;
    /**
     * Cache of every screen seen, keyed by the composed name from getOrCreateScreen, so returning
     * to a screen reuses its counts, paths and view infos.
     */
    private HashMap<String, Screen> screens;
    private List<String> ignoredNames = null;
    /**
     * Only setFragmentTag synchronizes on this object.
     */
    private Object lock = new Object();
    /**
     * While true, captureScreenshot returns at once; set by handleFilterMessage.
     */
    private boolean paused = false;
    private Activity currentActivity;
    /**
     * Resource ids whose visible views are hidden during a capture; cleared on each activity
     * change.
     */
    private TreeSet<Integer> sensitiveViewIds;
    /**
     * View objects hidden during a capture and marking taps as not visible; on an activity change
     * only views whose context is the new activity remain.
     */
    private List<View> sensitiveViews;
    /**
     * Running index handed to each touch action; incremented on every addOnDownEvent call,
     * including ones that return without recording.
     */
    private int touchCount = 0;
    /**
     * When non-null, orderScreens passes only the screens whose key is in this list.
     */
    public List<String> allowedNames;
    private Handler handler;
    private Context context;
    /**
     * Gates forced layoutChange calls; reset by startActivity and set by the first unforced
     * layoutChange after it.
     */
    private boolean layoutPending = false;

    public SessionWorker(Context context, Handler managerHandler){
        handler = managerHandler;
        screens = new HashMap<String, Screen>();
        sensitiveViewIds = new TreeSet<>();
        sensitiveViews = new ArrayList<>(20);
        this.context = context;
    }

    /**
     * Builds the map key and returns the cached screen or a new one, refreshing its title. For
     * example, title MainActivity in portrait with tag list gives $PORTRAIT$MainActivity$list. The
     * three reserved titles are used as their own key, and any orientation or tag is ignored. An
     * orientation other than portrait or landscape returns null, and so does any exception.
     */
    private Screen getOrCreateScreen(String title, int orientation, String tag) {
        Screen result = null;
        try {
            String name = "";
            boolean withOrientation = true;
            // Launch, quit and crash pseudo-screens share one entry whatever the orientation.
            if(title.equals("$APP_LAUNCH$") || title.equals("$APP_QUIT$" ) || title.equals("$APP_CRASH$") ) {
                name = title;
                withOrientation = false;
            }else{
                if( orientation == Configuration.ORIENTATION_LANDSCAPE ) {
                    name = "$LANDSCAPE$" + title;
                }else if( orientation == Configuration.ORIENTATION_PORTRAIT ){
                    name = "$PORTRAIT$" + title;
                }else{
                    return null;
                }
            }

            boolean validFlag = false;

            // A tag is appended only for real screens, and only a tagged new screen is marked as a
            // fragment.
            if(tag != null && !"".equals(tag) && withOrientation ){
                validFlag = true;
                name += "$" + tag;
            }

            if( screens.containsKey(name) ) {
                result = screens.get(name);
            }
            else {
                // A new Screen is cached before returning, so later lookups with the same key get
                // this same object.
                result = new Screen(title, name);

                if(withOrientation){
                    result.setActionCount(0);
                    result.setCaptureCount(0);

                    if(validFlag){
                        result.setFragment(true);
                        result.setFragmentTag(tag);
                    }
                }

                screens.put(name, result);
            }
            // The title is refreshed on hits as well as on new screens.
            result.setTitle(title);
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","getDravezaScreenByKey","basic", e);
        }

        return result;
    }

    /**
     * Persists the time under the activity key even when a fragment screen was charged;
     * loadLastTime reads it back for forceAppQuitCheck.
     */
    private void saveLastTime(long time){
        try {
            SharedPreferences currentSharePref = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = currentSharePref.edit();
            editor.putLong("preference_value_last_activity_start_time", time);
            editor.commit();
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","setLastTime","basic", e);
        }
    }

    /**
     * Each overload picks an ActionFactory builder from its argument pattern: plain touch, view
     * touch, scroll touch with offset, labeled touch, screen enter or content. All of them route
     * through addActionToFlow.
     */
    private void addAction(long eventTime, int action, Screen screen, MotionEvent event) {
        addActionToFlow(ActionFactory.createTouch(eventTime, action, screen, event));
    }

    private void addAction(long eventTime, int action, Screen screen, MotionEvent event, String data) {
        addActionToFlow(ActionFactory.createViewTouch(eventTime, action, screen, event, data));

    }

    private void addAction(long eventTime, int action, Screen screen, MotionEvent event, String data, Point offset) {
        addActionToFlow(ActionFactory.createScrollTouch(eventTime, action, screen, event, data, offset));

    }

    private void addAction(long eventTime, int action, Screen screen, MotionEvent event, String data, String content) {
        addActionToFlow(ActionFactory.createLabeledTouch(eventTime, action, screen, event, data, content));
    }

    private void addAction(long eventTime, Screen screen) {
        addActionToFlow(ActionFactory.createScreenEnter(eventTime, screen));
    }

    private void addAction(long eventTime, Screen screen, String name, String content) {
        addActionToFlow(ActionFactory.createContent(eventTime, screen, name, content));
    }

    /**
     * Closes the run normally by charging the current screen's time, linking it to the $APP_QUIT$
     * screen, ordering screens, and clearing the persisted open screen. It needs a current screen;
     * a screen with an empty title records nothing.
     */
    public void appQuitEvent() {
        try {
            if( ! "".equals(currentScreen.getTitle()) ) {
                setDurationToScreen(currentScreen);

                Screen beforeScreen = currentScreen;
                Screen afterScreen = getOrCreateScreen("$APP_QUIT$", Configuration.ORIENTATION_PORTRAIT, "");

                addScreenPath(beforeScreen, afterScreen);

                // Ordering runs after the quit path is added, so the quit links are included in
                // what the session receives.
                orderScreens();

                tempScreen = null;
                // Saving an empty open screen tells the next forceAppQuitCheck that this run ended
                // properly.
                saveTempScreen();

                lastActivityTime = 0;
                currentScreen = null;
                currentActivity = null;

                // The manager's handler is notified only after all local state is reset.
                handler.sendEmptyMessage(21);
            }

        } catch (Exception e) {
            CoreManager.logError("SessionWorker","appQuitEvent","basic", e);
        }

    }

    /**
     * Skips capture when paused, for pseudo-screens, with no session, or when a screenshot exists
     * and is completed. A non-debug request also skips when any screenshot exists, so it only
     * fills a missing one. The work is posted to the activity's main looper, so it runs after the
     * current message finishes.
     */
    private void captureScreenshot(final Activity activity, final Screen screen, final boolean debug) {
        try {
            if ( paused ) {
                return;
            }
            final String screenKey = screen.getKey();

            if (
                    screenKey.equals("$APP_LAUNCH$") ||
                            screenKey.equals("$APP_QUIT$")   ||
                            screenKey.equals("$APP_CRASH$")  ) {
                return;
            }

            Session session = SessionManager.getInstance().getCurrentSession();
            if(session == null)
                return;

            Screenshot screenshot = session.getScreenshot(screen);

            // Debug captures can replace an incomplete screenshot, while automatic ones never
            // overwrite.
            if ((screenshot != null && screenshot.isCompleted()) ||
                    (screenshot != null && !debug)) {
                return;
            }
            // Activities without a content view cannot be captured, so the method returns before
            // casting the root.
            if(activity.findViewById(android.R.id.content) == null){
                return;
            }
            final ViewGroup rootView = (ViewGroup) activity.findViewById(android.R.id.content).getRootView();

            new Handler(activity.getMainLooper()).postDelayed(new Runnable() {
                @SuppressWarnings("NewApi")
                @Override
                public void run() {
                    try {
                        // 딜레이 이후에 화면이 변하면 캡쳐해야되는 화면이 아니기 때문에 캡쳐하지 않도록 한다
                        if (currentScreen.getKey() != screen.getKey())
                            return;

                        // Parallel lists: etTexts[i] holds the text of etList[i], so each field's
                        // input is restored after the bitmap is drawn.
                        final List<EditText> etList = new ArrayList<EditText>();
                        final List<String> etTexts = new ArrayList<String>();
                        final List<View> hiddenViews = new ArrayList<View>();

                        ViewTraverser searcher = ViewTraverser.create(new ViewTraverser.ViewVisitor() {
                            @Override
                            public void onView(View v, int z) {
                                if (v instanceof EditText) {
                                    EditText et = (EditText) v;
                                    etList.add(et);
                                    etTexts.add(et.getText().toString());
                                    // Fields are blanked before drawing so typed text never
                                    // reaches the bitmap.
                                    et.setText("");
                                }

                                if(v.getId() == View.NO_ID)
                                    return;

                                // Only views that were visible are hidden and recorded, so the
                                // restore loop does not show views that were already hidden or
                                // gone.
                                if(v.getVisibility() == View.VISIBLE && sensitiveViewIds.contains(v.getId())){
                                    hiddenViews.add(v);
                                    v.setVisibility(View.INVISIBLE);
                                }

                            }
                        });

                        searcher.traverse(rootView, 0);
                        if(sensitiveViews != null) {
                            for (View v : sensitiveViews) {
                                if(v.getVisibility() == View.VISIBLE) {
                                    hiddenViews.add(v);
                                    v.setVisibility(View.INVISIBLE);
                                }
                            }
                        }

                        // The cache is enabled only long enough to copy it into a separate bitmap,
                        // then disabled.
                        rootView.setDrawingCacheEnabled(true);
                        Bitmap bm = null;
                        try {
                            // A null drawing cache raises NullPointerException, which is swallowed
                            // and leaves bm null, so nothing is saved.
                            bm = Bitmap.createBitmap(rootView.getDrawingCache());
                        } catch (OutOfMemoryError err) {
                            CoreManager.logError("SessionWorker","getScreenShot","OutOfMemoryError", null);
                        }catch(NullPointerException e2){
                        }
                        rootView.setDrawingCacheEnabled(false);

                        // Masked state is restored even when the bitmap failed, since this runs
                        // regardless of bm.
                        for(int i = 0; i < etList.size(); i++){
                            etList.get(i).setText(etTexts.get(i));
                        }

                        for(View v : hiddenViews){
                            v.setVisibility(View.VISIBLE);
                        }

                        if (bm != null) {
                            try{
                                // The screen may have changed while drawing, so the bitmap is
                                // saved only if the captured key is still current; it is recycled
                                // either way.
                                if(screenKey.equals(currentScreen.getKey()))
                                {
                                    session.saveScreenshot(screen, bm, debug);
                                }
                                bm.recycle();
                            }catch(Exception e){
                                CoreManager.logError("SessionWorker","getScreenShot","bm.recycle()", null);
                                e.printStackTrace();
                            }
                        }
                    } catch (Exception e) {
                        CoreManager.logError("SessionWorker","getScreenShot","mainHandler.postDelayed", e);
                    }
                }}, 0);

        } catch (Exception e) {
            CoreManager.logError("SessionWorker","getScreenShot","basic", e);
        }
    }

    /**
     * Drops the action when there is no current session or action flow, so events before a session
     * starts are lost rather than queued.
     */
    private void addActionToFlow(ActionFactory action){
        try {
            if( (SessionManager.getInstance().getCurrentSession()!= null) &&
                (SessionManager.getInstance().getCurrentSession().getActionFlow() != null) ) {
                SessionManager.getInstance().getCurrentSession().getActionFlow().addAction(action);
            }
        }catch(Exception e){
            CoreManager.logError("SessionWorker","addActionToActionFlowList","basic", e);
        }
    }

    /**
     * Adds the time since the matching base to the screen and moves the base to now. For example,
     * a lastActivityTime of 10000 and a current time of 13500 add 3500 ms. Fragment screens, those
     * with a non-empty tag, use lastFragmentTime instead. With a base of 0 nothing is added, but
     * the time is still persisted.
     */
    private void setDurationToScreen(Screen screen){
        try {
            long duration = 0;
            long currentTime = SystemClock.elapsedRealtime();

            if (screen != null) {
                if (screen.getFragmentTag() != null && !screen.getFragmentTag().equals("")) {
                    if(lastFragmentTime != 0) {
                        duration = currentTime - lastFragmentTime;
                        lastFragmentTime = currentTime;
                    }
                } else {
                    if(lastActivityTime != 0 ) {
                        duration = currentTime - lastActivityTime;
                        lastActivityTime = currentTime;
                    }
                }
                screen.setDuration(screen.getDuration() + duration);
            }

            saveLastTime(currentTime);

        }catch(Exception e){
            CoreManager.logError("SessionWorker","setDurationToScreen","basic", e);
        }
    }

    private void addGestureAction(Screen screen, ActionRecorder recorder){
        ActionFactory action = ActionFactory.createGesture(screen, recorder);
        addActionToFlow(action);
    }

    /**
     * Links source to target in the source's next list and target to source in the target's
     * previous list, using the fragment name for fragment screens. It then records a screen-enter
     * action for the target and pushes both screens to the session if one exists.
     */
    private void addScreenPath(Screen source, Screen target){
        String sourceName;
        String targetName ;
        long now = SystemClock.elapsedRealtime();

        try {
            targetName = target.isFragment() ? target.getFragmentName() : target.getName();
            sourceName = source.isFragment() ? source.getFragmentName() : source.getName();

            Screen.addPath(source.getNextScreens(), targetName );
            Screen.addPath( target.getPreviousScreens(), sourceName );

            Session session = SessionManager.getInstance().getCurrentSession();

            addAction(now, target);

            if( session != null ) {
                session.updateScreen(source);
                session.updateScreen(target);
            }
        } catch(Exception e) {
            CoreManager.logError("SessionWorker","addScreenPath","basic", e);
        }
    }

    /**
     * Compares raw screen coordinates with the view's on-screen box using strict bounds. For
     * example, left 100 and width 50 accept x from 101 to 149 but not 100 or 150.
     */
    private boolean isPointInView(float x, float y, View v) {
        int[] location = new int[2];
        v.getLocationOnScreen(location);

        int left = location[0];
        int top = location[1];
        if((x > left && x < (left + v.getWidth())) &&
                (y > top && y < (top + v.getHeight()))) {
            // point is inside view bounds
            return true;
        } else {
            return false;
        }
    }

    /**
     * A null message pauses screenshots; any other message resumes them and replaces the allowed
     * screen list with its obj.
     */
    public void handleFilterMessage(Message msg) {
        if (msg == null) {
            paused = true;
        } else {
            paused = false;
            allowedNames = (List<String>) msg.obj;
        }
    }

    private void addBackgroundAction(long now, Screen screen) {
        ActionFactory action = ActionFactory.createBackground(now, screen);
        addActionToFlow(action);
    }

    /**
     * Keeps only sensitive views whose context is the given activity, stepping the index back
     * after each removal so no element is skipped. All sensitive ids are cleared.
     */
    private void clearSensitiveViews(Activity activity){
        try {
            if (sensitiveViews != null) {
                List<View> list = sensitiveViews;
                for(int i = 0; i < list.size(); i++){
                    if(activity != list.get(i).getContext()){
                        list.remove(i);
                        i--;
                    }
                }
            }

            if (sensitiveViewIds != null) {
                sensitiveViewIds.clear();
            }
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","initViewSensitives","basic", e);
        }
    }


    /**
     * Records a ViewInfo for each non-layout view with an id and a non-android resource name.
     * Positions are relative to the root view, and the first info per name is kept. Only
     * LinearLayout and RelativeLayout containers are skipped. After traversal the current screen
     * is marked collected, so layoutChange does not repeat the work.
     */
    private void collectViewObjects(final Screen screen) {
        String screenKey = currentScreen.getKey();
        final ViewGroup rootView = ((ViewGroup) currentActivity.findViewById(android.R.id.content).getRootView());
        final int[] rootLocation = new int[2];
        rootView.getLocationOnScreen(rootLocation);

        ViewTraverser traverser = ViewTraverser.create( new ViewTraverser.ViewVisitor() {
            @Override
            public void onView(View v, int z)
            {
                if( (v instanceof LinearLayout) || (v instanceof RelativeLayout)  || (v.getId() == View.NO_ID) ){
                    return;
                }

                try {
                    if(v.getResources() == null)
                        return;

                    // getResourceName throws for ids that are not resources; the catch below logs
                    // it and moves on to the next view.
                    String vname = v.getResources().getResourceName(v.getId());

                    int[] location = new int[2];
                    v.getLocationOnScreen(location);

                    int locationX = location[0] - rootLocation[0];
                    int locationY = location[1] - rootLocation[1];

                    if(screens == null){
                        return ;
                    }

                    if (!vname.startsWith("android:")) {
                        if (screen != null) {
                            if (!screen.getViewInfos().containsKey(vname)) {
                                String className = v.getClass().getSimpleName();
                                Rect visibleRect = new Rect();
                                v.getLocalVisibleRect(visibleRect);

                                int width = visibleRect.width();
                                int height = visibleRect.height();

                                // Infos are stored only while the screen is still the one that was
                                // current when collection began.
                                if(screenKey.equals(currentScreen.getKey())) {
                                    ViewInfo viewInfo = new ViewInfo(vname, className, width, height, locationY, locationX);
                                    screen.getViewInfos().put(vname, viewInfo);
                                }
                            }
                        }
                    }
                }
                catch (Exception e){
                    CoreManager.logError("SessionWorker","getObjectForActivity","traverser_in", e);
                }
            }
        });


        try {
            traverser.traverse(rootView, 0);
            currentScreen.setObjectsCollected(true);
        }
        catch (Exception e){
            CoreManager.logError("SessionWorker","getObjectForActivity","basic", e);
        }

    }

    /**
     * Stores the open screen as Gson JSON, or an empty string when none, and commits synchronously
     * so the value survives a process death right after.
     */
    private void saveTempScreen(){
        try {
            SharedPreferences currentSharePref = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = currentSharePref.edit();

            Gson converter = new Gson();

            if(tempScreen == null)
                editor.putString("TempDravezaScreen", "");
            else
                editor.putString("TempDravezaScreen", converter.toJson(tempScreen));

            editor.commit();
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","saveTempDravezaScreen","basic", e);
        }
    }

    /**
     * Reads back what saveTempScreen wrote; an empty or missing value leaves tempScreen null.
     */
    private void loadTempScreen(){
        try {
            SharedPreferences currentSharePref = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);

            Gson converter = new Gson();
            String data = currentSharePref.getString("TempDravezaScreen", "");
            if (!"".equals(data)) {
                tempScreen = converter.fromJson(data, Screen.class);
            }
            else tempScreen = null;
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","loadTempDravezaScreen","basic", e);
        }
    }

    /**
     * The stored count is decremented before the comparison in forceAppQuitCheck; for example, a
     * stored 5 matches only a session whose count is 4.
     */
    private void loadSessionInfo(){
        try {
            SharedPreferences currentSharePref = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);
            sessionCount = currentSharePref.getInt("preference_session_count", 0);
            serialNumber = currentSharePref.getInt("preference_serial_number", 0);
            sessionCount = sessionCount - 1;
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","getSessionInfo","basic", e);
        }
    }

    /**
     * Returns early when the new activity has the same class as the current one, so repeat starts
     * of one class add no path. On the first call there is no current screen, so the path starts
     * at $APP_LAUNCH$. The new screen always has an empty tag, so fragment tracking restarts
     * through setFragmentTag.
     */
    public void startActivity(Activity activity){
        try{
            if(currentActivity == null) {
                currentActivity = activity;
            } else if(currentActivity.getClass().getCanonicalName().equals(activity.getClass().getCanonicalName())) {
                return;
            }

            clearSensitiveViews(activity);

            // The first activity, or one after a quit, only starts the clock; later ones charge
            // the screen being left.
            if(lastActivityTime != 0 && currentScreen != null) {
                setDurationToScreen(currentScreen);
            } else
                lastActivityTime = SystemClock.elapsedRealtime();

            Screen beforeScreen;
            Screen afterScreen;

            currentActivity = activity;

            String title = currentActivity.getClass().getCanonicalName();
            int orientation = currentActivity.getApplicationContext().getResources().getConfiguration().orientation;
            if(currentScreen == null) {
                beforeScreen = getOrCreateScreen("$APP_LAUNCH$", Configuration.ORIENTATION_PORTRAIT,"");
                afterScreen = getOrCreateScreen(title, orientation, "");
            } else {
                // The previous screen is looked up again with its own orientation and tag, which
                // returns the cached object.
                beforeScreen = getOrCreateScreen(currentScreen.getTitle(), currentScreen.getOrientation(), currentScreen.getFragmentTag());
                afterScreen = getOrCreateScreen(title, orientation, "");
            }

            currentScreen = afterScreen;
            addScreenPath(beforeScreen, afterScreen);

            tempScreen = currentScreen;
            // Persisting the new screen lets forceAppQuitCheck close it if the process dies before
            // a quit event.
            saveTempScreen();
            // Clearing this makes the forced layoutChange from setFragmentTag wait until an
            // unforced layout change has happened in this activity.
            layoutPending = false;

        } catch(Exception e) {
            CoreManager.logError("SessionWorker","startActivity","basic", e);
        }
    }

    /**
     * Passes each cached screen to the session for ordering, filtered by allowedNames when set.
     * Putting the same object back into the entry leaves the map unchanged.
     */
    private void orderScreens(){
        try {

            Session session = SessionManager.getInstance().getCurrentSession();
            Iterator<Map.Entry<String, Screen>> it = screens.entrySet().iterator();
            while( it.hasNext() ) {
                Map.Entry<String, Screen> e = it.next();
                if(allowedNames == null || allowedNames.contains(e.getValue().getKey())){
                    Screen screen = e.getValue();
                    if(session !=null)
                        session.orderScreen(screen);
                    e.setValue(screen);
                }
            }
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","screenOrder","basic", e);
        }
    }

    /**
     * Restores both timing bases from preferences so forceAppQuitCheck can charge time spent in
     * the previous run; missing keys give 0.
     */
    private void loadLastTime(){
        try {
            SharedPreferences currentSharePref = context.getSharedPreferences("draveza_service_preference" + context.getPackageName(), Context.MODE_PRIVATE);
            lastActivityTime = currentSharePref.getLong("preference_value_last_activity_start_time",0);
            lastFragmentTime = currentSharePref.getLong("preference_value_last_fragment_start_time", 0);
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","getLastTime","basic", e);
        }
    }

    /**
     * Works on currentActivity and currentScreen, not the given activity. Unforced calls collect
     * views and capture once per screen. A forced call acts only when an unforced call has set
     * layoutPending since the last activity start, and only if the screen is not yet collected.
     */
    public void layoutChange(Activity activity, boolean forceCapture) {
        try {
            if ((!forceCapture || layoutPending) && !currentScreen.isObjectsCollected()) {
                layoutPending = true;
                collectViewObjects(currentScreen);
                captureScreenshot(currentActivity, currentScreen, false);
            }
        } catch (Exception e) {
            CoreManager.logError("SessionWorker", "layoutChange", "basic", e);
        }
    }

    public void addSensitiveView(View view){
        sensitiveViews.add(view);
    }

    public void addSensitiveViewId(int id){
        sensitiveViewIds.add(id);
    }

    /**
     * Content is attached to the current screen with the current elapsed time; before any screen
     * exists it is dropped.
     */
    public void addContent(Content content) {
        try {
            if(currentScreen != null)
                addAction(SystemClock.elapsedRealtime(), currentScreen, content.getName(), content.getValue());
        }catch(Exception e){
            CoreManager.logError("SessionWorker","addContent","basic", e);
        }
    }

    /**
     * Resolves the screen from the current activity, orientation and the current fragment tag, so
     * a gesture is attached to the cached screen the user is on.
     */
    public void detectGesture(ActionRecorder recorder) {
        try {
            Screen screen = getOrCreateScreen(currentActivity.getClass().getCanonicalName(),
                    currentActivity.getApplicationContext().getResources().getConfiguration().orientation,
                    currentScreen.getFragmentTag());
            if(screen != null)
                addGestureAction(screen, recorder);
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","detectGesture","basic", e);
        }
    }

    /**
     * Rebuilds the key the same way as getOrCreateScreen and returns if it matches the current
     * key. For example, current $PORTRAIT$MainActivity and name list produce
     * $PORTRAIT$MainActivity$list, a transition. A null or empty name gives the plain activity
     * key, which returns to the activity screen.
     */
    public void setFragmentTag(String name) {
        try{
            synchronized (lock) {
                if(currentScreen == null)
                    return;

                String title = currentActivity.getClass().getCanonicalName();
                int orientation = currentActivity.getApplicationContext().getResources().getConfiguration().orientation;
                String key = "";
                if( orientation == Configuration.ORIENTATION_PORTRAIT ) {
                    key+="$PORTRAIT$";
                }else if( orientation == Configuration.ORIENTATION_LANDSCAPE ){
                    key+="$LANDSCAPE$";
                }

                key+=title;

                if(name != null && !name.equals("")){
                    key+="$";
                    key+=name;

                }

                if(currentScreen.getKey().equals(key))
                    return;

                Screen beforeScreen;
                Screen afterScreen;

                // With an empty current key, the path starts from the untagged activity screen and
                // no time is charged.
                if( currentScreen.getKey().equals("") ) {
                    beforeScreen = getOrCreateScreen(title, orientation,"");
                    afterScreen = getOrCreateScreen(title, orientation, name);
                } else {
                    // The screen being left is charged first, so its time is counted before the
                    // new screen becomes current.
                    beforeScreen = getOrCreateScreen(title, orientation, currentScreen.getFragmentTag());
                    setDurationToScreen(beforeScreen);

                    afterScreen = getOrCreateScreen(title, orientation, name);
                }

                currentScreen = afterScreen;
                addScreenPath(beforeScreen, afterScreen);
                // A forced layout change collects views for the new fragment screen only when
                // layoutPending allows it.
                layoutChange(currentActivity, true);

                tempScreen = currentScreen;
                saveTempScreen();

                // The fragment clock starts on the first transition only; later ones move it
                // inside setDurationToScreen.
                if(lastFragmentTime == 0) {
                    lastFragmentTime = SystemClock.elapsedRealtime();
                }
            }
        } catch(Exception e) {
            CoreManager.logError("SessionWorker","setFragmentTag","basic", e);
        }
    }

    /**
     * Records current → $APP_CRASH$ → $APP_QUIT$, so a crash shows as its own step before the
     * quit. Unlike appQuitEvent there is no title check, and currentActivity is left set.
     */
    public void crashAppQuitEvent() {
        try {
            setDurationToScreen( currentScreen );

            Screen beforeScreen = currentScreen;
            Screen afterScreen = getOrCreateScreen("$APP_CRASH$", Configuration.ORIENTATION_PORTRAIT, "");

            addScreenPath(beforeScreen, afterScreen);

            beforeScreen = afterScreen;
            afterScreen = getOrCreateScreen("$APP_QUIT$", Configuration.ORIENTATION_PORTRAIT,"");
            addScreenPath(beforeScreen, afterScreen);

            orderScreens();

            tempScreen = null;
            saveTempScreen();

            lastActivityTime = 0;
            currentScreen = null;
            handler.sendEmptyMessage(21);
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","crashAppQuitEvent","basic", e);
        }
    }

    /**
     * Hit-tests a touch-down against leaf views and records one touch action, with extra detail
     * chosen as described below. The screen lookup uses the current fragment tag, so the touch and
     * any new ViewInfo go to the cached current screen.
     */
    public void addOnDownEvent(ActionRecorder recorder) {
        try {
            final Map<View, Integer> views = new LinkedHashMap<>(20);
            // The index is taken before the increment, so the first touch gets 0.
            final int touchIndex = touchCount;
            touchCount++;

            Screen screen = getOrCreateScreen(
                    currentActivity.getClass().getCanonicalName(),
                    currentActivity.getApplicationContext().getResources().getConfiguration().orientation,
                    currentScreen.getFragmentTag());

            final ViewGroup rootView = (ViewGroup) currentActivity.findViewById(android.R.id.content).getRootView();

            // Only touch-down recorders are processed. The screen and root view are resolved before
            // this check, so a missing activity or content view fails here even for other types.
            if(recorder==null || recorder.getType() != ActionRecorder.TOUCH_DOWN)
                return;

            MotionEvent event = recorder.getMotionEvent();
            if(event == null)
                return;
            // Raw coordinates are screen-absolute, matching getLocationOnScreen in isPointInView.
            final float x = event.getRawX();
            final float y = event.getRawY();
            final long time = recorder.getEventTime();

            ViewTraverser.create( new ViewTraverser.ViewVisitor() {
                @Override
                public void onView(View v, int z)
                {
                    // Containers are skipped so only leaf views can become the touch target.
                    if( (v instanceof ViewParent) ) {
                        return;
                    }

                    if(v.getId() == View.NO_ID)
                        return;

                    if(v.getResources() == null)
                        return;


                    try {
                        String vname = v.getResources().getResourceName(v.getId());

                        if(screens == null){
                            return ;
                        }

                        if(! vname.startsWith("android:")) {
                            if(isPointInView(x, y, v)){
                                ViewInfo viewInfo = screen.getViewInfos().get(vname);
                                int[] location = new int[2];
                                v.getLocationOnScreen(location);

                                int locationX = location[0];
                                int locationY = location[1];

                                // Infos created here store absolute screen positions, while
                                // collectViewObjects stores positions relative to the root.
                                if(viewInfo == null){
                                    Rect r = new Rect();
                                    v.getLocalVisibleRect(r);
                                    int width = r.width();
                                    int height = r.height();

                                    String className = v.getClass().getSimpleName();
                                    ViewInfo newInfo = new ViewInfo(vname, className, width, height, locationY, locationX);

                                    screen.getViewInfos().put(vname, newInfo);

                                }

                                // LinkedHashMap keeps traversal order, which the target choice
                                // below relies on.
                                views.put(v, z);

                            }
                        }
                    }
                    catch (Resources.NotFoundException e){
                        CoreManager.logError("SessionWorker","addOnDownEvent/Resources.NotFoundException","basic", e);
                    }
                }
            }).traverse(rootView, 0);

            // A touch that hits no named view is recorded as a plain touch without view data.
            if (views.size() == 0) {
                addAction(time, touchIndex, screen, event);
            }
            else{
                View target = null;
                Set<View> keys = views.keySet();

                // The views come in traversal order, so the last one, drawn on top, is the target.
                // A view with a negative depth keeps the previously chosen target.
                for(View v : keys){
                    int depth = views.get(v);
                    if(depth < 0){
                        v = target;
                    }

                    target = v;
                }

                // searchView starts null so the first step goes to the target's parent; the target
                // itself is never classified.
                ViewParent searchView = null;
                boolean isScroll = false;
                boolean tvFound = false;
                boolean imvFound = false;

                int[] location = new int[2];
                target.getLocationOnScreen(location);

                int targetViewLocationX = location[0];
                int targetViewLocationY = location[1];

                String vname = target.getResources().getResourceName(target.getId());
                ViewInfo viewInfo = screen.getViewInfos().get(vname);
                ScrollView searchScrollView = null;
                TextView searchTextView = null;
                ImageView searchImageView = null;

                // walk up the parents until a ScrollView is found or the root view is reached
                for(int validViewCount = 0; searchView != rootView && validViewCount < 50; validViewCount++) {
                    if(searchView instanceof ScrollView){
                        searchScrollView = (ScrollView) searchView;
                        isScroll = true;
                    } else if(searchView instanceof TextView){
                        searchTextView = (TextView) searchView;
                        tvFound = true;
                    } else if(searchView instanceof ImageView){
                        searchImageView = (ImageView) searchView;
                        imvFound = true;
                    }

                    // Finding a ScrollView jumps to the root and ends the walk; otherwise it
                    // climbs one parent, at most 50 steps. A later TextView or ImageView ancestor
                    // overwrites an earlier one.
                    if(!isScroll)
                        searchView = ((searchView == null) ? target.getParent() : searchView.getParent());
                    else
                        searchView = rootView;
                }

                // Inside a ScrollView, getLocalVisibleRect overwrites hitRect with the target's
                // own visible part and returns false when none of it shows.
                boolean visible = true;
                if(isScroll) {
                    Rect hitRect = new Rect();
                    searchScrollView.getHitRect(hitRect);
                    if(!target.getLocalVisibleRect(hitRect)) {
                        visible = false;
                    }
                }

                // A target sharing an id with any sensitive view is treated as not visible, so
                // only its name is recorded.
                if(sensitiveViews != null) {
                    for(View v : sensitiveViews) {
                        visible = v.getId() == target.getId() ? false : visible;
                    }
                }

                // Visible targets get the most specific form: scroll offset first, then TextView
                // text, then ImageView content description, then the plain view name.
                if(visible) {
                    if(isScroll) {
                        int offsetX;
                        int offsetY;
                        // viewInfo is never null here: every view put into views got a ViewInfo under
                        // the same name above. The offset is the stored position minus the current
                        // one. For example, stored y 400 and current y 250 give offsetY 150, the
                        // distance the content has moved since it was first recorded.
                        if(targetViewLocationX == viewInfo.getX() && targetViewLocationY == viewInfo.getY()) {
                            offsetY = 0;
                            offsetX = 0;
                        } else {
                            offsetX = viewInfo.getX() - targetViewLocationX;
                            offsetY = viewInfo.getY() - targetViewLocationY;
                        }
                        addAction(time, touchIndex, screen, event, vname, new Point(offsetX, offsetY));
                    } else if(tvFound) {
                        addAction(time, touchIndex, screen, event, vname, searchTextView.getText().toString());
                    } else if(imvFound) {
                        addAction(time, touchIndex, screen, event, vname, searchImageView.getContentDescription().toString());
                    } else {
                        addAction(time, touchIndex, screen, event, vname);
                    }
                } else {
                    addAction(time, touchIndex, screen, event, vname);
                }

            }
        }
        catch (Exception e){
            CoreManager.logError("SessionWorker","addOnDownEvent","basic", e);
        }
    }

    /**
     * Called on a new start to close a screen left open by a run that never recorded a quit.
     * Returns the session that received the quit path. It returns null when no matching session
     * exists or the counts differ, and in those cases the saved screen stays stored.
     */
    public Session forceAppQuitCheck() {
        Session session = null;

        try {
            loadTempScreen();

            if (tempScreen != null) {
                loadLastTime();
                loadSessionInfo();

                session = SessionManager.getInstance().findSession(serialNumber);

                if (session == null) {
                    return session;
                }

                // The count check ensures that only the session the saved screen belongs to is
                // closed.
                if (session.getSessionCount() != sessionCount)
                    return null;

                // The restored lastActivityTime from the earlier run is the base, so the time up
                // to now is added to the deserialized screen.
                setDurationToScreen(tempScreen);

                Screen beforeScreen = tempScreen;
                // The quit screen comes from this run's cache, while the source is the
                // deserialized copy.
                Screen afterScreen = getOrCreateScreen("$APP_QUIT$", Configuration.ORIENTATION_PORTRAIT, "");
                String targetName = afterScreen.isFragment() ? afterScreen.getFragmentName() : afterScreen.getName();
                String sourceName = beforeScreen.isFragment() ? beforeScreen.getFragmentName() : beforeScreen.getName();

                // The path is built by hand instead of through addScreenPath because it must go to
                // the found session, not the current one.
                Screen.addPath(beforeScreen.getNextScreens(), targetName);
                Screen.addPath(afterScreen.getPreviousScreens(), sourceName);

                session.getActionFlow().addAction(ActionFactory.createScreenEnter(SystemClock.elapsedRealtime(), afterScreen));
                session.updateScreen(beforeScreen);
                session.updateScreen(afterScreen);

                tempScreen = null;
                saveTempScreen();
            }
        } catch (Exception e) {
            CoreManager.logError("SessionWorker", "forceAppQuitCheck", "basic", e);
        }
        return session;
    }

    /**
     * Unlike layoutChange, this requests a debug capture, which may replace an incomplete
     * screenshot.
     */
    public void takeScreenshot() {
        try {
            if(currentScreen != null)
                captureScreenshot(currentActivity, currentScreen, true);
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","takeScreenshot","basic", e);
        }
    }

    /**
     * Charges the current screen's time and records a background action at the same moment; the
     * screen stays current, so a later event can continue from it.
     */
    public void onBackground() {
        try {
            if( currentScreen != null ) {
                long now = SystemClock.elapsedRealtime();
                setDurationToScreen(currentScreen);
                addBackgroundAction(now, currentScreen);
            }
        } catch (Exception e) {
            CoreManager.logError("SessionWorker","addBackgroundEvent","basic", e);
        }
    }
}
