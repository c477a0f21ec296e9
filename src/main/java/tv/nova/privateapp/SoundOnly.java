/*
 * Puts playback into an audio-only mode by switching the video track type off in the player's
 * track selection and covering the host with a black card showing the title. Whether the mode is
 * on is simply whether a card exists. enable does nothing while one does. disable turns video back
 * on for the remembered player and removes the card.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

import org.json.JSONObject;

/** Only video tracks are disabled while sound-only is enabled. */
final class SoundOnly {
    private final Activity activity;
    /**
     * The player is remembered so disable can re-enable video on the same instance.
     */
    private ExoPlayer player; private FrameLayout card;
    SoundOnly(Activity activity) { this.activity = activity; }

    boolean active() { return card != null; }

    void enable(ExoPlayer player, ViewGroup host, JSONObject source) {
        // Returns without change on missing inputs or when already active, so a second enable
        // neither stacks cards nor overwrites the stored player.
        if (player == null || host == null || card != null) return; this.player = player;
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, true).build());
        card = new FrameLayout(activity); card.setBackgroundColor(0xff000000); card.setFocusable(false);
        LinearLayout surface = new LinearLayout(activity); surface.setOrientation(LinearLayout.VERTICAL); surface.setGravity(Gravity.CENTER_HORIZONTAL);
        surface.addView(NovaStyle.text(activity, "♪  SOUND ONLY", 13, NovaStyle.GOLD, true));
        // A null source gives an empty title; optString also yields an empty string when "title"
        // is absent.
        TextView title = NovaStyle.text(activity, source == null ? "" : source.optString("title"), 34, NovaStyle.LIGHT, true); title.setGravity(Gravity.CENTER); int gap = NovaStyle.dp(activity, 12); title.setPadding(0, gap, 0, gap); surface.addView(title);
        surface.addView(NovaStyle.text(activity, "The picture is off. Turn it back on from Playback options.", 15, NovaStyle.MUTED, false));
        card.addView(surface, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)); card.setContentDescription("Sound only: " + (source == null ? "" : source.optString("title")));
        // The insert index is capped at 2. With five children the card goes at index 2, above the
        // first two and beneath the rest; with one child it goes at index 1.
        host.addView(card, Math.min(host.getChildCount(), 2), new FrameLayout.LayoutParams(-1, -1));
    }

    /** Detaches the card without re-enabling video. */
    void reset() {
        player = null;
        if (card != null) {
            ViewGroup parent = (ViewGroup) card.getParent();
            if (parent != null) parent.removeView(card);
            card = null;
        }
    }

    void disable() {
        // A RuntimeException from the player is ignored so the card below is still removed.
        if (player != null) try { player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false).build()); } catch (RuntimeException ignored) {}
        player = null;
        if (card != null) { ViewGroup parent = (ViewGroup) card.getParent(); if (parent != null) parent.removeView(card); card = null; }
    }

    /**
     * Returns null whenever sound-only is not active.
     */
    View view() { return card; }
}
