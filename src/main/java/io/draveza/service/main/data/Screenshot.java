package io.draveza.service.main.data;

import java.io.File;

/**
 * A screen's saved image file. A completed one (an explicit capture) is never replaced.
 */
public class Screenshot {
    private String path;
    private boolean completed;

    public Screenshot(String path, boolean completed) {
        this.path = path;
        this.completed = completed;
    }

    public File getFile() {
        return new File(path);
    }

    public boolean isCompleted() {
        return completed;
    }
}
