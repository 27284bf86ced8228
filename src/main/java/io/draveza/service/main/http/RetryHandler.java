/*
 * Decides whether a failed HTTP request is attempted again, as the retry hook for an Apache
 * HttpClient. The static sets sort exception types, matching subclasses too. retryRequest checks
 * the attempt count first, then the two sets, then whether the context still holds the request. It
 * then either blocks for the delay or prints the trace before answering.
 */
package io.draveza.service.main.http;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashSet;

import javax.net.ssl.SSLException;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.HttpRequestRetryHandler;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;

class RetryHandler implements HttpRequestRetryHandler {

    /**
     * Matched with isInstance, so subclasses such as ConnectException, a SocketException, also
     * count as retriable.
     */
    private static final HashSet<Class<?>> retriableExceptions;

    /**
     * SocketTimeoutException extends InterruptedIOException, so timeouts land here and are not
     * retried.
     */
    private static final HashSet<Class<?>> nonRetriableExceptions;

    static {
        retriableExceptions = new HashSet<>();
        nonRetriableExceptions = new HashSet<>();
        retriableExceptions.add(NoHttpResponseException.class);
        retriableExceptions.add(UnknownHostException.class);
        retriableExceptions.add(SocketException.class);
        nonRetriableExceptions.add(InterruptedIOException.class);
        nonRetriableExceptions.add(SSLException.class);
    }

    /**
     * Largest executionCount still allowed a retry; with 3, attempts 1 to 3 may retry and attempt
     * 4 gives up.
     */
    private final int maxRetries;
    /**
     * Milliseconds, passed to SystemClock.sleep.
     */
    private final int retryDelay;

    public RetryHandler(final int maxRetries, final int retryDelay) {
        super();
        this.maxRetries = maxRetries;
        this.retryDelay = retryDelay;
    }

    /**
     * Walks the whole set, because the exact class rarely matches and only an instanceof test
     * catches subclasses.
     */
    protected boolean containsInstanceOf(HashSet<Class<?>> list, final Throwable error) {
        for (Class<?> exceptionClass : list) {
            if (exceptionClass.isInstance(error)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean retryRequest(final IOException exception, final int executionCount, final HttpContext context) {
        boolean retry = true;
        // The retriable set is checked before the non-retriable one. An exception in neither set
        // keeps retry at its default of true, so unknown IOExceptions are retried.
        if (executionCount > maxRetries) {
            // Do not retry if over max retry count
            retry = false;
        } else if (containsInstanceOf(retriableExceptions, exception)) {
            // immediately retry if error is not go away
        } else if (containsInstanceOf(nonRetriableExceptions, exception)) {
            // immediately cancel retry if the error can't be recovered
            retry = false;
        }
        if (retry) {
            // without the request in the context there is nothing to retry
            final HttpUriRequest request = (HttpUriRequest) context.getAttribute(ExecutionContext.HTTP_REQUEST);
            if (request == null) {
                return false;
            }
        }

        // The sleep blocks the calling thread before true is returned, which spaces out the
        // client's next attempt.
        if (retry) {
            SystemClock.sleep(retryDelay);
        } else {
            exception.printStackTrace();
        }
        return retry;
    }

}
