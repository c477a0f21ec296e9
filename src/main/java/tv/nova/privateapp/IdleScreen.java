/*
 * Shows a full-screen idle screensaver dialog that cycles featured movie and series posters with a
 * title, kind and year caption, a play or subscribe button and a clock. The `show` overloads
 * funnel into the nine-argument version, which shows a queue built from the fallback payload right
 * away. It then fetches live discovery data on a single background thread and merges it in on the
 * main thread. Poster loading goes either through a plain image loader or through a
 * `PreparedArtwork`, which pre-loads the next item and tells the screen when it is ready. State
 * shared by the lambdas lives in one-element arrays, and `onResult` is reported once through
 * `finish` or the dismiss listener.
 */
package tv.nova.privateapp;

import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class IdleScreen {
    /**
     * Builds the live fetch from the profile's screensaver discovery view, uses
     * `ScreensaverArtwork` as the loader and rotates every 12000 ms, with no play action.
     */
    static Dialog show(Activity activity,
                       NovaApi api,
                       String profileId,
                       boolean reducedMotion,
                       JSONObject fallbackPayload,
                       BiConsumer<ImageView, JSONObject> imageLoader,
                       IntConsumer onResult) {
        return show(activity,
                () -> api.call("/api/discover?view=screensaver-home&profile=" + NovaApi.encode(profileId), null),
                fallbackPayload,
                reducedMotion,
                fullScreen(activity, api, imageLoader),
                onResult,
                12000);
    }

    /**
     * Same as the previous overload but passes `onPlay`, so the play button and the OK and
     * direction keys become active.
     */
    static Dialog show(Activity activity,
                        NovaApi api,
                        String profileId,
                        boolean reducedMotion,
                        JSONObject fallbackPayload,
                        BiConsumer<ImageView, JSONObject> imageLoader,
                        IntConsumer onResult,
                        Consumer<JSONObject> onPlay) {
        return show(activity,
                () -> api.call("/api/discover?view=screensaver-home&profile=" + NovaApi.encode(profileId), null),
                fallbackPayload,
                reducedMotion,
                fullScreen(activity, api, imageLoader),
                onResult,
                12000,
                onPlay);
    }

    /**
     * Always returns a new `ScreensaverArtwork`, whatever loader is passed as the third argument.
     */
    static BiConsumer<ImageView, JSONObject> fullScreen(Activity activity, NovaApi api,
                                                        BiConsumer<ImageView, JSONObject> fallback) {
        return new ScreensaverArtwork(activity, api);
    }

    /**
     * Returns null for null or empty bytes, or when the bounds pass cannot read a size; otherwise
     * it decodes once with a reduced sample size and passes the result to `Artwork4k.upscale`.
     */
    static Bitmap decode(byte[] bytes, DisplayMetrics metrics) {
        if (bytes == null || bytes.length == 0) return null;
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts);
        if (opts.outWidth <= 0 || opts.outHeight <= 0) return null;
        // Halve the sample size until both sides and the total pixel count fit the limits.
        opts.inSampleSize = 1;
        // Example: a 10000x6000 image gives 10000 > 4096 at sample size 1, then 5000 > 4096 at 2,
        // then 2500x1500 = 3.75M pixels at 4, so it is decoded at a quarter of each side.
        while (opts.outWidth / opts.inSampleSize > 4096
                || opts.outHeight / opts.inSampleSize > 4096
                || (long)(opts.outWidth / opts.inSampleSize) * (opts.outHeight / opts.inSampleSize)
                > 8400000L) opts.inSampleSize *= 2;
        opts.inJustDecodeBounds = false;
        return Artwork4k.upscale(BitmapFactory.decodeByteArray(bytes, 0, bytes.length, opts));
    }

    /**
     * Defaults `onPlay` to null, which leaves the play button hidden and makes every key press
     * close the screen.
     */
    static Dialog show(Activity activity,
                        Callable<JSONObject> fetch,
                        JSONObject fallbackPayload,
                        boolean reducedMotion,
                        BiConsumer<ImageView, JSONObject> imageLoader,
                        IntConsumer onResult,
                        int intervalMs) {
        return show(activity, fetch, fallbackPayload, reducedMotion, imageLoader, onResult, intervalMs, null);
    }

    static Dialog show(Activity activity,
                        Callable<JSONObject> fetch,
                        JSONObject fallbackPayload,
                        boolean reducedMotion,
                        BiConsumer<ImageView, JSONObject> imageLoader,
                        IntConsumer onResult,
                        int intervalMs,
                        Consumer<JSONObject> onPlay) {
        return show(activity, fetch, fallbackPayload, reducedMotion, imageLoader,
            onResult, intervalMs, onPlay, "▶ Play");
    }

    /**
     * Must be called on the main thread, because it creates and shows the dialog and views
     * directly; the returned dialog is already showing.
     */
    static Dialog show(Activity activity,
                        Callable<JSONObject> fetch,
                        JSONObject fallbackPayload,
                        boolean reducedMotion,
                        BiConsumer<ImageView, JSONObject> imageLoader,
                        IntConsumer onResult,
                        int intervalMs,
                        Consumer<JSONObject> onPlay,
                        String playLabel) {
        // A loader that implements `PreparedArtwork` switches rotation to the prepare, present and
        // onReady cycle; any other loader is called directly for each poster.
        PreparedArtwork prepared = imageLoader instanceof PreparedArtwork
                ? (PreparedArtwork) imageLoader : null;
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        Handler ui = new Handler(Looper.getMainLooper());
        // The only task on this executor is the single live fetch; it is shut down when the dialog
        // is dismissed.
        ExecutorService background = Executors.newSingleThreadExecutor();
        FrameLayout root = new FrameLayout(activity);
        root.setBackgroundColor(Color.BLACK);
        int dw = activity.getResources().getConfiguration().screenWidthDp;
        int dh = activity.getResources().getConfiguration().screenHeightDp;
        // A width of 700 dp or more is treated as a TV-sized screen and picks the larger label,
        // meta and prompt text sizes.
        boolean tv = dw >= 700;
        // The ambient layer sits under the poster at half opacity and is filled from the poster's
        // current bitmap.
        ImageView ambient = new ImageView(activity);
        ambient.setTag("nova-idle-ambient");
        ambient.setScaleType(ImageView.ScaleType.CENTER_CROP);
        ambient.setAlpha(0.50f);
        ambient.setVisibility(View.GONE);
        root.addView(ambient, new FrameLayout.LayoutParams(-1, -1));
        // Each time a drawable is set on the visible poster, the ambient layer is refreshed with a
        // 32-pixel copy of that bitmap; a non-bitmap drawable or a hidden poster clears the
        // ambient layer.
        ImageView poster = new ImageView(activity) {
            @Override
            public void setImageDrawable(Drawable drawable) {
                super.setImageDrawable(drawable);
                if (getVisibility() == View.VISIBLE && drawable instanceof BitmapDrawable) {
                    Bitmap source = ((BitmapDrawable) drawable).getBitmap();
                    ambient.setImageBitmap(ambientBitmap(source));
                } else ambient.setImageDrawable(null);
            }
        };
        poster.setTag("nova-idle-poster");
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        poster.setAdjustViewBounds(false);
        poster.setVisibility(View.INVISIBLE);
        root.addView(poster, new FrameLayout.LayoutParams(-1, -1));

        // The dark left edge of this gradient keeps the caption readable over bright artwork, and
        // the bottom gradient covers 55% of the screen height.
        View vignette = new View(activity);
        vignette.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[]{0xd9000000, 0x00000000, 0x00000000}));
        root.addView(vignette, new FrameLayout.LayoutParams(-1, -1));
        View base = new View(activity);
        base.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{0xcc000000, 0x00000000}));
        root.addView(base, new FrameLayout.LayoutParams(-1, dp(activity, dh * 55 / 100), Gravity.BOTTOM));

        LinearLayout copy = new LinearLayout(activity);
        copy.setTag("nova-idle-copy");
        copy.setOrientation(LinearLayout.VERTICAL);
        TextView label = text(activity, "A WORLD WORTH WATCHING", tv ? 11 : 8, 0xffc9aa70);
        label.setLetterSpacing(.24f);
        copy.addView(label);
        // The heading size is 4.6% of the width in dp, clamped to 32..80; for example, a width of
        // 960 gives 44.
        TextView heading = text(activity, "Your next great watch.",
                Math.min(80, Math.max(32, dw * 46 / 1000)), Color.WHITE);
        heading.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        heading.setTag("nova-idle-title");
        heading.setMaxLines(4);
        heading.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(-1, -2);
        headingParams.topMargin = dp(activity, 8);
        headingParams.bottomMargin = dp(activity, 8);
        copy.addView(heading, headingParams);
        TextView meta = text(activity, "", tv ? 12 : 10, 0xffe5e5e5);
        meta.setLetterSpacing(.16f);
        copy.addView(meta);
        Button play = new NovaStyle.AccentButton(activity);
        play.setTag("nova-idle-play");
        play.setText(playLabel);
        play.setVisibility(View.GONE);
        NovaStyle.button(play, true, reducedMotion);
        copy.addView(play, new LinearLayout.LayoutParams(-2, -2));
        // With no play action the prompt says any button returns; otherwise the wording depends on
        // whether the label is exactly "Subscribe".
        TextView prompt = text(activity, onPlay == null ? "Press any button to return"
            : (playLabel.equals("Subscribe") ? "OK to subscribe · Back to browse" : "OK to play · Back to browse"), tv ? 12 : 10,
            0x80ffffff);
        LinearLayout.LayoutParams promptParams = new LinearLayout.LayoutParams(-1, -2);
        promptParams.topMargin = dp(activity, 24);
        copy.addView(prompt, promptParams);
        FrameLayout.LayoutParams copyParams = new FrameLayout.LayoutParams(
                dp(activity, dw * 55 / 100), -2, Gravity.BOTTOM | Gravity.LEFT);
        copyParams.leftMargin = dp(activity, dw * 4 / 100);
        copyParams.bottomMargin = dp(activity, dh * 9 / 100);
        root.addView(copy, copyParams);

        ImageView brand = new ImageView(activity);
        brand.setImageDrawable(BrandArtwork.drawable(activity));
        brand.setScaleType(ImageView.ScaleType.FIT_CENTER);
        FrameLayout.LayoutParams brandParams = new FrameLayout.LayoutParams(dp(activity, 44), dp(activity, 44), Gravity.TOP | Gravity.LEFT);
        brandParams.leftMargin = copyParams.leftMargin;
        brandParams.topMargin = dp(activity, dh * 4 / 100);
        root.addView(brand, brandParams);
        SimpleDateFormat clockFormat = new SimpleDateFormat("HH:mm", Locale.ROOT);
        // The clock always shows 24-hour Johannesburg time, whatever the device time zone; it is
        // only refreshed when `rotate` runs.
        clockFormat.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        TextView clock = text(activity, "", Math.min(34, Math.max(20, dw * 2 / 100)), Color.WHITE);
        clock.setTag("nova-idle-clock");
        clock.setGravity(Gravity.RIGHT);
        FrameLayout.LayoutParams clockParams = new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        clockParams.topMargin = brandParams.topMargin;
        clockParams.rightMargin = copyParams.leftMargin;
        root.addView(clock, clockParams);

        // Shows the fallback queue at once, before any network result; the live fetch later
        // replaces this same list in place.
        ArrayList<JSONObject> posters = selectPosters(fallbackPayload);
        // These one-element arrays hold mutable state shared by the lambdas: the next queue
        // position, the item on screen, whether a result was reported, when the next slide may
        // appear, and the self-rescheduling tick.
        int[] index = {0};
        JSONObject[] current = {null};
        boolean[] done = {false};
        long[] readyAt = {0}; Runnable[] tick = {null};
        // The result is reported at most once, but the dialog is dismissed on every call;
        // dismissing then runs the cleanup in the dismiss listener.
        IntConsumer finish = result -> {
            if (!done[0]) { done[0] = true; onResult.accept(result); }
            dialog.dismiss();
        };
        // Reports `KEYCODE_DPAD_CENTER` as the result before handing the item on screen to
        // `onPlay`; it does nothing until an item is shown or after the screen has finished.
        play.setOnClickListener(ignored -> { if (current[0] != null && !done[0] && onPlay != null) { finish.accept(KeyEvent.KEYCODE_DPAD_CENTER); onPlay.accept(current[0]); }});
        // Any touch closes the screen with result -1, and the touch is consumed.
        root.setOnTouchListener((ignored, event) -> { if (event.getAction() == MotionEvent.ACTION_DOWN) finish.accept(-1); return true; });
        // Once the poster has a non-zero size, a plain loader reloads the current item, since it
        // may need the view's size. A prepared loader with nothing shown yet gets another tick.
        View.OnLayoutChangeListener posterLayout = (ignored, l, t, r, b, ol, ot, or, ob) -> {
            if (r > l && b > t) {
                if (prepared == null && current[0] != null) imageLoader.accept(poster, current[0]);
                if (prepared != null && current[0] == null && tick[0] != null) ui.post(tick[0]);
            }
        };
        poster.addOnLayoutChangeListener(posterLayout);
        // Advances the rotation by one slide, refreshing the clock even when the queue is empty or
        // nothing can be shown.
        Runnable rotate = () -> {
            clock.setText(clockFormat.format(new Date()));
            if (!posters.isEmpty()) {
            int advanced = 0;
            if (prepared != null) {
                // Skip entries whose artwork failed; stop when every entry has failed.
                while (advanced < posters.size()
                        && prepared.failed(posters.get(index[0] % posters.size()))) { index[0]++; advanced++; }
                // When every entry has failed, the current slide stays on screen and the index has
                // moved a full lap.
                if (advanced == posters.size()) return;
            }
            JSONObject item = posters.get(index[0] % posters.size());
            if (prepared != null) {
                // If the artwork is not ready, this item is prepared and the index is left
                // unchanged, so the next tick or `onReady` tries the same item again.
                if (!prepared.present(poster, item)) { prepared.prepare(item); return; }
            } else { poster.setVisibility(View.VISIBLE); imageLoader.accept(poster, item); }
            // The index grows without bound and every read takes it modulo the queue size.
            index[0]++; current[0] = item;
            // The button is shown and takes focus only on the first slide, so later slides do not
            // steal focus from it.
            if (onPlay != null) { boolean firstPlay = play.getVisibility() != View.VISIBLE; play.setVisibility(View.VISIBLE);
                play.setContentDescription((playLabel.equals("Subscribe") ? "Subscribe to watch " : "Play ") + item.optString("title"));
                if (firstPlay) play.requestFocus(); }
            // `readyAt` marks the earliest time the next slide may appear; `onReady` and the live
            // merge use it to avoid cutting a slide short.
            readyAt[0] = SystemClock.uptimeMillis() + intervalMs;
            label.setText("FEATURED ON NOVA"); heading.setText(item.optString("title"));
            meta.setText((item.optString("kind").equals("series") ? "SERIES" : "FEATURE FILM")
                    + (item.optString("year").isEmpty() ? "" : " · " + item.optString("year")));
            poster.setContentDescription(item.optString("title") + " poster");
            // The fade is skipped entirely in reduced-motion mode; cancelling first stops an
            // unfinished fade from a previous slide overwriting the reset alpha.
            if (!reducedMotion) {
                poster.animate().cancel();
                poster.setAlpha(0f); poster.setScaleX(1f); poster.setScaleY(1f);
                poster.setTranslationX(0f); poster.setTranslationY(0f); poster.animate().alpha(1f).setDuration(1600)
                        .start();
            }
            // Starts pre-loading the next entry so it can be presented without delay on the next
            // tick.
            if (prepared != null) prepared.prepare(posters.get(index[0] % posters.size()));
            }
        };
        // When prepared artwork becomes ready, the tick is moved to the time left until `readyAt`,
        // or runs at once if that time has passed or nothing has been shown yet (`readyAt` 0).
        if (prepared != null) prepared.onReady(() -> {
            if (dialog.isShowing() && tick[0] != null) {
                ui.removeCallbacks(tick[0]);
                ui.postDelayed(tick[0], Math.max(0, readyAt[0] - SystemClock.uptimeMillis()));
            }
        });
        // Removing its own callbacks before re-posting keeps only one pending tick, even when
        // `onReady` or the live merge has posted it as well.
        tick[0] = new Runnable() { public void run() {
            if (!dialog.isShowing()) return;
            rotate.run();
            ui.removeCallbacks(this); ui.postDelayed(this, intervalMs);
        }};
        // Cleanup on dismiss: it closes the prepared loader, drops every pending main-thread
        // callback, stops the poster fade and any child animators stored as tags, and interrupts
        // the fetch thread.
        dialog.setOnDismissListener(ignored -> {
            if (prepared != null) prepared.close(); ui.removeCallbacksAndMessages(null);
            poster.animate().cancel();
            for (int child = 0; child < root.getChildCount(); child++) {
                Object tag = root.getChildAt(child).getTag();
                if (tag instanceof Animator) ((Animator) tag).cancel();
            }
            background.shutdownNow();
            // Covers dismissal by any path other than `finish`, so `onResult` still gets -1
            // exactly once.
            if (!done[0]) { done[0] = true; onResult.accept(-1); }
        });
        dialog.setContentView(root);
        // Only the first key-down counts; repeats and key-ups are ignored, but every key event is
        // consumed so none reaches the activity behind the dialog.
        dialog.setOnKeyListener((ignored, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                // With a play action, OK, Enter and the media play keys click play, and direction
                // keys only move focus back to it; any other key, such as Back, closes the screen
                // and reports its key code.
                if (onPlay != null && (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                        || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER
                        || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
                    if (current[0] != null) play.performClick();
                } else if (onPlay != null && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP
                        || keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
                    play.requestFocus();
                } else finish.accept(keyCode);
            }
            return true;
        });
        dialog.show();
        // The window settings are applied after `show()`, so the window and decor view already
        // exist; they make the window edge-to-edge, keep the screen on and hide the system bars
        // with sticky immersive mode.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN
                | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        dialog.getWindow().getDecorView().setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        // Shows the first fallback slide now and schedules the next tick one interval later.
        rotate.run();
        ui.postDelayed(tick[0], intervalMs);
        background.execute(() -> {
            try {
                JSONObject live = fetch.call();
                JSONArray merged = new JSONArray();
                // Fallback items go into the merged array first, so when the re-selection finds a
                // duplicate identity or title, the fallback copy is the one kept.
                for (JSONObject item : selectPosters(fallbackPayload)) merged.put(item);
                for (JSONObject item : selectPosters(live)) merged.put(item);
                // Wrapping the merged array as "items" sends it through `selectPosters` again for
                // filtering, de-duplication and the movie/series interleave.
                ArrayList<JSONObject> liveQueue = selectPosters(NovaApi.json("items", merged));
                // The queue and views are only touched on the main thread, and nothing happens if
                // the dialog has already closed.
                ui.post(() -> {
                    if (!dialog.isShowing()) return;
                    // Continue after the entry currently on screen in the refreshed queue.
                    String activeId = current[0] == null ? "" : current[0].optString("listId",
                            current[0].optString("id"));
                    // Identities are unique after `selectPosters`, so at most one entry matches
                    // the item on screen.
                    int activeIndex = -1;
                    for (int offset = 0; offset < liveQueue.size(); offset++)
                        if (liveQueue.get(offset).optString("listId", liveQueue.get(offset).optString("id"))
                                .equals(activeId)) activeIndex = offset;
                    posters.clear(); posters.addAll(liveQueue);
                    // Resumes just after the slide on screen, wrapping to 0; with no match it
                    // starts from the top.
                    index[0] = activeIndex < 0 ? 0 : (activeIndex + 1) % Math.max(1, liveQueue.size());
                    ui.removeCallbacks(tick[0]);
                    // An empty queue, or a prepared loader whose current item is gone, resets the
                    // screen to its initial caption with no poster or play button, so the next
                    // slide appears as soon as it is ready.
                    if (liveQueue.isEmpty() || prepared != null && activeIndex < 0) {
                        current[0] = null; play.setVisibility(View.GONE); readyAt[0] = 0;
                        poster.setImageDrawable(null); poster.setVisibility(View.INVISIBLE);
                        label.setText("A WORLD WORTH WATCHING");
                        heading.setText("Your next great watch."); meta.setText("");
                    }
                    // With a prepared loader the next item is prepared and the tick waits only for
                    // what is left of the current slide, or runs at once after a reset. A plain
                    // loader shows the next slide right away, and an empty queue just keeps the
                    // clock ticking.
                    long delay = intervalMs;
                    if (prepared != null && !liveQueue.isEmpty()) {
                        prepared.prepare(posters.get(index[0]));
                        delay = Math.max(0, readyAt[0] - SystemClock.uptimeMillis());
                    } else if (!liveQueue.isEmpty()) rotate.run();
                    ui.postDelayed(tick[0], delay);
                });
            } catch (Exception ignored) { }
        });
        return dialog;
    }

    /**
     * Scales the bitmap so its longer side is 32 px, each side at least 1; for example, 1920x1080
     * becomes 32x18.
     */
    static Bitmap ambientBitmap(Bitmap source) {
        if (source == null) return null;
        int target = 32;
        float scale = (float) target / Math.max(source.getWidth(), source.getHeight());
        return Bitmap.createScaledBitmap(source, Math.max(1, Math.round(source.getWidth() * scale)),
                Math.max(1, Math.round(source.getHeight() * scale)), true);
    }

    /**
     * Returns an empty list for null input; otherwise it returns at most 512 movies and series
     * that have usable artwork, with no repeated identity or normalized title.
     */
    static ArrayList<JSONObject> selectPosters(JSONObject discovery) {
        ArrayList<JSONObject> movies = new ArrayList<>(), series = new ArrayList<>();
        Set<String> ids = new HashSet<>(), duplicateTitles = new HashSet<>();
        if (discovery == null) return movies;
        try {
            // Works on a copy with every "continue" row removed and the items rebuilt from the
            // remaining rows; if that fails, the input is used as is.
            JSONObject clean = new JSONObject(discovery.toString());
            JSONArray rows = discovery.optJSONArray("rows"), kept = new JSONArray();
            for (int i = 0; rows != null && i < rows.length(); i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row != null && !row.optString("key").equals("continue")
                        && !HomeRows.key(row.optString("title")).equals("continue")) kept.put(row);
            }
            clean.put("rows", kept);
            clean.put("items", CataloguePayload.items(clean));
            discovery = clean;
        } catch (Exception ignored) { }
        // Fields are scanned in this order, so an entry found in an earlier field wins over a
        // later duplicate.
        for (String field : new String[]{"items", "recommended", "recent", "series"}) {
            JSONArray values = discovery.optJSONArray(field);
            for (int i = 0; values != null && i < values.length(); i++) {
                JSONObject item = values.optJSONObject(i);
                String artwork = item == null ? "" : item.optString("image");
                // An entry is skipped if it is adult, has a blank title, or has artwork that does
                // not start with one of the two API art paths.
                if (item == null || item.optBoolean("adult") || !(artwork.startsWith("/api/provider-art?")
                        || artwork.startsWith("/api/public-library/art?")) || item.optString("title").trim().isEmpty()) continue;
                String kind = item.optString("kind"), identity = item.optString("listId");
                // Episodes are copied before being relabeled as series, so the caller's JSON is
                // not changed; a copy that fails drops the entry.
                if (kind.equals("episode")) try {
                    item = new JSONObject(item.toString());
                    item.put("kind", "series");
                    kind = "series";
                } catch (Exception ignored) { continue; }
                if (identity.isEmpty()) identity = item.optString("id");
                // The identity is `listId`, or `id` when that is empty; other kinds, empty
                // identities and repeated identities are dropped.
                if (!(kind.equals("movies") || kind.equals("series")) || identity.isEmpty()
                        || !ids.add(identity)) continue;
                // Drop channel prefixes and quality tags so the same title is only shown once.
                String normalized = item.optString("title")
                        .replaceAll("^[A-Z]{2,5}\\s*[:|]\\s*", "")
                        .replaceAll("(?i)\\b(?:FHD|UHD|HD|SD|4K|1080P|720P)\\b", "")
                        .replaceAll("\\s+", " ").trim().toLowerCase(Locale.ROOT);
                if (duplicateTitles.add(kind + ":" + normalized + ":" + item.optString("year")))
                    (kind.equals("series") ? series : movies).add(item);
            }
        }
        ArrayList<JSONObject> out = new ArrayList<>();
        // Alternates movie and series, then appends the remainder of the longer list; for example,
        // movies m1, m2, m3 and series s1 give m1, s1, m2, m3.
        for (int i = 0; out.size() < 512 && (i < movies.size() || i < series.size()); i++) {
            if (i < movies.size()) out.add(movies.get(i));
            if (i < series.size() && out.size() < 512) out.add(series.get(i));
        }
        return out;
    }
    /**
     * Contract as `show` uses it: `prepare` starts loading an item, `failed` marks it as
     * skippable, and `present` puts ready artwork into the view or returns false. `onReady`
     * registers the callback run when prepared artwork is ready, and `close` runs when the dialog
     * is dismissed.
     */
    interface PreparedArtwork extends BiConsumer<ImageView, JSONObject>, AutoCloseable {
        void prepare(JSONObject item);
        boolean failed(JSONObject item);
        void close();
        boolean present(ImageView target, JSONObject item);
        void onReady(Runnable ready);
    }
    /**
     * Both helpers delegate to `NovaStyle`, so sizes and text styling match the rest of the app.
     */
    private static int dp(Activity activity, int value) { return NovaStyle.dp(activity, value); }
    private static TextView text(Activity activity, String value, int sp, int color) {
        return NovaStyle.text(activity, value, sp, color, false);
    }
}
