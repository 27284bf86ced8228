/*
 * Pins down two request rules under Robolectric: which failures RetryHandler allows to be retried
 * and how often, and how TextResponseHandler turns body bytes and a charset name into text.
 */
package io.draveza.service.main.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.apache.http.NoHttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.ExecutionContext;
import org.apache.http.protocol.HttpContext;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.InterruptedIOException;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;

import javax.net.ssl.SSLException;

/** The rules the library's requests rest on: which failures are retried, and how a body is read. */
@RunWith(RobolectricTestRunner.class)
public class HttpRulesTest {

    @Test
    public void retriesRecoverableFailuresUpToTheLimit() {
        RetryHandler handler = new RetryHandler(2, 0);
        HttpContext context = new BasicHttpContext();
        // The context carries the request because the last check expects a context without one to
        // be refused.
        context.setAttribute(ExecutionContext.HTTP_REQUEST, new HttpPost("https://api.service.example/"));

        assertTrue(handler.retryRequest(new NoHttpResponseException("none"), 1, context));
        assertTrue(handler.retryRequest(new SocketException("reset"), 2, context));
        // Execution count 3 is above the first constructor argument, 2, so even a lost response is
        // refused.
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 3, context));
        // SSL and interrupted I/O failures are expected to be refused even on the first execution.
        assertFalse(handler.retryRequest(new SSLException("bad certificate"), 1, context));
        assertFalse(handler.retryRequest(new InterruptedIOException("timeout"), 1, context));
        assertFalse(handler.retryRequest(new NoHttpResponseException("none"), 1, new BasicHttpContext()));
    }

    @Test
    public void responseTextDropsOneByteOrderMark() {
        // The body starts with two byte order marks and the expected text keeps the second, so
        // only one is stripped.
        byte[] body = "\uFEFF\uFEFF{}".getBytes(StandardCharsets.UTF_8);
        assertEquals("\uFEFF{}", TextResponseHandler.getResponseString(body, "UTF-8"));
        // A null body or an unknown charset name is expected to give null rather than throw.
        assertNull(TextResponseHandler.getResponseString(null, "UTF-8"));
        assertNull(TextResponseHandler.getResponseString(body, "no-such-charset"));
    }
}
