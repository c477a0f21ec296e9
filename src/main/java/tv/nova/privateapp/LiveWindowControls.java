/*
 * Builds a live-TV dialog for an ExoPlayer with pause/resume, rewind 10 s and go-live buttons,
 * plus a status line. A Runnable on a main-looper Handler refreshes the dialog every second while
 * it shows, and dismissing the dialog clears that Handler.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.widget.LinearLayout;

import androidx.media3.common.C;
import androidx.media3.exoplayer.ExoPlayer;

final class LiveWindowControls {
    /**
     * Steps back 10 s and clamps the result to 0 and, when the duration is known, to the duration.
     * For example, position 25,000 with duration 20,000 gives 15,000, and position 4,000 gives 0.
     */
    static long rewindTarget(long positionMs, long durationMs) {
        long limit = durationMs > 0 ? durationMs : Long.MAX_VALUE;
        return Math.max(0L, Math.min(limit, positionMs - 10_000L));
    }

    /**
     * Returns null without building anything when there is no player.
     */
    static Dialog show(Activity activity, ExoPlayer player) {
        if (player == null) return null;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL); panel.setPadding(30, 20, 30, 20);
        NovaStyle.AccentText status = new NovaStyle.AccentText(activity); status.setTextColor(Color.WHITE); panel.addView(status);
        NovaStyle.AccentButton pause = new NovaStyle.AccentButton(activity); NovaStyle.AccentButton rewind = new NovaStyle.AccentButton(activity);
        NovaStyle.AccentButton live = new NovaStyle.AccentButton(activity);
        pause.setAllCaps(false); rewind.setAllCaps(false); live.setAllCaps(false);
        rewind.setText("Rewind 10 seconds"); live.setText("Go live"); panel.addView(pause);
        panel.addView(rewind); panel.addView(live);
        Handler handler = new Handler(Looper.getMainLooper());
        Dialog dialog = new AlertDialog.Builder(activity).setTitle("Live pause & rewind").setView(panel)
                .setPositiveButton("Close", null).create();
        Runnable refresh = new Runnable() { @Override public void run() {
            // Stops the refresh chain once the dialog is gone. The same check is why show() must
            // run before the first refresh.run().
            if (!dialog.isShowing()) return;
            boolean seekable = player.isCurrentMediaItemSeekable();
            long duration = player.getDuration();
            long behind = player.getCurrentLiveOffset();
            pause.setText(player.getPlayWhenReady() ? "Pause live TV" : "Resume live TV");
            // Rewind is only enabled past 2 s, and go-live only when the item is seekable.
            rewind.setEnabled(seekable && player.getCurrentPosition() > 2_000);
            live.setEnabled(seekable);
            status.setText(seekable
                    ? "Rewind within the source’s available window.\n"
                    + (duration > 0 ? duration / 1000 + " seconds in the timeline" : "Window length not supplied")
                    + (behind != C.TIME_UNSET ? " · " + Math.max(0, behind / 1000) + " seconds behind live" : "")
                    : "This feed does not expose a rewindable window in the native player. Pause is available; resuming may return to live if the source moves on.");
            handler.postDelayed(this, 1_000);
        }};
        pause.setOnClickListener(v -> { player.setPlayWhenReady(!player.getPlayWhenReady());
            // The pending refresh is removed before running it now, so only one one-second chain
            // stays queued.
            handler.removeCallbacks(refresh); refresh.run(); });
        rewind.setOnClickListener(v -> { if (player.isCurrentMediaItemSeekable()) player.seekTo(
                rewindTarget(player.getCurrentPosition(), player.getDuration())); });
        live.setOnClickListener(v -> { if (player.isCurrentMediaItemSeekable()) { player.seekToDefaultPosition(); player.play(); } });
        // This Handler belongs to this dialog alone, so removing all its callbacks on dismiss ends
        // the refresh loop and nothing else.
        dialog.setOnDismissListener(d -> handler.removeCallbacksAndMessages(null));
        dialog.show(); refresh.run(); return dialog;
    }
}
