/*
 * Lets a channel's direct stream play outside the app, either in another installed player or on a
 * Cast receiver, while the provider grant is kept alive. Once playback starts, hold records the
 * grant and a mode, and the pulse runnable calls Heartbeat every 20 seconds on the main thread.
 * end stops the pulse, passes the grant to Release, stops any cast session and detaches the
 * session watcher. Holding a new grant releases the previous one, so at most one is held. The
 * caller reports a return from the external player through returned().
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.widget.Toast;

import androidx.mediarouter.app.MediaRouteChooserDialog;

import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

import java.net.URL;
import java.util.Locale;

import org.json.JSONObject;

final class DirectHandoff {
  /**
   * Caller-supplied callbacks. Heartbeat receives the held grant plus a runnable that ends the
   * handoff with a message.
   */
  interface Release { void release(JSONObject grant); }
  interface Heartbeat { void beat(JSONObject grant, Runnable unavailable); }
  private static final long PULSE_MS = 20000;
  private final Activity activity;
  private final Release release;
  private final Heartbeat heartbeat;
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * The grant being kept alive, or null when nothing plays outside the app. mode is "external",
   * "cast" or empty; hold and end change held, and end clears mode.
   */
  private JSONObject held;
  private String mode = "";
  private CastSessionWatcher castWatcher;
  /**
   * Reschedules itself: each run beats once and queues the next run 20 s later, and it stops once
   * held is null. hold and end remove pending runs, so only one chain exists.
   */
  private final Runnable pulse = new Runnable() {
    @Override public void run() {
      if (held == null) return;
      heartbeat.beat(held, () -> end("NOVA ended the provider connection for the other player."));
      main.postDelayed(this, PULSE_MS);
    }
  };
  DirectHandoff(Activity activity, Heartbeat heartbeat, Release release) {
    this.activity = activity;
    this.heartbeat = heartbeat;
    this.release = release;
  }
  /**
   * A grant qualifies when delivery is "direct", directUrl is non-empty and DirectSource.address
   * accepts that URL without throwing.
   */
  static boolean eligible(JSONObject grant) {
    if (grant == null || !grant.optString("delivery").equals("direct")
        || grant.optString("directUrl").isEmpty()) return false;
    try { DirectSource.address(grant.optString("directUrl")); return true; }
    catch (Exception ignored) { return false; }
  }
  /**
   * Only HTTPS URLs are admitted, and only if the format is "hls" or the path ends in .m3u8 or
   * .mp4. An https ".../live.ts" with format "mpegts" is refused, and a malformed URL returns
   * false.
   */
  static boolean castable(JSONObject grant) {
    if (!eligible(grant)) return false;
    try {
      URL url = new URL(grant.optString("directUrl"));
      String format = grant.optString("format");
      String path = url.getPath().toLowerCase(Locale.ROOT);
      return url.getProtocol().equals("https") && (format.equals("hls")
          || path.endsWith(".m3u8") || path.endsWith(".mp4"));
    } catch (Exception ignored) { return false; }
  }
  /**
   * LinkageError is caught as well, so missing Cast classes report false instead of crashing.
   */
  static boolean castSupported(Activity activity) {
    try {
      if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity) != ConnectionResult.SUCCESS) return false;
      CastContext.getSharedInstance(activity);
      return true;
    } catch (Exception | LinkageError ignored) { return false; }
  }
  boolean active() { return held != null; }
  String mode() { return mode; }
  private static String mime(JSONObject grant) {
    if (grant.optString("container").equals("matroska")) return "video/x-matroska";
    String format = grant.optString("format");
    if (format.equals("hls")) return "application/x-mpegURL";
    if (format.equals("mpegts")) return "video/mp2t";
    return "video/*";
  }
  void openExternal(JSONObject grant, String title, Runnable opened) {
    // Ineligible grants only show a toast, and nothing is held.
    if (!eligible(grant)) {
      Toast.makeText(activity, "This channel can only play inside NOVA.", Toast.LENGTH_LONG).show();
      return;
    }
    new AlertDialog.Builder(activity).setTitle("Open in another player?")
        .setMessage("The other app gets this channel's provider address, which can include your provider login. NOVA can't control what that app does with it.\n\nNOVA keeps the connection open until you come back to NOVA.")
        .setNegativeButton("Stay in NOVA", null)
        .setPositiveButton("Open", (choice, id) -> {
          Uri uri = Uri.parse(grant.optString("directUrl"));
          Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, mime(grant))
              .putExtra("title", title).putExtra(Intent.EXTRA_TITLE, title);
          try { activity.startActivity(Intent.createChooser(intent, "Play with")); }
          catch (ActivityNotFoundException ignored) {
            try { activity.startActivity(Intent.createChooser(
                new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "video/*").putExtra("title", title),
                "Play with")); }
            catch (ActivityNotFoundException missing) {
              Toast.makeText(activity, "No other video player is installed.", Toast.LENGTH_LONG).show();
              return;
            }
          }
          // The grant is held only after another player was launched, and it stays held until
          // returned() or end().
          hold(grant, "external"); opened.run();
        }).show();
  }
  /**
   * Only an external handoff ends on return, and it ends without a toast; a cast keeps running.
   */
  void returned() { if (mode.equals("external")) end(""); }
  void cast(JSONObject grant, String title, boolean live, long startPosition, Runnable started) {
    if (!castable(grant)) {
      Toast.makeText(activity, "This channel can't be cast. Chromecast needs an HTTPS HLS or MP4 stream.", Toast.LENGTH_LONG).show();
      return;
    }
    CastContext context;
    try { context = CastContext.getSharedInstance(activity); }
    catch (Exception | LinkageError ignored) {
      Toast.makeText(activity, "Casting needs Google Play services.", Toast.LENGTH_LONG).show();
      return;
    }
    SessionManager sessions = context.getSessionManager();
    CastSession connected = sessions.getCurrentCastSession();
    // With a receiver already connected, the stream loads at once. Otherwise a watcher is
    // registered first, so the session the chooser starts triggers the load.
    if (connected != null && connected.isConnected()) { load(connected, sessions, grant, title, live, startPosition, started); return; }
    // Any earlier watcher is detached, so a single listener reacts to session events.
    if (castWatcher != null) sessions.removeSessionManagerListener(castWatcher, CastSession.class);
    castWatcher = new CastSessionWatcher(sessions, grant, title, live, startPosition, started);
    sessions.addSessionManagerListener(castWatcher, CastSession.class);
    MediaRouteChooserDialog picker = new MediaRouteChooserDialog(
        new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar));
    picker.setRouteSelector(context.getMergedSelector());
    picker.show();
    // The chooser has its title view only once shown.
    picker.setTitle("Cast to");
  }
  private void load(CastSession session, SessionManager sessions, JSONObject grant, String title,
      boolean live, long startPosition, Runnable started) {
    RemoteMediaClient client = session.getRemoteMediaClient();
    if (client == null) { Toast.makeText(activity, "The Chromecast isn't ready. Try again.", Toast.LENGTH_LONG).show(); return; }
    MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE);
    metadata.putString(MediaMetadata.KEY_TITLE, title);
    // HLS is chosen by format or by a .m3u8 anywhere in the URL; anything else is sent as MP4, in
    // line with what castable admits.
    String type = grant.optString("format").equals("hls") || grant.optString("directUrl").toLowerCase(Locale.ROOT).contains(".m3u8")
        ? "application/x-mpegURL" : "video/mp4";
    MediaInfo media = new MediaInfo.Builder(grant.optString("directUrl"))
        .setStreamType(live ? MediaInfo.STREAM_TYPE_LIVE : MediaInfo.STREAM_TYPE_BUFFERED)
        .setContentType(type).setMetadata(metadata).build();
    // Live streams start at the live position; other content resumes at startPosition, clamped to
    // zero when negative.
    MediaLoadRequestData request = new MediaLoadRequestData.Builder()
        .setMediaInfo(media).setAutoplay(true)
        .setCurrentTime(live ? 0 : Math.max(0, startPosition)).build();
    client.load(request).setResultCallback(result -> {
      if (!result.getStatus().isSuccess()) {
        Toast.makeText(activity, "The Chromecast couldn't play this channel.", Toast.LENGTH_LONG).show();
        return;
      }
      // Reached only after the receiver accepted the load, so a failed load leaves the existing
      // grant and mode unchanged.
      hold(grant, "cast");
      // When the load came through the direct path (no watcher, or a watcher for another grant), a
      // watcher is attached now with started set. The session's end then still releases the grant,
      // and started stops later session starts from loading again.
      if (castWatcher == null || castWatcher.grant != grant) {
        if (castWatcher != null) sessions.removeSessionManagerListener(castWatcher, CastSession.class);
        castWatcher = new CastSessionWatcher(sessions, grant, title, live, startPosition, () -> {});
        castWatcher.started = true;
        sessions.addSessionManagerListener(castWatcher, CastSession.class);
      } else {
        castWatcher.started = true;
      }
      Toast.makeText(activity, "Casting " + title + ". Stop casting from the notification or the Cast button.", Toast.LENGTH_LONG).show();
      started.run();
    });
  }
  /**
   * One watcher per cast attempt. Before started is set it loads on session start or resume;
   * afterwards a session end releases the grant if it is still the held one.
   */
  private final class CastSessionWatcher implements SessionManagerListener<CastSession> {
    final SessionManager sessions;
    final JSONObject grant;
    final String title;
    final boolean live;
    final long startPosition;
    final Runnable stopLocal;
    boolean started;
    CastSessionWatcher(SessionManager sessions, JSONObject grant, String title,
        boolean live, long startPosition, Runnable stopLocal) {
      this.sessions = sessions; this.grant = grant; this.title = title;
      this.live = live; this.startPosition = startPosition; this.stopLocal = stopLocal;
    }
    @Override public void onSessionStarted(CastSession session, String id) {
      if (!started) load(session, sessions, grant, title, live, startPosition, stopLocal);
    }
    @Override public void onSessionResumed(CastSession session, boolean wasSuspended) {
      if (!started) load(session, sessions, grant, title, live, startPosition, stopLocal);
    }
    @Override public void onSessionEnded(CastSession session, int reason) {
      // end() clears held before stopping the session, so a session end it causes itself finds
      // held changed and does not call end again.
      if (started && held == grant) end("Casting stopped. The provider connection was released.");
    }
    @Override public void onSessionStartFailed(CastSession session, int error) {
      // Only reports the failure; the watcher stays registered, so a later successful session can
      // still trigger the load.
      Toast.makeText(activity, "Couldn't connect to the Chromecast.", Toast.LENGTH_LONG).show();
    }
    @Override public void onSessionStarting(CastSession session) { }
    @Override public void onSessionSuspended(CastSession session, int reason) { }
    @Override public void onSessionEnding(CastSession session) { }
    @Override public void onSessionResuming(CastSession session, String id) { }
    @Override public void onSessionResumeFailed(CastSession session, int error) { }
  }
  /**
   * Releasing a different previous grant first keeps at most one held. Re-holding the same grant
   * only switches mode and restarts the 20 s pulse timer.
   */
  private void hold(JSONObject grant, String nextMode) {
    if (held != null && held != grant) release.release(held);
    held = grant;
    mode = nextMode;
    main.removeCallbacks(pulse);
    main.postDelayed(pulse, PULSE_MS);
  }
  void end(String message) {
    // The pulse stops and held is cleared before the cast session ends, so session callbacks and
    // any queued pulse find nothing to keep alive.
    main.removeCallbacks(pulse);
    if (held != null) { release.release(held); held = null; }
    if (mode.equals("cast")) {
      try { CastContext.getSharedInstance(activity).getSessionManager().endCurrentSession(true); }
      catch (Exception | LinkageError ignored) { }
    }
    if (castWatcher != null) {
      try { castWatcher.sessions.removeSessionManagerListener(castWatcher, CastSession.class); }
      catch (Exception ignored) { }
      castWatcher = null;
    }
    mode = "";
    // An empty message ends silently, as returned() does, and no toast is shown on a destroyed
    // activity.
    if (!message.isEmpty() && !activity.isDestroyed()) Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
  }
}
