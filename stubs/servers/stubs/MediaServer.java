package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the media host and the click tracker on port 80 (media.example, media-host.example,
 * tracker.example): serves the images uploaded to RestServer, records clicks, answers the /r/ redirect.
 */
public final class MediaServer {
    /** The form parameters (url, key) of each POST /url_clicked/. */
    public static final List<Map<String, String>> clicks = new CopyOnWriteArrayList<>();

    static void start() throws Exception {
        Stubs.serve(HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0), MediaServer::handle);
    }

    static void handle(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = Stubs.query(ex);
        if (path.startsWith("/media/screenshot_image/") && ex.getRequestMethod().equals("GET")) {
            RestServer.Image img = RestServer.images.get(path.substring("/media/screenshot_image/".length()));
            if (img != null) {
                Stubs.send(ex, 200, URLConnection.guessContentTypeFromName(path), img.data());
                return;
            }
        } else if (path.equals("/url_clicked/") && ex.getRequestMethod().equals("POST")) {
            Map<String, String> click = Stubs.form(Stubs.body(ex));
            clicks.add(click);
            Stubs.json(ex, 201, Stubs.obj("url", click.get("url")));
            return;
        } else if (path.equals("/r/") && query.containsKey("l")) {
            ex.getResponseHeaders().set("Location", query.get("l"));
            Stubs.send(ex, 302, null, new byte[0]);
            return;
        }
        Stubs.send(ex, 404, null, new byte[0]);
    }
}
