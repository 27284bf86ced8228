/*
 * Routes numbered messages, mostly from DravezaMain. Codes below 20 go to a SessionWorker built
 * with this handler, and codes 20 to 24 go to the running DravezaService. Other codes of 20 or
 * more are logged as errors. Any exception raised while handling is logged rather than thrown.
 */
package io.draveza.service.main;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import io.draveza.service.main.model.ActionRecorder;
import io.draveza.service.main.content.Content;
import io.draveza.service.main.service.DravezaService;
import io.draveza.service.main.service.session.SessionWorker;

public class SessionHandler extends Handler {
    /**
     * Refreshed by each isServiceRunning call, so it always holds the service from the latest
     * lookup.
     */
    private DravezaService service;
    private SessionWorker router;

    public SessionHandler(Activity activity, Looper looper) {
        super(looper);
        // The worker keeps both the starting activity and this handler.
        router = new SessionWorker(activity, this);
    }

    private boolean isServiceRunning() {
        service = DravezaMain.getService();
        // A bound service that reports isService false counts as not running.
        if (service == null || !service.isService()) {
            return false;
        }
        return true;
    }


    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);

        try {
            // Messages below 20 go to the session worker, the rest to the service.
            if (msg.what < 20) {
                // A code under 20 with no case here is ignored without logging.
                switch (msg.what) {
                    case 1 : // activity started

                        if (msg.obj instanceof Activity) {
                            router.startActivity((Activity) msg.obj);
                        }

                        break;

                    case 8: // fragment tag, followed by a screenshot
                        if (msg.obj instanceof String) {
                            router.setFragmentTag((String) msg.obj);
                        }
                        // The screenshot is taken even when obj is not a String.
                        router.takeScreenshot();
                        break;

                    case 12: // layout changed

                        if (msg.obj instanceof Activity) {
                            router.layoutChange((Activity) msg.obj, false);
                        }

                        break;

                    case 10: // last activity stopped
                        router.appQuitEvent();
                        break;

                    case 6: // app went to background
                        router.onBackground();
                        break;

                    case 9:
                        router.crashAppQuitEvent();
                        break;

                    case 2:
                        if (msg.obj instanceof ActionRecorder) {
                            router.addOnDownEvent((ActionRecorder) msg.obj);
                        }

                        break;
                    case 3:
                        if (msg.obj instanceof ActionRecorder) {
                            router.detectGesture((ActionRecorder) msg.obj);
                        }

                        break;

                    case 4: // screenshot
                        router.takeScreenshot();
                        break;

                    case 11: // content
                        if(msg.obj instanceof Content){
                            router.addContent((Content) msg.obj);
                        }
                        break;

                    case 5: // sensitive view
                        if (msg.obj instanceof View) {
                            router.addSensitiveView((View) msg.obj);
                        } else if (msg.obj instanceof Integer) {
                            router.addSensitiveViewId((Integer) msg.obj);
                        }
                        break;

                    case 7:
                        // The whole message is passed on, so the worker reads what and obj itself.
                        router.handleFilterMessage(msg);
                        break;
                }
            } else {
                switch (msg.what) {

                    case 20:
                    case 21:
                    case 22:
                    case 23:
                    case 24:

                        // Events are dropped while no running service is set. DravezaMain sends
                        // codes 20 and 22 again from its connect callback.
                        if (isServiceRunning()) {
                            service.addEvent(msg);
                        }
                        break;
                    default:
                        CoreManager.logError("DravezaSessionHandler", "handleMessage", "Can't handle message : " + msg.what, null);
                        break;
                }
            }
        } catch (Exception e) {
            CoreManager.logError("DravezaSessionHandler", "handleMessage", "basic", e);
        }
    }
}
