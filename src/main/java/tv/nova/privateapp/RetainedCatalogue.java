/*
 * Keeps up to two recently left catalogue screens, each holding its view tree and its paging,
 * focus and scroll state, under string keys so they can be restored without rebuilding. Entries
 * are stored in access order and evicted oldest first when there are more than two or when their
 * estimated bitmap memory exceeds a budget. take hands an entry out only once and refuses it once
 * it is five minutes old.
 */
package tv.nova.privateapp;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.IdentityHashMap;
import java.util.LinkedHashMap;

import org.json.JSONArray;

final class RetainedCatalogue {
    static final class Screen {
        /**
         * Uses the monotonic clock, so changes to the wall clock do not affect the five-minute age
         * check.
         */
        final long at = SystemClock.elapsedRealtime();
        final LinearLayout content;
        final ViewportGrid grid;
        final JSONArray items;
        final JSONArray categories;
        final String categoriesKind;
        final String feed;
        final String focus;
        final int page;
        final int pages;
        final int y;
        final TextView footer;

        Screen(LinearLayout content, ViewportGrid grid, JSONArray items,
                JSONArray categories, String categoriesKind,
                String feed, String focus, int page, int pages, int y,
                TextView footer) {
            this.content = content;
            this.grid = grid;
            this.items = items;
            this.categories = categories;
            this.categoriesKind = categoriesKind;
            this.feed = feed;
            this.focus = focus;
            this.page = page;
            this.pages = pages;
            this.y = y;
            this.footer = footer;
        }
    }

    /**
     * Access order means iteration starts at the least recently used entry, which is what eviction
     * removes.
     */
    private final LinkedHashMap<String, Screen> saved =
            new LinkedHashMap<>(3, 0.75f, true);
    /**
     * The smaller of 64 MiB and one fifth of the maximum heap; a 256 MiB heap gives about 51 MiB.
     */
    private final long budget = Math.min(64L << 20,
            Runtime.getRuntime().maxMemory() / 5);

    void put(String key, Screen screen) {
        // Removed first so the entry is re-added as the newest; a screen that alone exceeds the
        // budget is not stored, and any older entry under this key stays removed.
        saved.remove(key);
        long bytes = bytes(screen.content, new IdentityHashMap<>());
        if (bytes > budget) {
            return;
        }
        saved.put(key, screen);
        // The new entry is last and fits on its own, so the loop stops before it could be evicted.
        while (saved.size() > 2 || memory() > budget) {
            saved.remove(saved.keySet().iterator().next());
        }
    }

    Screen take(String key) {
        // Removal happens whether or not the entry is returned, so a stale or used screen is never
        // handed out twice.
        Screen screen = saved.remove(key);
        return screen == null || SystemClock.elapsedRealtime()
                - screen.at >= 300_000L ? null : screen;
    }

    void clear() {
        saved.clear();
    }

    int size() {
        return saved.size();
    }

    private long memory() {
        // The identity set is shared across all screens, so a bitmap used by two screens is
        // counted once.
        IdentityHashMap<Bitmap, Boolean> seen = new IdentityHashMap<>();
        long total = 0;
        for (Screen screen : saved.values()) {
            total += bytes(screen.content, seen);
        }
        return total;
    }

    private long bytes(View view, IdentityHashMap<Bitmap, Boolean> seen) {
        // Estimates 256 bytes per view plus each distinct bitmap's allocation; two image views
        // sharing one 1 MB bitmap under one layout total 768 bytes plus 1 MB.
        long total = 256;
        if (view instanceof ImageView
                && ((ImageView) view).getDrawable()
                instanceof BitmapDrawable) {
            Bitmap bitmap = ((BitmapDrawable) ((ImageView) view)
                    .getDrawable()).getBitmap();
            if (bitmap != null && !seen.containsKey(bitmap)) {
                seen.put(bitmap, true);
                total += bitmap.getAllocationByteCount();
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int index = 0; index < group.getChildCount(); index++) {
                total += bytes(group.getChildAt(index), seen);
            }
        }
        return total;
    }
}
