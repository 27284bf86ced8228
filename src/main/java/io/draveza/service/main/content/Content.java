package io.draveza.service.main.content;

/**
 * A named content value reported by the app (setContent).
 */
public class Content {
    private final String name;
    private final String value;

    public Content(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
