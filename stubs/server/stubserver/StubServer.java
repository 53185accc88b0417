// Stand-in for the app's API server (the site behind the string resource api_url): JSON over HTTP on
// 127.0.0.1, state in memory. POST api.php?<section>=1[&...][&session=<token>] runs the body's flags (Api);
// GET serves the images it hands out, the APK of client.json, stopsida.php and the advert pages.
package stubserver;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import javax.imageio.ImageIO;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class StubServer {

    public static final int DEFAULT_PORT = 18089;
    private static StubServer shared;

    private final HttpServer http;
    private final ExecutorService executor;
    private Store store;

    /** The server of this JVM on the default port, started on the first call. */
    public static synchronized StubServer get() {
        if (shared == null) shared = start(DEFAULT_PORT);
        return shared;
    }

    public static StubServer start(int port) {
        try {
            return new StubServer(port);
        } catch (IOException e) {
            throw new RuntimeException("stubserver: cannot listen on 127.0.0.1:" + port, e);
        }
    }

    public static void main(String[] args) {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("stubserver listening on " + s.url());
    }

    private StubServer(int port) throws IOException {
        reset();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        executor = Executors.newFixedThreadPool(4, new ThreadFactory() {
            @Override public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "stubserver");
                t.setDaemon(true);
                return t;
            }
        });
        http.setExecutor(executor);
        http.createContext("/", new HttpHandler() {
            @Override public void handle(HttpExchange ex) throws IOException { serve(ex); }
        });
        http.start();
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
        synchronized (StubServer.class) {
            if (shared == this) shared = null;
        }
    }

    public int port() { return http.getAddress().getPort(); }

    /** The site root, e.g. "http://127.0.0.1:18089/". */
    public String url() { return "http://127.0.0.1:" + port() + "/"; }

    String absUrl(String path) { return path.contains("://") ? path : url() + path; }

    // --- Java API for tests

    /** Forgets everything: back to the seed users of users.json and the client version of client.json. */
    public synchronized void reset() {
        store = new Store();
        store.clientVersion = Json.str(Data.client, "version");
        store.forceUpdate = Json.num(Data.client, "force_update");
        for (JsonElement e : Data.users) {
            JsonObject o = e.getAsJsonObject();
            Store.User u = store.newUser(Json.str(o, "nick"), Json.str(o, "password"), Json.str(o, "email"),
                    Json.str(o, "birth_date"), Json.coords(o, "coords"));
            JsonObject fields = Json.object(o, "fields");
            if (fields != null)
                for (Map.Entry<String, JsonElement> f : fields.entrySet()) u.fields.put(f.getKey(), Json.GSON.toJson(f.getValue()));
        }
    }

    /** The state itself, to read (or change) directly; hold the server's lock while a request may run. */
    public Store store() { return store; }

    /** Every mail sent so far (activation codes, reminders, contact). */
    public synchronized List<Store.Mail> mails() { return new ArrayList<>(store.mails); }

    /** The activation code waiting for that nick, null once activated (or unknown). */
    public synchronized String activationCode(String nick) {
        Store.User u = store.byNick(nick);
        return u == null ? null : u.code;
    }

    /** An activated user, as if registered and activated; returns its id. lat/lng may be null. */
    public synchronized String addUser(String nick, String password, String email, Double lat, Double lng) {
        return store.newUser(nick, password, email, "1990-01-01", lat == null ? null : new Double[]{lat, lng}).id;
    }

    public synchronized String userId(String nick) {
        Store.User u = store.byNick(nick);
        return u == null ? null : u.id;
    }

    /** Makes a user a paying member (level > 0) until expire (unix seconds); level 0 makes him free again. */
    public synchronized void setMembership(String nick, int level, long expire) {
        Store.User u = store.byNick(nick);
        u.level = level;
        u.expire = expire;
    }

    /** The latest client version offered by __init (client.json's by default, the app's own "1.0"). */
    public synchronized void setClientVersion(String version, int forceUpdate) {
        store.clientVersion = version;
        store.forceUpdate = forceUpdate;
    }

    // --- HTTP

    private void serve(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath().substring(1);
            Map<String, String> query = query(ex.getRequestURI().getRawQuery());
            if (path.equals("api.php")) {
                JsonObject body;
                try {
                    body = Json.GSON.fromJson(new String(read(ex.getRequestBody()), StandardCharsets.UTF_8), JsonObject.class);
                } catch (Exception e) {
                    body = null;
                }
                List<String> sections = new ArrayList<>();
                for (String k : query.keySet()) if (k.startsWith("__")) sections.add(k);
                JsonObject reply;
                synchronized (this) {
                    reply = new Api(this, store, query.get("session"), body == null ? new JsonObject() : body).run(sections);
                }
                send(ex, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("img/")) {
                image(ex, path);
            } else if (path.equals(Json.str(Data.client, "url"))) {
                send(ex, 200, "application/vnd.android.package-archive", "PK\u0003\u0004stand-in apk".getBytes(StandardCharsets.ISO_8859_1));
            } else if (path.equals("stopsida.php")) {
                html(ex, "Stop SIDA", "<p>Usa siempre preservativo. La prueba del VIH es gratuita y confidencial: "
                        + "pregunta en tu centro de salud.</p>");
            } else if (path.equals("advert.php") && Data.advert(String.valueOf(query.get("id"))) != null) {
                JsonObject a = Data.advert(query.get("id"));
                html(ex, Json.str(a, "title"), "<p>" + Json.str(a, "subtitle") + "</p><p>@" + Json.str(a, "publisher") + "</p>");
            } else {
                send(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** Uploads (img/u<idx>.jpg|png) from memory; the placeholders handed out are drawn as solid PNGs. */
    private void image(HttpExchange ex, String path) throws IOException {
        Store.Image i = null;
        synchronized (this) {
            if (path.startsWith("img/u") && path.indexOf('.') > 0)
                i = store.images.get(path.substring(5, path.indexOf('.')));
        }
        if (i != null) {
            send(ex, 200, i.type.equals("png") ? "image/png" : "image/jpeg", i.bytes);
        } else if (Data.placeholders.contains(path)) {
            BufferedImage img = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
            int rgb = path.equals("img/none.png") ? 0x9e9e9e : (path.hashCode() & 0x7f7f7f) + 0x404040;
            for (int x = 0; x < 64; x++) for (int y = 0; y < 64; y++) img.setRGB(x, y, rgb);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(img, "png", png);
            send(ex, 200, "image/png", png.toByteArray());
        } else {
            send(ex, 404, "text/plain; charset=utf-8", "No encontrado".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void html(HttpExchange ex, String title, String content) throws IOException {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>"
                + title + "</h1>" + content + "</body></html>";
        send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    private static Map<String, String> query(String raw) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        if (raw != null)
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                if (eq < 0) q.put(URLDecoder.decode(kv, "UTF-8"), "");
                else q.put(URLDecoder.decode(kv.substring(0, eq), "UTF-8"), URLDecoder.decode(kv.substring(eq + 1), "UTF-8"));
            }
        return q;
    }
}
