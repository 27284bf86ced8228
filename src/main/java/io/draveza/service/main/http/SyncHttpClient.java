/*
 * Sends a request on the caller's own thread. It builds the same send task as the base client and
 * runs it directly, so the call returns only after the response callbacks have fired.
 */
package io.draveza.service.main.http;

import android.content.Context;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.HttpContext;

public class SyncHttpClient extends BaseHttpClient {

    public SyncHttpClient() {
        super(false, 80, 443);
    }

    @Override
    protected RequestResult  sendRequest(final DefaultHttpClient client, final HttpContext httpContext,
                              final HttpUriRequest uriRequest, final String contentType, RequestOptions requestOptions, final Context context) {
        if (contentType != null) {
            uriRequest.addHeader("Content-Type", contentType);
        }
        // The sync flag must be set before the task is created, so that the task sees it.
        requestOptions.setSync(true);
        createSendTask(client, httpContext, uriRequest, contentType, requestOptions, context).run();
        // The work is already done, so the result wraps null.
        return new RequestResult(null);
    }
}
