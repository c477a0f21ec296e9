/*
 * Samples frame durations from one window on a background thread while browsing is on. About once
 * a minute, it posts the 90th-percentile frame time in milliseconds to the main thread. start
 * attaches the listener and resets the sample window, stop detaches it, and close also ends the
 * worker thread. The histogram and counters are touched only on that worker thread.
 */
package tv.nova.privateapp;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.view.FrameMetrics;
import android.view.Window;

import java.util.Arrays;
import java.util.function.IntConsumer;

final class UiPerformance {
    private final HandlerThread worker = new HandlerThread("nova-frame-metrics", Process.THREAD_PRIORITY_BACKGROUND);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final IntConsumer report;
    private Handler handler; private Window window;
    private volatile boolean browsing = true;
    // Frame durations in whole milliseconds; the 90th percentile is reported about once a minute.
    private final int[] histogram = new int[1001];
    private int count; private long since;
    private final Window.OnFrameMetricsAvailableListener listener = (source, metrics, dropped) -> {
        // Frames flagged as a window's first draw are skipped.
        if (!browsing || metrics.getMetric(FrameMetrics.FIRST_DRAW_FRAME) != 0L) return;
        // Nanoseconds round up to whole milliseconds, clamped to 1..1000, so 16.2 ms lands in
        // bucket 17 and anything over a second in bucket 1000.
        int millis = (int) Math.max(1, Math.min(1000, (metrics.getMetric(FrameMetrics.TOTAL_DURATION) + 999999L) / 1000000L));
        histogram[millis]++;
        count++;
        long now = SystemClock.elapsedRealtime();
        if (now - since < 60_000) return;
        // A minute with fewer than 30 frames reports nothing, but the window is still cleared.
        if (count >= 30) { int percentile = percentile(histogram, count, 90); main.post(() -> deliver(percentile)); }
        Arrays.fill(histogram, 0); count = 0; since = now;
    };
    UiPerformance(IntConsumer report) { this.report = report; }
    private void deliver(int millis) { report.accept(millis); }
    void browsing(boolean browsing) { this.browsing = browsing; }
    void start(Window window) {
        if (this.window == window) return;
        stop();
        // The worker thread starts once and is reused by later start calls.
        if (handler == null) { worker.start(); handler = new Handler(worker.getLooper()); }
        this.window = window;
        handler.post(() -> { Arrays.fill(histogram, 0); count = 0; since = SystemClock.elapsedRealtime(); });
        this.window.addOnFrameMetricsAvailableListener(listener, handler);
    }
    void stop() {
        if (window != null) { window.removeOnFrameMetricsAvailableListener(listener); window = null; }
    }
    void close() { stop(); if (handler != null) worker.quitSafely(); main.removeCallbacksAndMessages(null); }
    static int percentile(int[] histogram, int total, int percentile) {
        // The target rounds up: with 45 frames at 90, (4050 + 99) / 100 = 41, so the result is the
        // first bucket where the running count reaches 41.
        int target = (total * percentile + 99) / 100, seen = 0;
        for (int i = 0; i < histogram.length; i++) { seen += histogram[i]; if (seen >= target) return i; }
        return 0;
    }
}
