package io.draveza.service.main;

/**
 * Told by ActivityTracker when the last started activity has stopped.
 */
public interface SessionCallback {
    void onBackground();
}
