/*
 * Publishes the user's live channels as rows in the system TV channel provider and plays a tuned
 * channel with ExoPlayer. sync fetches pages of saved and browse channels from the app's API and
 * dedupes them by id. It then matches them against existing rows by the id stored in each row's
 * internal provider data blob: matching rows are updated, new ones inserted and leftover ones
 * deleted. A session reads that blob back on tune, requests a stream from /api/channel-session on
 * a worker thread, and plays the result through the main looper, where a generation counter
 * discards results from superseded tunes. The Setup activity runs sync off the UI thread and shows
 * the outcome.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.media.tv.TvInputManager;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * TV input that publishes NOVA's live channels into the system channel guide and plays them
 * through ExoPlayer. Stream URLs are resolved through /api/channel-session at tune time, and
 * every session grant is released again.
 */
public final class NovaTvInputService extends TvInputService {

    /**
     * Built from this service's component, so sync and tuning query and write the same set of
     * channel rows.
     */
    static String inputId(Context context) {
        return TvContract.buildInputId(new ComponentName(context, NovaTvInputService.class));
    }

    /**
     * An empty result, meaning no profile is stored, makes sync refuse to run.
     */
    static String profile(Context context) {
        return HomeRefreshJob.prefs(context).getString("profile", "");
    }

    /**
     * Build the OS channel list from NOVA's live playlist. Channels are identified to the TV by a
     * blob of our id; reruns update existing rows in place and delete rows no longer listed.
     */
    static int sync(Context context) throws Exception {
        // Both a session cookie and a profile are required before any request is made; the
        // exception message is what Setup shows as-is.
        NovaApi api = new NovaApi(context.getApplicationContext());
        String profile = profile(context);
        if (api.cookie.isEmpty() || profile.isEmpty()) {
            throw new IllegalStateException("Open NOVA and choose a profile first.");
        }
        // Saved channels first, then the browse list: up to 3 pages each, at most 300 channels.
        LinkedHashMap<String, JSONObject> items = new LinkedHashMap<>();
        // Saved channels are fetched before browse ones, so in the insertion-ordered map they keep
        // the earlier positions and the lower fallback numbers. The 300 cap is checked only before
        // each page is fetched, so a final page can push the total past it.
        for (String view : new String[] {"saved", "items"}) {
            for (int page = 1; page <= 3 && items.size() < 300; page++) {
                JSONObject body;
                try {
                    body = api.call("/api/private-iptv?view=" + view + "&profile=" + NovaApi.encode(profile)
                            + "&kind=live&category=&page=" + page + "&search=&unwatched=false", null);
                } catch (Exception e) {
                    // A failed request fails the sync, so a partial list never deletes published
                    // channels.
                    throw e;
                }
                // A missing or empty items array ends this view and moves on to the next one.
                JSONArray pageItems = body.optJSONArray("items");
                if (pageItems == null || pageItems.length() == 0) break;
                for (int i = 0; i < pageItems.length(); i++) {
                    JSONObject item = pageItems.optJSONObject(i);
                    // Entries are kept only when kind is live and the id is non-empty; all others
                    // are skipped.
                    if (item == null || !item.optString("kind").equals("live") || item.optString("id").isEmpty()) continue;
                    // Dedupe by item id; the first occurrence keeps its position.
                    items.putIfAbsent(item.optString("id"), item);
                }
                // The response's pages count stops paging early; when that field is absent it
                // defaults to 1, so only page 1 is read.
                if (page >= body.optInt("pages", 1)) break;
            }
        }
        ContentResolver resolver = context.getContentResolver();
        String input = inputId(context);
        // Maps the id in each existing row's blob to that row's _ID; rows without a blob are left
        // out, so this method never updates or deletes them.
        Map<String, Long> existing = new HashMap<>(); // our id -> channel row id
        try (Cursor cursor = resolver.query(TvContract.buildChannelsUriForInput(input),
                new String[] {TvContract.Channels._ID, TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA},
                null, null, null)) {
            while (cursor != null && cursor.moveToNext()) {
                byte[] data = cursor.getBlob(1);
                if (data != null) existing.put(new String(data, StandardCharsets.UTF_8), cursor.getLong(0));
            }
        }
        // order counts positions from 1 across the merged map, so a third channel with no
        // channelNumber is shown as 3, while one with channelNumber 7 is shown as 7 wherever it
        // sits.
        int order = 0;
        for (JSONObject item : items.values()) {
            order += 1;
            String id = item.optString("id");
            ContentValues values = new ContentValues();
            values.put(TvContract.Channels.COLUMN_INPUT_ID, input);
            values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_OTHER);
            values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, item.optString("title"));
            // channelNumber when present, otherwise the position in the list.
            values.put(TvContract.Channels.COLUMN_DISPLAY_NUMBER,
                    String.valueOf(item.optInt("channelNumber", order)));
            // These UTF-8 bytes are what onTune and the next sync read back to identify the
            // channel.
            values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, id.getBytes(StandardCharsets.UTF_8));
            values.put(TvContract.Channels.COLUMN_SEARCHABLE, 1);
            // Removing each matched id means whatever is left in existing after the loop is
            // exactly the rows missing from the new list.
            Long rowId = existing.remove(id);
            if (rowId != null) {
                resolver.update(TvContract.buildChannelUri(rowId), values, null, null);
            } else {
                resolver.insert(TvContract.Channels.CONTENT_URI, values);
            }
        }
        // Channels that left the user's list disappear from the guide with them.
        for (Long staleRow : existing.values()) {
            resolver.delete(TvContract.buildChannelUri(staleRow), null, null);
        }
        // Returns the count of distinct live channels, which Setup uses to choose its message and
        // result.
        return items.size();
    }

    /** Republishes the channels quietly, but only when some were published before. */
    static void refreshIfSetUp(Context context) {
        try {
            // Only the row count matters, so just _ID is fetched; a null cursor or zero rows means
            // nothing was published yet, and nothing is published now.
            Cursor check = context.getContentResolver().query(
                    TvContract.buildChannelsUriForInput(inputId(context)),
                    new String[] {TvContract.Channels._ID}, null, null, null);
            try {
                if (check == null || check.getCount() == 0) return;
            } finally {
                if (check != null) check.close();
            }
            // Any exception from sync, including a missing cookie or profile, is swallowed by the
            // catch below.
            sync(context);
        } catch (Exception ignored) {
            // Failures here are ignored.
        }
    }

    @Override
    public Session onCreateSession(String inputId) {
        // Each session gets its own player, grant and generation; the inputId argument is not
        // used.
        return new NovaSession(this);
    }

    private static final class NovaSession extends Session {
        private final Context context;
        private final NovaApi api;
        /**
         * Results from the resolver thread are posted here, so the generation check, player
         * creation and grant bookkeeping run on the main looper.
         */
        private final Handler main = new Handler(Looper.getMainLooper());
        private ExoPlayer player;
        private Surface surface;
        /**
         * Response of the current channel-session request, kept so stop can hand its ticket back.
         */
        private JSONObject grant;
        private int generation; // bumped per tune so a late resolver callback never steals the screen

        NovaSession(Context context) {
            super(context);
            this.context = context;
            this.api = new NovaApi(context.getApplicationContext());
        }

        @Override
        public boolean onSetSurface(Surface surface) {
            this.surface = surface;
            // A surface that arrives after playback has started is attached at once; otherwise
            // play attaches it when it builds the player.
            if (player != null) player.setVideoSurface(surface);
            return true;
        }

        @Override
        public void onSetStreamVolume(float volume) {
            if (player != null) player.setVolume(volume);
        }

        @Override
        public boolean onTune(Uri channelUri) {
            // The value is captured before the worker starts so its posted result can be compared
            // later. For example, tuning A sets 1 and tuning B sets 2, so A's late result sees 1
            // != 2 and releases its grant.
            final int myGeneration = ++generation;
            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING);
            // Tears down the previous channel's player and returns its grant before the new
            // channel is resolved.
            stop();
            // Read our id from the channel row, then resolve the stream URL at tune time.
            new Thread(() -> {
                try {
                    String id = "";
                    try (Cursor cursor = context.getContentResolver().query(channelUri,
                            new String[] {TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA}, null, null, null)) {
                        if (cursor != null && cursor.moveToFirst() && cursor.getBlob(0) != null) {
                            id = new String(cursor.getBlob(0), StandardCharsets.UTF_8);
                        }
                    }
                    // A row without the blob, or a query that finds no row, fails the tune through
                    // the catch below.
                    if (id.isEmpty()) throw new IllegalStateException("Unknown channel");
                    // The network call runs on this worker thread, asking for a native container
                    // under the current profile.
                    JSONObject resolved = api.call("/api/channel-session",
                            NovaApi.json("id", id, "nativeContainer", true, "profileId", profile(context)));
                    main.post(() -> {
                        // A newer tune superseded this one: hand the grant straight back.
                        if (myGeneration != generation) { release(resolved); return; }
                        // Stored before play, so a grant is still returned by stop even if play
                        // throws.
                        this.grant = resolved;
                        try {
                            play(resolved);
                        } catch (Exception playError) {
                            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                        }
                    });
                } catch (Exception error) {
                    main.post(() -> {
                        // Superseded tunes must not flash "unavailable" over the new channel.
                        if (myGeneration == generation) {
                            notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                        }
                    });
                }
            }, "NOVA-tv-input").start();
            return true;
        }

        private void play(JSONObject resolved) throws Exception {
            // A missing url makes getString throw, which the caller in onTune reports as video
            // unavailable.
            String path = resolved.getString("url");
            NovaApi.target(path);
            // The stream path is relative to the app's server base and is fetched with the Cookie
            // and Origin headers set below.
            MediaItem.Builder item = new MediaItem.Builder().setUri("https://nova.example" + path);
            // Give ExoPlayer the container type explicitly instead of letting it guess.
            String container = resolved.optString("container");
            String format = resolved.optString("format");
            // container takes precedence over format; when neither matches, no MIME type is set
            // and ExoPlayer infers the type from the URI.
            if (container.equals("matroska")) item.setMimeType(MimeTypes.VIDEO_MATROSKA);
            else if (format.equals("mpegts")) item.setMimeType(MimeTypes.VIDEO_MP2T);
            else if (format.equals("hls")) item.setMimeType(MimeTypes.APPLICATION_M3U8);
            Map<String, String> headers = new HashMap<>();
            headers.put("Cookie", api.cookie);
            headers.put("Origin", "https://nova.example");
            // A new player is built for each tune, with connect and read timeouts of 20 and 60
            // seconds.
            player = new ExoPlayer.Builder(context,
                    PlaybackDevice.renderers(context))
                    .setTrackSelector(PlaybackDevice.tracks(context, false))
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory()
                            .setConnectTimeoutMs(20000).setReadTimeoutMs(60000)
                            .setDefaultRequestProperties(headers)))
                    .build();
            player.addListener(new Player.Listener() {
                @Override
                public void onPlaybackStateChanged(int state) {
                    // Buffering hides the video again until the next onRenderedFirstFrame reports
                    // it available.
                    if (state == Player.STATE_BUFFERING) {
                        notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_BUFFERING);
                    }
                }

                @Override
                public void onPlayerError(PlaybackException error) {
                    // An error only reports the video as unavailable; the player and grant stay
                    // until the next tune or release.
                    notifyVideoUnavailable(TvInputManager.VIDEO_UNAVAILABLE_REASON_UNKNOWN);
                }

                @Override
                public void onRenderedFirstFrame() {
                    // Video is only reported available once a frame has been rendered.
                    notifyVideoAvailable();
                }
            });
            // surface may still be null here, in which case onSetSurface attaches it later.
            if (surface != null) player.setVideoSurface(surface);
            player.setMediaItem(item.build());
            player.prepare();
            player.play();
        }

        /**
         * Both fields are cleared after release, so a second call does nothing further.
         */
        private void stop() {
            if (player != null) {
                player.release();
                player = null;
            }
            if (grant != null) {
                release(grant);
                grant = null;
            }
        }

        private void release(JSONObject resolved) {
            // Grants without a sessionTicket have nothing to hand back.
            if (resolved == null || resolved.optString("sessionTicket").isEmpty()) return;
            // The hand-back is a network call, so it runs on its own thread, and its failures are
            // ignored.
            new Thread(() -> {
                try {
                    api.call("/api/provider-playback", NovaApi.json("ticket", resolved.optString("sessionTicket")));
                } catch (Exception ignored) {}
            }, "NOVA-tv-input-release").start();
        }

        @Override
        public void onSetCaptionEnabled(boolean enabled) {
            // Caption toggles are ignored.
        }

        @Override
        public void onRelease() {
            // Bumping the generation makes any resolver result still in flight release its grant
            // instead of starting playback on a released session.
            generation += 1;
            stop();
        }
    }

    /** Setup screen: publishes the channels and reports the outcome. */
    public static final class Setup extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            TextView status = new NovaStyle.AccentText(this);
            status.setTextSize(22);
            status.setGravity(android.view.Gravity.CENTER);
            status.setPadding(60, 60, 60, 60);
            status.setText("Adding NOVA channels\u2026");
            setContentView(status);
            // sync makes network and provider calls, so it runs off the UI thread, and the outcome
            // is applied through runOnUiThread.
            new Thread(() -> {
                String message;
                boolean added = false;
                try {
                    int count = sync(this);
                    // Zero channels counts as failure and, like an exception, yields
                    // RESULT_CANCELED.
                    added = count > 0;
                    message = count > 0
                            ? count + " NOVA channels are now in your TV's channel list."
                            : "No live channels were found. Open NOVA's Live TV first.";
                } catch (SecurityException denied) {
                    // The system refused to let us write channels.
                    message = "This TV did not allow NOVA to add channels.";
                } catch (Exception error) {
                    // An exception that has a message, such as the missing-profile one from sync,
                    // is shown verbatim; one without a message gets a generic connection hint.
                    message = error.getMessage() == null ? "Channels could not be added. Check your connection and try again." : error.getMessage();
                }
                boolean ok = added;
                String finalMessage = message;
                runOnUiThread(() -> {
                    status.setText(finalMessage);
                    setResult(ok ? RESULT_OK : RESULT_CANCELED);
                    // Leaves the outcome on screen for 2.5 seconds before closing.
                    status.postDelayed(Setup.this::finish, 2500);
                });
            }, "NOVA-tv-input-setup").start();
        }
    }
}
