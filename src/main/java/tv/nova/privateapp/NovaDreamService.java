/*
 * Records which cached poster images a signed-in profile may show, and runs a screensaver that
 * cross-fades them. The static helpers write to one SharedPreferences file: selectProfile stores a
 * hashed scope, the allow flag and the calm flag; rememberPosters adds hashed file names under
 * that scope; saveLarge keeps a size-bounded cache of full-size images. The service reads those
 * names on its worker thread and shuffles the matching files. It then shows one poster every
 * INTERVAL, alternating two image views. Before every visible change, currentScope is checked on
 * the main thread, and the picture is cleared once the scope or allow flag no longer matches.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.service.dreams.DreamService;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Screensaver that cycles through the cached posters of the active profile. */
public final class NovaDreamService extends DreamService {
    /**
     * Preference file shared by the static helpers and the running dream; keys used are ALLOW,
     * "scope", "calm" and "files:" followed by a scope.
     */
    private static final String PREFS = "nova-dream";
    private static final String ALLOW = "posters";
    /**
     * Delay in milliseconds after a poster that decoded; a failed decode retries after 500 ms
     * instead.
     */
    private static final long INTERVAL = 12_000L;

    /**
     * All view changes and rescheduling go through this main-looper handler, so the views are only
     * touched on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One thread runs file listing and bitmap decoding in submission order, off the UI thread.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Shuffled files for this dream, capped at 60; showNext walks through them with index modulo
     * the size.
     */
    private final List<File> posters = new ArrayList<>();
    /**
     * back and front trade roles on each successful showNext, so the view that fades in is always
     * the one that was hidden.
     */
    private ImageView back;
    private ImageView front;
    private ImageView backdrop;
    private TextView clock;
    private int index;
    /**
     * When true, fades run with zero duration.
     */
    private boolean calm;
    private boolean dreaming;
    /**
     * Scope captured at dream start; currentScope compares it with the stored scope to notice a
     * profile switch mid-dream.
     */
    private String activeScope = "";

    /**
     * Only flips the flag; the stored scope and its file lists stay as they are.
     */
    static void allowPosters(Context context, boolean allow) {
        prefs(context).edit().putBoolean(ALLOW, allow).apply();
    }

    /** Non-reversible local scope derived from the session and profile. */
    static String scope(String session, String profile) { return digest(session + '\n' + profile); }

    /**
     * Shared by saveLarge and showNext, which looks here first for a file with the same name as
     * the cached poster.
     */
    static File largeDir(Context context) { return new File(context.getCacheDir(), "posters-large-v2-fit"); }

    /**
     * Names the file digest(url) + ".jpg", the same scheme rememberPosters records, so showNext
     * can find the large copy by name. Null or empty bodies, bodies over 32 MiB, and URLs ending
     * ":a" are skipped, and any I/O failure is swallowed.
     */
    static void saveLarge(Context context, String url, byte[] body) {
        if (url == null || body == null || body.length == 0 || body.length > 32 * 1024 * 1024 || url.endsWith(":a")) return;
        try {
            File dir = largeDir(context);
            if (!dir.isDirectory() && !dir.mkdirs()) return;
            try (FileOutputStream out = new FileOutputStream(new File(dir, digest(url) + ".jpg"))) {
                out.write(body);
            }
            // The listing includes the file just written, which has the newest timestamp and so
            // sorts last.
            File[] files = dir.listFiles();
            if (files == null) return;
            // Evict the oldest files until the cache is within its count and size limits.
            Arrays.sort(files, (left, right) -> Long.compare(left.lastModified(), right.lastModified()));
            long total = 0;
            for (File candidate : files) total += candidate.length();
            // Deletes from the oldest while more than 60 files remain or the total exceeds 128
            // MiB; e.g. 62 files totalling 100 MiB lose the two oldest. The count uses the loop
            // position even when a delete fails, but the total only drops on success.
            for (int index = 0; index < files.length && (files.length - index > 60 || total > 128L * 1024 * 1024); index++) {
                long size = files[index].length();
                if (files[index].delete()) total -= size;
            }
        } catch (Exception ignored) { }
    }

    /**
     * Lowercase hex SHA-256 of the UTF-8 string, 64 characters, matching the "[a-f0-9]{64}\.jpg"
     * filter in onDreamingStarted.
     */
    static String digest(String value) {
        try {
            StringBuilder out = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(value.getBytes("UTF-8")))
                out.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            return out.toString();
        } catch (Exception ignored) { return ""; }
    }

    /**
     * Allow is stored as false whenever session or profile is empty, whatever the caller passed.
     */
    static void selectProfile(Context context, String session, String profile, boolean allow, boolean calm) {
        prefs(context).edit()
                .putString("scope", scope(session, profile))
                .putBoolean(ALLOW, allow && !session.isEmpty() && !profile.isEmpty())
                .putBoolean("calm", calm)
                .apply();
    }

    static void rememberPoster(Context context, String session, String profile, String url) {
        rememberPosters(context, session, profile, Collections.singletonList(url));
    }

    /**
     * Synchronized so that two callers cannot both read the set and overwrite each other's
     * additions.
     */
    static synchronized void rememberPosters(Context context, String session, String profile, Collection<String> urls) {
        // Application context so the preferences resolve the same way for any caller.
        context = context.getApplicationContext();
        SharedPreferences prefs = prefs(context);
        String scope = scope(session, profile);
        // Ignores the URLs when posters are disabled or when a different profile's scope is
        // active.
        if (!prefs.getBoolean(ALLOW, false) || !prefs.getString("scope", "").equals(scope)) return;
        // Copies into an insertion-ordered set because the set returned by getStringSet must not
        // be modified; insertion order drives eviction below.
        Set<String> files = new LinkedHashSet<>(prefs.getStringSet("files:" + scope, Collections.emptySet()));
        boolean changed = false;
        for (String url : urls) {
            if (url == null || url.endsWith(":a")) continue;
            changed |= files.add(digest(url) + ".jpg");
            while (files.size() > 48) files.remove(files.iterator().next());
        }
        if (changed) prefs.edit().putStringSet("files:" + scope, files).apply();
    }

    /**
     * Returns an empty set when disabled; otherwise a copy of the names recorded for the currently
     * stored scope.
     */
    static Set<String> allowedFiles(Context context) {
        SharedPreferences prefs = prefs(context);
        return !prefs.getBoolean(ALLOW, false) ? Collections.emptySet()
                : new HashSet<>(prefs.getStringSet("files:" + prefs.getString("scope", ""), Collections.emptySet()));
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, MODE_PRIVATE);
    }

    /**
     * True only while dreaming, with posters allowed, and with the stored scope still equal to the
     * one captured at dream start.
     */
    private boolean currentScope() {
        SharedPreferences prefs = prefs(this);
        return dreaming && prefs.getBoolean(ALLOW, false) && activeScope.equals(prefs.getString("scope", ""));
    }

    /**
     * Cancels running fades so an in-flight animation cannot bring a cleared view back into sight.
     */
    private void clearPicture() {
        posters.clear();
        if (backdrop != null) backdrop.setImageDrawable(null);
        for (ImageView view : new ImageView[]{front, back}) if (view != null) {
            view.animate().cancel();
            view.setImageDrawable(null);
            view.setAlpha(0);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        setInteractive(false);
        setFullscreen(true);
        // Motion is also reduced when the system animator duration scale is 0.
        calm = prefs(this).getBoolean("calm", false) || Settings.Global.getFloat(getContentResolver(),
                Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f;
        FrameLayout root = new FrameLayout(this);
        root.setBackground(new GradientDrawable(GradientDrawable.Orientation.TL_BR,
                new int[]{0xff000000, 0xff000000, 0xff000000}));
        backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(.5f);
        backdrop.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        // RenderEffect exists only from API 31; older devices get an unblurred backdrop.
        if (Build.VERSION.SDK_INT >= 31) backdrop.setRenderEffect(RenderEffect.createBlurEffect(
                70, 70, Shader.TileMode.CLAMP));
        // -1 is MATCH_PARENT; the -2 values for the brand block below are WRAP_CONTENT.
        root.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        View shade = new View(this);
        shade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xEE000000, 0x66000000, 0x00000000}));
        root.addView(shade, new FrameLayout.LayoutParams(-1, -1));

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        back = poster();
        front = poster();
        root.addView(back, new FrameLayout.LayoutParams(-1, -1));
        root.addView(front, new FrameLayout.LayoutParams(-1, -1));
        // The poster views were added after the shade, so this moves it back above them and the
        // gradient darkens their lower part.
        shade.bringToFront();

        LinearLayout brand = new LinearLayout(this);
        brand.setOrientation(LinearLayout.VERTICAL);
        // 48 dp converted to pixels.
        int margin = Math.round(48 * getResources().getDisplayMetrics().density);
        brand.setPadding(margin, margin, margin, margin);
        ImageView mark = new ImageView(this);
        mark.setImageDrawable(BrandArtwork.drawable(this));
        mark.setScaleType(ImageView.ScaleType.FIT_CENTER);
        mark.setContentDescription("NOVA TV");
        clock = new NovaStyle.AccentText(this);
        clock.setTextColor(0xfff4efe5);
        clock.setTextSize(44);
        brand.addView(mark, new LinearLayout.LayoutParams(Math.round(150 * metrics.density),
                Math.round(110 * metrics.density)));
        brand.addView(clock);
        root.addView(brand, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
        setContentView(root);
    }

    private ImageView poster() {
        ImageView view = new ImageView(this);
        view.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Starts fully transparent; showNext fades it in.
        view.setAlpha(0f);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return view;
    }

    @Override
    public void onDreamingStarted() {
        super.onDreamingStarted();
        dreaming = true;
        activeScope = prefs(this).getString("scope", "");
        tickClock();
        // When disabled, only the clock runs.
        if (!prefs(this).getBoolean(ALLOW, false)) return;
        worker.execute(() -> {
            Set<String> allowed = allowedFiles(this);
            // listFiles returns null if the directory is missing, which the next line turns into
            // an empty list.
            File[] files = new File(getCacheDir(), "posters-v1").listFiles((dir, name) -> name.matches("[a-f0-9]{64}\\.jpg") && allowed.contains(name));
            List<File> found = files == null ? new ArrayList<>() : new ArrayList<>(Arrays.asList(files));
            Collections.shuffle(found);
            handler.post(() -> {
                // The scope may have changed while the worker was listing files, so the result is
                // dropped in that case.
                if (!currentScope()) { clearPicture(); return; }
                posters.clear();
                posters.addAll(found.subList(0, Math.min(60, found.size())));
                showNext();
            });
        });
    }

    @Override
    public void onDreamingStopped() { dreaming = false; handler.removeCallbacksAndMessages(null); super.onDreamingStopped(); }
    @Override
    public void onDetachedFromWindow() {
        dreaming = false;
        handler.removeCallbacksAndMessages(null);
        // Stops the worker; any decode still queued is not run.
        worker.shutdownNow();
        super.onDetachedFromWindow();
    }

    /**
     * Runs every 15 seconds; it also clears the picture between poster changes if the scope was
     * switched.
     */
    private void tickClock() {
        if (dreaming && !currentScope()) clearPicture();
        clock.setText(DateFormat.getTimeInstance(DateFormat.SHORT).format(new Date()));
        handler.postDelayed(this::tickClock, 15_000L);
    }

    /**
     * Picks the next file on the UI thread and reads the screen width there. The worker prefers
     * the large copy and falls back to the cached poster. Back on the UI thread it swaps the
     * views, so the previously hidden one fades in over 1.6 s while the other fades out. It then
     * reschedules itself.
     */
    private void showNext() {
        if (!currentScope()) { clearPicture(); return; }
        if (posters.isEmpty()) return;
        // Example: with 3 posters, index 4 selects 4 % 3 = 1.
        File file = posters.get(index++ % posters.size());
        int width = getResources().getDisplayMetrics().widthPixels;
        worker.execute(() -> {
            File large = new File(largeDir(this), file.getName());
            Bitmap bitmap = large.isFile() ? decode(large, width,
                    getResources().getDisplayMetrics().heightPixels) : null;
            if (bitmap == null) bitmap = decode(file, width, getResources().getDisplayMetrics().heightPixels);
            Bitmap ready = bitmap;
            handler.post(() -> {
                if (!currentScope()) { clearPicture(); return; }
                if (ready != null) {
                    ImageView old = back;
                    back = front;
                    front = old;
                    old.setImageBitmap(ready);
                    // The backdrop shows the same bitmap, blurred on API 31+.
                    backdrop.setImageBitmap(ready);
                    old.setScaleX(1f);
                    old.setScaleY(1f);
                    old.animate().alpha(1f).setDuration(calm ? 0 : 1_600).start();
                    back.animate().alpha(0f).setDuration(calm ? 0 : 1_600).start();
                }
                // A null bitmap leaves the screen unchanged and moves on to the next file after
                // 500 ms.
                handler.postDelayed(this::showNext, ready == null ? 500L : INTERVAL);
            });
        });
    }

    /**
     * First reads only the dimensions and returns null if the file has no decodable size. It then
     * asks Artwork4k for a sample size based on the target size and the free heap, and passes the
     * decoded bitmap to Artwork4k.fit. Out-of-memory errors and runtime exceptions both yield
     * null.
     */
    private static Bitmap decode(File path, int width, int height) {
        try {
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path.getPath(), bounds);
            if (bounds.outWidth <= 0) return null;
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inPreferredConfig = Bitmap.Config.ARGB_8888;
            options.inSampleSize = 1;
            Runtime runtime = Runtime.getRuntime();
            options.inSampleSize = Artwork4k.sampleSize(bounds.outWidth, bounds.outHeight, width, height,
                    runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory()));
            return Artwork4k.fit(BitmapFactory.decodeFile(path.getPath(), options), width, height);
        } catch (RuntimeException | OutOfMemoryError ignored) { return null; }
    }
}
