/*
 * Stand-in for the NOVA server (https://nova-tv.example, NovaApi.ORIGIN) and its sister hosts
 * nova.example, media.example and updates.example. It makes a self-signed certificate with the
 * JDK's keytool, answers TLS on 127.0.0.1:443 and routes each "METHOD path" to one small handler.
 * Every answer is computed from the request and the in-memory state (State, loaded from seed/).
 * Areas register their routes: SignIn (area 1), Library (public library), Billing (area 8),
 * Browse and Curation (areas 2-3), Playback (area 4), Live (area 5), Media (streams and files),
 * Updates (updates.example) and Reports (area 12), Party (area 13), Remote (area 14, the phone
 * remote).
 * A route may also be a path prefix (prefix()), and a reply may stream its body (Reply.stream).
 */
package tv.nova.stub;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

public final class NovaServer {
    public static final String PASS = "nova-stub", COOKIE = "nova_private_session";
    static final File DIR = new File("target/stub");
    static final Pattern SESSION = Pattern.compile("(?:^|[;,]\\s*)" + COOKIE + "=([^;\\s,]+)");

    /** One endpoint: takes the request, returns the reply, or throws Fail for an error reply. */
    public interface Handler { Reply handle(Req r) throws Exception; }

    /** The routing table, keyed "METHOD path" (e.g. "GET /api/state"). */
    static final Map<String, Handler> ROUTES = new HashMap<>();
    /** Prefix routes, keyed "METHOD /prefix/" (e.g. "GET /api/stream/"). */
    static final Map<String, Handler> PREFIXES = new HashMap<>();
    private static HttpsServer server;

    public static void route(String method, String path, Handler h) { ROUTES.put(method + " " + path, h); }

    /** Routes every path that starts with prefix. */
    public static void prefix(String method, String prefix, Handler h) { PREFIXES.put(method + " " + prefix, h); }

    public static synchronized void start() throws Exception {
        if (server != null) return;
        System.setProperty("java.awt.headless", "true");
        // Robolectric later puts Conscrypt first among the JVM's providers: the JDK's TLS classes
        // must initialise before that (createSSLEngine below), with the JDK's own, and key exchange
        // must avoid x25519 (Conscrypt's XDH generator refuses the JDK's parameters), or every
        // handshake fails.
        if (System.getProperty("jdk.tls.namedGroups") == null) System.setProperty("jdk.tls.namedGroups", "secp256r1,secp384r1");
        DIR.mkdirs();
        File keys = new File(DIR, "server.p12"), pem = new File(DIR, "nova.pem"), trust = new File(DIR, "trust.p12");
        if (!keys.exists() || !trust.exists() || !pem.exists()) {
            keys.delete(); trust.delete(); pem.delete();
            keytool("-genkeypair", "-alias", "nova", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=nova-tv.example", "-ext",
                    "SAN=dns:nova-tv.example,dns:nova.example,dns:media.example,dns:updates.example,ip:127.0.0.1",
                    "-keystore", keys.getPath(), "-storetype", "PKCS12", "-storepass", PASS, "-keypass", PASS);
            keytool("-exportcert", "-rfc", "-alias", "nova", "-keystore", keys.getPath(), "-storetype", "PKCS12",
                    "-storepass", PASS, "-file", pem.getPath());
            keytool("-importcert", "-noprompt", "-alias", "nova", "-file", pem.getPath(), "-keystore", trust.getPath(),
                    "-storetype", "PKCS12", "-storepass", PASS);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keys)) { store.load(in, PASS.toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, PASS.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        tls.createSSLEngine();
        State.load();
        routes();
        HttpsServer s;
        try { s = HttpsServer.create(new InetSocketAddress(System.getProperty("nova.stub.address", "127.0.0.1"), Integer.getInteger("nova.stub.port", 443)), 64); }
        catch (BindException e) { System.out.println("[nova-stub] 127.0.0.1:443 is taken; using the server already there"); server = null; return; }
        s.setHttpsConfigurator(new HttpsConfigurator(tls));
        s.setExecutor(Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "nova-stub"); t.setDaemon(true); return t; }));
        s.createContext("/", NovaServer::exchange);
        s.start();
        server = s;
        System.out.println("[nova-stub] serving https://nova-tv.example on 127.0.0.1:443");
    }

    public static void main(String[] args) throws Exception { start(); new CountDownLatch(1).await(); }

    static void keytool(String... args) throws Exception {
        List<String> cmd = new java.util.ArrayList<>(List.of(System.getProperty("java.home") + "/bin/keytool"));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
    }

    static void routes() {
        ROUTES.clear(); PREFIXES.clear();
        route("POST", "/stub/clock", r -> { long advance = Long.parseLong(r.q("advance", "0"));
            if (advance < 0) throw new Fail(400, "The clock only moves forward.");
            State.offset += advance;
            return Reply.json(json("now", State.now(), "offset", State.offset)); });
        route("GET", "/stub/outbox", r -> { String code = State.outbox.get(r.q("email", "").toLowerCase());
            if (code == null) throw new Fail(404, "No mail for that address.");
            return Reply.json(json("code", code)); });
        SignIn.routes(); Library.routes(); Billing.routes();
        Browse.routes(); Curation.routes(); Playback.routes(); Live.routes(); Media.routes();
        Sports.routes(); Creators.routes(); Lounge.routes(); Household.routes(); Party.routes();
        Updates.routes(); Reports.routes(); Remote.routes();
    }

    static void exchange(HttpExchange x) {
        Reply reply;
        String method = x.getRequestMethod(), path = x.getRequestURI().getRawPath();
        try {
            Req r = new Req(x);
            Handler h = handler(method, path);
            if (h == null && method.equals("HEAD")) h = handler("GET", path);
            if (h == null) throw ROUTES.keySet().stream().anyMatch(k -> k.endsWith(" " + path)) ? new Fail(405, "Method not allowed") : new Fail(404, "Not found");
            synchronized (State.class) { reply = h.handle(r); }
        } catch (Fail f) {
            reply = Reply.json(f.status, f.body != null ? f.body : json("error", f.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
            reply = Reply.json(500, json("error", "NOVA stand-in failed: " + e));
        }
        System.out.println("[nova-stub] " + method + " " + path + " " + reply.status);
        try {
            x.getResponseHeaders().putAll(reply.headers);
            x.getResponseHeaders().set("Content-Type", reply.type);
            x.getResponseHeaders().set("Cache-Control", "no-store");
            boolean empty = method.equals("HEAD") || reply.status == 204 || reply.status == 304;
            if (reply.stream != null) {
                x.sendResponseHeaders(reply.status, empty ? -1 : reply.length);
                if (!empty) reply.stream.write(x.getResponseBody());
            } else {
                x.sendResponseHeaders(reply.status, empty || reply.body.length == 0 ? -1 : reply.body.length);
                if (!empty) x.getResponseBody().write(reply.body);
            }
        } catch (Exception ignored) {
        } finally { x.close(); }
    }

    /** The exact route for "METHOD path", else the longest matching prefix route, else null. */
    static Handler handler(String method, String path) {
        Handler h = ROUTES.get(method + " " + path);
        String best = null;
        for (String k : PREFIXES.keySet()) if (h == null && (method + " " + path).startsWith(k) && (best == null || k.length() > best.length())) best = k;
        return h != null ? h : best == null ? null : PREFIXES.get(best);
    }

    /** A parsed request: query, JSON body (POST), form fields, the session's account. */
    public static final class Req {
        public final String method, path, host, raw; public final Map<String, String> query, form;
        public final JSONObject body; public final String session; final HttpExchange x;
        Req(HttpExchange x) throws Exception {
            this.x = x; method = x.getRequestMethod(); path = x.getRequestURI().getRawPath();
            host = String.valueOf(x.getRequestHeaders().getFirst("Host")).replaceFirst(":\\d+$", "");
            query = decode(x.getRequestURI().getRawQuery());
            raw = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
            form = type.startsWith("application/x-www-form-urlencoded") ? decode(raw) : Map.of();
            JSONObject b = new JSONObject();
            if (!raw.isBlank() && !type.startsWith("application/x-www-form-urlencoded")) {
                try { b = new JSONObject(raw); } catch (Exception e) { throw new Fail(400, "Invalid request."); }
            }
            body = b;
            String cookie = String.join("; ", x.getRequestHeaders().getOrDefault("Cookie", List.of()));
            Matcher m = SESSION.matcher(cookie);
            session = m.find() ? m.group(1) : null;
        }
        public String q(String key, String fallback) { return query.getOrDefault(key, fallback); }
        public String header(String name) { return x.getRequestHeaders().getFirst(name); }
        /** The signed-in account, or null. */
        public JSONObject account() {
            JSONObject info = session == null ? null : State.signIns.get(session);
            try { if (info != null && info.optString("device").isEmpty()) info.put("device", String.valueOf(header("User-Agent"))); } catch (Exception ignored) {}
            return State.account(session);
        }
        /** The signed-in account, else a 401. */
        public JSONObject signedIn() throws Fail {
            JSONObject a = account(); if (a == null) throw new Fail(401, "Sign in to NOVA first."); return a;
        }
    }

    /** A body written after the handler returns, outside the State lock (chunked; ends when it returns or the client goes). */
    public interface Stream { void write(OutputStream out) throws Exception; }

    /** A reply: status, content type, body or stream (with its length, or 0: chunked), extra headers (Set-Cookie). */
    public static final class Reply {
        public int status = 200; public String type; public byte[] body; public Stream stream; public long length;
        public final Map<String, List<String>> headers = new LinkedHashMap<>();
        public static Reply json(JSONObject o) { return json(200, o); }
        public static Reply json(int status, JSONObject o) { return bytes(status, "application/json; charset=utf-8", o.toString().getBytes(StandardCharsets.UTF_8)); }
        public static Reply html(int status, String html) { return bytes(status, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8)); }
        public static Reply bytes(int status, String type, byte[] body) { Reply r = new Reply(); r.status = status; r.type = type; r.body = body; return r; }
        public static Reply stream(int status, String type, Stream s) { Reply r = bytes(status, type, new byte[0]); r.stream = s; return r; }
        public Reply header(String name, String value) { headers.put(name, List.of(value)); return this; }
        /** Starts a new session for the account and sets its cookie. */
        public Reply signIn(JSONObject account) {
            headers.put("Set-Cookie", List.of(COOKIE + "=" + State.newSession(account) + "; Path=/; Secure; HttpOnly")); return this;
        }
    }

    /** An error reply: status and {error: message}, or a given body. */
    public static final class Fail extends Exception {
        final int status; final JSONObject body;
        public Fail(int status, String message) { super(message); this.status = status; this.body = null; }
        public Fail(int status, JSONObject body) { super(body.optString("error")); this.status = status; this.body = body; }
    }

    // ---- helpers ----

    static Map<String, String> decode(String raw) {
        Map<String, String> m = new LinkedHashMap<>();
        if (raw == null || raw.isEmpty()) return m;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('='); String k = i < 0 ? pair : pair.substring(0, i), v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** A JSON object from key, value pairs. */
    public static JSONObject json(Object... kv) {
        try { JSONObject o = new JSONObject(); for (int i = 0; i < kv.length; i += 2) o.put((String) kv[i], kv[i + 1] == null ? JSONObject.NULL : kv[i + 1]); return o; }
        catch (Exception e) { throw new IllegalArgumentException(e); }
    }

    public static byte[] png(BufferedImage image) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream(); ImageIO.write(image, "png", out); return out.toByteArray();
    }

    /** A data:image/png;base64 URI of a QR code of text. */
    public static String qr(String text) throws Exception {
        BitMatrix m = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
        BufferedImage img = new BufferedImage(m.getWidth(), m.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
        for (int y = 0; y < m.getHeight(); y++) for (int x = 0; x < m.getWidth(); x++) img.setRGB(x, y, m.get(x, y) ? 0xff000000 : 0xffffffff);
        return "data:image/png;base64," + Base64.getEncoder().encodeToString(png(img));
    }

    static String escape(String s) { return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;"); }
}
