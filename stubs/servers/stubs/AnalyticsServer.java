package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.MimeMultipart;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the session-analytics backend, HTTPS on port 443 for api.service.example and apis.partner.example
 * (the DravezaAPI and TDCAPI URL sets): opens sessions, stores what closes ("delete") and resends carry, stores
 * crashes. Its key is the "stubs" entry of the keystore named by javax.net.ssl.trustStore.
 */
public final class AnalyticsServer {
    public static final class Session {
        public final String uuid;
        /** Parameters of the open request (null until opened) and the id and access token it was given. */
        public volatile Map<String, String> open;
        public volatile String id, accessToken;
        /** Every action received ("delete", "resend"), in order, and the text parts of the last one. */
        public final List<String> actions = new CopyOnWriteArrayList<>();
        public volatile Map<String, String> params;
        /** online_session[app_view_activity] and online_session[app_view_flow] of the last action. */
        public volatile JsonArray appViews, flow;
        /** Screenshot PNGs by app view key. */
        public final Map<String, byte[]> screenshots = new ConcurrentHashMap<>();

        Session(String uuid) {
            this.uuid = uuid;
        }
    }

    /** Sessions in the order first seen, keyed by app_session[uuid]. */
    public static final List<Session> sessions = new CopyOnWriteArrayList<>();
    /** The parameters of each crash request. */
    public static final List<Map<String, String>> crashes = new CopyOnWriteArrayList<>();
    /** Set to answer the next crash request with 500, as a failing backend would. */
    public static volatile boolean failNextCrash;
    /** App view keys with a stored screenshot, by api key. */
    static final Map<String, Set<String>> screenshotKeys = new ConcurrentHashMap<>();
    static final AtomicInteger nextId = new AtomicInteger(1);

    public static Session session(String uuid) {
        return sessions.stream().filter(s -> s.uuid.equals(uuid)).findFirst().orElse(null);
    }

    static void start() throws Exception {
        Stubs.serve(Stubs.https(443), AnalyticsServer::handle);
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        if (!ex.getRequestMethod().equals("POST") || !path.matches("/v1/(analytics/)?enduser/(sessions|crashes)")) {
            Stubs.send(ex, 404, null, new byte[0]);
            return;
        }
        Map<String, String> params = new LinkedHashMap<>();
        Map<String, byte[]> shots = new LinkedHashMap<>();
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("multipart/")) {
            MimeMultipart mp = Stubs.multipart(ex);
            for (int i = 0; i < mp.getCount(); i++) {
                BodyPart part = mp.getBodyPart(i);
                byte[] data = part.getInputStream().readAllBytes();
                if (Stubs.name(part).equals("online_session[screenshots][]"))
                    shots.put(part.getFileName().replaceFirst("\\.png$", ""), data);
                else
                    params.put(Stubs.name(part), new String(data, StandardCharsets.UTF_8));
            }
        } else {
            params.putAll(Stubs.form(Stubs.body(ex)));
        }
        String projectKey = ex.getRequestHeaders().getFirst("TDCProjectKey");
        if (projectKey != null) params.put("TDCProjectKey", projectKey);

        if (path.endsWith("/crashes")) {
            if (failNextCrash) {
                failNextCrash = false;
                Stubs.send(ex, 500, null, new byte[0]);
                return;
            }
            crashes.add(params);
            Stubs.json(ex, 201, Stubs.obj("id", crashes.size()));
            return;
        }
        String uuid = params.getOrDefault("app_session[uuid]", UUID.randomUUID().toString());
        Session s = session(uuid);
        if (s == null) sessions.add(s = new Session(uuid));
        String action = params.get("online_session[action]");
        Set<String> held = screenshotKeys.computeIfAbsent(String.valueOf(params.get("app_session[api_key]")),
                k -> ConcurrentHashMap.newKeySet());
        if (action == null) {
            s.id = String.valueOf(nextId.getAndIncrement());
            s.accessToken = UUID.randomUUID().toString();
            s.open = params;
            Stubs.json(ex, 200, Stubs.obj("id", s.id, "access_token", s.accessToken, "transport_method", 1,
                    "enabled_screenshot", 1, "screenshot_exist_app_views", held));
            return;
        }
        if (params.containsKey("online_session[app_view_activity]"))
            s.appViews = JsonParser.parseString(params.get("online_session[app_view_activity]")).getAsJsonArray();
        if (params.containsKey("online_session[app_view_flow]"))
            s.flow = JsonParser.parseString(params.get("online_session[app_view_flow]")).getAsJsonArray();
        s.screenshots.putAll(shots);
        held.addAll(shots.keySet());
        s.params = params;
        s.actions.add(action);
        Stubs.json(ex, 200, Stubs.obj("id", s.id, "action", action));
    }
}
