/*
 * Keeps up to seven browse-screen snapshots under string keys in an access-ordered map. Each
 * snapshot holds a copy of the item list plus feed, focus, paging and scroll values. Lookups
 * reject snapshots from another feed or older than ten minutes. Inserts drop oversized snapshots
 * and evict the least recently used entries until both count and estimated memory fit.
 */
package tv.nova.privateapp;

import android.os.SystemClock;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class BrowseFrames {
    static final class Frame {
        final JSONArray items;
        final JSONObject home;
        final String feed, focus;
        final int page, pages, y, bytes;
        final long at;

        Frame(JSONArray items, JSONObject home, String feed, String focus, int page, int pages, int y) {
            // Round-tripping through text gives the snapshot its own item array. Size is estimated
            // at two bytes per character of the JSON text.
            String copy = items.toString();
            this.bytes = copy.length() * 2;
            try {
                this.items = new JSONArray(copy);
            } catch (JSONException exception) {
                throw new IllegalArgumentException(exception);
            }
            this.home = home;
            this.feed = feed;
            this.focus = focus;
            this.page = page;
            this.pages = pages;
            this.y = y;
            at = SystemClock.elapsedRealtime();
        }
    }

    private static final int MAX_FRAMES = 7, MAX_ITEMS = 1800;
    private static final long MAX_AGE_MS = 600_000L, MAX_BYTES = 12_000_000L;
    private final LinkedHashMap<String, Frame> frames =
            new LinkedHashMap<>(8, 0.75f, true);

    private long memory() {
        long total = 0;
        for (Frame frame : frames.values()) total += frame.bytes;
        return total;
    }

    /** Release all cached snapshots. */
    void clear() {
        frames.clear();
    }

    Frame get(String key, String feed) {
        Frame frame = frames.get(key);
        // A rejected entry stays in the map and still counts toward memory until it is evicted.
        if (frame == null || !frame.feed.equals(feed)
                || SystemClock.elapsedRealtime() - frame.at > MAX_AGE_MS) return null;
        return frame;
    }

    void put(String key, Frame frame) {
        // An oversized snapshot is not stored, and any older entry under the same key is removed
        // so it cannot be returned later.
        if (frame.items.length() > MAX_ITEMS || frame.bytes > 4_000_000) {
            frames.remove(key);
            return;
        }
        frames.put(key, frame);
        // In access order the first key is the least recently used. memory() re-sums all entries
        // on each pass.
        while (frames.size() > MAX_FRAMES || memory() > MAX_BYTES) {
            frames.remove(frames.keySet().iterator().next());
        }
    }
}
