/*
 * Binds a backdrop or large poster to an ImageView for a JSON item using a two-thread pool and a
 * memory cache keyed by session and image source. bind first lets the caller show its poster, then
 * a worker tries a wide backdrop (skipped for live items) and falls back to the large poster,
 * caches the result and posts it to the view. Each bind tags the view with a Job, and apply draws
 * only while that Job is the view's current active one and the session is unchanged, so a reused
 * view does not show an earlier item's art. Failed keys wait a minute before retrying; close stops
 * the pool and empties both caches.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.SystemClock;
import android.util.LruCache;
import android.view.View;
import android.widget.ImageView;

import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import org.json.JSONObject;

/** Loads wide backdrop artwork into image views, falling back to the large poster. */
final class CinematicArtwork implements AutoCloseable {
    /**
     * Returns the raw image bytes for a request path.
     */
    interface Fetcher { byte[] fetch(String request) throws Exception; }
    /**
     * Two threads and 12 queued jobs. When the queue is full the oldest queued job is discarded,
     * favouring the latest binds, and cancelled so that binding its view again queues it anew.
     */
    private final ExecutorService worker = new ThreadPoolExecutor(2,2,0,TimeUnit.MILLISECONDS,
            new LinkedBlockingQueue<>(12), new ThreadPoolExecutor.DiscardOldestPolicy() {
                // Once the pool is shut down neither step runs, so the parent policy drops the new
                // task without throwing.
                @Override public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) { if (!pool.isShutdown() && pool.getQueue().peek() instanceof Future<?> old) old.cancel(false); super.rejectedExecution(task, pool); } });
    private final Activity activity; private final Supplier<String> session; private final Fetcher fetch;
    private final BiConsumer<ImageView, JSONObject> poster; private final boolean remember;
    /**
     * The 40 MiB budget is measured in bitmap allocation bytes, evicting least recently used
     * entries first.
     */
    private final LruCache<String, Result> cache = new LruCache<String, Result>(40*1024*1024) {
        @Override protected int sizeOf(String key, Result value) { return value.bitmap.getAllocationByteCount(); } };
    /**
     * Up to 64 cache keys mapped to the elapsed-realtime moment after which a failed load may be
     * tried again.
     */
    private final LruCache<String, Long> missing = new LruCache<>(64); private volatile boolean closed;

    private static final class Result { final Bitmap bitmap; final boolean landscape; Result(Bitmap value,boolean wide){bitmap=value;landscape=wide;} }
    /**
     * active turns false when the view is rebound to another job; pending stays true until a load
     * finishes or is skipped; loaded holds the finished result.
     */
    private static final class Job { final String key; volatile boolean active=true; volatile boolean pending=true; volatile Result loaded; volatile Future<?> task; Job(String value){key=value;} }

    CinematicArtwork(Activity activity, NovaApi api, BiConsumer<ImageView, JSONObject> poster) { this(activity, api, poster, false); }
    CinematicArtwork(Activity activity, NovaApi api, BiConsumer<ImageView, JSONObject> poster, boolean remember) {
        // The session value is read from api.cookie on each call, not captured once.
        this(activity, () -> api.cookie, api::artwork, poster, remember); }
    CinematicArtwork(Activity activity, Supplier<String> session, Fetcher fetch,
                     BiConsumer<ImageView, JSONObject> poster, boolean remember) {
        this.activity = activity; this.session = session; this.fetch = fetch; this.poster = poster; this.remember = remember; }

    /** Backdrop request for a supported relative art path, or empty when none applies. */
    static String request(String source) {
        try { Uri uri = Uri.parse(source);
            if (!uri.isAbsolute() && "/api/public-library/art".equals(uri.getPath())
                    && uri.getQueryParameter("id") != null && uri.getQueryParameter("v") != null)
                return publicRole(uri, "backdrop");
            if (uri.isAbsolute() || !"/api/provider-art".equals(uri.getPath())
                    || uri.getQueryParameter("titleId") == null || uri.getQueryParameter("viewer") == null) return "";
            Uri.Builder builder=uri.buildUpon().clearQuery();
            for (String name:uri.getQueryParameterNames()) if (!name.equals("role") && !name.equals("v"))
                for (String value:uri.getQueryParameters(name)) builder.appendQueryParameter(name,value);
            return builder.appendQueryParameter("role", "backdrop").appendQueryParameter("v", "full3").build().toString();
        } catch (Exception ignored) { return ""; }
    }
    /** Large poster request for a supported relative art path; other sources are returned unchanged. */
    static String posterRequest(String source) {
        // Same rewriting as request with role poster-large, but unsupported sources come back
        // unchanged so the fallback still fetches the original image.
        try { Uri uri = Uri.parse(source);
            if (!uri.isAbsolute() && "/api/public-library/art".equals(uri.getPath())
                    && uri.getQueryParameter("id") != null && uri.getQueryParameter("v") != null)
                return publicRole(uri, "poster-large");
            if (uri.isAbsolute() || !"/api/provider-art".equals(uri.getPath())
                    || uri.getQueryParameter("titleId") == null || uri.getQueryParameter("viewer") == null) return source;
            Uri.Builder builder=uri.buildUpon().clearQuery();
            for (String name:uri.getQueryParameterNames()) if (!name.equals("role") && !name.equals("v"))
                for (String value:uri.getQueryParameters(name)) builder.appendQueryParameter(name,value);
            return builder.appendQueryParameter("role","poster-large").appendQueryParameter("v","full3").build().toString();
        } catch (Exception ignored) { return source; }
    }
    /**
     * Keeps v and every other parameter and replaces only role, so
     * "/api/public-library/art?id=5&v=2&role=poster" becomes "...?id=5&v=2&role=backdrop".
     */
    static String publicRole(Uri uri, String role) {
        Uri.Builder builder=uri.buildUpon().clearQuery();
        for (String name:uri.getQueryParameterNames()) if (!name.equals("role"))
            for (String value:uri.getQueryParameters(name)) builder.appendQueryParameter(name,value);
        return builder.appendQueryParameter("role",role).build().toString(); }

    void bind(ImageView view, JSONObject item) {
        String artwork=item.optString("image"), request=request(artwork), sessionValue=session.get();
        // Pairing the session with the source means art cached under one session is never served
        // to another.
        String cacheKey=sessionValue+"\n"+artwork; String tag="cinematic:"+UUID.randomUUID();
        if (closed) return;
        Object current=view.getTag(R.id.nova_cinematic);
        if (current instanceof Job) {
            Job previous=(Job)current;
            // Rebinding the same key reuses the finished result or leaves an in-flight task alone,
            // instead of starting a second load.
            if (previous.active && previous.key.equals(cacheKey)) {
                if (previous.loaded!=null){ Result result=previous.loaded; view.post(()->apply(view,previous,tag,sessionValue,result)); return;}
                if (previous.pending && !previous.task.isCancelled()) return;
            }
            // Any other earlier job is deactivated so its worker and posted apply do nothing to
            // this view.
            previous.active=false;
        }
        Job job=new Job(cacheKey); view.setTag(R.id.nova_cinematic,job);
        // Framing resets to fit-centre until a result decides between crop and fit.
        if (view instanceof CrossfadeImage) ((CrossfadeImage)view).cinematicFraming(false); else view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        Result cached=cache.get(cacheKey); if (cached!=null){job.loaded=cached;job.pending=false;view.post(()->apply(view,job,tag,sessionValue,cached));return;}
        // The caller's poster shows first; whatever String tag it leaves is the token later passed
        // to saveLarge.
        poster.accept(view,item); String posterToken=view.getTag() instanceof String ? (String) view.getTag() : null;
        if (artwork.isEmpty()){ job.pending=false; return;}
        // Skip artwork that failed recently until its retry time passes.
        Long retry=missing.get(cacheKey); if (retry!=null && retry>android.os.SystemClock.elapsedRealtime()) { job.pending=false; return;}
        // The worker rechecks closed, active and session because the job may have waited in the
        // queue while the view was rebound.
        try { job.task=worker.submit(()->{ if(!closed&&job.active&&sessionValue.equals(session.get())) {
            Result result=null; byte[] bytes=null; if(!request.isEmpty()&&!item.optString("kind").equals("live")) try {
                bytes=fetch.fetch(request); Bitmap wide=IdleScreen.decode(bytes,activity.getResources().getDisplayMetrics());
                // Only images at least 1.35 times wider than tall count as backdrops: 1920x1080
                // (1.78) passes, 1200x1000 (1.2) falls back to the poster.
                if(wide!=null && wide.getWidth()/(float)wide.getHeight()>=1.35F) result=new Result(wide,true);
            } catch(Exception ignored) {} if(result==null&&job.active&&!closed&&sessionValue.equals(session.get())) try {
                // The poster fallback runs only when no backdrop was accepted and the job is still
                // current; if it also fails, the key is blocked from retry for 60 seconds.
                bytes=fetch.fetch(posterRequest(artwork));
                Bitmap large=IdleScreen.decode(bytes,activity.getResources().getDisplayMetrics());
                if(large!=null) result=new Result(large,false);
            } catch(Exception ignored) {} if(result==null) { job.pending=false; if(!closed&&job.active) missing.put(cacheKey, android.os.SystemClock.elapsedRealtime()+60_000); return;}
            // The result is cached even if this view was rebound meanwhile, so a later bind of the
            // same key hits the cache.
            if(closed||!job.active) return; Result loaded=result; job.loaded=loaded; job.pending=false; cache.put(cacheKey,loaded);
            // The bytes saved are those of whichever request produced the result, backdrop or
            // poster.
            if (remember && sessionValue.equals(session.get())) NovaDreamService.saveLarge(activity,posterToken,bytes);
            view.post(()->apply(view,job,tag,sessionValue,loaded)); } });
        } catch(RejectedExecutionException ignored) { }
    }
    private void apply(ImageView view, Job job, String tag, String sessionValue, Result result) {
        // Every condition must hold at drawing time, since the view may have been rebound,
        // detached or hidden, or the session changed, after the post.
        if (!closed && job.active && job==view.getTag(R.id.nova_cinematic) && sessionValue.equals(session.get())
                && view.isAttachedToWindow() && view.getVisibility()==View.VISIBLE) {
            // The plain tag gets this bind's unique value in place of the poster's token, and
            // landscape crop is used only when remember is off, so remembered art is always
            // fit-centred.
            view.setTag(tag); view.setImageBitmap(result.bitmap); if (view instanceof CrossfadeImage) ((CrossfadeImage)view).cinematicFraming(result.landscape && !remember);
            else view.setScaleType(result.landscape && !remember ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.FIT_CENTER); view.setImageAlpha(255); }
    }
    /**
     * Interrupts running loads and drops queued ones; in-flight tasks check closed before posting
     * anything.
     */
    @Override public void close() { closed=true; worker.shutdownNow(); cache.evictAll(); missing.evictAll(); }
}
