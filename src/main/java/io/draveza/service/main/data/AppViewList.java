package io.draveza.service.main.data;

import java.util.ArrayList;
import java.util.Collection;

import io.draveza.service.main.model.Screen;

/**
 * A session request's app views, sent as a JSON array.
 */
public class AppViewList extends ArrayList<Screen> {
    public AppViewList(Collection<Screen> screens) {
        super(screens);
    }
}
