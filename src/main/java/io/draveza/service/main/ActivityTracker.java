/*
 * Keeps the set of started activities and tells the callback once the last one is removed.
 */
package io.draveza.service.main;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * The activities started and not yet stopped.
 */
public class ActivityTracker {
    private final List<Activity> activities = new ArrayList<>();
    private final SessionCallback callback;

    public ActivityTracker(SessionCallback callback) {
        this.callback = callback;
    }

    public synchronized void addActivity(Activity activity) {
        // Keeps one entry per activity even when the same activity is added twice.
        if (!activities.contains(activity)) {
            activities.add(activity);
        }
    }

    public synchronized void removeActivity(Activity activity) {
        // Fires only when an entry was really removed and the list became empty. Stopping an
        // untracked activity does nothing, and the callback runs while the lock is still held.
        if (activities.remove(activity) && activities.isEmpty()) {
            callback.onBackground();
        }
    }

    public synchronized boolean isEmpty() {
        return activities.isEmpty();
    }
}
