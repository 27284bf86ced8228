package io.draveza.service.main.http;

import org.apache.http.Header;

/**
 * Receives a request's outcome: onSuccess for a 2xx status, onFailure otherwise (status 0 and no
 * headers when there was no response).
 */
public abstract class RequestCallback {
    private String charset = "UTF-8";

    public String getCharset() {
        return charset;
    }

    public void setCharset(String charset) {
        this.charset = charset;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, byte[] responseBody);

    public abstract void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error);
}
