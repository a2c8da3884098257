// Stand-in for the app's remote servers: one loopback HTTP server (routed by original host and path) plus the quote stream.
package stubserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class StubServer {
    /** The request header that carries the host the app asked for (absent: the app's own service host) */
    public static final String HOST_HEADER = "X-Original-Host";
    public static final String SERVICE_HOST = "www.quotesapp.example";

    static StubServer instance;

    public final MarketData md;
    final HttpServer http;
    final QuoteStream stream;
    final Map<String, Route> routes = new LinkedHashMap<String, Route>();
    final Object lock = new Object();

    /** users by login ("type:uid") and by server id */
    final Map<String, String> users = new LinkedHashMap<String, String>();
    int nextUser = 17;

    /** The server id of the user a request names (userId, else type+uid; new ones are registered); null if it names none */
    String userId(Req r) {
        String id = r.p("userId"), uid = r.p("uid");
        if (id != null && id.length() > 0) {
            if (!users.containsValue(id)) users.put("id:" + id, id);
            return id;
        }
        if (uid == null || uid.length() == 0) return null;
        String key = r.p("type", "") + ":" + uid;
        if (!users.containsKey(key)) {
            while (users.containsValue("" + nextUser)) nextUser++;
            users.put(key, "" + nextUser++);
        }
        return users.get(key);
    }

    public interface Route { Res handle(Req r) throws Exception; }

    /** Starts the server in this class loader once; dataDir holds symbols.csv and the bars */
    public static synchronized StubServer start(File dataDir) throws Exception {
        if (instance == null) instance = new StubServer(dataDir);
        return instance;
    }

    StubServer(File dataDir) throws Exception {
        md = new MarketData(dataDir);
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 50);
        stream = new QuoteStream(new InetSocketAddress(lo, 0), md);
        stream.setReuseAddr(true);
        stream.setDaemon(true);
        stream.start();
        stream.waitStarted();
        new AppService(this, dataDir).register();
        new Tracker(this).register();
        new Paper(this).register();
        new Alerts(this).register();
        new Charts(this).register();
        new Broker(this).register();
        http.createContext("/", new com.sun.net.httpserver.HttpHandler() {
            public void handle(HttpExchange ex) { serve(ex); }
        });
        http.setExecutor(Executors.newCachedThreadPool(new java.util.concurrent.ThreadFactory() {
            public Thread newThread(Runnable r) { Thread t = new Thread(r, "stubserver-http"); t.setDaemon(true); return t; }
        }));
        Thread t = new Thread(http::start);  // the dispatcher thread inherits daemon from its starter: it mustn't keep the JVM alive
        t.setDaemon(true);
        t.start();
        t.join();
    }

    public int httpPort() { return http.getAddress().getPort(); }

    public int wsPort() { return stream.getPort(); }

    public String base() { return "http://127.0.0.1:" + httpPort(); }

    /** host "*" matches any host; a path ending in "/" matches every path under it */
    void route(String host, String path, Route r) { routes.put(host + " " + path, r); }

    Route find(String host, String path) {
        for (String h : new String[]{host, "*"}) {
            Route r = routes.get(h + " " + path);
            for (String p = path; r == null && p.lastIndexOf('/') >= 0; ) {
                p = p.substring(0, p.lastIndexOf('/'));
                r = routes.get(h + " " + p + "/");
            }
            if (r != null) return r;
        }
        return null;
    }

    void serve(HttpExchange ex) {
        Res res;
        try {
            Req r = new Req(ex);
            Route route = find(r.host, r.path);
            if (r.host.matches("[0-9.]+")) {
                System.err.println("stubserver: refused a call to the fixed address " + r.host + r.path);
                res = Res.status(404, "fixed IP addresses are not served");
            } else if (route == null) res = Res.status(404, "no route for " + r.host + r.path);
            else synchronized (lock) { res = route.handle(r); }
            if (res == null) res = Res.status(404, "not found: " + r.host + r.path);
        } catch (Exception e) {
            e.printStackTrace();
            res = Res.status(500, String.valueOf(e));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
            OutputStream os = ex.getResponseBody();
            os.write(res.body);
            os.close();
        } catch (Exception e) {
            ex.close();
        }
    }

    /** The app's config as served at usage?cmd=android; every URL points at this server */
    public JsonObject config() {
        JsonObject c = new JsonObject();
        c.addProperty("serviceBaseUrl", base());
        c.addProperty("chartService", base());
        c.addProperty("newsReaderUrl", base() + "/usage?cmd=m&u=");
        JsonArray ws = new JsonArray();
        ws.add("http://127.0.0.1:" + wsPort() + "/ws/v1");
        c.add("streamerServer", ws);
        c.addProperty("canUpgrade", false);
        c.addProperty("showInterstitial", false);
        return c;
    }

    public void stop() {
        http.stop(0);
        try { stream.stop(500); } catch (Exception e) { }
    }

    // ---- request / response -------------------------------------------------------------------------------------------

    /** One request: the original host, the path, and the parameters from the query, a form body, a JSON body and "data" */
    public static class Req {
        public final String host, path, method, body, rawQuery;
        /** true when the request came straight to the loopback address (no original host) */
        public final boolean direct;
        public final Map<String, String> params = new LinkedHashMap<String, String>();
        public JsonObject json;

        Req(HttpExchange ex) throws Exception {
            String h = ex.getRequestHeaders().getFirst(HOST_HEADER);
            host = h == null ? SERVICE_HOST : h.toLowerCase();
            direct = h == null;
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            rawQuery = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
            parseForm(rawQuery);
            InputStream in = ex.getRequestBody();
            ByteArrayOutputStream bo = new ByteArrayOutputStream();
            byte[] b = new byte[4096];
            for (int n; (n = in.read(b)) > 0; ) bo.write(b, 0, n);
            body = new String(bo.toByteArray(), StandardCharsets.UTF_8);
            String t = body.trim();
            if (t.startsWith("{")) json = JsonParser.parseString(t).getAsJsonObject();
            else if (t.length() > 0) parseForm(t);
            if (json == null && params.containsKey("data") && params.get("data").trim().startsWith("{"))
                json = JsonParser.parseString(params.get("data")).getAsJsonObject();
            if (json != null)
                for (Map.Entry<String, JsonElement> e : json.entrySet())
                    if (!params.containsKey(e.getKey()) && e.getValue().isJsonPrimitive()) params.put(e.getKey(), e.getValue().getAsString());
        }

        void parseForm(String q) throws Exception {
            if (q == null) return;
            for (String kv : q.split("&")) {
                int i = kv.indexOf('=');
                if (kv.length() == 0) continue;
                String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
                params.put(URLDecoder.decode(k, "UTF-8"), decode(v));
            }
        }

        static String decode(String v) {
            try {
                return URLDecoder.decode(v, "UTF-8");
            } catch (Exception e) {
                return v; // raw JSON with a literal '%' and no encoding
            }
        }

        public String p(String k) { return params.get(k); }

        public String p(String k, String def) { String v = params.get(k); return v == null ? def : v; }

        public String cmd() { return p("cmd", ""); }

    }

    public static class Res {
        int code = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<String, String>();

        Res(String type, byte[] body) { this.type = type; this.body = body; }

        public static Res json(JsonElement e) { return new Res("application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8)); }

        public static Res text(String s) { return new Res("text/plain; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        public static Res html(String s) { return new Res("text/html; charset=utf-8", s.getBytes(StandardCharsets.UTF_8)); }

        public static Res bytes(String type, byte[] b) { return new Res(type, b); }

        public static Res status(int code, String msg) { Res r = text(msg); r.code = code; return r; }

        public static Res redirect(String location) { Res r = text(""); r.code = 302; r.headers.put("Location", location); return r; }

        public static Res error(String msg) { JsonObject o = new JsonObject(); o.addProperty("error", msg); return json(o); }
    }

    static JsonObject obj(Object... kv) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < kv.length; i += 2) {
            Object v = kv[i + 1];
            if (v instanceof JsonElement) o.add((String) kv[i], (JsonElement) v);
            else if (v instanceof Number) o.addProperty((String) kv[i], (Number) v);
            else if (v instanceof Boolean) o.addProperty((String) kv[i], (Boolean) v);
            else if (v != null) o.addProperty((String) kv[i], v.toString());
        }
        return o;
    }

    static JsonArray arr(Iterable<?> items) {
        JsonArray a = new JsonArray();
        for (Object o : items) {
            if (o instanceof JsonElement) a.add((JsonElement) o);
            else a.add(String.valueOf(o));
        }
        return a;
    }
}
