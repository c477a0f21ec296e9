/*
 * Reads the player's current video and audio formats and turns them into a " · "-joined badge
 * string. The string is stored per item id in a private SharedPreferences file and read back
 * later. The store is bounded by wiping it entirely once it holds LIMIT entries, before the next
 * new write.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.media3.common.C;
import androidx.media3.common.ColorInfo;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.exoplayer.ExoPlayer;

import java.util.ArrayList;
import java.util.List;

/** Labels the HDR/audio formats the player rendered and remembers them per item. */
final class QualityBadges {
    private static final String PREFS = "nova-quality-badges";
    // Entry count at which the stored badges are cleared.
    private static final int LIMIT = 400;

    /**
     * Returns an empty string for a null player or when nothing qualifies. At most one resolution
     * label, one dynamic-range label and one audio label are produced, in that order.
     */
    static String current(ExoPlayer player) {
        if (player == null) return "";
        List<String> labels = new ArrayList<>();
        Format video = player.getVideoFormat();
        Format audio = player.getAudioFormat();
        if (video != null) {
            int longSide = Math.max(video.width, video.height);
            int shortSide = Math.min(video.width, video.height);
            // Both orientations count: 3840x2160 and 2160x3840 both give a long side of 3840 and a
            // short side of 2160.
            if (longSide >= 3800 || shortSide >= 2100) labels.add("4K");
            ColorInfo colorInfo = video.colorInfo;
            // Dolby Vision is checked first, by MIME type or by a case-insensitive codec prefix,
            // so a Dolby Vision stream that also carries ST2084 transfer is labelled Dolby Vision,
            // not HDR10.
            if (MimeTypes.VIDEO_DOLBY_VISION.equals(video.sampleMimeType)
                    || (video.codecs != null && video.codecs.matches("(?i)^(dvhe|dvh1|dvav|dva1).*"))) {
                labels.add("Dolby Vision");
            } else if (colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_ST2084) {
                labels.add("HDR10");
            } else if (colorInfo != null && colorInfo.colorTransfer == C.COLOR_TRANSFER_HLG) {
                labels.add("HLG");
            }
        }
        if (audio != null) {
            // Atmos takes precedence over the channel count, so an 8-channel JOC stream shows
            // "Dolby Atmos" rather than "7.1".
            if (MimeTypes.AUDIO_E_AC3_JOC.equals(audio.sampleMimeType)) labels.add("Dolby Atmos");
            else if (audio.channelCount >= 8) labels.add("7.1");
            else if (audio.channelCount >= 6) labels.add("5.1");
        }
        return String.join(" · ", labels);
    }

    /**
     * An unchanged value returns early so no write is made. Because a full store is cleared before
     * the put, it drops to a single entry rather than growing past LIMIT.
     */
    static void remember(Context context, String id, String badges) {
        if (id == null || id.isEmpty() || badges.isEmpty()) return;
        SharedPreferences prefs = context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (badges.equals(prefs.getString(id, ""))) return;
        SharedPreferences.Editor editor = prefs.edit();
        if (prefs.getAll().size() >= LIMIT) editor.clear();
        editor.putString(id, badges).apply();
    }

    /**
     * Returns an empty string when the id is missing or nothing has been stored for it.
     */
    static String remembered(Context context, String id) {
        if (id == null || id.isEmpty()) return "";
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(id, "");
    }

    static void clear(Context context) {
        context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply();
    }
}
