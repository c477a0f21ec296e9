/*
 * Wraps the Media3 video renderer so that every render call sees the playback position moved by a
 * signed millisecond offset, which changes when frames count as due. The offset is clamped to plus
 * or minus 500 ms and is volatile, so setOffset can change it from another thread while rendering
 * continues.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.os.Handler;

import androidx.media3.exoplayer.ExoPlaybackException;
import androidx.media3.exoplayer.mediacodec.MediaCodecAdapter;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.video.MediaCodecVideoRenderer;
import androidx.media3.exoplayer.video.VideoRendererEventListener;

/** Shifts the video render position by a clamped offset in milliseconds. */
final class SyncVideoRenderer extends MediaCodecVideoRenderer {
    private volatile int offsetMs;

    SyncVideoRenderer(Context context, MediaCodecAdapter.Factory codecAdapterFactory,
                      MediaCodecSelector mediaCodecSelector, long allowedJoiningTimeMs,
                      boolean enableDecoderFallback, Handler eventHandler,
                      VideoRendererEventListener eventListener, int offsetMs) {
        // The final argument is Media3's maxDroppedFramesToNotify, set to 50.
        super(context, codecAdapterFactory, mediaCodecSelector, allowedJoiningTimeMs,
                enableDecoderFallback, eventHandler, eventListener, 50);
        setOffset(offsetMs);
    }

    void setOffset(int milliseconds) {
        // For example, 800 becomes 500, and -700 becomes -500.
        offsetMs = Math.max(-500, Math.min(500, milliseconds));
    }

    long adjustedPosition(long positionUs) {
        // Milliseconds are scaled to microseconds and the result is floored at zero: a position of
        // 200000 µs with an offset of -500 gives -300000, which is returned as 0.
        return Math.max(0, positionUs + offsetMs * 1_000L);
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException {
        super.render(adjustedPosition(positionUs), elapsedRealtimeUs);
    }
}
