/*
 * Stores one session on disk and keeps its files in step with its state. The constructor creates
 * the directory and writes session.json at once, updateScreen and saveScreenshot rewrite that file
 * after each change, and load rebuilds the object from it with Gson. Actions bypass session.json:
 * getActionFlow returns an appender that writes each one straight into flow.json, locking on the
 * session just as save does.
 */
package io.draveza.service.main.data;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import io.draveza.service.main.CoreManager;
import io.draveza.service.main.model.ActionFactory;
import io.draveza.service.main.model.Screen;

import com.google.gson.Gson;

/**
 * One recorded session, kept in its own directory: session.json (this object), flow.json (the
 * action flow, a JSON array) and one PNG per screenshot. It is saved on every change of its
 * screens or screenshots, so a later process can load it again.
 */
public class Session {
    // Gson leaves static fields out of the saved session.
    private static final Gson GSON = new Gson();

    private int serialNumber;
    private String uuid;
    private long startTime;
    private int sessionCount;
    private String path;
    /**
     * Keeps insertion order, so getAppViews lists screens in the order they were first seen;
     * putting an existing key again keeps its place.
     */
    private LinkedHashMap<String, Screen> screens = new LinkedHashMap<>();
    private ConcurrentHashMap<String, Screenshot> screenshots = new ConcurrentHashMap<>();
    /**
     * Transient, so Gson neither saves nor restores it; after load it stays null until
     * getActionFlow creates one.
     */
    private transient ActionFlow actionFlow;

    Session(File dir, int serialNumber, int sessionCount) {
        this.serialNumber = serialNumber;
        this.sessionCount = sessionCount;
        this.uuid = UUID.randomUUID().toString();
        this.startTime = System.currentTimeMillis();
        this.path = dir.getPath();
        dir.mkdirs();
        save();
    }

    /**
     * Appends each action to the flow file, which stays a JSON array.
     */
    public class ActionFlow {
        public void addAction(ActionFactory action) {
            synchronized (Session.this) {
                try (RandomAccessFile file = new RandomAccessFile(getFlowFile(), "rw")) {
                    String json = GSON.toJson(action);
                    // Fewer than two bytes cannot hold a closed array, so the file is restarted as
                    // a one-element array.
                    if (file.length() < 2) {
                        file.setLength(0);
                        file.write(("[" + json + "]").getBytes(StandardCharsets.UTF_8));
                    } else {
                        // Overwrites the closing bracket, so "[a]" plus action b becomes "[a,b]".
                        file.seek(file.length() - 1);
                        file.write(("," + json + "]").getBytes(StandardCharsets.UTF_8));
                    }
                } catch (IOException e) {
                    CoreManager.logError("Session", "addAction", "basic", e);
                }
            }
        }
    }

    static Session load(File dir) {
        try {
            String json = new String(Files.readAllBytes(new File(dir, "session.json").toPath()), StandardCharsets.UTF_8);
            return GSON.fromJson(json, Session.class);
        } catch (Exception e) {
            CoreManager.logError("Session", "load", dir.getPath(), e);
            // Any read or parse failure returns null and adds one to CoreManager's error count.
            return null;
        }
    }

    private synchronized void save() {
        try {
            Files.write(new File(path, "session.json").toPath(), GSON.toJson(this).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            CoreManager.logError("Session", "save", "basic", e);
        }
    }

    synchronized void delete() {
        File dir = new File(path);
        File[] files = dir.listFiles();
        if (files != null) {
            for (File f : files) {
                f.delete();
            }
        }
        // The directory itself is removed only when the file deletions have left it empty.
        dir.delete();
    }

    /**
     * Saves the session before it is sent.
     */
    public void prepare() {
        save();
    }

    public boolean isExpired() {
        // With the default limit of 3 days (259,200,000 ms), a session started longer ago than
        // that counts as expired.
        return System.currentTimeMillis() - startTime > CoreManager.getInstance().lifeCycleLimitTime;
    }

    public synchronized ActionFlow getActionFlow() {
        if (actionFlow == null) {
            actionFlow = new ActionFlow();
        }
        return actionFlow;
    }

    public File getFlowFile() {
        return new File(path, "flow.json");
    }

    public synchronized void updateScreen(Screen screen) {
        screens.put(screen.getKey(), screen);
        save();
    }

    /**
     * Takes a screen's final state when the session ends.
     */
    public void orderScreen(Screen screen) {
        updateScreen(screen);
    }

    public synchronized List<Screen> getAppViews() {
        return new ArrayList<>(screens.values());
    }

    public Screenshot getScreenshot(Screen screen) {
        return screenshots.get(screen.getKey());
    }

    public void saveScreenshot(Screen screen, Bitmap bitmap, boolean completed) {
        // The file is named after the key's hash code in hex, so a hash of 255 gives ff.png. A
        // later capture of the same screen overwrites that file.
        File file = new File(path, Integer.toHexString(screen.getKey().hashCode()) + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            CoreManager.logError("Session", "saveScreenshot", "basic", e);
            // When the write fails, the screenshot is not recorded or counted, and the session is
            // not saved.
            return;
        }
        screenshots.put(screen.getKey(), new Screenshot(file.getPath(), completed));
        screen.countCapture();
        save();
    }

    public ConcurrentHashMap<String, Screenshot> getScreenshots() {
        return screenshots;
    }

    public int getSerialNumber() {
        return serialNumber;
    }

    public String getUuid() {
        return uuid;
    }

    public long getStartTime() {
        return startTime;
    }

    public int getSessionCount() {
        return sessionCount;
    }
}
