// A stand-in of the app's news server (HTTP, routing, token check), for tests and the start command.
package com.caldelia.wisenewsapp.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class NewsServer {

    /** One request: the name's path segments, query, JSON body (or multipart fields) and session. */
    public static class Req {
        public List<String> segments;
        public Map<String, String> query = new HashMap<>();
        public JSONObject body = new JSONObject();
        public Map<String, Object> form = new HashMap<>();
        public Store.Session session;
        public String base;

        public String s(String key) {
            if (form.containsKey(key)) return String.valueOf(form.get(key));
            return body.isNull(key) ? "" : body.optString(key, "");
        }

        public String seg(int i) {
            return segments.size() > i ? segments.get(i) : "";
        }
    }

    /** An answer: JSON, or bytes with a content type and a status. */
    public static class Reply {
        final int status;
        final String type;
        final byte[] bytes;

        Reply(int status, String type, byte[] bytes) {
            this.status = status;
            this.type = type;
            this.bytes = bytes;
        }

        public static Reply png(byte[] bytes) {
            return bytes == null ? notFound() : new Reply(200, "image/png", bytes);
        }

        public static Reply html(String text) {
            return new Reply(200, "text/html; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
        }

        public static Reply notFound() {
            return new Reply(404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    public interface Handler {
        Object handle(Req req) throws Exception;
    }

    private static final Set<String> OPEN = new HashSet<>(Arrays.asList("login", "relogin", "logout", "help", "download", "web", "mclip", "post"));
    private final Map<String, Handler> routes = new HashMap<>();
    /** The endpoint names asked for, in order, for tests to read. */
    public final List<String> requests = java.util.Collections.synchronizedList(new java.util.ArrayList<>());
    private final HttpServer http;
    private final Store store;

    private NewsServer(int port, File dataDir) throws Exception {
        store = new Store(dataDir);
        AccountApi.register(this);
        FolderApi.register(this);
        DocumentApi.register(this);
        FilterApi.register(this);
        EditApi.register(this);
        FavouriteApi.register(this);
        DashboardApi.register(this);
        CloudApi.register(this);
        SnsLiteApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::serve);
        http.start();
    }

    public static NewsServer start(int port, File dataDir) throws Exception {
        return new NewsServer(port, dataDir);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public Store store() {
        return store;
    }

    public void stop() {
        http.stop(0);
    }

    void on(String name, Handler handler) {
        routes.put(name, handler);
    }

    private void serve(HttpExchange ex) {
        Reply reply;
        try {
            reply = dispatch(ex);
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", reply.type);
            ex.sendResponseHeaders(reply.status, reply.bytes.length);
            OutputStream out = ex.getResponseBody();
            out.write(reply.bytes);
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private Reply dispatch(HttpExchange ex) throws Exception {
        String path = ex.getRequestURI().getRawPath();
        String rest;
        if (path.startsWith("/api/v3/information/")) rest = path.substring(20);
        else if (path.startsWith("/api/sns/socialLite/")) rest = path.substring(20);
        else rest = path.substring(1);
        String[] parts = rest.split("/", -1);
        requests.add(parts[0]);
        Handler handler = routes.get(parts[0]);
        if (handler == null) return Reply.notFound();
        Req req = new Req();
        req.segments = new java.util.ArrayList<>();
        for (int i = 1; i < parts.length; i++) req.segments.add(URLDecoder.decode(parts[i], "UTF-8"));
        String rawQuery = ex.getRequestURI().getRawQuery();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) req.query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        String host = ex.getRequestHeaders().getFirst("Host");
        req.base = "http://" + (host == null ? "127.0.0.1:" + port() : host);
        byte[] raw = readAll(ex.getRequestBody());
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("multipart/")) req.form = CloudApi.multipart(type, raw);
        else if (raw.length > 0) req.body = new JSONObject(new String(raw, StandardCharsets.UTF_8));
        synchronized (store) {
            if (!OPEN.contains(parts[0])) {
                String token = req.query.containsKey("mobileToken") ? req.query.get("mobileToken") : req.s("mobileToken");
                req.session = store.session(token);
                if (req.session == null) {
                    return json(new JSONObject().put("returnCode", "E10001"));
                }
            }
            Object out = handler.handle(req);
            return out instanceof Reply ? (Reply) out : json((JSONObject) out);
        }
    }

    private static Reply json(JSONObject o) throws Exception {
        return new Reply(200, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8));
    }

    static byte[] readAll(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }

    /** Success reply with returnCode "50000". */
    static JSONObject ok() throws Exception {
        return new JSONObject().put("returnCode", "50000");
    }

    static JSONObject code(String returnCode) throws Exception {
        return new JSONObject().put("returnCode", returnCode);
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        NewsServer server = start(port, data);
        System.out.println("News stand-in server on http://127.0.0.1:" + server.port() + " (data " + data + ")");
    }
}
