// Stand-in for the outside lib.json.core JsonConverter (no registry serves it): hands on to Gson.
package lib.json.core;

import com.google.gson.Gson;

public class JsonConverter {
    private final Gson gson = new Gson();

    public String toJson(Object src) {
        return gson.toJson(src);
    }

    public <T> T fromJson(String json, Class<T> classOfT) {
        return gson.fromJson(json, classOfT);
    }
}
