/*
 * Wraps an ExoPlayer in a single media session so system media controls show a fixed title and
 * artist for the current item and can reopen the main activity. attach replaces any earlier
 * session, and detach releases it.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.C;
import androidx.media3.common.ForwardingPlayer;
import androidx.media3.common.MediaMetadata;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.session.MediaSession;

import org.json.JSONObject;

final class TvMediaSession {
    private final Activity activity; private MediaSession session;
    TvMediaSession(Activity activity) { this.activity = activity; }
    void attach(ExoPlayer player, JSONObject item) {
        // Releasing first means a null player or item still leaves no stale session behind.
        detach();
        if (player == null || item == null) return;
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(C.USAGE_MEDIA).setContentType(C.AUDIO_CONTENT_TYPE_MOVIE).build(), true);
        player.setHandleAudioBecomingNoisy(true);
        MediaMetadata metadata = new MediaMetadata.Builder().setTitle(item.optString("title")).setDisplayTitle(item.optString("title"))
            .setArtist(item.optString("kind").equals("live") ? "Live on NOVA" : "NOVA").build();
        // Every call passes through to the real player, except metadata, which always returns the
        // values built above.
        ForwardingPlayer controlled = new ForwardingPlayer(player) { @Override public MediaMetadata getMediaMetadata() { return metadata; } };
        try {
            PendingIntent open = PendingIntent.getActivity(activity, 0,
                new Intent(activity, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The nanoTime suffix gives each attach a distinct session id; if building fails,
            // playback simply continues without a session.
            session = new MediaSession.Builder(activity, controlled)
                .setId("nova-playback-" + System.nanoTime()).setSessionActivity(open).build();
        } catch (RuntimeException ignored) { session = null; }
    }
    void detach() { if (session != null) { session.release(); session = null; } }
}
