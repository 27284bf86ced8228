package io.draveza.service.main.model;

import android.graphics.Point;
import android.view.MotionEvent;

import com.google.gson.annotations.SerializedName;

/**
 * One action of a session's flow, made by the create methods. Types: 1 screen enter,
 * 2 background, 3 content, 7 touch, and a gesture has its recorder's type (8 fling, 9 scroll).
 * The screen is its key; fields an action does not have are left out of its JSON.
 */
public class ActionFactory {
    private int type;
    private long time;
    private String screen;
    private Integer index;
    private Float x, y;
    private String view;
    private String label;
    @SerializedName("offset_x")
    private Integer offsetX;
    @SerializedName("offset_y")
    private Integer offsetY;
    private String name;
    private String content;

    private ActionFactory(int type, long time, Screen screen) {
        this.type = type;
        this.time = time;
        this.screen = screen.getKey();
    }

    public static ActionFactory createScreenEnter(long time, Screen screen) {
        return new ActionFactory(1, time, screen);
    }

    public static ActionFactory createBackground(long time, Screen screen) {
        return new ActionFactory(2, time, screen);
    }

    public static ActionFactory createContent(long time, Screen screen, String name, String content) {
        ActionFactory action = new ActionFactory(3, time, screen);
        action.name = name;
        action.content = content;
        return action;
    }

    /**
     * A touch at the event's screen position; index is the touch's number in this run.
     */
    public static ActionFactory createTouch(long time, int index, Screen screen, MotionEvent event) {
        ActionFactory action = new ActionFactory(ActionRecorder.TOUCH_DOWN, time, screen);
        action.index = index;
        action.x = event.getRawX();
        action.y = event.getRawY();
        screen.countAction();
        return action;
    }

    public static ActionFactory createViewTouch(long time, int index, Screen screen, MotionEvent event, String view) {
        ActionFactory action = createTouch(time, index, screen, event);
        action.view = view;
        return action;
    }

    public static ActionFactory createScrollTouch(long time, int index, Screen screen, MotionEvent event, String view, Point offset) {
        ActionFactory action = createViewTouch(time, index, screen, event, view);
        action.offsetX = offset.x;
        action.offsetY = offset.y;
        return action;
    }

    public static ActionFactory createLabeledTouch(long time, int index, Screen screen, MotionEvent event, String view, String label) {
        ActionFactory action = createViewTouch(time, index, screen, event, view);
        action.label = label;
        return action;
    }

    public static ActionFactory createGesture(Screen screen, ActionRecorder recorder) {
        ActionFactory action = new ActionFactory(recorder.getType(), recorder.getEventTime(), screen);
        action.x = recorder.getMotionEvent().getRawX();
        action.y = recorder.getMotionEvent().getRawY();
        screen.countAction();
        return action;
    }
}
