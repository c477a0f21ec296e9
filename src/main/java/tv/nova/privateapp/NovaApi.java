/*
 * Talks to the NOVA server over HTTPS. It sends JSON requests carrying either the session cookie
 * or a watch-party guest token, and it downloads artwork. Catalogue reads pass through call(),
 * which checks a static in-memory LRU, joins identical in-flight reads through shared futures, and
 * hands eligible responses to a single-thread disk writer; saved() reads that disk copy back.
 * Artwork goes through image(): a byte LRU first, then a disk cache for public library art, then a
 * shared future, then a two-permit semaphore in front of the network. Sign-in swaps the cookie
 * after bumping catalogueEpoch, so reads started under the old identity end with a 409 Failure.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.SystemClock;
import android.util.LruCache;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

final class NovaApi {
  static final String ORIGIN = "https://nova-tv.example";

  /**
   * Carries an HTTP status, or a mapped one such as 409, 502 or 503, with a user-facing message;
   * request() decides on a retry from this status.
   */
  static final class Failure extends Exception {
    final int status;
    Failure(int status, String message) {
      super(message);
      this.status = status;
    }
  }

  // Optional replacement for the HTTP request path.
  interface Transport {
    JSONObject request(String path, JSONObject body) throws Exception;
  }
  // Optional replacement for the image download path.
  interface ImageTransport {
    byte[] request(String path, String cookie) throws Exception;
  }
  /**
   * When set, requestOnce still applies the party-token check and counts the request, then returns
   * this result; URL validation, headers and session-cookie capture are skipped.
   */
  Transport transport;
  /**
   * When set, imageNetworkOnce returns its bytes after the pause check and counter, passing the
   * cookie captured at the start of image().
   */
  ImageTransport imageTransport;

  private final Context context;
  /**
   * Bounded by total byte length, not entry count; keys are "public" or the cookie, then a newline
   * and the path; each entry also carries a 60 s expiry checked at read time.
   */
  private final LruCache<String, RawImage> rawImages =
      new LruCache<String, RawImage>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, RawImage value) { return value.bytes.length; }
      };
  private final ConcurrentHashMap<String, CompletableFuture<byte[]>> pendingImages =
      new ConcurrentHashMap<>();
  /**
   * Access-ordered, so get() moves an entry to the end and the iterator's first key is the least
   * recently used one; static and shared by all instances, always touched inside
   * synchronized(catalogue).
   */
  private static final LinkedHashMap<String, Entry> catalogue =
      new LinkedHashMap<>(24, .75f, true);
  /**
   * Keyed by epoch, cookie and path, so a read started after invalidateCatalogue never joins a
   * future from before it.
   */
  private static final ConcurrentHashMap<String, CompletableFuture<String>> pending =
      new ConcurrentHashMap<>();
  /**
   * Fair, so waiting downloads get a slot in arrival order.
   */
  private static final Semaphore imageSlots = new Semaphore(2, true);
  /**
   * When non-empty, requestOnce allows only device-party paths and sends this token instead of the
   * cookie.
   */
  volatile String partyToken = "";
  volatile String cookie = "";
  /**
   * Captured by call() before a request and compared after it; a change means the identity or
   * library moved while loading.
   */
  private volatile int catalogueEpoch = 0;
  private volatile boolean artworkPaused = false;
  /**
   * Holds only item and episode reads, mapped to their path, so prioritizeCatalogue can sever
   * those for other paths.
   */
  private final ConcurrentHashMap<HttpURLConnection, String> catalogueConnections =
      new ConcurrentHashMap<>();
  // In-flight artwork connections keyed by their exact path, so requests that
  // are no longer on screen can be cancelled individually.
  private final ConcurrentHashMap<HttpURLConnection, String> imageConnections =
      new ConcurrentHashMap<>();
  private final AtomicInteger sessionRequests = new AtomicInteger();
  private final AtomicInteger artRequests = new AtomicInteger();
  private final AtomicInteger hits = new AtomicInteger();
  private final AtomicInteger requests = new AtomicInteger();
  /**
   * saved() and saveDisk() treat an empty scope as "no disk cache"; it is also hashed into every
   * file name.
   */
  volatile String diskScope = "";
  private final ExecutorService diskWork = Executors.newSingleThreadExecutor();
  // Public library artwork uses a bounded disk cache of its own. Private
  // artwork is never written to this cache.
  private static final long PUBLIC_POSTER_BYTES = 64L * 1024L * 1024L;
  private static final long PUBLIC_POSTER_MAX_AGE_MS = 60L * 60L * 1000L;
  private PosterDiskCache publicPosters;
  private File diskDir;
  /**
   * Session from /api/tv-link, held back until acceptPhoneLogin makes it active or
   * discardPhoneLogin drops it.
   */
  private volatile String pendingPhoneCookie = "";

  private static final class Entry {
    final String data; final long until;
    /**
     * Expires 15 minutes after creation on the elapsed-realtime clock, so wall-clock changes do
     * not affect it.
     */
    Entry(String data) { this.data = data; until = SystemClock.elapsedRealtime() + 900_000L; }
  }

  private static final class RawImage {
    final byte[] bytes; final long until;
    RawImage(byte[] bytes) {
      this.bytes = bytes;
      until = SystemClock.elapsedRealtime() + 60_000L;
    }
  }

  static final class ArtworkFailure extends IOException {
    final int status;
    ArtworkFailure(int status) {
      super("Artwork request failed (" + status + ")");
      this.status = status;
    }
  }

  /**
   * A stored session that cannot be read is wiped, so the next start begins signed out instead of
   * failing on the same data.
   */
  NovaApi(Context context) {
    this.context = context;
    publicPosters = new PosterDiskCache(new File(context.getCacheDir(), "public-posters-v1"),
        PUBLIC_POSTER_BYTES, PUBLIC_POSTER_MAX_AGE_MS);
    diskDir = new File(context.getCacheDir(), "catalogue-v1");
    try {
      String saved = SecureStore.read(context);
      if (saved != null) cookie = saved;
    } catch (Exception failure) {
      SecureStore.clear(context);
    }
  }

  boolean artworkPaused() { return artworkPaused; }
  // Cancel catalogue loads for every path other than the selected one.
  void prioritizeCatalogue(String selectedPath) {
    HttpURLConnection[] stale = catalogueConnections.entrySet().stream()
        .filter(e -> !e.getValue().equals(selectedPath))
        .map(Map.Entry::getKey)
        .toArray(HttpURLConnection[]::new);
    if (stale.length == 0) return;
    Thread cancel = new Thread(() -> {
      for (HttpURLConnection c : stale) c.disconnect();
    }, "NOVA-category-cancel");
    cancel.setDaemon(true);
    cancel.start();
  }
  /**
   * Pausing severs every running image download; resuming only clears the flag, and downloads that
   * failed stay failed until requested again.
   */
  void pauseArtwork(boolean paused) {
    artworkPaused = paused;
    if (!paused) return;
    HttpURLConnection[] active = imageConnections.keySet().toArray(new HttpURLConnection[0]);
    if (active.length == 0) return;
    Thread cancel = new Thread(() -> {
      for (HttpURLConnection connection : active) connection.disconnect();
    }, "NOVA-artwork-cancel");
    cancel.setDaemon(true);
    cancel.start();
  }
  // Cancel downloads that have been replaced on screen but keep requests for
  // the currently visible paths running.
  void prioritizeArtwork(Set<String> keep) {
    HttpURLConnection[] stale = imageConnections.entrySet().stream()
        .filter(entry -> !keep.contains(entry.getValue()))
        .map(Map.Entry::getKey)
        .toArray(HttpURLConnection[]::new);
    if (stale.length == 0) return;
    Thread cancel = new Thread(() -> {
      for (HttpURLConnection connection : stale) connection.disconnect();
    }, "NOVA-poster-priority");
    cancel.setDaemon(true);
    cancel.start();
  }
  int sessionRequestCount() { return sessionRequests.get(); }
  int artworkRequestCount() { return artRequests.get(); }
  int cacheHitCount() { return hits.get(); }
  int requestCount() { return requests.get(); }
  int catalogueEpoch() { return catalogueEpoch; }
  // Secret-free identity for a catalogue: login, account, profile type and
  // whether the session is a guest session.
  static String catalogueScope(String login, String accountKey,
                               boolean childAccount, boolean guestSession) {
    if (login.isEmpty()) return "";
    return login + ":"
        + (accountKey == null ? "" : accountKey) + ":"
        + (childAccount ? "kids" : "adult") + ":"
        + (guestSession ? "guest" : "member");
  }

  /**
   * Hashes scope, cookie and path joined by newlines with SHA-256 and keeps the first 16 bytes as
   * 32 hex characters, so different sessions or scopes never share a file.
   */
  private File diskFile(String path) throws Exception {
    MessageDigest md = MessageDigest.getInstance("SHA-256");
    byte[] h = md.digest((diskScope + "\n" + cookie + "\n" + path)
        .getBytes(StandardCharsets.UTF_8));
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < 16; i++) sb.append(String.format(Locale.ROOT, "%02x", h[i] & 0xff));
    return new File(diskDir, sb.toString() + ".json");
  }
  /**
   * Returns null when disk caching is off, the file is missing, stale, oversized or unparsable;
   * callers must treat null as "load from the network".
   */
  JSONObject saved(String path) {
    String scope = diskScope;
    if (scope.isEmpty() || cookie.isEmpty() || diskDir == null) return null;
    try {
      File f = diskFile(path);
      if (!f.isFile()) return null;
      long age = System.currentTimeMillis() - f.lastModified();
      // Category menus and Home are kept for a day (Home views for two);
      // every other view for seven hours.
      long limit = path.contains("view=categories")
          || path.startsWith("/api/streaming-charts?view=home")
          ? (path.contains("view=home") ? 48L : 24L) * 60L * 60L * 1000L
          : 7L * 60L * 60L * 1000L;
      // A negative age means the clock moved backward since the write, so the file is not trusted
      // as fresh.
      if (age < 0 || age > limit || f.length() > 4L * 1024L * 1024L) return null;
      JSONObject o = new JSONObject(new String(
          Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
      // A Home copy that HomeCatalogue rejects is ignored rather than shown.
      if (HomeCatalogue.isHome(path) && !HomeCatalogue.usable(o)) return null;
      return o;
    } catch (Exception ignored) { return null; }
  }
  /**
   * Scope and cookie are captured on the caller's thread and compared again on the worker, so a
   * write queued before sign-out or a scope change returns without writing.
   */
  private void saveDisk(String path, String body) {
    final String scope = diskScope, c = cookie;
    if (scope.isEmpty() || c.isEmpty() || diskDir == null ||
        body.length() > 2 * 1024 * 1024) return;
    diskWork.execute(() -> {
      try {
        if (!scope.equals(diskScope) || !c.equals(cookie)) return;
        diskDir.mkdirs();
        File f = diskFile(path), tmp = new File(diskDir, f.getName() + ".tmp");
        Files.write(tmp.toPath(), body.getBytes(StandardCharsets.UTF_8));
        // Writing to a temporary file and renaming means a reader sees either the old file or the
        // whole new one; if the rename fails, the target is deleted and the rename tried once
        // more.
        if (!tmp.renameTo(f)) { f.delete(); tmp.renameTo(f); }
        File[] all = diskDir.listFiles();
        // Keeps at most 200 files by deleting the oldest by modification time; with 203 files the
        // three oldest go.
        if (all != null && all.length > 200) {
          Arrays.sort(all, Comparator.comparingLong(File::lastModified));
          for (int i = 0; i < all.length - 200; i++) all[i].delete();
        }
      } catch (Exception ignored) {}
    });
  }
  /**
   * Runs on the same single thread as saveDisk, so it happens after every write queued before it.
   */
  void clearDisk() {
    diskWork.execute(() -> {
      File[] all = diskDir == null ? null : diskDir.listFiles();
      if (all != null) for (File f : all) f.delete();
    });
  }
  /**
   * Estimates memory as two bytes per UTF-16 character; a 1,000-character body counts as 2,000
   * bytes.
   */
  private static long catalogueBytes() {
    long total = 0;
    for (Entry entry : catalogue.values()) total += entry.data.length() * 2L;
    return total;
  }
  /**
   * Old futures are dropped from the map but still complete for callers already waiting on them;
   * those callers then see the changed epoch and fail with 409.
   */
  void invalidateCatalogue() {
    catalogueEpoch++;
    synchronized (catalogue) { catalogue.clear(); }
    pending.clear();
  }
  /**
   * Memory-only lookup that never starts a request; a fresh hit is counted and returned as a new
   * parse of the stored string.
   */
  JSONObject cached(String path) {
    String key = cookie + "\n" + path;
    synchronized (catalogue) {
      Entry entry = catalogue.get(key);
      if (entry == null || entry.until <= SystemClock.elapsedRealtime()) return null;
      try { hits.incrementAndGet(); return new JSONObject(entry.data); }
      catch (Exception ignored) { return null; }
    }
  }

  JSONObject call(String path, JSONObject body) throws Exception {
    // Read-only catalogue views are cached briefly in memory, keyed by the
    // private session, and concurrent identical reads share one request.
    boolean cacheable = body == null && (
        (path.startsWith("/api/private-iptv?") && (path.contains("view=categories") ||
           path.contains("view=items") || path.contains("view=episodes"))) ||
        (path.startsWith("/api/streaming-charts?view=home")));
    if (!cacheable) return request(path, body);

    // Epoch and cookie are captured before any work so the end of the request can tell whether the
    // identity changed meanwhile.
    int epoch = catalogueEpoch;
    String login = cookie;
    String key = login + "\n" + path;
    String flight = epoch + "\n" + key;
    synchronized (catalogue) {
      Entry entry = catalogue.get(key);
      if (entry != null && entry.until > SystemClock.elapsedRealtime()) {
        hits.incrementAndGet(); return new JSONObject(entry.data);
      }
    }
    CompletableFuture<String> future = new CompletableFuture<>();
    // The caller whose future is installed performs the request; later identical callers wait up
    // to 50 s, and a timeout propagates to them.
    CompletableFuture<String> active = pending.putIfAbsent(flight, future);
    if (active != null) {
      hits.incrementAndGet();
      try {
        // Wait for the identical request that is already in flight.
        String shared = active.get(50_000, TimeUnit.MILLISECONDS);
        if (!login.equals(cookie) || epoch != catalogueEpoch) {
          throw new Failure(409, "Library changed. Please retry.");
        }
        return new JSONObject(shared);
      } catch (ExecutionException shared) {
        // Unwraps the owner's failure so waiters see the same Failure or IOException, including
        // its status, instead of an ExecutionException.
        if (shared.getCause() instanceof Exception) throw (Exception) shared.getCause();
        throw shared;
      }
    }
    try {
      JSONObject o = request(path, body);
      String raw = o.toString();
      // Responses flagged adult and Home responses that HomeCatalogue rejects are returned as-is:
      // not stored on disk or in memory and not subject to the 409 check below.
      if (!o.optBoolean("adult") &&
          (!HomeCatalogue.isHome(path) || HomeCatalogue.usable(o))) {
        // Only the exact aggregate built for this session/profile may seed disk.
        if (login.equals(cookie) && epoch == catalogueEpoch) saveDisk(path, raw);
        if (login.equals(cookie) && epoch == catalogueEpoch) {
          synchronized (catalogue) {
            catalogue.put(key, new Entry(raw));
            // Evicts least recently used entries until there are at most 64 and about 8 MiB; an
            // entry over 8 MiB on its own is evicted too.
            while (catalogue.size() > 64 || catalogueBytes() > 8L * 1024 * 1024)
              catalogue.remove(catalogue.keySet().iterator().next());
          }
        }
        // A profile/sign-in change while an aggregate was loading is an identity
        // transition, not a transient transport error. Surface it explicitly so
        // screens can restart against the new session.
        if (!login.equals(cookie) || epoch != catalogueEpoch)
          throw new Failure(409, "Library changed. Please retry.");
      }
      // Waiters receive the raw string and parse their own copy, so no JSONObject is shared
      // between threads.
      future.complete(raw); return o;
    } catch (Exception failure) {
      future.completeExceptionally(failure); throw failure;
    } finally {
      // Removes only this call's future, leaving any newer one installed after invalidateCatalogue
      // in place.
      pending.remove(flight, future);
    }
  }

  /**
   * Form encoding, so a space becomes "+".
   */
  static String encode(String value) {
    try { return URLEncoder.encode(value, "UTF-8"); }
    catch (Exception impossible) { throw new IllegalArgumentException(); }
  }

  /**
   * Rejects any path outside /api/ and any URL whose protocol, host or port differs from ORIGIN,
   * so request paths cannot steer traffic to another server.
   */
  static URL target(String path) throws Exception {
    URL url = new URL(ORIGIN + path);
    if (!path.startsWith("/api/") || !url.getProtocol().equals("https") ||
        !url.getHost().equals(new URL(ORIGIN).getHost()) || url.getPort() != -1)
      throw new IOException("Invalid NOVA endpoint");
    return url;
  }

  /**
   * The epoch is bumped before the cookie changes, so reads still running under the old cookie end
   * with 409 instead of being cached under the new one.
   */
  void acceptPhoneLogin() throws Exception {
    if (pendingPhoneCookie.isEmpty()) throw new IOException("TV sign-in expired");
    invalidateCatalogue();
    cookie = pendingPhoneCookie;
    pendingPhoneCookie = "";
    SecureStore.save(context, cookie);
  }

  void discardPhoneLogin() { pendingPhoneCookie = ""; }

  /**
   * Only reads failing with 500 to 504 are retried, once, after 1 to 1.5 s; example: a 503 read
   * sleeps, tries again, and any second failure propagates. A 409 or 403, or any write, fails at
   * once.
   */
  JSONObject request(String path, JSONObject body) throws Exception {
    try {
      return requestOnce(path, body);
    } catch (Failure first) {
      // One bounded, jittered retry for reads that failed with a server error.
      if (body != null || first.status < 500 || first.status > 504) throw first;
      Thread.sleep(1_000L + (long) (Math.random() * 500));
      return requestOnce(path, null);
    }
  }

  /**
   * Example: status 200 with an HTML body becomes 502; status 502 with an HTML body becomes 503,
   * which request() will retry.
   */
  static JSONObject responseJson(int status, String body) throws Failure {
    try {
      return new JSONObject(body);
    } catch (Exception parseFailure) {
      // Users should never see a platform JSON parser string.
      int mapped = status >= 500 ? 503 : 502;
      throw new Failure(mapped, status >= 500
          ? "NOVA is temporarily busy. Please retry shortly."
          : "NOVA could not read the server response. Please retry.");
    }
  }

  JSONObject requestOnce(String path, JSONObject body) throws Exception {
    // The party check runs before the counter, so refused calls are not counted.
    if (!partyToken.isEmpty() && !(path.equals("/api/device-party") ||
        path.startsWith("/api/device-party?")))
      throw new Failure(403, "Guest access is limited to this watch party.");
    requests.incrementAndGet();
    Transport transport = this.transport;
    if (transport != null) return transport.request(path, body);
    // Counts only network channel-session calls; transport replacements are not counted here.
    if (path.equals("/api/channel-session")) sessionRequests.incrementAndGet();
    HttpURLConnection connection = (HttpURLConnection) target(path).openConnection();
    connection.setConnectTimeout(20000);
    // Portrait selection gets a longer read window than every other call.
    connection.setReadTimeout(path.equals("/api/profile-portrait") ? 170000 : 45000);
    // Redirects are never followed; URLs in responses are treated as data.
    connection.setInstanceFollowRedirects(false);
    connection.setRequestProperty("User-Agent", "NOVA-Android/4.70 " + Build.MANUFACTURER + " " + Build.MODEL);
    connection.setRequestProperty("Origin", ORIGIN);
    connection.setRequestProperty("Accept", "application/json");
    connection.setRequestProperty("Cache-Control", "no-store");
    String login = cookie;
    if (!partyToken.isEmpty()) connection.setRequestProperty("X-Nova-Party-Guest", partyToken);
    else if (!login.isEmpty()) connection.setRequestProperty("Cookie", login);
    // Only item and episode reads are eligible for cancellation. Writes
    // (playlist activation, imports, settings) must never be severed by
    // ordinary focus movement.
    boolean cancellableSlot = body == null && path.startsWith("/api/private-iptv?") &&
        (path.contains("view=items") || path.contains("view=episodes"));
    // Registered before the request is sent and removed in the finally block, so
    // prioritizeCatalogue only sees live connections.
    if (cancellableSlot) catalogueConnections.put(connection, path);
    try {
      if (body != null) {
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = connection.getOutputStream()) {
          out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
      }
      int status = connection.getResponseCode();
      // Error statuses are read from the error stream; a null stream becomes "{}", so the default
      // message is used.
      InputStream stream = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
      JSONObject response = responseJson(status,
          stream == null ? "{}" : new String(bytes(stream, 4 * 1024 * 1024), StandardCharsets.UTF_8));
      if (status < 200 || status >= 300)
        throw new Failure(status, response.optString("error", "NOVA request failed. Please retry."));
      // The session cookie is taken only from these sign-in responses, and for most of them only
      // when the response reports success.
      if (body != null && (path.equals("/api/private-login") ||
            (path.equals("/api/owner-password") && response.optBoolean("ok")) ||
            (path.equals("/api/signup/activate") && response.optBoolean("ok")) ||
            (path.equals("/api/tv-link") && response.optBoolean("signedIn")) ||
            (path.equals("/api/guest") && response.optBoolean("parentSignedIn")))) {
        String sessionCookie = null;
        for (Map.Entry<String, List<String>> header :
            connection.getHeaderFields().entrySet())
          if (header.getKey() != null && header.getKey().equalsIgnoreCase("Set-Cookie"))
            for (String value : header.getValue()) {
              // Matches the session value in each Set-Cookie header, including comma-joined ones;
              // the value stops at ';', whitespace or ',', and the last match wins.
              Matcher match = Pattern.compile(
                  "(?:^|,\\s*)nova_private_session=([^;\\s,]+)").matcher(value);
              if (match.find()) sessionCookie = "nova_private_session=" + match.group(1);
            }
        if (sessionCookie == null)
          throw new IOException("Sign-in did not return a NOVA session");
        // A phone-link session is parked rather than used, so the current session stays active
        // until acceptPhoneLogin.
        if (path.equals("/api/tv-link")) {
          pendingPhoneCookie = sessionCookie;
        } else {
          invalidateCatalogue();
          cookie = sessionCookie;
          SecureStore.save(context, cookie);
        }
      }
      return response;
    } finally {
      catalogueConnections.remove(connection);
      // Disconnecting in finally releases the connection on error paths too.
      connection.disconnect();
    }
  }

  // Backdrops and large posters may be up to 8 MiB; all other artwork up to 2 MiB.
  static int artworkLimit(String path) {
    try {
      Uri uri = Uri.parse(path);
      String role = uri.getQueryParameter("role");
      if ("/api/provider-art".equals(uri.getPath()) ||
          "/api/public-library/art".equals(uri.getPath())) {
        return ("backdrop".equals(role) || "poster-large".equals(role))
            ? 8 * 1024 * 1024 : 2 * 1024 * 1024;
      }
    } catch (Exception ignored) { }
    return 2 * 1024 * 1024;
  }
  /**
   * Not warm, so it respects the artwork pause.
   */
  byte[] artwork(String path) throws Exception { return image(path, false); }
  /**
   * Warm, so it still downloads while artwork is paused.
   */
  byte[] thumbnail(String path) throws Exception { return image(path, true); }
  private byte[] image(String path, boolean warm) throws Exception {
    boolean shared = path.startsWith("/api/public-library/art?");
    // target() is called only to validate the path; a bad path throws before any cache lookup.
    String login = cookie; target(path);
    // Public art is keyed by "public" so all sessions share it; private art is keyed by the cookie
    // so one session never reads another's bytes.
    String key = (shared ? "public" : login) + "\n" + path;
    RawImage cached = rawImages.get(key);
    if (cached != null && cached.until > SystemClock.elapsedRealtime()) return cached.bytes;
    if (cached != null) rawImages.remove(key);
    if (shared) {
      byte[] stored = publicPosters.read(path);
      if (validPoster(stored)) {
        // Disk hits over 2 MiB are returned but not held in memory, keeping single entries small
        // within the 8 MiB cache.
        if (stored.length <= 2 * 1024 * 1024) rawImages.put(key, new RawImage(stored));
        return stored;
      }
      // An undecodable stored file is removed so the next call downloads it again.
      if (stored != null) publicPosters.remove(path);
    }
    CompletableFuture<byte[]> created = new CompletableFuture<>();
    CompletableFuture<byte[]> active = pendingImages.putIfAbsent(key, created);
    // Identical downloads share the owner's result, waiting up to 50 s; a timeout propagates to
    // the waiter.
    if (active != null)
      try { return active.get(50_000, TimeUnit.MILLISECONDS); }
      catch (ExecutionException sharedFailure) {
        if (sharedFailure.getCause() instanceof Exception) throw (Exception) sharedFailure.getCause();
        throw sharedFailure;
      }
    try {
      byte[] buffer = imageNetwork(path, warm, login);
      if (shared) {
        // Public posters are checked before the disk write, so bytes that do not decode are never
        // stored; the failure also reaches waiters.
        if (!validPoster(buffer)) throw new IOException("Poster image could not be decoded");
        publicPosters.write(path, buffer);
      }
      if (buffer.length <= 2 * 1024 * 1024) rawImages.put(key, new RawImage(buffer));
      created.complete(buffer);
      return buffer;
    } catch (Exception failure) {
      created.completeExceptionally(failure); throw failure;
    } finally {
      pendingImages.remove(key, created);
    }
  }

  /**
   * Decodes only the header bounds, so validation allocates no pixels; a positive width and height
   * count as valid.
   */
  private static boolean validPoster(byte[] bytes) {
    if (bytes == null || bytes.length == 0) return false;
    BitmapFactory.Options bounds = new BitmapFactory.Options();
    bounds.inJustDecodeBounds = true;
    BitmapFactory.decodeByteArray(bytes, 0, bytes.length, bounds);
    return bounds.outWidth > 0 && bounds.outHeight > 0;
  }
  private byte[] imageNetwork(String path, boolean warm, String login) throws Exception {
    // At most two image downloads run at the same time.
    imageSlots.acquire();
    try { return imageNetworkOnce(path, warm, login); }
    finally { imageSlots.release(); }
  }
  private byte[] imageNetworkOnce(String path, boolean warm, String login) throws Exception {
    // Checked before the counter and before any connection is opened, so paused full-size requests
    // are not counted.
    if (artworkPaused && !warm) throw new IOException("Artwork paused for playback");
    artRequests.incrementAndGet();
    ImageTransport imageTransport = this.imageTransport;
    if (imageTransport != null) return imageTransport.request(path, login);
    HttpURLConnection imageConnection = (HttpURLConnection) target(path).openConnection();
    // Redirects are never followed; artwork stays on the NOVA host.
    imageConnection.setInstanceFollowRedirects(false); imageConnection.setConnectTimeout(10000);
    imageConnection.setReadTimeout(45000);
    imageConnection.setRequestProperty("User-Agent", "NOVA-Android/4.70 " + Build.MODEL);
    imageConnection.setRequestProperty("Origin", ORIGIN);
    imageConnection.setRequestProperty("Accept", "image/jpeg,image/png,image/webp,image/gif");
    // Uses the cookie captured at the start of image(), matching the cache key even if the session
    // changes meanwhile.
    imageConnection.setRequestProperty("Cookie", login);
    imageConnections.put(imageConnection, path);
    try {
      // Check the pause again immediately before the network is touched.
      if (artworkPaused && !warm) throw new IOException("Artwork paused for playback");
      int status = imageConnection.getResponseCode();
      // Any status other than 200 fails, including redirects, because redirects are not followed.
      if (status != 200) throw new ArtworkFailure(status);
      return bytes(imageConnection.getInputStream(), artworkLimit(path));
    } finally {
      imageConnections.remove(imageConnection);
      imageConnection.disconnect();
    }
  }

  /**
   * Closes the stream in every case and throws as soon as the total would pass the limit; with a 2
   * MiB limit, 2,097,000 bytes plus an 8,192-byte read throws.
   */
  static byte[] bytes(InputStream stream, int limit) throws Exception {
    try (stream; ByteArrayOutputStream collected = new ByteArrayOutputStream()) {
      byte[] buffer = new byte[8192]; int read;
      while ((read = stream.read(buffer)) != -1) {
        if (collected.size() + read > limit) throw new IOException("Response too large");
        collected.write(buffer, 0, read);
      }
      return collected.toByteArray();
    }
  }

  // Measures throughput by downloading a small probe response.
  JSONObject connectionSample(String profile) throws Exception {
    String path = "/api/tv-experience?view=probe&profile=" + encode(profile);
    HttpURLConnection connection =
        (HttpURLConnection) new URL(ORIGIN + path).openConnection();
    connection.setInstanceFollowRedirects(false);
    connection.setConnectTimeout(10000);
    connection.setReadTimeout(15000);
    connection.setRequestProperty("Cookie", cookie);
    connection.setRequestProperty("Origin", ORIGIN);
    connection.setRequestProperty("Cache-Control", "no-cache");
    long started = SystemClock.elapsedRealtime();
    try {
      if (connection.getResponseCode() != 200) throw new IOException("Connection sample unavailable");
      long bytes = 0;
      try (InputStream body = connection.getInputStream()) {
        byte[] buffer = new byte[8192]; int read;
        while ((read = body.read(buffer)) >= 0) { bytes += read; if (bytes > 256 * 1024) throw new IOException("Unexpected connection sample"); }
      }
      long elapsed = Math.max(1, SystemClock.elapsedRealtime() - started);
      return json("bytes", bytes, "ms", elapsed, "mbps", bytes * 8.0 / elapsed / 1000.0);
    } finally { connection.disconnect(); }
  }

  /**
   * The epoch is bumped before the cookie is blanked so running reads fail with 409, and disk
   * clearing is queued behind pending writes, which skip themselves once the cookie no longer
   * matches.
   */
  void clear() {
    rawImages.evictAll();
    pendingPhoneCookie = "";
    invalidateCatalogue();
    clearDisk();
    cookie = "";
    SecureStore.clear(context);
  }

  /**
   * Takes alternating keys and values; example: json("bytes", 10, "ms", 5) gives
   * {"bytes":10,"ms":5}.
   */
  static JSONObject json(Object... values) {
    JSONObject value = new JSONObject();
    try { for (int i = 0; i < values.length; i += 2) value.put(String.valueOf(values[i]), values[i + 1]); }
    catch (JSONException impossible) { throw new IllegalArgumentException(impossible); }
    return value;
  }
}
