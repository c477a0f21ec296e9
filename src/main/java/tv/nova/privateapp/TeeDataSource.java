/*
 * Sits between the player and an upstream DataSource: every read is passed through unchanged and,
 * when target gives a recorder for the opened URI, also copied into it. The recorder is looked up
 * on open and, if none was found, looked up again during reads at most about once a second. close
 * clears the recorder and URI before closing upstream.
 */
package tv.nova.privateapp;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/** Copies bytes read from the upstream source into a live recorder when one is available. */
final class TeeDataSource implements DataSource {
    private final DataSource upstream;
    private final Function<Uri, LiveRecorder> target;
    private volatile LiveRecorder sink;
    private volatile Uri opened;
    private long checkedAt;

    TeeDataSource(DataSource upstream, Function<Uri, LiveRecorder> target) {
        this.upstream = upstream;
        this.target = target;
    }

    @Override public void addTransferListener(TransferListener transferListener) {
        upstream.addTransferListener(transferListener);
    }

    /**
     * Upstream is opened first, so a failed open throws before any recorder lookup or restart.
     */
    @Override public long open(DataSpec dataSpec) throws IOException {
        long result = upstream.open(dataSpec);
        opened = dataSpec.uri;
        sink = target.apply(dataSpec.uri);
        if (sink != null) sink.restartStream();
        return result;
    }

    @Override public int read(byte[] buffer, int offset, int readLength) throws IOException {
        int result = upstream.read(buffer, offset, readLength);
        LiveRecorder currentSink = sink;
        // This late lookup lets a recorder that is set up after playback starts begin receiving
        // bytes. checkedAt starts at 0, so the first read after open normally checks at once.
        if (currentSink == null && opened != null) {
            long now = SystemClock.elapsedRealtime();
            if (now - checkedAt > 1_000L) {
                checkedAt = now;
                currentSink = target.apply(opened);
                sink = currentSink;
                if (currentSink != null) currentSink.restartStream();
            }
        }
        // End-of-input and zero-length reads are not fed; only a positive count of bytes read is
        // copied.
        if (result > 0 && currentSink != null) currentSink.feed(buffer, offset, result);
        return result;
    }

    @Override public Uri getUri() {
        return upstream.getUri();
    }

    @Override public Map<String, List<String>> getResponseHeaders() {
        return upstream.getResponseHeaders();
    }

    @Override public void close() throws IOException {
        sink = null;
        opened = null;
        upstream.close();
    }
}
