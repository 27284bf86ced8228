package io.draveza.service.main.data;

import java.io.IOException;
import java.io.Reader;

import io.draveza.service.main.CoreManager;

/**
 * A session request's file part: the reader's whole text, read and closed when made.
 */
public class FileEntity {
    private final String text;

    public FileEntity(Reader reader) {
        StringBuilder sb = new StringBuilder();
        try (Reader r = reader) {
            char[] buffer = new char[4096];
            for (int n; (n = r.read(buffer)) > 0; ) {
                sb.append(buffer, 0, n);
            }
        } catch (IOException e) {
            CoreManager.logError("FileEntity", "read", "basic", e);
        }
        text = sb.toString();
    }

    public String getText() {
        return text;
    }
}
