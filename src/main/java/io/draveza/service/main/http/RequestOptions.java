package io.draveza.service.main.http;

/**
 * What a send task needs besides the request: its callback, and whether it runs on the caller's
 * thread.
 */
public class RequestOptions {
    private final RequestCallback callback;
    private boolean sync;

    public RequestOptions(RequestCallback callback) {
        this.callback = callback;
    }

    public RequestCallback getCallback() {
        return callback;
    }

    public void setSync(boolean sync) {
        this.sync = sync;
    }
}
