/*
 * Hosts the background request worker as an Android service: each start command sets up the core
 * and session singletons and keeps or recreates one RequestWorker thread. Bound clients reach this
 * instance through LocalBinder and push events with addEvent, which hands them to the worker's
 * queue.
 */
package io.draveza.service.main.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.Message;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.DravezaMain;
import io.draveza.service.main.data.Session;
import io.draveza.service.main.data.SessionManager;
import io.draveza.service.main.service.session.RequestWorker;
import io.draveza.service.main.service.session.SessionWorker;

public class DravezaService extends Service {

    private final String TAG = DravezaService.class.getSimpleName();
    private final IBinder binder = new DravezaService.LocalBinder();
    private RequestWorker worker;
    private boolean running = false;

    /**
     * The worker is assigned only in onStartCommand, so calling this before the first start
     * command throws a NullPointerException.
     */
    public void addEvent(Message event) {
        worker.enqueueMessage(event);
    }

    public boolean isService() {
        return running;
    }

    public class LocalBinder extends Binder {
        public DravezaService getService() {
            return DravezaService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        CoreManager.getInstance().init(getApplicationContext());
        if(!SessionManager.getInstance().isInitialized())
            SessionManager.getInstance().init(getApplicationContext());
        // A later start command keeps the running worker, so only one thread takes the events.
        if (worker == null || !worker.isAlive()) {
            worker = new RequestWorker(this);
            worker.start();
        }

        // When the main component is not initialized, reset empties the worker queue and retry
        // state first, so the code-24 force-close message is the only event waiting.
        if(!DravezaMain.isInitialized()) {
            SessionWorker sessionWorker = new SessionWorker(getApplicationContext(), null);
            Session forceCloseSession = sessionWorker.forceAppQuitCheck();
            worker.reset();

            if (forceCloseSession != null) {
                Message message = new Message();
                message.what = 24;
                message.obj = forceCloseSession;
                addEvent(message);
            } else {
                // With no leftover session to report, the service stops and the process exits, so
                // running is never set on this path.
                stopSelf();
                System.exit(0);
            }
        }
        running = true;
        // START_STICKY asks the system to recreate the service after it is killed, which runs this
        // method again.
        return START_STICKY;
    }


}
