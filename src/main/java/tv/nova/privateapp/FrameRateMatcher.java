/*
 * Asks the display surface behind a SurfaceView to run at a video's frame rate and keeps a status
 * message describing the result. apply works out the rate, checks API level and surface readiness,
 * skips a request that repeats the last one, and otherwise clears the earlier request through
 * reset before sending the new one; surface and requested carry that last request between calls.
 */
package tv.nova.privateapp;

import android.os.Build;
import android.view.Surface;
import android.view.SurfaceView;
import android.view.View;

final class FrameRateMatcher {
    private float requested = -1f;
    private String status = "Frame-rate matching off";
    private Surface surface;

    String apply(View target, float fps, boolean preference, boolean tvOutput) {
        // Any case that rules matching out collapses to 0, which asks for no particular rate. For
        // example, fps 300 or NaN gives 0.
        float value = preference && tvOutput && Float.isFinite(fps) && fps >= 1f && fps <= 240f ? fps : 0f;
        if (Build.VERSION.SDK_INT < 30) {
            status = preference ? "Frame-rate matching requires Android 11 or newer" : "Frame-rate matching off";
            return status;
        }
        Surface next = target instanceof SurfaceView ? ((SurfaceView) target).getHolder().getSurface() : null;
        if (next == null || !next.isValid()) {
            status = "Display surface is not ready";
            return status;
        }
        // Repeating the same surface and rate, such as 23.976 twice, returns the cached status
        // without calling the platform again.
        if (next == surface && Math.abs(requested - value) < 0.001f) return status;
        reset();
        surface = next;
        try {
            if (Build.VERSION.SDK_INT >= 31)
                next.setFrameRate(value, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE, Surface.CHANGE_FRAME_RATE_ONLY_IF_SEAMLESS);
            else next.setFrameRate(value, Surface.FRAME_RATE_COMPATIBILITY_FIXED_SOURCE);
            // requested stays -1 after a failure, so the next call on the same surface tries
            // again.
            requested = value;
            status = value > 0f ? "Requested seamless matching: " + value + " fps · TV decides" : "Frame-rate matching off";
        } catch (Exception error) {
            status = "Frame-rate matching is unavailable on this display";
        }
        return status;
    }

    void reset() {
        if (surface != null && Build.VERSION.SDK_INT >= 30) try {
            if (surface.isValid()) surface.setFrameRate(0f, Surface.FRAME_RATE_COMPATIBILITY_DEFAULT);
        } catch (Exception ignored) {
        }
        surface = null;
        requested = -1f;
    }

    String status() {
        return status;
    }
}
