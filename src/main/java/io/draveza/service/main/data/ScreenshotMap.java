package io.draveza.service.main.data;

import java.util.HashMap;
import java.util.Map;

/**
 * A session request's screenshots, screen key to screenshot, copied when the request is built.
 */
public class ScreenshotMap extends HashMap<String, Screenshot> {
    public ScreenshotMap(Map<String, Screenshot> screenshots) {
        super(screenshots);
    }
}
