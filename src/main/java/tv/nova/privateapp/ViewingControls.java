/*
 * Shifts subtitle timing, sets playback speed and chooses picture fit, using single-choice
 * dialogs. subtitleOffsetMs stores a volatile offset that the TimedText renderer wrapper reads on
 * every render call, so a new offset takes effect without rebuilding the renderer. Fit keys from
 * FITS map to resize modes and labels. chooseFit and chooseSubtitleOffset report the pick through
 * a callback, while chooseSpeed applies the chosen speed to the player directly.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;

import androidx.media3.common.PlaybackParameters;
import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.ForwardingRenderer;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Locale;
import java.util.function.Consumer;

/**
 * Display- and timing-facing viewer controls: delayed subtitle rendering, playback speed,
 * and picture fit.
 */
final class ViewingControls {
    static final float[] SPEEDS = {0.75f, 1f, 1.25f, 1.5f};
    static final String[] FITS = {"fit", "fill", "zoom"};

    /**
     * Stored in microseconds. It may be written from the UI thread and read by the renderer during
     * playback, so it is volatile.
     */
    private static volatile long subtitleOffsetUs;

    static void subtitleOffsetMs(int offsetMs) {
        // The long literal makes the multiplication happen in long, e.g. 1500 ms becomes 1_500_000
        // µs.
        subtitleOffsetUs = offsetMs * 1_000L;
    }

    static final class TimedText extends ForwardingRenderer {
        TimedText(Renderer renderer) {
            super(renderer);
        }

        @Override
        public void render(long positionUs, long elapsedRealtimeUs)
                throws ExoPlaybackException {
            // Passing an earlier position to the wrapped renderer makes cues appear later when the
            // offset is positive. The clamp keeps the position from going negative, e.g. position
            // 2_000_000 with offset 3_000_000 renders at 0.
            super.render(Math.max(0L, positionUs - subtitleOffsetUs), elapsedRealtimeUs);
        }
    }

    static int resizeMode(String fit) {
        switch (fit) {
            case "fill":
                return AspectRatioFrameLayout.RESIZE_MODE_FILL;
            case "zoom":
                return AspectRatioFrameLayout.RESIZE_MODE_ZOOM;
            // Any unknown key falls back to the fit mode, matching fitLabel.
            case "fit":
            default:
                return AspectRatioFrameLayout.RESIZE_MODE_FIT;
        }
    }

    static String fitLabel(String fit) {
        switch (fit) {
            case "fill":
                return "Fill (stretch to screen)";
            case "zoom":
                return "Zoom (crop to fill)";
            case "fit":
            default:
                return "Fit (whole picture)";
        }
    }

    static void applyFit(PlayerView view, String fit) {
        if (view != null) view.setResizeMode(resizeMode(fit));
    }

    static void chooseFit(Activity activity, String current, Consumer<String> select) {
        String[] labels = new String[FITS.length];
        int checked = 0;
        for (int i = 0; i < FITS.length; i++) {
            labels[i] = fitLabel(FITS[i]);
            // If current matches no key, the first entry stays checked.
            if (FITS[i].equals(current)) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Picture fit")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    select.accept(FITS[which]);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    static String offsetLabel(int offsetMs) {
        if (offsetMs == 0) return "In sync";
        // For example, -1250 gives "1.25 s earlier".
        return String.format(Locale.ROOT, "%.2f s %s", Math.abs(offsetMs) / 1_000f,
                offsetMs < 0 ? "earlier" : "later");
    }

    static void chooseSubtitleOffset(
            Activity activity, int current, Consumer<Integer> select) {
        String[] labels = new String[25];
        int[] values = new int[25];
        // Index 12 is the 0 ms entry, which stays checked when current is not one of the offered
        // steps.
        int checked = 12;
        for (int i = 0; i < values.length; i++) {
            // There are 25 steps of 250 ms from -3000 to +3000, so i = 12 gives 0.
            values[i] = (i * 250) - 3_000;
            labels[i] = offsetLabel(values[i]);
            if (values[i] == current) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Subtitle timing")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    select.accept(values[which]);
                })
                .setNegativeButton("Close", null)
                .show();
    }

    static String speedLabel(float speed) {
        if (speed == 1f) return "Normal";
        // Whole speeds drop the ".0", so 2.0 gives "2×" and 1.25 gives "1.25×".
        String text = speed == (int) speed ? String.valueOf((int) speed) : String.valueOf(speed);
        return text + "\u00d7";
    }

    static void chooseSpeed(Activity activity, ExoPlayer player) {
        if (player == null) return;
        float current = player.getPlaybackParameters().speed;
        String[] labels = new String[SPEEDS.length];
        // Index 1 is normal speed. It stays checked when the player's speed is not within 0.01 of
        // any entry.
        int checked = 1;
        for (int i = 0; i < SPEEDS.length; i++) {
            labels[i] = speedLabel(SPEEDS[i]);
            if (Math.abs(SPEEDS[i] - current) < 0.01f) checked = i;
        }
        new AlertDialog.Builder(activity)
                .setTitle("Playback speed")
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    dialog.dismiss();
                    player.setPlaybackParameters(new PlaybackParameters(SPEEDS[which]));
                })
                .setNegativeButton("Close", null)
                .show();
    }
}
