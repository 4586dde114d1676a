// Stand-in for the app's own HTTP server (reward, menu, queue, push and status API), seeded from data.json, on localhost.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public final class BackendServer {

    private final HttpServer server;
    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Backend backend;

    private BackendServer(int port) throws IOException, JSONException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        String data = System.getProperty("backend.data", "stubs/backend/data.json");
        backend = new Backend(Paths.get(data), "http://localhost:" + server.getAddress().getPort());
        server.setExecutor(pool);
        server.createContext("/", this::handle);
    }

    public static BackendServer start(int port) {
        try {
            BackendServer s = new BackendServer(port);
            s.server.start();
            return s;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad backend data", e);
        }
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The last SMS PIN sent to this user (the stand-in's SMS gateway only prints it). */
    public String lastPin(String username) {
        synchronized (backend) {
            return backend.lastPin(username);
        }
    }

    /** Sends a message down the open channels of a device group (as the server's push would); returns how many. */
    public int push(String group, String message) {
        synchronized (backend) {
            try {
                return backend.push(group, message);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** The stack trace of the last crash report (POST /api/status) from this device. */
    public String lastReport(String deviceId) {
        synchronized (backend) {
            try {
                return backend.lastReport(deviceId);
            } catch (JSONException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public static void main(String[] args) {
        BackendServer s = start(Integer.getInteger("backend.port", 8089));
        System.out.println("backend listening on http://localhost:" + s.port());
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            respond(ex);
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private void respond(HttpExchange ex) throws IOException, JSONException {
        Reply reply;
        try {
            Req req = new Req(ex);
            Object out;
            synchronized (backend) {
                out = backend.route(req);
            }
            reply = out instanceof Reply ? (Reply) out : new Reply(200, out.toString());
        } catch (Backend.Fail f) {
            reply = new Reply(f.status, f.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
            reply = new Reply(e instanceof JSONException ? 400 : 500, String.valueOf(e.getMessage()));
        }
        // the app shows an error's body as its message: plain text
        if (reply.status >= 400) reply.type = "text/plain; charset=utf-8";
        byte[] body = reply.body;
        ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().add(k, v));
        ex.sendResponseHeaders(reply.status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
    }

    /** A reply other than a plain 200 JSON body. */
    static final class Reply {
        final int status;
        final byte[] body;
        String type = "application/json; charset=utf-8";
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String body) {
            this(status, body.getBytes(StandardCharsets.UTF_8));
        }

        Reply(int status, byte[] body) {
            this.status = status;
            this.body = body;
        }
    }

    /** One request: path, merged query/form/JSON parameters, JSON body and cookies. */
    static final class Req {
        final String method, path;
        final Map<String, String> p = new HashMap<>();
        final Map<String, String> cookies = new HashMap<>();
        JSONObject json;

        Req(HttpExchange ex) throws IOException, JSONException {
            method = ex.getRequestMethod().toUpperCase();
            path = ex.getRequestURI().getPath();
            form(ex.getRequestURI().getRawQuery());
            String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
            String body = read(ex.getRequestBody());
            if (body.trim().startsWith("{")) {
                json = new JSONObject(body);
                for (Iterator<String> it = json.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Object v = json.get(k);
                    if (!(v instanceof JSONObject) && !(v instanceof org.json.JSONArray)) p.putIfAbsent(k, String.valueOf(v));
                }
            } else if (type.toLowerCase().startsWith("multipart/form-data")) {
                multipart(body, type.substring(type.indexOf("boundary=") + 9).replace("\"", ""));
            } else {
                form(body);
            }
            String cookie = ex.getRequestHeaders().getFirst("Cookie");
            if (cookie != null) {
                for (String c : cookie.split(";")) {
                    int i = c.indexOf('=');
                    if (i > 0) cookies.put(c.substring(0, i).trim(), c.substring(i + 1).trim());
                }
            }
        }

        private static String read(InputStream in) throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return out.toString(StandardCharsets.UTF_8);
        }

        private void form(String raw) {
            if (raw == null || raw.isEmpty()) return;
            for (String pair : raw.split("&")) {
                int i = pair.indexOf('=');
                String k = i < 0 ? pair : pair.substring(0, i);
                String v = i < 0 ? "" : pair.substring(i + 1);
                if (!k.isEmpty()) p.put(decode(k), decode(v));
            }
        }

        private void multipart(String body, String boundary) {
            for (String part : body.split("--" + java.util.regex.Pattern.quote(boundary))) {
                int head = part.indexOf("\r\n\r\n");
                int name = part.indexOf("name=\"");
                if (head < 0 || name < 0 || name > head) continue;
                String key = part.substring(name + 6, part.indexOf('"', name + 6));
                String value = part.substring(head + 4);
                p.put(key, value.endsWith("\r\n") ? value.substring(0, value.length() - 2) : value);
            }
        }

        private static String decode(String s) {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        }

        boolean has(String k) {
            return p.get(k) != null;
        }

        String s(String k) {
            return p.get(k);
        }

        String s(String k, String def) {
            String v = p.get(k);
            return v == null ? def : v;
        }

        long l(String k) {
            try {
                return (long) Double.parseDouble(p.get(k));
            } catch (RuntimeException e) {
                return 0;
            }
        }

        Double d(String k) {
            try {
                return Double.valueOf(p.get(k));
            } catch (RuntimeException e) {
                return null;
            }
        }

        boolean b(String k) {
            String v = p.get(k);
            return "true".equalsIgnoreCase(v) || "1".equals(v);
        }
    }
}
