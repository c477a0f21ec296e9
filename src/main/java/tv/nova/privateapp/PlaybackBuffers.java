/*
 * Builds the ExoPlayer load control: deeper, byte-capped buffering for cached local media, and
 * quick-start, time-driven buffering for streams.
 */
package tv.nova.privateapp;

import androidx.media3.common.C;
import androidx.media3.exoplayer.DefaultLoadControl;

final class PlaybackBuffers {
    static DefaultLoadControl create(boolean cachedLocalMedia) {
        int minimum = cachedLocalMedia ? 30_000 : 20_000;
        int maximum = cachedLocalMedia ? 300_000 : 60_000;
        // Streams start after 350 ms of buffer and resume after 2 s; cached media needs 6 s and 10
        // s.
        int start = cachedLocalMedia ? 6_000 : 350;
        int rebuffer = cachedLocalMedia ? 10_000 : 2_000;
        return new DefaultLoadControl.Builder()
                .setBufferDurationsMs(minimum, maximum, start, rebuffer)
                .setBackBuffer(12_000, true)
                .setTargetBufferBytes(cachedLocalMedia ? 32 * 1024 * 1024 : C.LENGTH_UNSET)
                .setPrioritizeTimeOverSizeThresholds(!cachedLocalMedia)
                .build();
    }
}
