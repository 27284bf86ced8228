/*
 * Holds one screen's data, which Gson turns into JSON under the SerializedName keys. Names of
 * neighbouring screens are kept in two lists, and addPath keeps each name in a list only once. The
 * counters stay null until set. While null they ignore counting and are left out of the JSON, as
 * Gson skips nulls by default. The orientation is not stored but is read from the name's prefix.
 */
package io.draveza.service.main.model;

import android.content.res.Configuration;

import com.google.gson.annotations.SerializedName;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One app view. The name is the key built by SessionWorker ("$PORTRAIT$" or "$LANDSCAPE$", the
 * title, then "$" and the fragment tag for a fragment screen), so the orientation is read from it.
 * Launch, quit and crash pseudo-screens have no action or capture count.
 */
public class Screen {
    private String key;
    private String title;
    private String name;
    private long duration;
    /**
     * Copy-on-write lists and a concurrent map let a reader iterate while another thread adds,
     * without a ConcurrentModificationException.
     */
    @SerializedName("next_screens")
    private List<String> nextScreens = new CopyOnWriteArrayList<>();
    @SerializedName("previous_screens")
    private List<String> previousScreens = new CopyOnWriteArrayList<>();
    /**
     * This stays null until setActionCount runs. Until then countAction does nothing.
     */
    @SerializedName("action_count")
    private Integer actionCount;
    @SerializedName("capture_count")
    private Integer captureCount;
    @SerializedName("views")
    private Map<String, ViewInfo> viewInfos = new ConcurrentHashMap<>();
    private boolean fragment;
    @SerializedName("fragment_tag")
    private String fragmentTag;
    @SerializedName("objects_collected")
    private boolean objectsCollected;

    public Screen(String title, String name) {
        this.title = title;
        this.name = name;
        // The key is the name and has no setter, so setTitle never changes the key that actions
        // refer to.
        this.key = name;
    }

    /**
     * Adds a screen name to a path list once.
     */
    public static void addPath(List<String> paths, String name) {
        // Keeps the order in which names first appear; for example, adding "B", "A", "B" gives [B,
        // A].
        if (!paths.contains(name)) {
            paths.add(name);
        }
    }

    public String getKey() {
        return key;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public String getFragmentName() {
        // This returns the same value as getName. The fragment's tag is held separately in
        // fragmentTag.
        return name;
    }

    public boolean isFragment() {
        return fragment;
    }

    public void setFragment(boolean fragment) {
        this.fragment = fragment;
    }

    public String getFragmentTag() {
        return fragmentTag;
    }

    public void setFragmentTag(String fragmentTag) {
        this.fragmentTag = fragmentTag;
    }

    public int getOrientation() {
        // Only names that start with "$LANDSCAPE$" count as landscape, so pseudo-screens and any
        // other name read as portrait.
        return name.startsWith("$LANDSCAPE$") ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    public List<String> getNextScreens() {
        return nextScreens;
    }

    public List<String> getPreviousScreens() {
        return previousScreens;
    }

    public Map<String, ViewInfo> getViewInfos() {
        return viewInfos;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    public void setActionCount(int actionCount) {
        this.actionCount = actionCount;
    }

    public void setCaptureCount(int captureCount) {
        this.captureCount = captureCount;
    }

    /**
     * Package-private, so only model classes such as ActionFactory count actions. It does nothing
     * while the count is null.
     */
    void countAction() {
        if (actionCount != null) {
            actionCount++;
        }
    }

    public void countCapture() {
        // This does nothing until setCaptureCount has given the counter a starting value.
        if (captureCount != null) {
            captureCount++;
        }
    }

    public boolean isObjectsCollected() {
        return objectsCollected;
    }

    public void setObjectsCollected(boolean objectsCollected) {
        this.objectsCollected = objectsCollected;
    }
}
