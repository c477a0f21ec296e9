/*
 * Cuts a live transport stream into rolling .ts segment files in one directory and keeps an HLS
 * playlist, live.m3u8, listing them so the stream can be replayed or rewound. Bytes enter through
 * feed, either from an outside caller or from the recorder's own daemon thread, which reads the
 * URL over HttpURLConnection or DirectSource and reconnects with backoff. write stores each
 * segment and drops the oldest ones beyond a 30-minute window, or 240 minutes once keepAll is set.
 * save seals the playlist, writes recording.json and moves the directory. stop deletes the files
 * on a background thread.
 */
package tv.nova.privateapp;

import android.os.SystemClock;

import androidx.media3.datasource.DataSpec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

final class LiveRecorder {
    /**
     * Retention windows used by write: 30 minutes normally, and 240 minutes after keepAll() marks
     * the recording to be kept.
     */
    static final long KEEP_MS = 30 * 60 * 1000L;
    static final long SAVE_LIMIT_MS = 240 * 60 * 1000L;
    private static final int PACKET = 188;
    private final File dir;
    private final String url, cookie, origin;
    private final boolean direct;
    /**
     * One entry per segment file still on disk, oldest first, holding {sequence number, duration
     * in ms}.
     */
    private final ArrayDeque<long[]> segments = new ArrayDeque<>();
    /**
     * Bytes received but not yet written as a segment. Once aligned is true, it always starts on a
     * packet boundary.
     */
    private final ByteArrayOutputStream segment = new ByteArrayOutputStream(1 << 20);
    private long nextSequence, started;
    /**
     * Sum of the durations in segments. It is raised by write and lowered when old segments are
     * trimmed.
     */
    private volatile long recordedMs;
    private boolean aligned;
    private volatile boolean keepAll;
    private volatile boolean stopped, ownReader;
    private volatile HttpURLConnection active;
    private volatile DirectSource activeDirect;
    private Thread thread;

    LiveRecorder(File dir, String url, String cookie, String origin) { this(dir, url, cookie, origin, false); }

    LiveRecorder(File dir, String url, String cookie, String origin, boolean direct) {
        this.dir = dir; this.url = url; this.cookie = cookie; this.origin = origin; this.direct = direct;
    }

    String url() { return url; }

    long recordedMs() { return recordedMs; }

    File playlist() { return new File(dir, "live.m3u8"); }

    boolean saving() { return keepAll; }

    void keepAll() { keepAll = true; }

    void start() { dir.mkdirs(); }

    /**
     * Until a sync position is found, incoming bytes are only buffered. After that, a segment is
     * cut once at least 2 s have passed since the last cut and one whole packet is pending. Its
     * duration is that elapsed time, capped at 3.9 s.
     */
    synchronized void feed(byte[] data, int offset, int length) {
        if (stopped || length <= 0) return;
        segment.write(data, offset, length);
        if (!aligned) {
            byte[] pending = segment.toByteArray();
            int sync = syncOffset(pending);
            // No sync pattern yet: keep collecting up to 20 packets (3,760 bytes), then drop the
            // buffer and search again in fresh data.
            if (sync < 0) { if (pending.length > PACKET * 20) segment.reset(); return; }
            segment.reset(); segment.write(pending, sync, pending.length - sync);
            aligned = true; started = SystemClock.elapsedRealtime();
        }
        long now = SystemClock.elapsedRealtime();
        if (now - started < 2_000 || segment.size() < PACKET) return;
        byte[] all = segment.toByteArray();
        // Only whole 188-byte packets go into the segment. For example, 10,000 pending bytes give
        // 53 packets (9,964 bytes), and the remaining 36 bytes are carried into the next segment.
        int complete = all.length - all.length % PACKET;
        // The cap keeps each segment's duration under the playlist's target duration of 4. A
        // failed write loses only this segment, and feeding continues.
        try { write(all, complete, Math.min(3_900, now - started)); } catch (IOException ignored) {}
        segment.reset(); segment.write(all, complete, all.length - complete); started = now;
    }

    /**
     * Drops any partial data and forces a new sync search, so bytes from a new connection are
     * never joined to a half packet from the old one.
     */
    synchronized void restartStream() { segment.reset(); aligned = false; }

    /**
     * Starts or stops the internal reader thread. Nothing happens if the recorder is stopped or
     * the request matches the current state. Turning it off closes the DirectSource, disconnects
     * HTTP on a separate thread so the caller does not wait, and interrupts the thread so a
     * backoff sleep ends at once.
     */
    synchronized void useOwnReader(boolean wanted) {
        if (stopped || wanted == ownReader) return;
        ownReader = wanted; restartStream();
        if (wanted) {
            thread = new Thread(this::run, "NOVA-live-rewind");
            thread.setDaemon(true); thread.setPriority(2); thread.start();
        } else { closeDirect(); HttpURLConnection connection = active; if (connection != null) new Thread(connection::disconnect, "NOVA-live-rewind-stop").start(); if (thread != null) thread.interrupt(); }
    }

    /**
     * Not synchronized. Setting stopped makes feed and write return early. deleteAll, being
     * synchronized, waits for any feed already in progress before removing the files.
     */
    void stop() {
        stopped = true; ownReader = false; closeDirect();
        HttpURLConnection connection = active;
        if (connection != null) new Thread(connection::disconnect, "NOVA-live-rewind-stop").start();
        if (thread != null) thread.interrupt();
        new Thread(this::deleteAll, "NOVA-live-rewind-clean").start();
    }

    /**
     * Ends recording and turns the buffered window into a finished recording. It throws if no
     * segment was written. The directory is renamed to a subfolder of savedDir named after the
     * current time in milliseconds, and that new location is returned.
     */
    synchronized File save(File savedDir, String title) throws IOException {
        stopped = true; ownReader = false; closeDirect();
        HttpURLConnection connection = active;
        if (connection != null) connection.disconnect(); if (thread != null) thread.interrupt();
        if (segments.isEmpty()) throw new IOException("Nothing was recorded");
        File temp = new File(dir, "live.m3u8.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write((playlistText(segments, segments.peekFirst()[0]) + "#EXT-X-ENDLIST\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
        // If the rename fails while a playlist already exists, the old file is deleted and the
        // rename is tried once more.
        if (!temp.renameTo(playlist())) { playlist().delete(); temp.renameTo(playlist()); }
        try (FileOutputStream out = new FileOutputStream(new File(dir, "recording.json"))) {
            out.write(new JSONObject().put("title", title).put("at", System.currentTimeMillis())
                    .put("durationMs", recordedMs).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) { throw new IOException(e); }
        savedDir.mkdirs(); File target = new File(savedDir, String.valueOf(System.currentTimeMillis()));
        if (!dir.renameTo(target)) throw new IOException("Could not move the recording");
        return target;
    }

    private void closeDirect() {
        DirectSource source = activeDirect;
        if (source != null) try { source.close(); } catch (Exception ignored) {}
    }

    /**
     * Reader loop: each pass opens the source, resets alignment, and pumps 64 KiB reads into feed
     * until the stream ends, fails, or the reader is switched off. A successful open resets
     * attempt, so the waits between failed passes are 1 s, 2 s, 4 s, then 8 s at most. An
     * interrupt during the sleep ends the thread.
     */
    private void run() {
        int attempt = 0;
        byte[] data = new byte[64 << 10];
        while (!stopped && ownReader) {
            HttpURLConnection connection = null; DirectSource source = null;
            try {
                InputStream input;
                if (direct) {
                    source = new DirectSource(); activeDirect = source;
                    DataSpec spec = new DataSpec.Builder().setUri(url).build();
                    source.open(spec);
                    DirectSource reading = source;
                    input = new InputStream() {
                        // Single-byte reads are built on the bulk read, which is the path
                        // DirectSource actually serves.
                        @Override public int read() throws IOException { byte[] one = new byte[1]; return read(one, 0, 1) < 0 ? -1 : one[0] & 0xFF; }
                        @Override public int read(byte[] target, int offset, int length) throws IOException { return reading.read(target, offset, length); }
                    };
                } else {
                    connection = (HttpURLConnection) new URL(url).openConnection(); active = connection;
                    connection.setRequestProperty("Cookie", cookie);
                    connection.setRequestProperty("Origin", origin);
                    connection.setConnectTimeout(15_000); connection.setReadTimeout(20_000);
                    input = new BufferedInputStream(connection.getInputStream(), 64 << 10);
                }
                attempt = 0; restartStream();
                for (int n; !stopped && ownReader && (n = input.read(data)) > 0;) feed(data, 0, n);
            } catch (Exception ignored) {} finally {
                active = null;
                if (connection != null) connection.disconnect();
                closeDirect(); activeDirect = null;
            }
            if (stopped || !ownReader) return;
            try { Thread.sleep(Math.min(10_000, 1_000L << Math.min(attempt++, 3))); }
            catch (InterruptedException e) { return; }
        }
    }

    /**
     * Returns the first offset i below 188 where the byte 0x47 appears at i, i+188 and i+376,
     * meaning three consecutive packets agree. It returns -1 if there is no match or the data is
     * too short to test i.
     */
    static int syncOffset(byte[] data) {
        for (int i = 0; i + PACKET * 2 < data.length && i < PACKET; i++)
            if (data[i] == 0x47 && data[i + PACKET] == 0x47 && data[i + PACKET * 2] == 0x47) return i;
        return -1;
    }

    /**
     * Writes the first length bytes as seg-N.ts, with N counting up from 0. Each segment is
     * counted as at least 200 ms. The oldest segments are then deleted until the total fits the
     * limit, but two are always kept. For example, a total of 1,801,500 ms against the 1,800,000
     * ms limit removes one 3,900 ms segment.
     */
    private void write(byte[] data, int length, long millis) throws IOException {
        if (stopped) return;
        dir.mkdirs(); long sequence = nextSequence++;
        try (FileOutputStream out = new FileOutputStream(new File(dir, "seg-" + sequence + ".ts"))) {
            out.write(data, 0, length);
        }
        segments.addLast(new long[]{sequence, Math.max(200, millis)}); recordedMs += Math.max(200, millis);
        long limit = keepAll ? SAVE_LIMIT_MS : KEEP_MS;
        while (recordedMs > limit && segments.size() > 2) {
            long[] old = segments.removeFirst(); recordedMs -= old[1]; new File(dir, "seg-" + old[0] + ".ts").delete();
        }
        writePlaylist();
    }

    /**
     * MEDIA-SEQUENCE is the oldest remaining segment number, so players keep their place when
     * segments are trimmed. Locale.ROOT keeps the decimal point a dot: {7, 3900} gives
     * "#EXTINF:3.900," followed by "seg-7.ts".
     */
    static String playlistText(Iterable<long[]> values, long firstSequence) {
        StringBuilder text = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:4\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(firstSequence).append('\n');
        for (long[] value : values) text.append("#EXTINF:").append(String.format(Locale.ROOT, "%.3f", value[1] / 1000.0))
                .append(",\nseg-").append(value[0]).append(".ts\n");
        return text.toString();
    }

    /**
     * Rewritten after every segment. Writing to a temp file and then renaming means readers see
     * either the old playlist or the new one in full.
     */
    private void writePlaylist() throws IOException {
        if (segments.isEmpty()) return;
        File temp = new File(dir, "live.m3u8.tmp");
        try (FileOutputStream out = new FileOutputStream(temp)) {
            out.write(playlistText(segments, segments.peekFirst()[0]).getBytes(StandardCharsets.UTF_8));
        }
        if (!temp.renameTo(playlist())) { playlist().delete(); temp.renameTo(playlist()); }
    }

    /**
     * Removes every file in the directory. In-memory state is cleared and the directory itself
     * removed only once the recorder is stopped.
     */
    private synchronized void deleteAll() {
        File[] children = dir.listFiles(); if (children != null) for (File child : children) child.delete();
        if (stopped) { segments.clear(); recordedMs = 0; dir.delete(); }
    }
}
