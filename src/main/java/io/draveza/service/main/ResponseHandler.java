package io.draveza.service.main;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

import io.draveza.service.main.http.TextResponseHandler;

/**
 * A UTF-8 text handler whose body is parsed as a JSON object; a body that does not parse is a
 * failure.
 */
public abstract class ResponseHandler extends TextResponseHandler {

    public ResponseHandler() {
        super("UTF-8");
    }

    public abstract void onSuccess(int statusCode, Header[] headers, JSONObject response);

    @Override
    public void onSuccess(int statusCode, Header[] headers, String responseString) {
        JSONObject response;
        try {
            response = new JSONObject(responseString == null ? "" : responseString);
        } catch (JSONException e) {
            onFailure(statusCode, headers, responseString, e);
            return;
        }
        onSuccess(statusCode, headers, response);
    }
}
