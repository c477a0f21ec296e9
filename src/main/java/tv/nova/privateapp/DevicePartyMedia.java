/*
 * Lets one device share a provider file or an MPEG-TS live channel with other screens on the same
 * private network: the host fetches the source through a media3 DataSource and serves it over a
 * pinned TLS socket, and receivers read it back through the nested Receiver. For files, serve asks
 * block for 1 MiB pieces, which are read from the origin one at a time under the object's monitor
 * and kept in a small least-recently-used cache. For live channels, a single worker fills a shared
 * ring buffer that every screen reads from its own position under liveLock. Every request and
 * every piece of a running transfer is checked against HMAC tokens signed with a random per-party
 * key, using the party code, member expiries and host clock offset that update installs. Origin
 * reads wait until allowOrigin or close releases the latch, and close stops all threads and
 * completes stopped once its cleanup thread has run.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509TrustManager;
import javax.security.auth.x500.X500Principal;

import org.json.JSONObject;

/**
 * Owns the listening socket, its thread pools and the shared cache and ring, so one instance is
 * one sharing session, and callers must close it to free the port and the origin.
 */
final class DevicePartyMedia implements AutoCloseable {
    /**
     * Cache unit and range granularity for file sharing: 1,048,576 bytes, so at most MAX_BLOCKS of
     * these, 16 MiB in all, are held.
     */
    static final int BLOCK = 1 << 20;
    /**
     * Live window kept for late joiners: 2,097,152 bytes, which is 32 of the 64 KiB reads made by
     * the live worker.
     */
    static final int REPLAY = 2 * BLOCK;
    static final int MAX_BLOCKS = 16;

    /**
     * Factory for a fresh DataSource, so each block fetch and the live stream get their own reader
     * that close can abort.
     */
    interface Origin { DataSource create(); }

    static final class Receiver extends BaseDataSource {
        final Supplier<JSONObject> endpoint;
        final boolean fixture;
        Uri uri;
        HttpsURLConnection connection;
        InputStream input;
        /**
         * Bytes still expected from the open response; -1 means the length is unknown and the
         * stream runs until the server ends it.
         */
        long remaining;
        /**
         * Set only after transferStarted, so close reports transferEnded exactly once per
         * successful open.
         */
        boolean opened;

        Receiver(Supplier<JSONObject> endpoint) { this(endpoint, false); }
        Receiver(Supplier<JSONObject> endpoint, boolean fixture) {
            super(true);
            this.endpoint = endpoint;
            this.fixture = fixture;
        }

        /**
         * Validates the link before any network use, checks that the requested URI is the one the
         * descriptor implies, then issues a GET with an optional Range header and derives how many
         * bytes to expect from the status and Content-Length.
         */
        @Override public long open(DataSpec spec) throws IOException {
            transferInitializing(spec);
            var endpoint = this.endpoint.get();
            if (endpoint == null) throw new IOException("Host unavailable");
            var host = endpoint.optString("host");
            var pinned = endpoint.optString("pin");
            var credential = endpoint.optString("authorization");
            var port = endpoint.optInt("port");
            if ((!privateAddress(host) && !(fixture && host.equals("127.0.0.1"))) || port < 1024 || port > 65_535
                    || !pinned.matches("[a-f0-9]{64}") || credential.length() > 1024 || credential.isEmpty())
                throw new IOException("Invalid device link");
            try {
                var url = new URL("https", host, port, "/media");
                uri = Uri.parse(url.toString());
                // Rejects a player request for any other address, so a DataSpec cannot redirect
                // the bearer token elsewhere.
                if (!spec.uri.equals(uri)) throw new IOException("Unexpected device address");
                // Trusts only the host certificate whose SHA-256 matches the shared pin.
                var trust = new X509TrustManager() {
                    // The receiver never accepts client certificates, so this path always fails.
                    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException { throw new CertificateException(); }
                    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
                        try {
                            // Compares the lowercase hex SHA-256 of the leaf certificate with the
                            // pin using MessageDigest.isEqual, a comparison whose time does not
                            // depend on where the bytes differ; an empty chain fails outright.
                            if (chain.length == 0 || !MessageDigest.isEqual(pinned.getBytes(StandardCharsets.US_ASCII),
                                    hex(MessageDigest.getInstance("SHA-256").digest(chain[0].getEncoded())).getBytes(StandardCharsets.US_ASCII)))
                                throw new CertificateException("Host identity changed");
                        } catch (GeneralSecurityException error) { throw new CertificateException(error); }
                    }
                    public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
                };
                var context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { trust }, null);
                connection = (HttpsURLConnection) url.openConnection();
                connection.setSSLSocketFactory(context.getSocketFactory());
                // Certificate names are not used here: the pin fixes identity, and this only
                // requires that the session name match the IP we dialed.
                connection.setHostnameVerifier((name, session) -> name.equals(host));
                // Redirects are refused so the Authorization header is sent only to the pinned
                // host.
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(10_000);
                connection.setReadTimeout(20_000);
                connection.setRequestProperty("Authorization", "Bearer " + credential);
                connection.setRequestProperty("Accept-Encoding", "identity");
                // Position 1000 with length 500 sends "bytes=1000-1499"; position 1000 with no
                // length sends "bytes=1000-"; position 0 with no length sends no Range header.
                if (spec.position > 0 || spec.length != C.LENGTH_UNSET)
                    connection.setRequestProperty("Range", "bytes=" + spec.position + "-" + (spec.length == C.LENGTH_UNSET ? "" : spec.position + spec.length - 1));
                var status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK && status != HttpURLConnection.HTTP_PARTIAL)
                    throw new IOException(status == 403 ? "Party access ended" : "Host unavailable (" + status + ")");
                // A 200 after a seek would replay from byte zero, so any non-zero position must
                // get 206.
                if (spec.position > 0 && status != HttpURLConnection.HTTP_PARTIAL) throw new IOException("Host cannot seek");
                input = connection.getInputStream();
                var length = connection.getContentLengthLong();
                // Content-Length 5000 with spec.length 500 gives 500; an unknown Content-Length
                // (-1) falls back to spec.length; with both unknown, remaining becomes -1.
                if (spec.length != C.LENGTH_UNSET) length = length >= 0 ? Math.min(spec.length, length) : spec.length;
                remaining = length < 0 ? -1 : length;
                opened = true;
                transferStarted(spec);
                return remaining;
            } catch (Exception error) {
                // Releases the half-open connection before rethrowing, wrapping non-IO failures
                // such as TLS setup errors in an IOException for the player.
                close();
                throw error instanceof IOException direct ? direct : new IOException("Unable to connect directly to host", error);
            }
        }

        /**
         * Zero-byte requests return 0 and an exhausted known length reports end of input without
         * touching the stream.
         */
        @Override public int read(byte[] buffer, int offset, int bytes) throws IOException {
            if (bytes == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            var input = this.input;
            if (input == null) throw new IOException("Host disconnected");
            // Never asks for more than the remaining byte count, so a server sending extra data
            // cannot overrun the declared length.
            var limit = remaining == -1 ? bytes : (int) Math.min(bytes, remaining);
            int read = input.read(buffer, offset, limit);
            if (read < 0) {
                // A stream that ends while a known length is still owed counts as a dropped host,
                // not a normal end.
                if (remaining > 0) throw new EOFException("Host disconnected");
                return C.RESULT_END_OF_INPUT;
            }
            if (remaining != -1) remaining -= read;
            bytesTransferred(read);
            return read;
        }

        @Override public Map<String, List<String>> getResponseHeaders() {
            return connection == null ? Collections.emptyMap() : connection.getHeaderFields();
        }
        @Override public Uri getUri() { return uri; }
        /**
         * Clears the fields in finally so a failing input.close still disconnects and still
         * reports the transfer's end.
         */
        @Override public void close() throws IOException {
            try { if (input != null) input.close(); }
            finally {
                input = null;
                if (connection != null) connection.disconnect();
                connection = null;
                uri = null;
                if (opened) { opened = false; transferEnded(); }
            }
        }
    }

    /**
     * Read without locks by every loop; once set it is never cleared.
     */
    volatile boolean closed;

    /**
     * Signals shutdown immediately, then releases the latch and wakes live readers, so blocked
     * threads see closed and exit.
     */
    @Override public void close() {
        if (closed) return;
        closed = true;
        // Releases any thread in awaitOrigin, which then sees closed and throws instead of waiting
        // out the 25-second timeout.
        originReleased.countDown();
        try { listener.close(); } catch (IOException ignored) {}
        acceptor.shutdownNow();
        clients.shutdownNow();
        liveWorker.shutdownNow();
        synchronized (liveLock) { liveLock.notifyAll(); }
        // Socket and origin teardown can block, so it runs on a daemon thread; stopped completes
        // in finally even if teardown throws.
        var cleanup = new Thread(() -> {
            try {
                for (var socket : sockets) try { socket.close(); } catch (IOException ignored) {}
                var source = activeOrigin;
                if (source instanceof DirectSource direct) direct.abort();
                else if (source != null) try { source.close(); } catch (IOException ignored) {}
                // Taking the monitor waits for any block fetch in progress to finish before the
                // cache is emptied.
                synchronized (this) { cache.clear(); }
            } finally { stopped.complete(null); }
        }, "NOVA-device-party-close");
        cleanup.setDaemon(true);
        cleanup.start();
    }

    final String host;
    final String key;
    final String pin;
    final String source;
    final String format;
    final String container;
    final boolean live;
    final SSLServerSocket listener;
    final Origin origin;
    volatile DataSource activeOrigin;
    /**
     * One thread accepts connections; liveWorker runs the single live reader.
     */
    final ExecutorService acceptor = Executors.newSingleThreadExecutor();
    final ExecutorService liveWorker = Executors.newSingleThreadExecutor();
    /**
     * Up to 16 concurrent screens; with a SynchronousQueue and no core threads, a seventeenth
     * connection is rejected and its socket closed right away.
     */
    final ThreadPoolExecutor clients = new ThreadPoolExecutor(0, 16, 20, TimeUnit.SECONDS, new SynchronousQueue<>());
    /**
     * Tracks open client sockets so close can break their blocking reads and writes.
     */
    final Set<Socket> sockets = ConcurrentHashMap.newKeySet();
    volatile String code = "";
    /**
     * Added to the local clock by now so token expiries are compared in server time.
     */
    volatile long clockOffset;
    /**
     * Member id to access expiry in server milliseconds; update replaces the whole map, so readers
     * always see one complete snapshot.
     */
    volatile Map<String, Long> members = Collections.emptyMap();
    /**
     * Source size in bytes, -1 until the first block fetch reads it from Content-Range; read and
     * written under the object's monitor.
     */
    long total = -1;
    /**
     * Access-ordered, so the first key is always the least recently used block.
     */
    final LinkedHashMap<Long, byte[]> cache = new LinkedHashMap<>(64, .75f, true);
    /**
     * Live chunks in order; ringBase is the absolute offset of the first chunk and ringEnd the
     * offset just past the last, all guarded by liveLock.
     */
    final ArrayDeque<byte[]> ring = new ArrayDeque<>();
    final Object liveLock = new Object();
    /**
     * Starts at one, so origin reads wait until allowOrigin or close counts it down.
     */
    final CountDownLatch originReleased = new CountDownLatch(1);
    final CompletableFuture<Void> stopped = new CompletableFuture<>();
    long ringBase;
    long ringEnd;
    boolean liveStarted;
    IOException liveError;

    /**
     * Uses the real provider reader and the device's current LAN address.
     */
    DevicePartyMedia(Context context, JSONObject descriptor, boolean live) throws Exception {
        this(context, descriptor, live, DirectSource::new, lanAddress(context));
    }

    /**
     * Validates the descriptor, creates a random 64-hex-character party key, makes or reuses the
     * keystore signing key, and starts accepting TLS connections on an ephemeral port.
     */
    DevicePartyMedia(Context context, JSONObject descriptor, boolean live, Origin origin, String host) throws Exception {
        if (!"direct".equals(descriptor.optString("delivery")) || descriptor.optString("directUrl").isEmpty())
            throw new IOException("Device sharing needs a direct provider source.");
        source = DirectSource.address(descriptor.getString("directUrl")).toString();
        format = descriptor.optString("format", "unknown");
        container = descriptor.isNull("container") ? "" : descriptor.optString("container", "");
        // Rejects HLS playlists, and for live sessions any format other than MPEG-TS, because both
        // paths copy raw bytes rather than playlists.
        if ("hls".equals(format) || source.toLowerCase(Locale.ROOT).contains(".m3u8") || (live && !"mpegts".equals(format)))
            throw new IOException("Choose a MPEG-TS live channel or a movie/episode file for device sharing.");
        this.origin = origin;
        this.live = live;
        this.host = host;
        var entropy = new byte[32];
        new SecureRandom().nextBytes(entropy);
        key = hex(entropy);
        var keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // The key pair is created only once and then reused, so the certificate, and with it the
        // pin, stays the same across sessions.
        if (!keyStore.containsAlias("nova-device-party-tls-ec-v2")) {
            var generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
            generator.initialize(new KeyGenParameterSpec.Builder("nova-device-party-tls-ec-v2", KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
                    .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                    .setDigests(KeyProperties.DIGEST_NONE, KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA384)
                    .setCertificateSubject(new X500Principal("CN=NOVA Device Party"))
                    .setCertificateSerialNumber(BigInteger.ONE)
                    .setCertificateNotBefore(new Date(0L))
                    .setCertificateNotAfter(new Date(4_102_444_800_000L))
                    .build());
            generator.generateKeyPair();
        }
        // Receivers pin the SHA-256 of this self-signed certificate.
        pin = hex(MessageDigest.getInstance("SHA-256").digest(keyStore.getCertificate("nova-device-party-tls-ec-v2").getEncoded()));
        var privateKey = (PrivateKey) keyStore.getKey("nova-device-party-tls-ec-v2", null);
        var chain = keyStore.getCertificateChain("nova-device-party-tls-ec-v2");
        var certificates = new X509Certificate[chain.length];
        for (var i = 0; i < certificates.length; i++) certificates[i] = (X509Certificate) chain[i];
        // Offers the keystore alias only for EC handshakes and never acts as a client, so the
        // server always presents this one certificate chain.
        var manager = new X509ExtendedKeyManager() {
            public String[] getClientAliases(String keyType, Principal[] issuers) { return null; }
            public String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket) { return null; }
            public String[] getServerAliases(String keyType, Principal[] issuers) { return keyType.equals("EC") ? new String[] { "nova-device-party-tls-ec-v2" } : null; }
            public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) { return keyType.equals("EC") ? "nova-device-party-tls-ec-v2" : null; }
            public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine) { return keyType.equals("EC") ? "nova-device-party-tls-ec-v2" : null; }
            public X509Certificate[] getCertificateChain(String alias) { return "nova-device-party-tls-ec-v2".equals(alias) ? certificates.clone() : null; }
            public PrivateKey getPrivateKey(String alias) { return "nova-device-party-tls-ec-v2".equals(alias) ? privateKey : null; }
        };
        var tls = SSLContext.getInstance("TLS");
        tls.init(new KeyManager[] { manager }, null, new SecureRandom());
        // Port 0 lets the system choose a free port, reported by description; the backlog is 16,
        // and the socket listens on all interfaces.
        listener = (SSLServerSocket) tls.getServerSocketFactory().createServerSocket(0, 16, InetAddress.getByName("0.0.0.0"));
        // Restricted to TLS 1.2.
        listener.setEnabledProtocols(new String[] { "TLSv1.2" });
        // Each accepted socket gets a 15-second read timeout before being handed to the pool; an
        // accept failure that is not caused by shutdown closes the whole session.
        acceptor.execute(() -> {
            while (!closed) {
                try {
                    var socket = listener.accept();
                    socket.setSoTimeout(15_000);
                    sockets.add(socket);
                    try { clients.execute(() -> serve(socket)); } catch (RejectedExecutionException ignored) { sockets.remove(socket); socket.close(); }
                } catch (IOException ignored) { if (!closed) close(); }
            }
        });
    }

    /**
     * Refuses to share unless the active network uses Wi-Fi or Ethernet, then picks an address
     * through lanAddress().
     */
    static String lanAddress(Context context) throws IOException {
        var manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        var capabilities = manager == null ? null : manager.getNetworkCapabilities(manager.getActiveNetwork());
        if (capabilities == null || !(capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)))
            throw new IOException("Connect the host to Wi-Fi or Ethernet before sharing.");
        return lanAddress();
    }

    /**
     * Returns the first site-local IPv4 address of an up, non-loopback interface, checking wlan
     * interfaces first, then eth, then the rest.
     */
    static String lanAddress() throws IOException {
        var interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
        interfaces.sort(Comparator.comparingInt(iface -> iface.getName().startsWith("wlan") ? 0 : iface.getName().startsWith("eth") ? 1 : 2));
        for (var iface : interfaces) {
            if (!iface.isUp() || iface.isLoopback()) continue;
            for (var address : Collections.list(iface.getInetAddresses())) {
                if (address instanceof Inet4Address && address.isSiteLocalAddress()) return address.getHostAddress();
            }
        }
        throw new IOException("Connect the host to the same Wi-Fi or Ethernet network as the other screens.");
    }

    static boolean privateAddress(String value) {
        if (value == null || !value.matches("[0-9]{1,3}(\\.[0-9]{1,3}){3}")) return false;
        var parts = value.split("\\.");
        var octets = new int[4];
        for (var i = 0; i < octets.length; i++) {
            octets[i] = Integer.parseInt(parts[i]);
            if (octets[i] > 255) return false;
        }
        if (octets[3] == 0 || octets[3] == 255) return false;
        if (octets[0] == 10 || octets[0] == 192 && octets[1] == 168) return true;
        return octets[0] == 172 && octets[1] >= 16 && octets[1] <= 31;
    }

    /**
     * Everything a receiver needs: where to connect, which certificate hash to pin, the token key
     * and how to label the media.
     */
    JSONObject description() {
        return NovaApi.json("host", host, "port", listener.getLocalPort(), "pin", pin, "key", key,
                "format", format, "container", container);
    }

    /**
     * Installs the latest party state from the server; fields missing from the state leave code
     * empty, the offset near zero and no members.
     */
    void update(JSONObject state) {
        code = state.optString("code");
        // If serverNow is absent, the default is the current local time, which makes the offset
        // about zero.
        clockOffset = state.optLong("serverNow", System.currentTimeMillis()) - System.currentTimeMillis();
        var array = state.optJSONArray("deviceMembers");
        var next = new HashMap<String, Long>();
        if (array != null) for (var i = 0; i < array.length(); i++) {
            var value = array.optJSONObject(i);
            // A later entry for the same member overwrites an earlier one.
            if (value != null) next.put(value.optString("member"), value.optLong("until"));
        }
        members = next;
    }

    /**
     * Lets origin reads begin; calling it more than once has no further effect.
     */
    void allowOrigin() { originReleased.countDown(); }

    /**
     * Waits at most 25 seconds for the latch; a timeout or a closed session both raise
     * IOException.
     */
    void awaitOrigin() throws IOException {
        try {
            if (!originReleased.await(25, TimeUnit.SECONDS) || closed)
                throw new IOException("Previous provider reader is still closing");
        } catch (InterruptedException error) {
            Thread.currentThread().interrupt();
            throw new IOException("Party ended", error);
        }
    }

    long now() { return System.currentTimeMillis() + clockOffset; }

    boolean allowed(String token) { return allowed(token, false); }

    // Token: base64url("code\nmember\nexpiry") + "." + base64url(HMAC-SHA256 of that payload with the party key).
    boolean allowed(String token, boolean terminalGrace) {
        try {
            var parts = token.split("\\.");
            if (parts.length != 2 || token.length() > 1024) return false;
            var payload = android.util.Base64.decode(parts[0], android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            var signature = android.util.Base64.decode(parts[1], android.util.Base64.URL_SAFE | android.util.Base64.NO_PADDING | android.util.Base64.NO_WRAP);
            var mac = javax.crypto.Mac.getInstance("HmacSHA256");
            mac.init(new javax.crypto.spec.SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Checks the HMAC before reading any claim, comparing with MessageDigest.isEqual.
            if (!MessageDigest.isEqual(signature, mac.doFinal(payload))) return false;
            var claim = new String(payload, StandardCharsets.UTF_8).split("\n");
            // An empty party code rejects every token; expiries more than 125 seconds past host
            // time are refused so tokens stay short-lived.
            if (claim.length != 3 || !claim[0].equals(code) || code.isEmpty()
                    || !terminalGrace && Long.parseLong(claim[2]) <= now()
                    || Long.parseLong(claim[2]) > now() + 125_000) return false;
            // The member "host" is always allowed; any other member must still have an expiry
            // later than now.
            return "host".equals(claim[1]) || members.getOrDefault(claim[1], 0L) > now();
        } catch (Exception ignored) { return false; }
    }

    /**
     * Two lowercase hex digits per byte, the form used for both the pin and the party key.
     */
    static String hex(byte[] value) {
        var result = new StringBuilder();
        for (var item : value) result.append(String.format(Locale.ROOT, "%02x", item & 0xff));
        return result.toString();
    }

    /**
     * Reads one byte at a time so the stream is never consumed past the newline; the line is
     * returned without its newline and with carriage returns removed, and longer input fails with
     * "Request too large".
     */
    static String line(InputStream input, int maximum) throws IOException {
        var output = new ByteArrayOutputStream();
        while (output.size() < maximum) {
            var value = input.read();
            if (value < 0) throw new EOFException();
            if (value == '\n') return output.toString("US-ASCII").replace("\r", "");
            output.write(value);
        }
        throw new IOException("Request too large");
    }

    /**
     * Minimal HTTP/1.1 handler for one request per connection: parses the request line and
     * headers, checks the token, then streams the live ring or a byte range of the cached file;
     * every failure just ends the connection.
     */
    void serve(Socket socket) {
        try (socket) {
            var rawInput = new BufferedInputStream(socket.getInputStream());
            var output = new BufferedOutputStream(socket.getOutputStream());
            var first = line(rawInput, 1024);
            var request = first.split(" ");
            // Only GET or HEAD of /media is served; anything else gets a 404.
            if (request.length != 3 || !request[1].equals("/media") || !Arrays.asList("GET", "HEAD").contains(request[0])) {
                reply(output, 404, "Not found");
                return;
            }
            var headers = new HashMap<String, String>();
            var bytes = first.length();
            while (true) {
                var value = line(rawInput, 2048);
                bytes += value.length();
                // Request line plus headers are capped at 8192 bytes in all, on top of the
                // per-line limits.
                if (bytes > 8192) throw new IOException("Request too large");
                if (value.isEmpty()) break;
                var separator = value.indexOf(':');
                // Header names are lower-cased, and a repeated header keeps its last value.
                if (separator > 0) headers.put(value.substring(0, separator).toLowerCase(Locale.ROOT), value.substring(separator + 1).trim());
            }
            var token = headers.getOrDefault("authorization", "").replaceFirst("^Bearer ", "");
            if (!allowed(token)) { reply(output, 403, "Party access ended"); return; }
            // Live responses carry no length because the stream has no end.
            if (live) {
                output.write("HTTP/1.1 200 OK\r\nContent-Type: video/mp2t\r\nCache-Control: no-store\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
                output.flush();
                if (request[0].equals("HEAD")) return;
                serveLive(output, token);
                return;
            }
            // Fetching block 0 first fills in total, which the range checks below need.
            block(0);
            var startOffset = 0L;
            var finalOffset = total - 1;
            var range = headers.get("range");
            if (range != null) {
                // Only "bytes=a-b" and "bytes=a-" are accepted, so suffix ranges such as
                // "bytes=-500" get a 416; an end past the file is clipped to total - 1.
                if (!range.matches("bytes=[0-9]{1,15}-[0-9]{0,15}")) { reply(output, 416, "Invalid range"); return; }
                var bounds = range.substring(6).split("-", -1);
                startOffset = Long.parseLong(bounds[0]);
                if (!bounds[1].isEmpty()) finalOffset = Math.min(finalOffset, Long.parseLong(bounds[1]));
            }
            // For total 3,000,000, "bytes=1048000-" gives start 1048000, end 2999999 and
            // Content-Length 1952000.
            if (startOffset < 0 || startOffset >= total || finalOffset < startOffset) { reply(output, 416, "Invalid range"); return; }
            var type = container.equals("matroska") ? "video/x-matroska" : "video/mp4";
            var headerText = "HTTP/1.1 " + (range == null ? "200 OK" : "206 Partial Content") + "\r\nContent-Type: " + type
                    + "\r\nAccept-Ranges: bytes\r\nContent-Length: " + (finalOffset - startOffset + 1) + "\r\n"
                    + (range == null ? "" : "Content-Range: bytes " + startOffset + "-" + finalOffset + "/" + total + "\r\n")
                    + "Cache-Control: no-store\r\nConnection: close\r\n\r\n";
            output.write(headerText.getBytes(StandardCharsets.US_ASCII));
            output.flush();
            if (request[0].equals("HEAD")) return;
            // Copies block by block: next 1048000 uses block 0 at local offset 1048000 for 576
            // bytes, then next 1048576 starts block 1 at offset 0.
            var next = startOffset;
            while (next <= finalOffset) {
                if (closed) break;
                // Rechecked for each piece, so removing a member stops their transfer within one
                // block even if the token itself has expired.
                if (!allowed(token, true)) break;
                var current = block(next / BLOCK);
                var local = (int) (next % BLOCK);
                var count = (int) Math.min(current.length - local, finalOffset - next + 1);
                if (count <= 0) throw new EOFException();
                output.write(current, local, count);
                output.flush();
                next += count;
            }
        } catch (Exception ignored) {
        } finally { sockets.remove(socket); }
    }

    /**
     * Every error uses the reason phrase "Error"; the status code and message body carry the
     * meaning.
     */
    static void reply(OutputStream output, int status, String message) throws IOException {
        var data = message.getBytes(StandardCharsets.UTF_8);
        output.write(("HTTP/1.1 " + status + " Error\r\nContent-Length: " + data.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        output.write(data);
        output.flush();
    }

    /**
     * Synchronized, so only one origin read runs at a time and total and the cache change only
     * under this monitor; cached arrays are shared with all callers.
     */
    synchronized byte[] block(long index) throws IOException {
        if (closed) throw new IOException("Party ended");
        var cached = cache.get(index);
        if (cached != null) return cached;
        // Only cache misses wait for the origin latch.
        awaitOrigin();
        var offset = index * BLOCK;
        var local = origin.create();
        // Published so close can abort this reader while it is blocked in open or read.
        activeOrigin = local;
        try {
            if (closed) throw new IOException("Party ended");
            // Until total is known each request asks for a full block; afterwards the last block
            // asks only for what remains.
            local.open(new DataSpec.Builder().setUri(source).setPosition(offset)
                    .setLength(total < 0 ? BLOCK : Math.min(BLOCK, total - offset)).build());
            var range = header(local.getResponseHeaders(), "content-range");
            // Needs a Content-Range of the form "bytes a-b/n" so the size is known and seeking is
            // possible.
            if (range == null || !range.matches("bytes [0-9]+-[0-9]+/[0-9]+"))
                throw new IOException("This provider file does not support shared seeking.");
            var candidate = Long.parseLong(range.substring(range.indexOf('/') + 1));
            var first = Long.parseLong(range.substring(6, range.indexOf('-')));
            if (first != offset) throw new IOException("Provider returned a different range");
            // Sizes are capped at 107,374,182,400 bytes, 100 GiB, and must match any size seen
            // earlier, so a changed source is detected.
            if (candidate <= 0 || candidate > 107_374_182_400L || total >= 0 && total != candidate)
                throw new IOException("Source changed");
            total = candidate;
            if (offset >= total) throw new EOFException();
            var expected = (int) Math.min(BLOCK, total - offset);
            var result = new byte[expected];
            var copied = 0;
            while (copied < result.length) {
                int count = local.read(result, copied, result.length - copied);
                if (count < 0) throw new EOFException("Source ended early");
                // Zero-length reads just retry; the block must be filled completely or the fetch
                // fails.
                if (count > 0) copied += count;
            }
            // Evicts least recently used entries until at most MAX_BLOCKS remain.
            cache.put(index, result);
            while (cache.size() > MAX_BLOCKS) cache.remove(cache.keySet().iterator().next());
            return result;
        } finally {
            // The reader is closed after every fetch, whether it succeeded or not, and
            // activeOrigin is cleared even if close throws.
            try { local.close(); } finally { activeOrigin = null; }
        }
    }

    /**
     * Case-insensitive lookup returning the first value; entries with a null key are skipped.
     */
    static String header(Map<String, List<String>> headers, String name) {
        for (var entry : headers.entrySet()) if (entry.getKey() != null && entry.getKey().equalsIgnoreCase(name) && !entry.getValue().isEmpty()) return entry.getValue().get(0);
        return null;
    }

    /**
     * Starts the single live reader the first time any screen asks; liveStarted is never reset, so
     * it runs at most once per session.
     */
    void startLive() {
        synchronized (liveLock) {
            if (liveStarted) return;
            liveStarted = true;
        }
        liveWorker.execute(() -> {
            var local = origin.create();
            activeOrigin = local;
            try {
                // The origin is created and published before waiting on the latch, so close can
                // reach it even while this thread waits.
                awaitOrigin();
                if (closed) throw new IOException("Party ended");
                // Opens the whole source with no position or length, since the live stream has no
                // end.
                local.open(new DataSpec.Builder().setUri(source).build());
                var buffer = new byte[64 * 1_024];
                while (!closed) {
                    var count = local.read(buffer, 0, buffer.length);
                    if (count < 0) break;
                    if (count == 0) continue;
                    synchronized (liveLock) {
                        ring.addLast(Arrays.copyOf(buffer, count));
                        ringEnd += count;
                        // Keep only the most recent replay window for late-joining screens.
                        while (ringEnd - ringBase > REPLAY && ring.size() > 1) ringBase += ring.removeFirst().length;
                        // Each chunk is a fresh copy that is never written again once queued,
                        // which lets readers copy from it after leaving the lock.
                        liveLock.notifyAll();
                    }
                }
            } catch (IOException error) { liveError = error;
            } finally {
                try { local.close(); } catch (IOException ignored) {}
                activeOrigin = null;
                synchronized (liveLock) {
                    // A normal end is also recorded as an error, so readers that catch up to
                    // ringEnd stop instead of waiting forever.
                    if (liveError == null) liveError = new EOFException("Host source ended");
                    liveLock.notifyAll();
                }
            }
        });
    }

    /**
     * Streams the ring from this screen's own absolute offset, waiting for new data and stopping
     * on shutdown, token or membership loss, a stored live error, or falling out of the window.
     */
    void serveLive(OutputStream output, String token) throws IOException {
        startLive();
        var next = -1L;
        while (!closed && allowed(token, true)) {
            byte[] chunk = null;
            var offset = 0;
            synchronized (liveLock) {
                // A new screen starts at the oldest byte still held, replaying up to REPLAY bytes
                // before live data.
                if (next < 0) next = ringBase;
                // The worker has trimmed past this reader's position, so it cannot continue
                // without a gap.
                if (next < ringBase) throw new IOException("Screen fell behind");
                if (next == ringEnd) {
                    // Only raised once all buffered data has been sent, so a screen receives every
                    // byte the worker read.
                    if (liveError != null) throw liveError;
                    // Waits at most one second so closed and the token are rechecked even when no
                    // data arrives.
                    try { liveLock.wait(1_000); } catch (InterruptedException error) {
                        Thread.currentThread().interrupt(); throw new IOException(error); }
                    continue;
                }
                var start = ringBase;
                // Walks from ringBase to find the chunk holding next; for ringBase 65,536 and next
                // 200,000, it skips two 65,536-byte chunks and starts the third at offset 3,392.
                for (var candidate : ring) {
                    if (next < start + candidate.length) {
                        chunk = candidate;
                        offset = (int) (next - start);
                        break;
                    }
                    start += candidate.length;
                }
            }
            // Written outside the lock so a slow socket never stalls the worker or other screens.
            if (chunk != null) {
                output.write(chunk, offset, chunk.length - offset);
                output.flush();
                next += chunk.length - offset;
            }
        }
    }

}
