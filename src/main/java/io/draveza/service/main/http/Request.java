/*
 * Collects what one request sends and turns it into an HTTP entity. Text values go into an ordered
 * map and every other kind of value becomes a ready-made form part. createFormEntity encodes only
 * the map. createMultipartEntity writes the map's entries first and then the parts, in the order
 * they were added. Both build methods are package-private, so BaseHttpClient calls them when it
 * sends the request.
 */
package io.draveza.service.main.http;

import org.apache.http.Consts;
import org.apache.http.HttpEntity;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.FormBodyPart;
import org.apache.http.entity.mime.FormBodyPartBuilder;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.message.BasicNameValuePair;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import io.draveza.service.main.data.AppViewList;
import io.draveza.service.main.data.FileEntity;
import io.draveza.service.main.data.Screenshot;
import io.draveza.service.main.data.ScreenshotMap;

import com.google.gson.Gson;

/**
 * Text parameters (a null value is left out) and the parts of a session request. send takes only
 * the text parameters as a form; post sends all as multipart.
 */
public class Request {
    /**
     * Insertion order is kept, so fields go out in the order they were put. Putting a key again
     * replaces its value but keeps the key's first position.
     */
    private final Map<String, String> params = new LinkedHashMap<>();
    /**
     * Part names may repeat, as the screenshot parts all named key + "[]" do.
     */
    private final List<FormBodyPart> parts = new ArrayList<>();
    private boolean tracking;

    public void put(String key, String value) {
        // A null leaves the key untouched, so an earlier value for the same key stays.
        if (value != null) {
            params.put(key, value);
        }
    }

    public void put(String key, int value) {
        // Always stored, so 0 is sent as "0".
        params.put(key, String.valueOf(value));
    }

    public void put(String key, AppViewList appViews) {
        // Gson writes the list as JSON text, sent as one application/json part.
        addPart(key, new StringBody(new Gson().toJson(appViews), ContentType.APPLICATION_JSON));
    }

    public void put(String key, FileEntity file, String contentType) {
        // The charset is added to the given type; for example, "text/plain" becomes "text/plain;
        // charset=UTF-8".
        addPart(key, new StringBody(file.getText(), ContentType.create(contentType, Consts.UTF_8)));
    }

    /**
     * One image/png part per screenshot, all named key + "[]", each file named after its screen key.
     */
    public void put(String key, ScreenshotMap screenshots) {
        for (Map.Entry<String, Screenshot> e : screenshots.entrySet()) {
            // With key "shots" and screen key "Home", the part is named "shots[]" with file name
            // "Home.png". An empty map adds no part.
            addPart(key + "[]", new FileBody(e.getValue().getFile(), ContentType.create("image/png"), e.getKey() + ".png"));
        }
    }

    private void addPart(String name, ContentBody body) {
        parts.add(FormBodyPartBuilder.create(name, body).build());
    }

    /**
     * Marks a request of the analytics tracker.
     */
    public void setTracking(boolean tracking) {
        this.tracking = tracking;
    }

    /**
     * Parts are left out here, so anything given as a part is lost when the request goes out as a
     * form.
     */
    HttpEntity createFormEntity() {
        List<NameValuePair> pairs = new ArrayList<>();
        for (Map.Entry<String, String> e : params.entrySet()) {
            pairs.add(new BasicNameValuePair(e.getKey(), e.getValue()));
        }
        return new UrlEncodedFormEntity(pairs, Consts.UTF_8);
    }

    HttpEntity createMultipartEntity() {
        // The UTF-8 charset covers part headers such as non-ASCII field and file names.
        MultipartEntityBuilder builder = MultipartEntityBuilder.create().setCharset(Consts.UTF_8);
        ContentType text = ContentType.create("text/plain", Consts.UTF_8);
        for (Map.Entry<String, String> e : params.entrySet()) {
            builder.addTextBody(e.getKey(), e.getValue(), text);
        }
        for (FormBodyPart part : parts) {
            builder.addPart(part);
        }
        return builder.build();
    }
}
