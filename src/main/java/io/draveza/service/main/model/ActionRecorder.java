/*
 * Holds one touch or gesture: its type code, the MotionEvent and the event time, all fixed at
 * construction. ActionFactory.createGesture reads all three to build an action of that type, at
 * that time and at the event's raw position.
 */
package io.draveza.service.main.model;

import android.view.MotionEvent;

/**
 * A touch or gesture seen by TrackingLayout: type 7 touch down, 8 fling, 9 scroll.
 */
public class ActionRecorder {
    public static final int TOUCH_DOWN = 7;
    public static final int FLING = 8;
    public static final int SCROLL = 9;

    private final Integer type;
    private final MotionEvent motionEvent;
    private final long eventTime;

    public ActionRecorder(Integer type, MotionEvent motionEvent, long eventTime) {
        this.type = type;
        this.motionEvent = motionEvent;
        this.eventTime = eventTime;
    }

    public Integer getType() {
        return type;
    }

    public MotionEvent getMotionEvent() {
        return motionEvent;
    }

    public long getEventTime() {
        return eventTime;
    }
}
