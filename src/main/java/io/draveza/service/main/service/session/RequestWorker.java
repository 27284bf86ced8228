/*
 * Runs one thread that drains a blocking queue of Message codes and turns each into an HTTP
 * request: 20 opens a session, 21 closes the current one, 22 resends stored sessions, 23 uploads a
 * crash trace and 24 closes a given session. buildCommonParams supplies the fields every request
 * shares, and buildSessionRequest and buildCrashRequest add their own. Response callbacks update
 * the shared retryCount and hasFailed and put retry or follow-up messages back on the queue. After
 * a failure, the loop waits a backoff from retryDelays before handling the next message.
 */
package io.draveza.service.main.service.session;

import android.app.Service;
import android.content.Context;
import android.os.Message;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.EventDispatcher;
import io.draveza.service.main.ResponseHandler;
import io.draveza.service.main.DravezaMain;
import io.draveza.service.main.data.AppViewList;
import io.draveza.service.main.data.FileEntity;
import io.draveza.service.main.data.Screenshot;
import io.draveza.service.main.data.ScreenshotMap;
import io.draveza.service.main.data.Session;
import io.draveza.service.main.data.SessionManager;
import io.draveza.service.main.http.Request;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.util.TimeUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestWorker extends Thread {

    private static final String TAG = RequestWorker.class.getSimpleName();
    private BlockingQueue<Message> messageQueue;
    private Context context;
    /**
     * Advanced by every request built through buildCommonParams, whether or not it is sent; reset
     * leaves it alone, so only a new worker starts again at 0.
     */
    private int seqNum = 0;
    /**
     * Filled from the open-session response and cleared by reset; close and force-close requests
     * send whatever is current, which is empty before an open succeeds.
     */
    private String accessToken = "";
    /**
     * Incremented on each failure path and set back to 0 only by reset; delayRetry uses it as an
     * index into retryDelays.
     */
    private int retryCount = 0;
    private boolean hasFailed = false;
    // delays between retries, in seconds
    private int[] retryDelays = {0, 10, 60, 180, 360};
    /**
     * Never started; it only receives the sleep calls in delayRetry, and since Thread.sleep is
     * static it is the calling worker thread that pauses.
     */
    private Thread sleeper;
    /**
     * Shared by enqueue and enqueueMessage, which are both synchronized on this worker, so a
     * callback and the loop cannot interleave between creating and adding it.
     */
    private Message pendingMessage;

    private IDravezaAPI api;
    private String sessionId;
    /**
     * Starts at 1 and is refreshed from CoreManager by reset and from the open-session response;
     * the value 3 makes the loop hold messages unless networkState is 2.
     */
    private int transportMethod = 1;
    private int networkState = 0;
    private boolean screenshotEnabled = true;

    /**
     * Adds app and device details and the raw stack trace under app_crash on top of the common
     * fields; the uuid comes from the session passed in, which may be null.
     */
    private Request buildCrashRequest(Session session, String crashData) {
        Request params = buildCommonParams(session);
        CoreManager coreManager = CoreManager.getInstance();
        params.put("app_crash[package_name]", value(coreManager.packageName));
        params.put("app_crash[version]", value(coreManager.appVersionName));
        params.put("app_crash[phone_model]", value(coreManager.deviceModel));
        params.put("app_crash[android_version]", value(coreManager.osVersion));
        params.put("app_crash[stacktrace]", crashData);
        if (!"".equals(params))
            params.put("app_crash[access_token]", accessToken);
        if (session != null)
            params.put("app_crash[uuid]", session.getUuid());
        params.put("app_session[location]", "");
        return params;
    }

    private Request buildSessionRequest(final String action, String accessToken, Session sessionObject) {
        Request params = buildCommonParams(sessionObject);
        CoreManager coreManager = CoreManager.getInstance();
        ScreenshotMap screenshotMap = null;
        // A resend carries neither the access token nor screenshots. Other actions attach the
        // session's screenshots only when the transport method is at most 1 or the network state
        // is 2, and only if screenshotEnabled is still true.
        if (action != null && !action.equals("resend")){
            params.put("online_session[access_token]", value(accessToken));
            if (transportMethod <= 1 || networkState == 2) {
                ConcurrentHashMap<String, Screenshot> map = sessionObject.getScreenshots();
                if(map != null) {
                    screenshotMap = new ScreenshotMap(map);
                }
            }
        }

        if (screenshotMap != null && screenshotEnabled) {
            params.put("online_session[screenshots]", screenshotMap);
        }

        AppViewList appViews = new AppViewList(sessionObject.getAppViews());
        File appSession = sessionObject.getFlowFile();

        params.put("online_session[action]", value(action));
        params.put("online_session[location]", value(""));
        if (appViews != null)
            params.put("online_session[app_view_activity]", appViews);
        // A flow file that does not exist is sent as an empty JSON array. An existing one is
        // streamed from disk as an application/json part; if it cannot be opened, the field is
        // left out and the error is logged.
        if (appSession != null) {
            try {
                if(!appSession.exists())
                    params.put("online_session[app_view_flow]", value("[]"));
                else
                    params.put("online_session[app_view_flow]", new FileEntity(new FileReader(appSession)), "application/json");

            } catch (FileNotFoundException e) {
                CoreManager.log("NetworkRequestWorker", "requestCrash", "basic", e);
            }
        }

        params.put("online_session[deletion_time]", value(TimeUtil.formatDate(System.currentTimeMillis())));
        params.put("online_session[life_cycle_limit_time]", String.valueOf(coreManager.lifeCycleLimitTime));
        params.put("online_session[transport_method]", String.valueOf(transportMethod));
        params.put("online_session[transport_state]", String.valueOf(networkState));

        // Only the delete action, used by closeSession and sendForceClose, also carries the inner
        // data.
        if (action.equals("delete")) {
            params.put("online_session[inner_data]", CoreManager.getInnerData());
        }

        return params;
    }

    /**
     * Lets response callbacks schedule a follow-up code without a payload; unlike enqueueMessage
     * it never triggers reset.
     */
    private synchronized void enqueue(int messageCode) {
        pendingMessage = new Message();
        pendingMessage.what = messageCode;
        messageQueue.add(pendingMessage);
    }

    private void sendCrash(String crashData) {
        final Session oldSession = SessionManager.getInstance().getCurrentSession();
        Request crashParams = buildCrashRequest(oldSession, crashData);
        try {
            EventDispatcher.send(api.getCrashURL(), crashParams, api, new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hasFailed = false;
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // A failed crash upload is queued again as code 23 with the same trace, so it
                    // is retried after the backoff.
                    messageQueue.add(Message.obtain(null, 23, crashData));
                    retryCount++;
                    hasFailed = true;
                }
            });
        } catch (Exception e) {
            CoreManager.log("NetworkRequestWorker", "requestCrash", "basic", e);
        }
    }

    /**
     * Each call consumes one sequence number, so the first request this worker builds gets seq_num
     * 0 and the next gets 1. Local time is the session's start time when a session is given and
     * the current time otherwise; uuid and session_count are sent only with a session.
     */
    private Request buildCommonParams(Session s) {
        CoreManager coreManager = CoreManager.getInstance();
        Locale locale = Locale.US;
        // The long standard-time zone name in US English, whatever the device language or
        // daylight-saving state.
        String tzName = TimeZone.getDefault().getDisplayName(false, TimeZone.LONG, locale);
        String offset = TimeUtil.getTimezoneOffset();

        Request params = new Request();
        params.put("seq_num", String.valueOf(nextSeqNum()));
        params.put("app_session[api_key]", value(coreManager.getApi().getAPIKey()));
        params.put("app_session[locale]", value(coreManager.locale));
        params.put("app_session[sdk_version]", value("0.3.2"));
        params.put("app_session[sdk_code]", value( String.format( "%d", 6 )));
        params.put("app_session[device_id]", value(coreManager.deviceId));
        params.put("app_session[os_platform]", String.valueOf(1));
        params.put("app_session[os_version]", value(coreManager.osVersion));
        params.put("app_session[device_model]", value(coreManager.deviceModel));
        params.put("app_session[device_brand]", value(coreManager.deviceBrand));
        params.put("app_session[device_device]", value(coreManager.deviceDevice));
        params.put("app_session[device_width]", String.valueOf(coreManager.deviceWidth));
        params.put("app_session[device_height]", String.valueOf(coreManager.deviceHeight));
        params.put("app_session[app_version_name]", value(coreManager.appVersionName));
        params.put("app_session[app_version_code]", String.valueOf(coreManager.appVersionCode));
        params.put("app_session[timezone_name]", value(tzName));
        params.put("app_session[timezone_offset]", value(offset));
        params.put("app_session[location]", value(""));
        if (s != null){
            params.put("app_session[local_time]", value(TimeUtil.formatDate(s.getStartTime())));
            params.put("app_session[uuid]", value(s.getUuid()));

        } else {
            params.put("app_session[local_time]", value(TimeUtil.formatDate(System.currentTimeMillis())));
        }
        // The phone number field is added only when CoreManager holds a non-empty value.
        if (coreManager.phoneNumber != null && !coreManager.phoneNumber.equals(""))
            params.put("app_session[phone_number]", value(coreManager.phoneNumber));
        if (s != null)
            params.put("app_session[session_count]", s.getSessionCount());
        return params;
    }

    // identity pass-through for parameter values
    private String value(String v) {
        return v;
    }

    /**
     * Example: after three failures retryCount is 3 and the wait is 180 s, that is 180000 ms; at 7
     * it is clamped to index 4, giving 360 s. With hasFailed false nothing waits.
     */
    private void delayRetry() {
        try {
            if (hasFailed) {
                if (retryCount > retryDelays.length - 1) {
                    retryCount = retryDelays.length - 1;
                }
                sleeper.sleep(retryDelays[retryCount] * 1000);
            }
        } catch (Exception e) {
            CoreManager.log("NetworkRequestWorker", "delayProcess", "basic", e);
        }
    }

    private int nextSeqNum() {
        return seqNum++;
    }

    /**
     * Drops every queued message along with the retry state and token. The api and transport
     * method are refreshed only when CoreManager already has an api; otherwise the previous values
     * stay.
     */
    public void reset() {
        try {
            this.retryCount = 0;
            this.hasFailed = false;
            this.accessToken = "";

            if (messageQueue != null) {
                messageQueue.clear();
            }

            if (CoreManager.getInstance().getApi() != null) {
                api = CoreManager.getInstance().getApi();
                transportMethod = CoreManager.getInstance().getTransportMethod();
            }

            if(sleeper != null)
                sleeper.interrupt();
        } catch (Exception e) {
            CoreManager.log("NetworkRequestWorker", "initSetting",  "basic", e);
        }
    }

    /**
     * A code-20 message resets the worker first, so opening a session discards everything queued
     * before it. The message is copied into a new Message, so the queued one is a separate object
     * from the caller's.
     */
    public synchronized void enqueueMessage(Message message) {
        if(message.what == 20) {
            reset();
        }

        pendingMessage = new Message();
        pendingMessage.copyFrom(message);
        messageQueue.add(pendingMessage);
    }

    /**
     * The worker's context must be a Service, because both outcomes may cast it in order to stop
     * the service.
     */
    public void sendForceClose(final Session session) {

        Request sParams = buildSessionRequest("delete", accessToken, session);
        session.prepare();

        try {
            EventDispatcher.post(api.getSessionURL(), sParams, api, new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    hasFailed = false;
                    SessionManager.getInstance().removeSession(session);
                    ((Service)context).stopSelf();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    // The service is asked to stop once retryCount is over 4, yet the retry
                    // message is still queued. Counting from a reset, the fifth failure sees 4 and
                    // only requeues, while the sixth sees 5 and stops.
                    if (retryCount > 4) {
                        ((Service)context).stopSelf();
                    }

                    Message message = new Message();
                    message.what = 24;
                    message.obj = session;

                    retryCount++;
                    hasFailed = true;
                    messageQueue.add(message);
                }
            });
        } catch (Exception e) {
            CoreManager.log("NetworkRequestWorker", "requestForceSessionClose", "basic", e);
        }

    }

    /**
     * Handles only the first stored session per message. An expired one is removed without a
     * request and no code 22 follows, so the chain ends there. Otherwise both outcomes queue code
     * 22: after success it moves on to the next session, and after failure it retries the same one
     * after the backoff.
     */
    public void resendSession(){
        final List<Session> list = SessionManager.getInstance().getSessions();
        if(list.size() > 0) {
            final Session oldSession = list.get(0);
                if(oldSession.isExpired()){
                    SessionManager.getInstance().removeSession(oldSession);
                } else {
                    oldSession.prepare();
                    Request sParams = buildSessionRequest("resend", accessToken, oldSession);
                    EventDispatcher.post(api.getSessionURL(), sParams, api, new ResponseHandler() {
                        @Override
                        public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                            hasFailed = false;
                            SessionManager.getInstance().removeSession(oldSession);
                            enqueue(22);
                        }

                        @Override
                        public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                            retryCount++;
                            hasFailed = true;
                            enqueue(22);
                        }
                    });
                }
        }
    }

    /**
     * Does nothing without a current session. On failure the close is queued again as code 21; on
     * success the session is removed from SessionManager.
     */
    public void closeSession() {
        final Session oldSession = SessionManager.getInstance().getCurrentSession();
        if(oldSession != null) {
            oldSession.prepare();
            Request sParams = buildSessionRequest("delete", accessToken, oldSession);
            try {
                EventDispatcher.post(api.getSessionURL(), sParams, api, new ResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        hasFailed = false;
                        SessionManager.getInstance().removeSession(oldSession);
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                        retryCount++;
                        hasFailed = true;
                        enqueue(21);
                    }
                });
            } catch (Exception e) {
                CoreManager.log("NetworkRequestWorker", "requestSessionClose", "basic", e);
            }
        }
    }

    /**
     * Sends only the common fields. The response sets sessionId, accessToken, transportMethod and
     * screenshotEnabled; the transport method is stored in CoreManager only when it is 1 or 2,
     * though the field keeps any value. The screenshot_exist_app_views list, or null after a
     * failure, is dispatched with code 7.
     */
    public void openSession() {
        final Session oldSession = SessionManager.getInstance().getCurrentSession();
        Request params = buildCommonParams(oldSession);

        try {
            EventDispatcher.send(api.getSessionURL(), params, api, new ResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    try {
                        hasFailed = false;
                        sessionId = response.getString("id");
                        accessToken = response.getString("access_token");
                        transportMethod = response.getInt("transport_method");
                        screenshotEnabled = (response.getInt("enabled_screenshot") == 1);

                        if (transportMethod > 0 && transportMethod < 3) {
                            CoreManager.getInstance().setTransportMethod(transportMethod);
                        }

                        JSONArray array = (JSONArray) response.get("screenshot_exist_app_views");
                        List<String> list = new ArrayList<String>();
                        for (int i = 0; i < array.length(); i++) {
                            list.add((String) array.get(i));
                        }
                        if(DravezaMain.isInitialized())
                            DravezaMain.getInstance().dispatch(7, list);
                    } catch (JSONException e) {
                        CoreManager.log("NetworkRequestWorker", "requestSeessionOpen", "JSONException", e);
                    } catch (Exception e) {
                        CoreManager.log("NetworkRequestWorker", "requestSeessionOpen", "basic", e);
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable) {
                    if(DravezaMain.isInitialized())
                        DravezaMain.getInstance().dispatch(7, null);
                }
            });
        } catch (Exception e) {
            if(DravezaMain.isInitialized())
                DravezaMain.getInstance().dispatch(7, null);
            CoreManager.log("NetworkRequestWorker", "requestSeessionOpen", "onFailure", e);
        }
    }

    /**
     * The queue is unbounded, so add never blocks or fails for lack of room.
     */
    public RequestWorker(Context context) {
        super();
        this.context = context;
        messageQueue = new LinkedBlockingQueue<Message>();
        sleeper = new Thread();
    }

    @Override
    public void run() {
        // Thread.run does nothing here because no Runnable was passed to the constructor.
        super.run();
        for (;;) {
            try {
                // take blocks until a message arrives, so the loop waits without polling.
                Message message = messageQueue.take();

                networkState = TimeUtil.getNetworkState(context);

                // At network state 0, an open request is dropped after dispatching code 7 with
                // null, and any other message goes back to the tail with a backoff wait. Transport
                // method 3 holds messages the same way unless the state is 2. Requeueing a code-20
                // message through enqueueMessage runs reset, which clears the rest of the queue.
                if(networkState == 0) {
                    if (message.what == 20){
                        if(DravezaMain.isInitialized())
                            DravezaMain.getInstance().dispatch(7, null);
                        continue;
                    }

                    enqueueMessage(message);
                    hasFailed = true;
                    retryCount++;
                    delayRetry();
                    continue;
                } else if (transportMethod == 3 && networkState != 2) {
                    enqueueMessage(message);
                    hasFailed = true;
                    retryCount++;
                    delayRetry();
                    continue;
                }

                // After a failed send, waits the backoff that retryCount picks before the retry.
                delayRetry();

                switch (message.what) {
                    case 20:
                        openSession();
                        break;
                    case 21:
                        closeSession();
                        break;
                    case 22:
                        resendSession();
                        break;
                    case 23:
                        sendCrash((String) message.obj);
                        break;
                    case 24:
                        // Only a Session payload is acted on; any other object drops the message.
                        if (message.obj instanceof Session) {
                            sendForceClose((Session) message.obj);
                        }
                        break;
                }
            } catch (Exception e) {
                // Any exception ends the loop and the thread; DravezaService starts a fresh worker
                // on its next start command because isAlive then returns false.
                CoreManager.log("NetworkRequestWorker", "run", "basic", e);
                return;
            }

        }
    }
}
