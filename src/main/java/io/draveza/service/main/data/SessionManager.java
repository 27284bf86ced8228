package io.draveza.service.main.data;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The sessions stored under files/draveza_sessions/<serial number>/ and the current one, the
 * session this run records.
 */
public class SessionManager {
    private static SessionManager instance;

    private final List<Session> sessions = new CopyOnWriteArrayList<>();
    private volatile Session current;
    private File dir;

    public static synchronized SessionManager getInstance() {
        if (instance == null) {
            instance = new SessionManager();
        }
        return instance;
    }

    public boolean isInitialized() {
        return dir != null;
    }

    /**
     * Loads the sessions stored by earlier runs.
     */
    public void init(Context context) {
        dir = new File(context.getFilesDir(), "draveza_sessions");
        File[] stored = dir.listFiles();
        if (stored != null) {
            for (File f : stored) {
                Session session = Session.load(f);
                if (session != null) {
                    sessions.add(session);
                }
            }
        }
    }

    public void prepare() {
        dir.mkdirs();
    }

    /**
     * One above the highest serial number stored, so it names a new directory.
     */
    public int getSerialNumber() {
        int max = 0;
        for (Session s : sessions) {
            max = Math.max(max, s.getSerialNumber());
        }
        return max + 1;
    }

    public Session createSession(int serialNumber, int sessionCount) {
        return new Session(new File(dir, String.valueOf(serialNumber)), serialNumber, sessionCount);
    }

    /**
     * The added session becomes the current one.
     */
    public void addSession(Session session) {
        sessions.add(session);
        current = session;
    }

    public Session findSession(int serialNumber) {
        for (Session s : sessions) {
            if (s.getSerialNumber() == serialNumber) {
                return s;
            }
        }
        return null;
    }

    /**
     * Forgets the session and deletes its files.
     */
    public void removeSession(Session session) {
        sessions.remove(session);
        session.delete();
        if (current == session) {
            current = null;
        }
    }

    /**
     * The stored sessions to resend: every one but the current.
     */
    public List<Session> getSessions() {
        List<Session> list = new ArrayList<>(sessions);
        list.remove(current);
        return list;
    }

    public Session getCurrentSession() {
        return current;
    }
}
