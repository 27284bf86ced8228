package io.draveza.service.main.model;

import com.google.gson.annotations.SerializedName;

/**
 * A view of a screen: its resource name, class, visible size and position.
 */
public class ViewInfo {
    private String name;
    @SerializedName("class_name")
    private String className;
    private int width, height, y, x;

    public ViewInfo(String name, String className, int width, int height, int y, int x) {
        this.name = name;
        this.className = className;
        this.width = width;
        this.height = height;
        this.y = y;
        this.x = x;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
