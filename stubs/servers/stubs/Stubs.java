package stubs;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.icegreen.greenmail.configuration.GreenMailConfiguration;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import jakarta.mail.BodyPart;
import jakarta.mail.internet.ContentDisposition;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.util.ByteArrayDataSource;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Starts the stand-ins for the servers the app and the analytics library call (RestServer, MediaServer,
 * AnalyticsServer) and GreenMail as the SMTP server for MailSender (mail.smtp.host / mail.smtp.port, any login).
 * Host names reach them through the hosts file given as -Djdk.net.hosts.file.
 */
public final class Stubs {
    public static GreenMail mail;

    /** Starts all four once; later calls do nothing. */
    public static synchronized void start() throws Exception {
        if (mail != null) return;
        StreamContentHandlerFactory.install();
        RestServer.start();
        MediaServer.start();
        AnalyticsServer.start();
        GreenMail m = new GreenMail(new ServerSetup(Integer.parseInt(System.getProperty("mail.smtp.port", "3025")),
                System.getProperty("mail.smtp.host", "localhost"), ServerSetup.PROTOCOL_SMTP))
                .withConfiguration(GreenMailConfiguration.aConfig().withDisabledAuthentication());
        m.start();
        mail = m;
    }

    public static void main(String[] args) throws Exception {
        start();
    }

    /** An HTTPS server on the loopback port, its key pair from the keystore the JVM also trusts. */
    static HttpsServer https(int port) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(KeyStore.getInstance(new File(System.getProperty("javax.net.ssl.trustStore")), password), password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // sets the provider's TLS tables up now: under Robolectric, Conscrypt is put first later and breaks SunJSSE's set-up
        ssl.createSSLEngine();
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        return server;
    }

    interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    static void serve(HttpServer server, Handler handler) {
        server.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (Exception e) {
                e.printStackTrace();
                send(ex, 500, null, new byte[0]);
            } finally {
                ex.close();
            }
        });
        // each exchange on its own thread, as a real server would: a client that stalls holds up no other
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        if (type != null) ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        ex.getResponseBody().write(body);
    }

    static void json(HttpExchange ex, int code, JsonElement e) throws IOException {
        send(ex, code, "application/json", e.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** A JSON object of name, value pairs; a null value stays as null. */
    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) o.add((String) kv[i], new Gson().toJsonTree(kv[i + 1]));
        return o;
    }

    static String body(HttpExchange ex) throws IOException {
        return new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Parses application/x-www-form-urlencoded text (a body or a raw query). */
    static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s != null) for (String p : s.split("&")) {
            if (p.isEmpty()) continue;
            int i = p.indexOf('=');
            m.put(decode(i < 0 ? p : p.substring(0, i)), i < 0 ? "" : decode(p.substring(i + 1)));
        }
        return m;
    }

    static Map<String, String> query(HttpExchange ex) {
        return form(ex.getRequestURI().getRawQuery());
    }

    static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    static MimeMultipart multipart(HttpExchange ex) throws Exception {
        return new MimeMultipart(new ByteArrayDataSource(ex.getRequestBody().readAllBytes(),
                ex.getRequestHeaders().getFirst("Content-Type")));
    }

    /** The form field name of a multipart/form-data part. */
    static String name(BodyPart part) throws Exception {
        return new ContentDisposition(part.getHeader("Content-Disposition")[0]).getParameter("name");
    }
}
