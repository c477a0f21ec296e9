/*
 * Loads episode artwork into ImageViews on demand. bind shows a title-card placeholder at once and
 * registers a binding. refresh, driven by scroll and layout callbacks from the host's view tree,
 * fetches and downsamples artwork only for bound views that are attached and on screen. Decoded
 * bitmaps go into a byte-sized LRU cache and are applied on the main looper only if the view still
 * wants that path, with a capped number of retries on failure. bindLarge uses a separate
 * single-thread lane that decodes without the cache or the visibility check, and close stops both
 * executors, after which every entry point returns early.
 */
package tv.nova.privateapp;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

final class DrawerArtwork {
    interface Fetch {
        byte[] get(String path) throws Exception;
    }
    /**
     * Holds the view weakly so a discarded ImageView can be collected; bind and refresh prune
     * bindings whose view is gone.
     */
    static final class Binding {
        final WeakReference<ImageView> view;
        final String path;
        Binding(ImageView view, String path) {
            this.view = new WeakReference<>(view);
            this.path = path;
        }
    }

    final Fetch fetch;
    /**
     * Latest path requested for each view; a result for any other path is dropped, which is how a
     * rebound view ignores a stale load. Weak keys let views be collected.
     */
    final WeakHashMap<ImageView, String> wanted = new WeakHashMap<>();
    /**
     * One worker with a queue of two; when a task arrives at a full queue the oldest queued one is
     * discarded, so rapid rebinding keeps the newest large-art requests.
     */
    final ExecutorService largeWork =
            new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
                    new LinkedBlockingQueue<>(2), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Four workers, matching refresh's cap of four paths in loading at a time.
     */
    final ExecutorService work = Executors.newFixedThreadPool(4);
    final Handler ui = new Handler(Looper.getMainLooper());
    final ArrayList<Binding> bindings = new ArrayList<>();
    /**
     * Paths with a fetch in flight; also stops two bindings of the same path from starting
     * duplicate fetches.
     */
    final Set<String> loading = new HashSet<>();
    /**
     * Consecutive failures per path; once a path reaches three, refresh no longer fetches it.
     */
    final Map<String, Integer> failures = new HashMap<>();
    final Map<String, Long> retryAt = new HashMap<>();
    /**
     * The limit is 12 << 20 = 12,582,912 and sizeOf counts each bitmap's byte count, so the budget
     * is memory, not entries.
     */
    final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(12 << 20) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    final ViewTreeObserver.OnScrollChangedListener scroll = this::refresh;
    final ViewTreeObserver.OnGlobalLayoutListener layout = this::refresh;
    ViewTreeObserver observer;
    boolean closed;

    DrawerArtwork(Fetch fetch) {
        this.fetch = fetch;
    }

    /**
     * Adds the refresh listeners to the host's view tree; while the stored observer is still
     * alive, calls for other hosts add nothing.
     */
    void observe(View host) {
        if (observer != null && observer.isAlive()) return;
        observer = host.getViewTreeObserver();
        observer.addOnScrollChangedListener(scroll);
        observer.addOnGlobalLayoutListener(layout);
    }

    /**
     * Shows a placeholder, then either a cached bitmap right away or a binding that refresh loads
     * once the view is attached and visible.
     */
    void bind(ImageView image, JSONObject episode) {
        if (closed) return;
        String art = episode.optString("image");
        wanted.put(image, art);
        // Clearing the tag marks the view as showing no artwork, so refresh will not skip it as
        // already loaded.
        image.setTag(null);
        // A rebound view keeps only its new binding, and bindings of collected views are pruned at
        // the same time.
        bindings.removeIf(binding -> binding.view.get() == null || binding.view.get() == image);
        image.setImageDrawable(new CataloguePresentation.TitleCard(
                episode.optString("title"), episode.optString("kind")));
        image.setImageAlpha(255);
        // Only paths on these two art endpoints are fetched; any other value keeps the title card.
        if (!art.startsWith("/api/provider-art?")
                && !art.startsWith("/api/public-library/art?")) return;
        Bitmap cached = cache.get(art);
        if (cached != null) {
            image.setImageBitmap(cached);
            image.setTag(art);
        }
        bindings.add(new Binding(image, art));
        // One-shot listener: a view bound while detached starts observing and refreshes on its
        // first attach, then removes itself.
        image.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override public void onViewAttachedToWindow(View attached) {
                attached.removeOnAttachStateChangeListener(this);
                if (closed) return;
                observe(attached);
                ui.post(DrawerArtwork.this::refresh);
            }
            @Override public void onViewDetachedFromWindow(View detached) { }
        });
        if (image.isAttachedToWindow()) {
            observe(image);
            ui.post(this::refresh);
        }
    }

    /**
     * Used for a single prominent image: shows a cached bitmap if present, otherwise starts a load
     * on the largeWork lane whether or not the view is visible. The decoded bitmap is never put in
     * the cache.
     */
    void bindLarge(ImageView image, JSONObject item) {
        if (closed) return;
        String art = item.optString("image");
        wanted.put(image, art);
        bindings.removeIf(binding -> binding.view.get() == null || binding.view.get() == image);
        image.setTag(null);
        Bitmap cached = cache.get(art);
        if (cached != null) image.setImageBitmap(cached);
        else image.setImageDrawable(new CataloguePresentation.TitleCard(
                item.optString("title"), item.optString("kind")));
        if (!art.startsWith("/api/provider-art?")
                && !art.startsWith("/api/public-library/art?")) return;
        largeWork.execute(() -> {
            try {
                if (closed) return;
                // A null decode or any thrown exception leaves the current image in place.
                Bitmap decoded = IdleScreen.decode(fetch.get(art), image.getResources().getDisplayMetrics());
                ui.post(() -> {
                    // Drops the result if closed, if the view is detached, or if the view has
                    // since been rebound to another path.
                    if (closed || decoded == null || !image.isAttachedToWindow()
                            || !art.equals(wanted.get(image))) return;
                    image.setImageBitmap(decoded);
                    image.setImageAlpha(255);
                    image.setTag(art);
                });
            } catch (Exception ignored) { }
        });
    }

    /**
     * Runs on the main looper: prunes stale bindings and starts fetches for visible views still
     * without their bitmap, within the concurrency, failure and back-off limits. It is also
     * re-entered after each finished fetch so a freed slot is reused.
     */
    void refresh() {
        if (closed) return;
        for (Iterator<Binding> iterator = bindings.iterator(); iterator.hasNext(); ) {
            Binding binding = iterator.next();
            ImageView image = binding.view.get();
            if (image == null || !binding.path.equals(wanted.get(image))) {
                iterator.remove();
                continue;
            }
            Rect visible = new Rect();
            // Views off screen or already showing this path as a bitmap are skipped but stay
            // bound, so a later scroll or layout pass can pick them up.
            if (!image.isAttachedToWindow() || !image.getGlobalVisibleRect(visible)
                    || (binding.path.equals(image.getTag())
                            && image.getDrawable() instanceof BitmapDrawable)) continue;
            Bitmap cached = cache.get(binding.path);
            if (cached != null) {
                if (!binding.path.equals(image.getTag())) {
                    image.setImageBitmap(cached);
                    image.setImageAlpha(255);
                    image.setTag(binding.path);
                }
                continue;
            }
            // The conditions are checked in order, so loading.add runs and reserves the path only
            // after every limit has passed.
            if (loading.size() >= 4 || failures.getOrDefault(binding.path, 0) >= 3
                    || retryAt.getOrDefault(binding.path, 0L) > SystemClock.uptimeMillis()
                    || !loading.add(binding.path)) continue;
            // The target is the view's size, but at least 120×180 dp, so a view not yet measured
            // (width 0) still gets a usable decode size.
            int targetWidth = Math.max(image.getWidth(), NovaStyle.dp(image.getContext(), 120));
            int targetHeight = Math.max(image.getHeight(), NovaStyle.dp(image.getContext(), 180));
            // Puts the placeholder into its loading state, passing false when NovaStyle.reduced
            // reports true.
            if (image.getDrawable() instanceof CataloguePresentation.TitleCard) {
                ((CataloguePresentation.TitleCard) image.getDrawable())
                        .loading(!NovaStyle.reduced(image.getContext()));
            }
            // The worker reads only the path and target size; every shared map is updated in the
            // callback posted to the main looper.
            work.execute(() -> {
                Bitmap bitmap = null;
                try {
                    byte[] encoded = fetch.get(binding.path);
                    BitmapFactory.Options bounds = new BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                    int sample = 1;
                    // Doubles the sample while one more halving still covers the target in both
                    // axes. Example: 1000×1500 for a 240×360 target gives 500≥240 and 750≥360, so
                    // 2, then 250≥240 and 375≥360, so 4, then 125<240 stops, decoding at 250×375.
                    while (bounds.outWidth / (sample * 2) >= targetWidth
                            && bounds.outHeight / (sample * 2) >= targetHeight) sample *= 2;
                    bounds.inSampleSize = sample;
                    bounds.inJustDecodeBounds = false;
                    bitmap = BitmapFactory.decodeByteArray(encoded, 0, encoded.length, bounds);
                } catch (Exception ignored) { }
                Bitmap result = bitmap;
                ui.post(() -> {
                    // Released before the closed check so the slot is freed in every case.
                    loading.remove(binding.path);
                    if (closed) return;
                    if (result != null) {
                        cache.put(binding.path, result);
                        failures.remove(binding.path);
                        retryAt.remove(binding.path);
                    } else {
                        // After the first failure the delay is 600 ms and after the second 2400
                        // ms; the third schedules nothing, and the failure cap then blocks the
                        // path.
                        int count = failures.getOrDefault(binding.path, 0) + 1;
                        failures.put(binding.path, count);
                        if (count < 3) {
                            // Quadratic back-off before the next attempt.
                            long delay = 600L * count * count;
                            retryAt.put(binding.path, SystemClock.uptimeMillis() + delay);
                            ui.postDelayed(DrawerArtwork.this::refresh, delay);
                        }
                    }
                    // Applies the outcome to every binding waiting on the same path, because
                    // loading let only one of them start the fetch.
                    for (Binding waiting : bindings) {
                        if (!waiting.path.equals(binding.path)) continue;
                        ImageView waitingView = waiting.view.get();
                        if (waitingView == null || !waitingView.isAttachedToWindow()
                                || !waiting.path.equals(wanted.get(waitingView))) continue;
                        if (result != null) {
                            waitingView.setImageBitmap(result);
                            waitingView.setImageAlpha(255);
                            waitingView.setTag(binding.path);
                        } else if (waitingView.getDrawable() instanceof CataloguePresentation.TitleCard) {
                            ((CataloguePresentation.TitleCard) waitingView.getDrawable()).loading(false);
                        }
                    }
                    // Starts any loads held back by the four-in-flight limit.
                    refresh();
                });
            });
        }
    }

    /**
     * Returns at once after the first call. Removing callbacks drops delayed retries and queued
     * results, and shutdownNow attempts to interrupt running fetches; any result posted later sees
     * closed and returns.
     */
    void close() {
        if (closed) return;
        closed = true;
        if (observer != null && observer.isAlive()) {
            observer.removeOnScrollChangedListener(scroll);
            observer.removeOnGlobalLayoutListener(layout);
        }
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
        largeWork.shutdownNow();
        bindings.clear();
        wanted.clear();
        cache.evictAll();
    }
}
