package io.draveza.service.main;

import android.view.View;
import android.view.ViewGroup;

/**
 * Visits every view below a group, depth first; a child is one level deeper than its parent.
 */
public class ViewTraverser {

    public interface ViewVisitor {
        void onView(View view, int depth);
    }

    private final ViewVisitor visitor;

    private ViewTraverser(ViewVisitor visitor) {
        this.visitor = visitor;
    }

    public static ViewTraverser create(ViewVisitor visitor) {
        return new ViewTraverser(visitor);
    }

    public void traverse(ViewGroup group, int depth) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            visitor.onView(child, depth + 1);
            if (child instanceof ViewGroup) {
                traverse((ViewGroup) child, depth + 1);
            }
        }
    }
}
