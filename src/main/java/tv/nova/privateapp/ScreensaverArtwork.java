/*
 * Prepares one screensaver image at a time for the idle screen. prepare queues a background task
 * that tries a disk-cached fitted frame, then on landscape screens a wide source, then a poster.
 * The decoded bitmap is handed to the main thread as ready, and the onReady callback fires.
 * present shows ready only when its key matches the item. A generation counter and the session
 * check in active discard stale or signed-out work. Failures block retries of the same key for 30
 * seconds, and close clears everything.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Prepares screensaver images off the main thread before they become visible.
 *
 *  Each image is decoded and fitted to the real screen size, and fitted frames
 *  are kept in a disk cache. The worker queue holds at most two tasks and
 *  discards the oldest, so the newest request is served first. */
final class ScreensaverArtwork implements IdleScreen.PreparedArtwork {
    /**
     * Each call builds a new handle on the same cache directory, so the static size and clear
     * helpers work without an instance.
     */
    private static PosterDiskCache cache(Context context) {
        return new PosterDiskCache(new File(context.getCacheDir(),
                "screensaver-masters-v1"), 64L << 20, 24L * 60L * 60_000L,
                32L << 20);
    }

    static long storedBytes(Context context) { return cache(context).size(); }

    static int clearMasters(Context context) { return cache(context).clear(); }

    private static final class Frame {
        final String key;
        final Bitmap bitmap;
        Frame(String key, Bitmap bitmap) { this.key = key; this.bitmap = bitmap; }
    }

    private final Activity activity;
    private final NovaApi api;
    private final String auth;
    private final PosterDiskCache masters;
    private final DisplayMetrics viewport = new DisplayMetrics();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The single thread plus a two-slot queue with discard-oldest drops older pending requests
     * under bursts. The generation check also skips any queued task that is no longer the latest.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(1, 1, 0L, TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(2), new ThreadPoolExecutor.DiscardOldestPolicy());
    /**
     * Maps a key to the uptime time until which that key counts as failed.
     */
    private final Map<String, Long> failures = new HashMap<>();
    private volatile int generation;
    private volatile boolean closed;
    private String pending = "";
    private Frame ready;
    private Runnable changed = () -> {};

    ScreensaverArtwork(Activity activity, NovaApi api) {
        this.activity = activity; this.api = api; this.auth = api.cookie;
        activity.getWindowManager().getDefaultDisplay().getRealMetrics(viewport);
        masters = cache(activity);
    }

    /**
     * The session cookie is part of the key, so images prepared for one session never match
     * another. Public-library art gets an extra epoch prefix, so it is cached apart from other
     * formats.
     */
    private String key(JSONObject item) {
        int[] stage = Artwork4k.screenSize(viewport.widthPixels, viewport.heightPixels);
        // The key combines a format epoch, the session, the fitted screen size
        // and the image address.
        String basis = item.optString("image");
        boolean authoritative = basis.startsWith(
                "/api/public-library/art?");
        String epoch = (authoritative ? "public-hd-v1\n" : "")
                + "sharp-wide-v4";
        return epoch + "\n" + auth + "\n" + stage[0] + "x" + stage[1]
                + "\n" + item.optString("image");
    }

    /**
     * Work stops once closed, or once the API's cookie no longer matches the one captured at
     * construction.
     */
    private boolean active() { return !closed && auth.equals(api.cookie); }

    @Override public void onReady(Runnable callback) { changed = callback; }

    @Override public boolean failed(JSONObject item) {
        Long until = failures.get(key(item));
        return until != null && until > SystemClock.uptimeMillis();
    }

    /**
     * Skips items without an image, items in their failure window, and keys already pending or
     * ready. Otherwise ready is cleared, so present returns false until the new frame arrives.
     */
    @Override public void prepare(JSONObject item) {
        if (!active() || item == null) return;
        String key = key(item); String url = item.optString("image");
        if (url.isEmpty() || failed(item) || key.equals(pending)
                || (ready != null && ready.key.equals(key))) return;
        pending = key; ready = null; int task = ++generation;
        try {
        worker.execute(() -> {
            if (!active() || task != generation) return;
            byte[] original = null; Bitmap displayable = null;
            boolean serveFromCache = false;
            try {
                byte[] master = masters.read(key);
                if (master != null) {
                    displayable = Artwork4k.decodeFit(master, viewport);
                    serveFromCache = displayable != null;
                }
                byte[] wide = null;
                // A wide source is tried only on landscape or square screens when no cached frame
                // decoded.
                if (displayable == null && viewport.widthPixels >= viewport.heightPixels) {
                    String request = CinematicArtwork.request(url);
                    if (request.isEmpty()) { }
                    else try {
                        // A wide source is used only when it is large enough;
                        // a smaller wide source is kept as a last fallback.
                        wide = api.artwork(request);
                        android.graphics.BitmapFactory.Options bounds =
                                new android.graphics.BitmapFactory.Options();
                        bounds.inJustDecodeBounds = true;
                        android.graphics.BitmapFactory.decodeByteArray(wide, 0,
                                wide.length, bounds);
                        // Wide means an aspect ratio of at least 1.35. 1920×1080 (1.78) at
                        // 1280×720 or more is decoded and used. 1000×700 (1.43) is too small, so
                        // it is kept in wide as a fallback. 1000×1000 (1.0) is dropped.
                        boolean trueWide = bounds.outHeight > 0
                                && (float) bounds.outWidth / bounds.outHeight >= 1.35f;
                        if (trueWide) {
                            if (bounds.outWidth >= 1280
                                    && bounds.outHeight >= 720) {
                                displayable = Artwork4k.decodeFit(wide, viewport);
                                if (displayable != null) {
                                    original = wide;
                                }
                                wide = null;
                            }
                        } else {
                            wide = null;
                        }
                    } catch (Exception primaryFailure) { displayable = null; wide = null; }
                }
                // The poster is tried next. The small wide source is used only if the poster
                // fails, and if neither decodes the outer catch records a failure.
                if (displayable == null) {
                    try {
                        original = api.artwork(CinematicArtwork.posterRequest(url));
                        displayable = Artwork4k.decodeFit(original, viewport);
                    } catch (Exception primaryFailure) { displayable = null; }
                    if (displayable == null && wide != null) {
                        displayable = Artwork4k.decodeFit(wide, viewport);
                        original = wide;
                    }
                    if (displayable == null) throw new IOException("Artwork decode failed");
                }
                if (!active() || task != generation) return;
                Bitmap decoded = displayable;
                // The main-thread handoff rechecks generation, so a frame from a superseded
                // request is never stored as ready.
                ui.post(() -> { if (active() && task == generation) {
                    pending = ""; if (decoded == null) {
                        failures.put(key, SystemClock.uptimeMillis() + 30_000L);
                    } else { ready = new Frame(key, decoded); failures.remove(key); }
                    changed.run();
                }});
                if (decoded == null || !active()) return;
                // Hand the source bytes to the dream service's image store.
                if (original != null) {
                    try {
                        Uri uri = Uri.parse(url);
                        String viewer = uri.getQueryParameter("viewer");
                        String list = item.optString("listId");
                        // Source bytes are stored only when the URL has a viewer parameter, the
                        // item has a listId and it is not marked adult. The store key is the
                        // poster's address, the name the dream looks the large copy up by.
                        if (viewer != null && !list.isEmpty()
                                && !item.optBoolean("adult")) {
                            NovaDreamService.saveLarge(activity, url, original);
                        }
                    } catch (Exception ignored) {}
                }
                // A frame read from the disk cache is not written back.
                if (serveFromCache) return;
                try {
                    int[] wanted = Artwork4k.screenSize(viewport.widthPixels,
                            viewport.heightPixels);
                    // Only a frame whose size equals the fitted screen size is stored as a PNG
                    // master. Any caching error is ignored because the frame is already shown.
                    if (wanted[0] != decoded.getWidth()
                            || wanted[1] != decoded.getHeight()) return;
                    ByteArrayOutputStream png = new ByteArrayOutputStream();
                    decoded.compress(Bitmap.CompressFormat.PNG, 100, png);
                    if (active()) masters.write(key, png.toByteArray());
                } catch (Exception | OutOfMemoryError cacheFailure) { }
            } catch (Exception | OutOfMemoryError failure) {
                if (!active() || task != generation) return;
                ui.post(() -> { if (active() && task == generation) {
                    pending = ""; failures.put(key, SystemClock.uptimeMillis() + 30_000L);
                    changed.run();
                }});
            }
        });
        } catch (RejectedExecutionException closing) {
            pending = "";
        }
    }

    @Override public boolean present(ImageView view, JSONObject item) {
        if (active() && ready != null && ready.key.equals(key(item))
                && view.isAttachedToWindow()) {
            view.setVisibility(View.VISIBLE); view.setScaleType(ImageView.ScaleType.FIT_CENTER);
            view.setImageBitmap(ready.bitmap); view.setImageAlpha(255); return true;
        }
        return false;
    }

    /**
     * Shows the frame when it is ready; otherwise it starts preparing one, and the onReady
     * callback signals when to call again.
     */
    @Override public void accept(ImageView view, JSONObject item) {
        if (!present(view, item)) prepare(item);
    }

    @Override public void close() {
        // Bumping generation invalidates running and queued tasks, and replacing the callback
        // keeps late posts from reaching the caller.
        closed = true; generation++; pending = ""; ready = null; changed = () -> {};
        worker.shutdownNow(); ui.removeCallbacksAndMessages(null); failures.clear();
    }
}
