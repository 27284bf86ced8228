package io.draveza.service.main.http;

import android.util.Log;

import java.io.UnsupportedEncodingException;

import org.apache.http.Header;

/**
 * Processes response, returning its body as string.
 */
public abstract class TextResponseHandler extends RequestCallback {

    /**
     * The charset given here decodes every body passed to the byte-array callbacks.
     */
    public TextResponseHandler(String httpCharsetName) {
        super();
        setCharset(httpCharsetName);
    }

    /**
     * Creates a string from the response entity, with respect to the response
     * http charset name
     *
     * @param responseBody   the body of HTTP response from server
     * @param httpCharsetName the declared charset of the response
     * @return string or null if decoding response failed
     */
    public static String getResponseString(byte[] responseBody, String httpCharsetName) {
        try {
            // A null body yields null without decoding. A UTF-8 body starting with bytes EF BB BF
            // decodes to a leading BOM character, which the next line strips; only one is removed.
            String responseString = responseBody == null ? null : new String(responseBody, httpCharsetName);
            // Remove a leading BOM (Byte Order Mark) char
            return responseString != null && responseString.startsWith("\uFEFF") ? responseString.substring(1) : responseString;
        } catch (UnsupportedEncodingException e) {
            // An unknown charset name is logged and reported as null, the same as a missing body,
            // so subclasses cannot tell the two apart.
            Log.e("TextHttpResponseHandler", "Encoding response into string failed", e);
            return null;
        }
    }

    /**
     * Called when the request succeeded
     *
     * @param statusCode http response status code
     * @param headers    response headers if any
     * @param responseString  the response body, in this class, always string
     */
    abstract public void onSuccess(int statusCode, Header[] headers, String responseString);

    /**
     * Called when the request failed
     *
     * @param statusCode       http response status code
     * @param headers          response headers if any
     * @param responseString        the response body, in this class, always string
     * @param throwable the underlying cause of the failure
     */
    abstract public void onFailure(int statusCode, Header[] headers, String responseString, Throwable throwable);

    @Override
    public void onSuccess(int statusCode, Header[] headers, byte[] binaryData) {
        // Bridges the byte-array callback to the string one. responseString is null when the body
        // is null or the charset is unsupported.
        onSuccess(statusCode, headers, getResponseString(binaryData, getCharset()));
    }

    @Override
    public void onFailure(int statusCode, Header[] headers, byte[] binaryData, Throwable error) {
        // Same decoding as onSuccess; the throwable is passed through unchanged.
        onFailure(statusCode, headers, getResponseString(binaryData, getCharset()), error);
    }
}
