package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the app's REST server, HTTPS at api.example:7014 and api-host.example:7014: users, token login
 * ("Authorization: Token t"), each user's articles and uploaded screenshot images, all in memory.
 */
public final class RestServer {
    public static final class User {
        public final int id;
        public final String username, email, password;

        User(int id, String username, String email, String password) {
            this.id = id;
            this.username = username;
            this.email = email;
            this.password = password;
        }
    }

    public record Image(int id, byte[] data) {
    }

    public static final List<User> users = new CopyOnWriteArrayList<>();
    /** Every stored article, each with its "id" and "user_id". */
    public static final List<JsonObject> articles = new CopyOnWriteArrayList<>();
    /** Uploaded images by "{user_id}/{filename}", also served by MediaServer. */
    public static final Map<String, Image> images = new ConcurrentHashMap<>();
    static final Map<String, User> tokens = new ConcurrentHashMap<>();
    static final AtomicInteger nextArticleId = new AtomicInteger(1), nextImageId = new AtomicInteger(1);

    static void start() throws Exception {
        Stubs.serve(Stubs.https(7014), RestServer::handle);
    }

    public static List<JsonObject> articlesOf(int userId) {
        return articles.stream().filter(a -> a.get("user_id").getAsInt() == userId).toList();
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = Stubs.query(ex);
        switch (ex.getRequestMethod() + " " + path) {
            case "POST /user/rest_api/users" -> {
                Map<String, String> f = Stubs.form(Stubs.body(ex));
                String name = f.get("username"), email = f.get("email");
                if (users.stream().anyMatch(u -> u.username.equals(name) || u.email.equals(email))) {
                    Stubs.json(ex, 400, Stubs.obj("detail", "This username or email is already taken."));
                    return;
                }
                User u = new User(users.size() + 1, name, email, f.get("password"));
                users.add(u);
                Stubs.json(ex, 201, Stubs.obj("id", u.id, "username", u.username, "email", u.email));
                return;
            }
            case "GET /user/rest_api/users/username_check", "GET /user/rest_api/users/email_check" -> {
                boolean byName = path.endsWith("username_check");
                String v = q.get(byName ? "username" : "email");
                User u = users.stream().filter(x -> (byName ? x.username : x.email).equals(v)).findFirst().orElse(null);
                Stubs.json(ex, 200, Stubs.obj("id", u == null ? null : u.id));
                return;
            }
            case "POST /user/rest_api/users/login" -> {
                Map<String, String> f = Stubs.form(Stubs.body(ex));
                String name = f.get("username");
                User u = users.stream().filter(x -> (x.username.equals(name) || x.email.equals(name))
                        && x.password.equals(f.get("password"))).findFirst().orElse(null);
                if (u == null) {
                    Stubs.json(ex, 400, Stubs.obj("detail", "Unable to log in with provided credentials."));
                    return;
                }
                String token = UUID.randomUUID().toString().replace("-", "");
                tokens.put(token, u);
                Stubs.json(ex, 200, Stubs.obj("token", token, "user_id", u.id));
                return;
            }
        }

        String auth = ex.getRequestHeaders().getFirst("Authorization");
        User u = auth != null && auth.startsWith("Token ") ? tokens.get(auth.substring(6)) : null;
        if (u == null) {
            Stubs.json(ex, 401, Stubs.obj("detail", "Authentication credentials were not provided."));
            return;
        }
        if (ex.getRequestMethod().equals("DELETE") && path.startsWith("/article/rest_api/articles/")) {
            String id = path.substring(path.lastIndexOf('/') + 1);
            JsonObject a = articlesOf(u.id).stream().filter(x -> x.get("id").getAsString().equals(id)).findFirst().orElse(null);
            if (a != null) {
                articles.remove(a);
                Stubs.send(ex, 204, null, new byte[0]);
                return;
            }
        }
        switch (ex.getRequestMethod() + " " + path) {
            case "GET /user/rest_api/users/me" ->
                    Stubs.json(ex, 200, Stubs.obj("id", u.id, "username", u.username, "email", u.email));
            case "GET /article/rest_api/articles" -> Stubs.json(ex, 200, new Gson().toJsonTree(articlesOf(u.id)));
            case "POST /article/rest_api/articles" ->
                    Stubs.json(ex, 201, store(u, JsonParser.parseString(Stubs.body(ex)).getAsJsonObject()));
            case "POST /article/rest_api/articles/create_multiple" -> {
                JsonArray stored = new JsonArray();
                for (JsonElement a : JsonParser.parseString(Stubs.body(ex)).getAsJsonArray())
                    stored.add(store(u, a.getAsJsonObject()));
                Stubs.json(ex, 201, stored);
            }
            case "GET /article/rest_api/articles/notsynced_list" -> {
                int last = Integer.parseInt(q.get("last_synced_article_id"));
                Stubs.json(ex, 200, Stubs.obj("results",
                        articlesOf(u.id).stream().filter(a -> a.get("id").getAsInt() > last).toList()));
            }
            case "POST /article/rest_api/screenshot_images/upload_image" -> {
                MimeMultipart mp = Stubs.multipart(ex);
                for (int i = 0; i < mp.getCount(); i++) {
                    BodyPart part = mp.getBodyPart(i);
                    if (!"image".equals(Stubs.name(part))) continue;
                    Image img = new Image(nextImageId.getAndIncrement(), part.getInputStream().readAllBytes());
                    images.put(u.id + "/" + part.getFileName(), img);
                    Stubs.json(ex, 201, Stubs.obj("id", img.id(), "image", mediaUrl(u, part.getFileName())));
                    return;
                }
                Stubs.json(ex, 400, Stubs.obj("image", List.of("No file was submitted.")));
            }
            default -> Stubs.json(ex, 404, Stubs.obj("detail", "Not found."));
        }
    }

    static String mediaUrl(User u, String filename) {
        return "http://media.example/media/screenshot_image/" + u.id + "/" + filename;
    }

    /** Gives the article a new id and its user; fields it lacks are filled, the image ones from the user's upload of its image_name. */
    static JsonObject store(User u, JsonObject a) {
        a.addProperty("id", nextArticleId.getAndIncrement());
        a.addProperty("user_id", u.id);
        fill(a, "image_name", "");
        Image img = images.get(u.id + "/" + a.get("image_name").getAsString());
        fill(a, "image_url", img == null ? "" : mediaUrl(u, a.get("image_name").getAsString()));
        fill(a, "screenshot_image_id", img == null ? 0 : img.id());
        for (String k : List.of("title", "url", "content", "category_id")) fill(a, k, "");
        articles.add(a);
        return a;
    }

    static void fill(JsonObject a, String key, Object value) {
        if (!a.has(key) || a.get(key).isJsonNull()) a.add(key, new Gson().toJsonTree(value));
    }
}
