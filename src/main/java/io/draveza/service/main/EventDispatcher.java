/*
 * Sends tracking requests through one shared synchronous HTTP client, which is created when the
 * class loads. Each send or post configures that client for the given key, marks the request as
 * tracking, and forwards url, request and callback to the client's matching method.
 */
package io.draveza.service.main;

import io.draveza.service.main.http.BaseHttpClient;
import io.draveza.service.main.http.Request;
import io.draveza.service.main.http.RequestCallback;
import io.draveza.service.main.http.SyncHttpClient;
import io.draveza.service.main.key.IDravezaAPI;
import io.draveza.service.main.key.TDCAPI;

/*
 * 서버에 전달할 모든 이벤트들의 출발지점
 * */

public class EventDispatcher {
    /**
     * One client serves every call, so each setting made by prepareTracker is applied to this same
     * object.
     */
    private static SyncHttpClient tracker;

    static {
        tracker = new SyncHttpClient();
    }

    /**
     * Adds the project-key header only for TDC keys, then passes 0 and 2000 to setRetryAndTimeout
     * on every call.
     */
    private static BaseHttpClient prepareTracker(IDravezaAPI dravezaAPI) {
        if (dravezaAPI instanceof TDCAPI) {
            tracker.addHeader(TDCAPI.HTTP_HEADER_TDCPROJECTKEY, ((TDCAPI) dravezaAPI).getTDCProjectKey());
        }
        if (tracker != null) {
            tracker.setRetryAndTimeout(0, 2000);
        }
        return tracker;
    }

    public static void send(String url, Request request, IDravezaAPI dravezaAPI, RequestCallback callback) {
        BaseHttpClient client = prepareTracker(dravezaAPI);
        request.setTracking(true);
        if (client != null) {
            client.send(url, request, callback);
        }
    }

    public static void post(String url, Request request, IDravezaAPI dravezaAPI, RequestCallback callback) {
        // Same steps as send, except the request goes through the client's post method.
        BaseHttpClient client = prepareTracker(dravezaAPI);
        request.setTracking(true);
        if (client != null) {
            client.post(url, request, callback);
        }
    }
}
