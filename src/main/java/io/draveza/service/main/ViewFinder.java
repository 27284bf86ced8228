/*
 * Runs a ViewTraverser from the given group at depth 0, using a collector that keeps each matching
 * view in visiting order. DravezaMain uses it to detect a YouTubePlayerView by the class name in
 * each view's string form.
 */
package io.draveza.service.main;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the views whose string form contains the given text.
 */
public final class ViewFinder {

    /**
     * The cast to T is unchecked, so a caller expecting a narrower T gets a ClassCastException
     * only when reading the list.
     */
    public static <T extends View> List<T> findViewsByText(ViewGroup viewGroup, String text) {
        final ViewCollector<T> collector = new ViewCollector<>(text);

        ViewTraverser.create(collector).traverse(viewGroup, 0);

        return collector.getViews();
    }

    private static class ViewCollector<T extends View> implements ViewTraverser.ViewVisitor {
        private final List<T> views;
        private String text;

        private ViewCollector(String text) {
            this.text = text;
            this.views = new ArrayList<>();
        }

        public List<T> getViews() {
            return views;
        }

        @Override
        public void onView(View view, int depth) {
            // Uses a plain substring match on toString, so any view whose string form includes the
            // text matches.
            if(view.toString().contains(text)) {
                this.views.add((T) view);
            }
        }
    }
}
