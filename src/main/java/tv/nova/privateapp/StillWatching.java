/*
 * Counts episodes started one after another without user input and shows a countdown dialog asking
 * whether to keep playing. Callers reset the count with interaction and call
 * shouldAskBeforeAutoplay before each automatic advance. ask shows a non-cancelable dialog whose
 * message is refreshed each second on the main looper and which runs the stop action after
 * ANSWER_MS if nobody answers. finish tears down the dialog and both timers for every exit path.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

/** Counts automatic episode jumps and asks whether anyone is still watching. */
final class StillWatching {
    static final int EPISODES = 3;
    static final long LIVE_IDLE_MS = 4L * 60 * 60 * 1000;
    static final long ANSWER_MS = 60_000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private AlertDialog dialog;
    private Runnable tick;
    private Runnable timeout;
    private int autoAdvances;

    StillWatching(Activity activity) {
        this.activity = activity;
    }

    void interaction() {
        autoAdvances = 0;
    }

    boolean shouldAskBeforeAutoplay() {
        // Counts this advance before comparing: calls 1 to 3 return false, the fourth in a row
        // returns true, and it stays true until interaction or Continue resets the count.
        autoAdvances++;
        return autoAdvances > EPISODES;
    }

    static boolean liveIdle(long loadedAtMillis) {
        // Uses elapsedRealtime, so loadedAtMillis must come from the same clock; true once
        // 14400000 ms (4 h) have passed.
        return SystemClock.elapsedRealtime() - loadedAtMillis >= LIVE_IDLE_MS;
    }

    boolean asking() {
        return dialog != null && dialog.isShowing();
    }

    void ask(String next, Runnable continueViewing, Runnable stop) {
        // Tears down any earlier dialog and its timers so only one countdown runs.
        close();
        long deadline = SystemClock.elapsedRealtime() + ANSWER_MS;
        String base = (next == null || next.isEmpty() ? "" : next + "\n\n")
                + "Playback stops automatically if nobody answers, to free the connection.";
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Are you still watching?")
                .setMessage(base)
                .setPositiveButton("Continue watching", (d, n) -> {
                    finish();
                    autoAdvances = 0;
                    continueViewing.run();
                })
                .setNegativeButton("Stop", (d, n) -> {
                    finish();
                    stop.run();
                })
                .setCancelable(false)
                .create();
        dialog.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).requestFocus();
        tick = new Runnable() { @Override public void run() {
            if (dialog == null) return;
            // Rounds up: 59001 ms left shows 60 s, and the value never drops below 0.
            long seconds = Math.max(0, (deadline - SystemClock.elapsedRealtime() + 999) / 1000);
            dialog.setMessage(base + "\n\nStopping in " + seconds + " s.");
            handler.postDelayed(this, 1000);
        }};
        handler.post(tick);
        timeout = () -> {
            if (dialog == null) return;
            finish();
            stop.run();
        };
        handler.postDelayed(timeout, ANSWER_MS);
    }

    void close() { finish(); }

    private void finish() {
        if (timeout != null) handler.removeCallbacks(timeout);
        if (tick != null) handler.removeCallbacks(tick);
        timeout = null;
        tick = null;
        AlertDialog current = dialog;
        // Cleared before dismiss so a tick or timeout already queued finds null and returns.
        dialog = null;
        if (current != null && current.isShowing()) current.dismiss();
    }
}
