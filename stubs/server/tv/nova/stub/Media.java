/*
 * Stand-in for NOVA's media: the same few seconds of a plain picture and a tone for every title,
 * from small files in stubs/server/media/ (made once with ffmpeg, see media/make.sh).
 * /api/stream/<listId>/index.m3u8 (+ seg<N>.ts) is HLS for titles, /api/stream/<listId>/live.ts an
 * endless MPEG-TS for live channels, /api/stream/<listId>/file.mp4|file.mkv a whole file; all need
 * the session cookie of a paid-up account, on any host (nova-tv.example, nova.example,
 * media.example). https://media.example/direct/<listId>.mp4|.mkv|.ts?ticket=<ticket> are the
 * provider's direct URLs (no cookie): only a ticket that Playback issued for that title and that is
 * still open opens one (403 otherwise). Files honour Range (206, 416); a test may set cut to have the next direct
 * file break off after that many bytes, as a dropped connection does. Live loops the clip in real
 * time, rewriting the continuity counters, PCR and PTS/DTS on every pass so players see one
 * continuous stream.
 */
package tv.nova.stub;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Media {
    static final File DIR = new File("stubs/server/media");
    static final long MASK33 = (1L << 33) - 1;
    /** How far (ms) live media may run ahead of the wall clock. */
    static final long LEAD_MS = 1500;
    static final Pattern RANGE = Pattern.compile("bytes=(\\d*)-(\\d*)");
    static final Map<String, byte[]> files = new HashMap<>();
    /** Length of one pass of live.ts in 90 kHz ticks. */
    static long loopTicks;
    /** When above 0, the next direct file reply ends after this many of its bytes (then 0 again). */
    static int cut;

    static void routes() {
        NovaServer.prefix("GET", "/api/stream/", Media::stream);
        NovaServer.prefix("GET", "/direct/", Media::direct);
    }

    static synchronized byte[] file(String name) throws Exception {
        byte[] b = files.get(name);
        if (b == null) { b = Files.readAllBytes(new File(DIR, name).toPath()); files.put(name, b); }
        return b;
    }

    static String type(String name) {
        return name.endsWith(".m3u8") ? "application/vnd.apple.mpegurl" : name.endsWith(".ts") ? "video/mp2t"
                : name.endsWith(".mkv") ? "video/x-matroska" : "video/mp4";
    }

    /** GET /api/stream/<listId>/<file>. */
    static Reply stream(Req r) throws Exception {
        JSONObject a = r.signedIn();
        Playback.member(a);
        String rest = r.path.substring("/api/stream/".length());
        int slash = rest.lastIndexOf('/');
        if (slash < 1) throw new Fail(404, "Not found");
        JSONObject t = Catalogue.find(URLDecoder.decode(rest.substring(0, slash), StandardCharsets.UTF_8));
        String name = rest.substring(slash + 1);
        if (t == null) throw new Fail(404, "This title is no longer available.");
        boolean live = t.getString("kind").equals("live");
        if (t.getString("kind").equals("series")) throw new Fail(404, "Not found");
        if (live && name.equals("live.ts")) return live();
        if (!live && (name.equals("index.m3u8") || name.matches("seg\\d+\\.ts"))) return Reply.bytes(200, type(name), file(name));
        if (!live && name.matches("file\\.(mp4|mkv)")) return ranged(r, file("title." + name.substring(5)), type(name));
        throw new Fail(404, "Not found");
    }

    /** GET https://media.example/direct/<listId>.<mp4|mkv|ts>: the provider's direct URL. */
    static Reply direct(Req r) throws Exception {
        if (!r.host.equalsIgnoreCase("media.example")) throw new Fail(404, "Not found");
        String name = URLDecoder.decode(r.path.substring("/direct/".length()), StandardCharsets.UTF_8);
        int dot = name.lastIndexOf('.');
        JSONObject t = dot < 1 ? null : Catalogue.find(name.substring(0, dot));
        String ext = name.substring(dot + 1);
        if (t == null) throw new Fail(404, "Not found");
        Playback.sweep();
        JSONObject grant = Playback.tickets.get(r.q("ticket", ""));
        if (grant == null || !grant.getString("listId").equals(t.getString("listId"))) throw new Fail(403, "This link's playback session has ended.");
        boolean live = t.getString("kind").equals("live");
        if (live && ext.equals("ts")) return live();
        if (!live && !t.getString("kind").equals("series") && ext.matches("mp4|mkv")) return broken(ranged(r, file("title." + ext), type(name)));
        throw new Fail(404, "Not found");
    }

    /** The reply as it is, or, once after cut is set, its head only under its full Content-Length. */
    static Reply broken(Reply whole) {
        int keep = Math.min(cut, whole.body.length);
        if (keep <= 0) return whole;
        cut = 0;
        Reply head = Reply.stream(whole.status, whole.type, out -> out.write(whole.body, 0, keep));
        head.headers.putAll(whole.headers);
        head.length = whole.body.length;
        return head;
    }

    /** The whole file (200), the asked bytes (206 + Content-Range), or 416 past the end. */
    static Reply ranged(Req r, byte[] data, String type) {
        String range = r.header("Range");
        Matcher m = range == null ? null : RANGE.matcher(range.trim());
        if (m == null || !m.matches() || m.group(1).isEmpty() && m.group(2).isEmpty()) return Reply.bytes(200, type, data).header("Accept-Ranges", "bytes");
        long size = data.length, start, end;
        if (m.group(1).isEmpty()) { start = Math.max(0, size - Long.parseLong(m.group(2))); end = size - 1; }
        else { start = Long.parseLong(m.group(1)); end = m.group(2).isEmpty() ? size - 1 : Math.min(size - 1, Long.parseLong(m.group(2))); }
        if (start >= size || end < start)
            return Reply.bytes(416, type, new byte[0]).header("Content-Range", "bytes */" + size).header("Accept-Ranges", "bytes");
        return Reply.bytes(206, type, Arrays.copyOfRange(data, (int) start, (int) end + 1))
                .header("Content-Range", "bytes " + start + "-" + end + "/" + size).header("Accept-Ranges", "bytes");
    }

    /** An endless MPEG-TS: live.ts again and again, each pass shifted on by its length. */
    static Reply live() throws Exception {
        byte[] clip = file("live.ts");
        long ticks = loopTicks(clip);
        return Reply.stream(200, "video/mp2t", raw -> {
            OutputStream out = new BufferedOutputStream(raw, 188 * 64);
            int[] cc = new int[8192]; Arrays.fill(cc, -1);
            byte[] p = new byte[188];
            long started = System.nanoTime(), first = -1;
            for (long pass = 0; ; pass++) {
                for (int off = 0; off + 188 <= clip.length; off += 188) {
                    System.arraycopy(clip, off, p, 0, 188);
                    long pcr = rewrite(p, pass * ticks, cc);
                    if (pcr >= 0) {
                        if (first < 0) first = pcr;
                        long ahead = (pcr - first) / 90 - (System.nanoTime() - started) / 1_000_000 - LEAD_MS;
                        if (ahead > 0) { out.flush(); Thread.sleep(ahead); }
                    }
                    out.write(p);
                }
            }
        });
    }

    static int pid(byte[] p) { return (p[1] & 0x1f) << 8 | p[2] & 0xff; }

    /** Offset of the payload, or -1 when the packet has none. */
    static int payload(byte[] p) {
        int afc = (p[3] >> 4) & 3;
        if ((afc & 1) == 0) return -1;
        int at = (afc & 2) != 0 ? 5 + (p[4] & 0xff) : 4;
        return at < 188 ? at : -1;
    }

    /** Offset of a PES header's PTS in a packet that starts a PES with PTS, else -1. */
    static int pts(byte[] p) {
        int at = payload(p);
        if (at < 0 || (p[1] & 0x40) == 0 || at + 14 > 188 || p[at] != 0 || p[at + 1] != 0 || p[at + 2] != 1) return -1;
        int id = p[at + 3] & 0xff;
        if (id == 0xbc || id == 0xbe || id == 0xbf || id == 0xf0 || id == 0xf1 || id == 0xff || id == 0xf2 || id == 0xf8) return -1;
        return (p[at + 7] & 0x80) != 0 ? at + 9 : -1;
    }

    static long readTs(byte[] p, int i) {
        return ((long) (p[i] >> 1) & 7) << 30 | (p[i + 1] & 0xffL) << 22 | ((p[i + 2] & 0xffL) >> 1) << 15 | (p[i + 3] & 0xffL) << 7 | (p[i + 4] & 0xffL) >> 1;
    }

    static void writeTs(byte[] p, int i, long v) {
        v &= MASK33;
        p[i] = (byte) (p[i] & 0xf0 | (v >> 29) & 0x0e | 1);
        p[i + 1] = (byte) (v >> 22); p[i + 2] = (byte) ((v >> 14) & 0xfe | 1);
        p[i + 3] = (byte) (v >> 7); p[i + 4] = (byte) ((v << 1) & 0xfe | 1);
    }

    /**
     * Shifts a packet's PCR and PTS/DTS on by shift (90 kHz) and renumbers its continuity counter
     * after the last one sent on its PID. Returns the packet's new PCR base (unwrapped), or -1.
     */
    static long rewrite(byte[] p, long shift, int[] cc) {
        int pid = pid(p), afc = (p[3] >> 4) & 3;
        if (pid != 0x1fff) {
            int next = cc[pid] < 0 ? p[3] & 0x0f : (afc & 1) != 0 ? (cc[pid] + 1) & 0x0f : cc[pid];
            p[3] = (byte) (p[3] & 0xf0 | next); cc[pid] = next;
        }
        long pcr = -1;
        if ((afc & 2) != 0 && (p[4] & 0xff) >= 7 && (p[5] & 0x10) != 0) {
            long base = (p[6] & 0xffL) << 25 | (p[7] & 0xffL) << 17 | (p[8] & 0xffL) << 9 | (p[9] & 0xffL) << 1 | (p[10] & 0xffL) >> 7;
            pcr = base + shift; long b = pcr & MASK33;
            p[6] = (byte) (b >> 25); p[7] = (byte) (b >> 17); p[8] = (byte) (b >> 9); p[9] = (byte) (b >> 1);
            p[10] = (byte) (p[10] & 0x7f | (b & 1) << 7);
        }
        int at = pts(p);
        if (at >= 0) {
            writeTs(p, at, readTs(p, at) + shift);
            int flags = (p[at - 2] >> 6) & 3;
            if (flags == 3) writeTs(p, at + 5, readTs(p, at + 5) + shift);
        }
        return pcr;
    }

    /** One pass's length: the longest stream span (last PTS - first PTS + one frame) in the clip. */
    static synchronized long loopTicks(byte[] clip) {
        if (loopTicks > 0) return loopTicks;
        Map<Integer, long[]> spans = new HashMap<>(); // pid -> first, last, smallest step
        byte[] p = new byte[188];
        for (int off = 0; off + 188 <= clip.length; off += 188) {
            System.arraycopy(clip, off, p, 0, 188);
            int at = pts(p);
            if (at < 0) continue;
            long v = readTs(p, at); long[] s = spans.get(pid(p));
            if (s == null) spans.put(pid(p), new long[] {v, v, Long.MAX_VALUE});
            else { if (v > s[1]) s[2] = Math.min(s[2], v - s[1]); s[1] = Math.max(s[1], v); s[0] = Math.min(s[0], v); }
        }
        long best = 0;
        for (long[] s : spans.values()) best = Math.max(best, s[1] - s[0] + (s[2] == Long.MAX_VALUE ? 0 : s[2]));
        return loopTicks = best > 0 ? best : 90_000L * 4;
    }
}
