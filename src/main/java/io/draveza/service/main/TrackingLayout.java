package io.draveza.service.main;

import android.content.Context;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import io.draveza.service.main.model.ActionRecorder;

/**
 * An empty view laid over the window. It takes each gesture so that it sees all of it (a down
 * goes out as code 2, a fling or the start of a scroll as code 3), and hands every event on to
 * the root's children below it, so the app's views get their touches as before.
 */
public class TrackingLayout extends View {
    private final ViewGroup root;
    private final Handler handler;
    private final GestureDetector detector;
    private View target;
    private boolean scrolled;

    public TrackingLayout(Context context, ViewGroup root, Handler handler) {
        super(context);
        this.root = root;
        this.handler = handler;
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scrolled = false;
                send(2, new ActionRecorder(ActionRecorder.TOUCH_DOWN, e, e.getEventTime()));
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                send(3, new ActionRecorder(ActionRecorder.FLING, e2, e2.getEventTime()));
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (!scrolled) {
                    scrolled = true;
                    send(3, new ActionRecorder(ActionRecorder.SCROLL, e2, e2.getEventTime()));
                }
                return true;
            }
        });
    }

    // Handled on the caller's thread, as DravezaMain.dispatch does.
    private void send(int what, ActionRecorder recorder) {
        handler.handleMessage(handler.obtainMessage(what, recorder));
    }

    /**
     * A down goes to the children below from the top until one takes it; the rest of the gesture
     * goes to that one.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        detector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            target = null;
            for (int i = root.indexOfChild(this) - 1; i >= 0 && target == null; i--) {
                View child = root.getChildAt(i);
                if (child.getVisibility() == VISIBLE && forward(child, event)) {
                    target = child;
                }
            }
        } else if (target != null) {
            forward(target, event);
        }
        return true;
    }

    private boolean forward(View child, MotionEvent event) {
        float dx = getLeft() - child.getLeft();
        float dy = getTop() - child.getTop();
        event.offsetLocation(dx, dy);
        boolean handled = child.dispatchTouchEvent(event);
        event.offsetLocation(-dx, -dy);
        return handled;
    }
}
