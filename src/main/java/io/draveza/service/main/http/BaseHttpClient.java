package io.draveza.service.main.http;

import android.content.Context;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.PoolingClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * POSTs requests with one shared client; https uses the JVM's default trust. How a request is run
 * is up to sendRequest, which subclasses give.
 */
public abstract class BaseHttpClient {
    private final DefaultHttpClient httpClient;
    private final HttpContext httpContext = new BasicHttpContext();
    private final Map<String, String> headers = new LinkedHashMap<>();

    /**
     * fixNoHttpResponseException is not used: https always keeps the default certificate checks.
     */
    public BaseHttpClient(boolean fixNoHttpResponseException, int httpPort, int httpsPort) {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", httpPort, PlainSocketFactory.getSocketFactory()));
        // android-all carries its own org.apache.http.conn.ssl.SSLSocketFactory, which only the
        // SocketFactory constructor takes.
        registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), httpsPort));
        httpClient = new DefaultHttpClient(new PoolingClientConnectionManager(registry));
    }

    /**
     * Sent on every request; a second value for a name replaces the first.
     */
    public void addHeader(String name, String value) {
        headers.put(name, value);
    }

    /**
     * retries failed attempts with a pause of timeout ms, and timeout ms for connecting and reading.
     */
    public void setRetryAndTimeout(int retries, int timeout) {
        httpClient.setHttpRequestRetryHandler(new RetryHandler(retries, timeout));
        HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
        HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
    }

    /**
     * The request's text parameters as an application/x-www-form-urlencoded (UTF-8) body.
     */
    public RequestResult send(String url, Request request, RequestCallback callback) {
        HttpPost post = new HttpPost(url);
        post.setEntity(request.createFormEntity());
        return execute(post, callback);
    }

    /**
     * The whole request as a multipart/form-data body.
     */
    public RequestResult post(String url, Request request, RequestCallback callback) {
        HttpPost post = new HttpPost(url);
        post.setEntity(request.createMultipartEntity());
        return execute(post, callback);
    }

    private RequestResult execute(HttpPost post, RequestCallback callback) {
        for (Map.Entry<String, String> h : headers.entrySet()) {
            post.addHeader(h.getKey(), h.getValue());
        }
        // The entity gives the content type.
        return sendRequest(httpClient, httpContext, post, null, new RequestOptions(callback), null);
    }

    protected abstract RequestResult sendRequest(DefaultHttpClient client, HttpContext httpContext,
            HttpUriRequest uriRequest, String contentType, RequestOptions requestOptions, Context context);

    /**
     * Runs the request and tells the options' callback: onSuccess for 2xx, else onFailure with
     * the status and body, or status 0 when an IOException left no response.
     */
    protected Runnable createSendTask(final DefaultHttpClient client, final HttpContext httpContext,
            final HttpUriRequest uriRequest, String contentType, final RequestOptions requestOptions, Context context) {
        return new Runnable() {
            @Override
            public void run() {
                RequestCallback callback = requestOptions.getCallback();
                int status;
                HttpResponse response;
                byte[] body;
                try {
                    response = client.execute(uriRequest, httpContext);
                    status = response.getStatusLine().getStatusCode();
                    body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
                } catch (IOException e) {
                    callback.onFailure(0, null, null, e);
                    return;
                }
                if (status >= 200 && status < 300) {
                    callback.onSuccess(status, response.getAllHeaders(), body);
                } else {
                    callback.onFailure(status, response.getAllHeaders(), body,
                            new HttpResponseException(status, response.getStatusLine().getReasonPhrase()));
                }
            }
        };
    }
}
