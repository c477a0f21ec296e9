/*
 * Serves repeat reads of a stream's opening bytes from memory instead of the network. Reader wraps
 * an upstream DataSource, and the first qualifying network open is recorded through opened. Bytes
 * read after that open are appended by save while they arrive contiguously, up to LIMIT and within
 * 15 seconds. A later open of the same GET URI that starts inside the held bytes is answered by
 * read, with Local reporting the listener events. When memory runs out mid-read, Reader reopens
 * upstream at the current offset; cancel drops everything and makes later memory reads throw.
 */
package tv.nova.privateapp;

import android.net.Uri;
import android.os.SystemClock;

import androidx.media3.common.C;
import androidx.media3.datasource.BaseDataSource;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.TransferListener;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/** Keeps the first bytes ExoPlayer asks this provider for in memory. */
final class StartupBytes {
    /**
     * 512 * 1024 = 524288 bytes, the most save will hold; the buffer is allocated at this full
     * size on the first accepted save.
     */
    static final int LIMIT = 512 * 1024;
    private String key;
    private long length;
    private Uri resolved;
    private Map<String, List<String>> headers = Collections.emptyMap();
    private byte[] bytes;
    private int size;
    /**
     * elapsedRealtime deadline set 15000 ms after the recorded open; once it passes, hit answers
     * false and save stops accepting bytes.
     */
    private long until;
    private boolean cancelled;

    /**
     * Memory answers only a bodiless GET for the same URI string whose start lies inside the held
     * bytes: with 524288 bytes saved, position 1000 hits and position 524288 misses.
     */
    synchronized boolean hit(DataSpec spec) {
        return !cancelled && key != null && key.equals(spec.uri.toString())
                && spec.httpMethod == DataSpec.HTTP_METHOD_GET && spec.httpBody == null
                && spec.position < size && SystemClock.elapsedRealtime() < until;
    }

    synchronized void opened(DataSpec spec, long length, Uri resolved, Map<String, List<String>> headers) {
        // Only the first qualifying open is recorded, because key stays set until cancel; an
        // offset or ranged request, or an unknown or zero length, cannot describe the whole stream
        // from its start.
        if (cancelled || spec.position != 0 || spec.length != C.LENGTH_UNSET || length <= 0 || key != null) return;
        key = spec.uri.toString();
        this.length = length;
        this.resolved = resolved;
        this.headers = headers;
        until = SystemClock.elapsedRealtime() + 15_000;
    }

    synchronized void save(String key, long position, byte[] data, int start, int count) {
        // Bytes are kept only for the recorded key and only where they continue exactly at the
        // current end, so a gap or a replayed range is dropped instead of being stored at the
        // wrong offset.
        if (cancelled || !Objects.equals(this.key, key) || position != size
                || size >= LIMIT || SystemClock.elapsedRealtime() >= until) return;
        if (bytes == null) bytes = new byte[LIMIT];
        // Clips the final chunk: with size 524000 and count 1000, only 288 bytes are copied and
        // the buffer is then full.
        count = Math.min(count, LIMIT - size);
        System.arraycopy(data, start, bytes, size, count);
        size += count;
    }

    synchronized int read(long position, byte[] target, int offset, int wanted) throws IOException {
        if (cancelled) throw new IOException("Provider request cancelled");
        // A position at or past size gives zero or less and a return of 0, which Reader takes as
        // the signal to switch to the network; the int cast of position is reached only when
        // position is below size.
        int available = (int) Math.min(wanted, size - position);
        if (available <= 0) return 0;
        System.arraycopy(bytes, (int) position, target, offset, available);
        return available;
    }

    /**
     * Cancellation is permanent for this instance: nothing resets cancelled, so hit stays false
     * and opened and save ignore every later call.
     */
    synchronized void cancel() {
        cancelled = true;
        bytes = null;
        size = 0;
        key = null;
        headers = Collections.emptyMap();
    }

    /** Reads one range from memory, or from the provider if memory cannot answer it. */
    static final class Reader implements DataSource {
        private final DataSource upstream;
        private final StartupBytes cache;
        private final DirectSource.Validator validator;
        private final Local local = new Local();
        /**
         * Kept from open so a fallback to the network can request the rest as a subrange of the
         * same request.
         */
        private DataSpec spec;
        private long position;
        /**
         * Bytes left for this open: -1 (C.LENGTH_UNSET) means unknown, and 0 means end of input.
         */
        private long remaining;
        private boolean cached;
        private boolean network;

        Reader(DataSource upstream, StartupBytes cache, DirectSource.Validator validator) {
            this.upstream = upstream;
            this.cache = cache;
            this.validator = validator;
        }

        @Override
        public void addTransferListener(TransferListener transferListener) {
            upstream.addTransferListener(transferListener);
            local.addTransferListener(transferListener);
        }

        @Override
        public long open(DataSpec spec) throws IOException {
            this.spec = spec;
            position = spec.position;
            // On a hit, validator.check runs before the length is computed or the in-memory
            // transfer is started.
            if (cached = cache.hit(spec)) {
                validator.check(DirectSource.address(spec.uri.toString()));
                // Without a requested length the answer runs to the end of the stream as recorded:
                // a length of 2000000 read from position 1000 gives 1999000.
                remaining = spec.length == C.LENGTH_UNSET ? cache.length - position : spec.length;
                local.start(spec);
                return remaining;
            }
            return openNetwork(spec);
        }

        private long openNetwork(DataSpec requested) throws IOException {
            // Set before upstream.open so close still closes upstream when open throws.
            network = true;
            remaining = upstream.open(requested);
            // Every network open is reported; StartupBytes keeps only the first one that
            // qualifies.
            cache.opened(requested, remaining, upstream.getUri(), upstream.getResponseHeaders());
            return remaining;
        }

        @Override
        public int read(byte[] target, int offset, int wanted) throws IOException {
            if (wanted == 0) return 0;
            if (remaining == 0) return C.RESULT_END_OF_INPUT;
            int count;
            if (cached) {
                // The memory read is capped by remaining so a ranged request never gets bytes past
                // its end.
                count = cache.read(position, target, offset,
                        remaining == -1 ? wanted : (int) Math.min(wanted, remaining));
                if (count > 0) {
                    position += count;
                    if (remaining != -1) remaining -= count;
                    local.count(count);
                    return count;
                }
                // Memory had nothing at this position, so the in-memory transfer ends and upstream
                // is reopened at the same offset: a request from 0 that consumed 524288 cached
                // bytes reopens with subrange(524288), and the read below continues in this same
                // call.
                local.end();
                cached = false;
                openNetwork(spec.subrange(position - spec.position));
            }
            count = upstream.read(target, offset, wanted);
            if (count > 0) {
                // Network bytes are offered at their absolute stream position; save keeps them
                // only if they extend the buffer without a gap.
                cache.save(spec.uri.toString(), position, target, offset, count);
                position += count;
                if (remaining != -1) remaining -= count;
            }
            return count;
        }

        @Override
        public Uri getUri() {
            // While memory serves, the URI and headers are those recorded at the first network
            // open, so callers see the values of the real response.
            return cached ? cache.resolved : upstream.getUri();
        }

        @Override
        public Map<String, List<String>> getResponseHeaders() {
            return cached ? cache.headers : upstream.getResponseHeaders();
        }

        @Override
        public void close() throws IOException {
            // The in-memory transfer is ended only if it was started and the upstream is closed only
            // if its open was tried, even one that threw, so a repeated close does nothing.
            if (cached) {
                cached = false;
                local.end();
            }
            if (network) {
                network = false;
                upstream.close();
            }
            spec = null;
        }
    }

    /** Reports an in-memory read like any other completed DataSource. */
    static final class Local extends BaseDataSource {
        Local() {
            // false marks these transfers as non-network for listeners.
            super(false);
        }

        /**
         * Reader drives this class only through start, count and end, which fire the listener
         * callbacks for a transfer served from memory.
         */
        void start(DataSpec spec) {
            transferInitializing(spec);
            transferStarted(spec);
        }

        void count(int count) {
            bytesTransferred(count);
        }

        void end() {
            transferEnded();
        }

        @Override
        public long open(DataSpec spec) {
            return 0;
        }

        @Override
        public int read(byte[] target, int offset, int wanted) {
            return C.RESULT_END_OF_INPUT;
        }

        @Override
        public Uri getUri() {
            return null;
        }

        @Override
        public void close() {
        }
    }
}
