package tv.nova.privateapp;

import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.upstream.DefaultAllocator;

/**
 * Buffers a bounded amount for fast channel entry, then switches to the normal large resume target.
 */
final class WarmLoadControl extends DefaultLoadControl {
    /**
     * Written by promote and read by the player's loading checks on another thread.
     */
    private volatile boolean warming = true;

    WarmLoadControl() {
        // Buffers 20–60 s, starts after 350 ms, resumes 2 s after a rebuffer, prefers time over
        // size thresholds, and keeps 12 s of back buffer from a keyframe.
        super(new DefaultAllocator(true, 64 * 1024),
                20_000, 60_000, 350, 2_000, DEFAULT_TARGET_BUFFER_BYTES,
                true, 12_000, true);
    }

    /** Ends the warm-up phase so loading follows the normal buffer targets. */
    void promote() {
        warming = false;
    }

    boolean warming() {
        return warming;
    }

    @Override
    public boolean shouldContinueLoading(LoadControl.Parameters parameters) {
        // While warming, loading stops at 3 s buffered or 8 MiB allocated. Otherwise the default
        // rules decide.
        return !(warming && budgetReached(parameters.bufferedDurationUs,
                getAllocator().getTotalBytesAllocated())) && super.shouldContinueLoading(parameters);
    }

    static boolean budgetReached(long bufferedDurationUs, int allocatedBytes) {
        return bufferedDurationUs >= 3_000_000L || allocatedBytes >= 8 * 1024 * 1024;
    }
}
