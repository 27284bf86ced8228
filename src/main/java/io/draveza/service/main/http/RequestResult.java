package io.draveza.service.main.http;

import java.util.concurrent.Future;

/**
 * A sent request; a blocking client has finished it already and holds no future.
 */
public class RequestResult {
    private final Future<?> future;

    public RequestResult(Future<?> future) {
        this.future = future;
    }
}
