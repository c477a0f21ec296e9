/*
 * Adds a full-screen pause overlay over the given content view and keeps it hidden until a pause
 * has lasted long enough. paused schedules show after the delay; resumed, or another paused call,
 * cancels the pending show. show checks the player again and gives up if playback has restarted or
 * picture-in-picture is active. When calm is set, both show and hide skip the fade animation.
 * close removes the overlay from its parent.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.exoplayer.ExoPlayer;

import java.util.Date;

import org.json.JSONObject;

/** Pause overlay: appears after a delay and shows programme context. */
final class PauseScreen {
    private static final long DELAY = 10_000;
    private final Activity activity; private final FrameLayout view; private final TextView title; private final TextView meta; private final TextView synopsis;
    private final Handler handler = new Handler(Looper.getMainLooper()); private Runnable pending; private boolean showing; private boolean calm;

    PauseScreen(Activity activity, ViewGroup content) {
        // The overlay starts gone, fully transparent and not focusable, so it takes no D-pad
        // focus.
        this.activity = activity; view = new FrameLayout(activity); view.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[] { 0xEE000000, 0xB3000000, 0x55000000 })); view.setVisibility(View.GONE); view.setAlpha(0); view.setFocusable(false);
        LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); int p = dp(56); card.setPadding(p, p, p, p);
        TextView label = NovaStyle.text(activity, "PAUSED", 12, NovaStyle.GOLD, false); label.setLetterSpacing(.22f); title = NovaStyle.text(activity, "", 50, NovaStyle.LIGHT, false); NovaStyle.display(title); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END);
        meta = NovaStyle.text(activity, "", 16, NovaStyle.GOLD, false); synopsis = NovaStyle.text(activity, "", 15, NovaStyle.MUTED, false); synopsis.setMaxLines(3); synopsis.setEllipsize(TextUtils.TruncateAt.END); synopsis.setMaxWidth(dp(620));
        TextView hint = NovaStyle.text(activity, "Press OK or Play to continue", 13, NovaStyle.MUTED, false);
        // The card is wrap-sized and pinned to the bottom-start corner over the match-parent
        // gradient.
        card.addView(label); card.addView(title); card.addView(meta); card.addView(synopsis); card.addView(hint); view.addView(card, new FrameLayout.LayoutParams(-2, -2, Gravity.START | Gravity.BOTTOM)); content.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }
    boolean showing() { return showing; }
    /**
     * Each call replaces any pending show, and the reduce flag is kept for both show and hide.
     */
    void paused(JSONObject programme, ExoPlayer player, boolean reduce) { cancel(); calm = reduce; pending = () -> show(programme, player); handler.postDelayed(pending, DELAY); }
    void resumed() { cancel(); hide(); }
    /**
     * The end action hides the view only if no new show started during the 220 ms fade.
     */
    void hide() { if (!showing) return; showing = false; view.animate().cancel(); if (calm) { view.setAlpha(0); view.setVisibility(View.GONE); } else view.animate().alpha(0).setDuration(220).withEndAction(() -> { if (!showing) view.setVisibility(View.GONE); }).start(); }
    void close() { cancel(); showing = false; ViewGroup parent = (ViewGroup) view.getParent(); if (parent != null) parent.removeView(view); }
    private void cancel() { if (pending != null) handler.removeCallbacks(pending); pending = null; }
    private int dp(float value) { return NovaStyle.dp(activity, value); }
    private void show(JSONObject programme, ExoPlayer player) {
        // Clearing pending first means a later cancel does not try to remove a runnable that has
        // already run.
        pending = null; if (programme == null || player == null || player.isPlaying() || player.getPlayWhenReady() || activity.isInPictureInPictureMode()) return;
        title.setText(programme.optString("title")); boolean live = programme.optString("kind").equals("live"); long duration = player.getDuration(), position = player.getCurrentPosition();
        // The remaining time is rounded to whole minutes with a minimum of 1. For example, 5430000
        // ms left gives 90.5, which rounds to 91 and shows "1 h 31 min". The end time uses the
        // device's time format. An unknown duration or a position at the end leaves meta empty.
        if (live) meta.setText("Live channel · paused"); else if (duration > 0 && position < duration) { long left = duration - position; long mins = Math.max(1, Math.round(left / 60000.0)); meta.setText((mins >= 60 ? (mins / 60) + " h " + (mins % 60) + " min" : mins + " min") + " left · Ends at " + DateFormat.getTimeFormat(activity).format(new Date(System.currentTimeMillis() + left))); } else meta.setText("");
        // The synopsis falls back from plot to description to synopsis. Empty fields are hidden,
        // and the spoken announcement includes meta only when it has text.
        String plot = programme.optString("plot", programme.optString("description", programme.optString("synopsis"))); synopsis.setText(plot); synopsis.setVisibility(plot.trim().isEmpty() ? View.GONE : View.VISIBLE); meta.setVisibility(meta.getText().length() == 0 ? View.GONE : View.VISIBLE); showing = true; view.setVisibility(View.VISIBLE); view.animate().cancel(); if (calm) view.setAlpha(1); else view.animate().alpha(1).setDuration(600).start(); view.announceForAccessibility("Paused. " + programme.optString("title") + (meta.getText().length() > 0 ? ". " + meta.getText() : ""));
    }
}
