/*
 * Shows a dialog listing a series' episodes with season tabs, loaded page by page from the
 * living-room API. show builds the views and calls load, which runs each request on a single
 * background thread and hands the JSON to render on the main looper. render rebuilds the tabs on a
 * fresh load and appends episode rows. A generation counter discards responses from superseded
 * loads, seen drops episodes repeated across pages, and scrolling near the bottom requests the
 * next page. Choosing an episode dismisses the dialog and passes the episode to watch; close tears
 * everything down and runs done.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class EpisodeDrawer {
    interface Gateway {
        JSONObject get(String path) throws Exception;
    }

    final Activity activity;
    final Gateway gateway;
    final String profile;
    final String id;
    /**
     * listId of the episode now playing; its row is highlighted and gets focus first.
     */
    final String current;
    final Consumer<JSONObject> watch;
    /**
     * Fills each episode's image, receiving the view that already holds a title card and the
     * episode JSON.
     */
    final BiConsumer<ImageView, JSONObject> art;
    final Runnable done;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Dialog dialog;
    LinearLayout tabs;
    LinearLayout rows;
    TextView notice;
    Button retry;
    ScrollView scroll;
    int page = 1;
    int pages = 1;
    /**
     * Incremented on every fresh load and on close; a response whose captured value no longer
     * matches is ignored.
     */
    int generation;
    /**
     * Season filter sent to the server; empty means all seasons.
     */
    String season = "";
    /**
     * True while a request is in flight; it blocks appending loads but not replacing ones.
     */
    boolean busy;
    boolean closed;
    /**
     * listIds already rendered in the current generation, so overlapping pages add no duplicate
     * rows.
     */
    final Set<String> seen = new HashSet<>();

    EpisodeDrawer(Activity activity, Gateway gateway, String profile, String id,
                  String current, Consumer<JSONObject> watch,
                  BiConsumer<ImageView, JSONObject> art, Runnable done) {
        this.activity = activity;
        this.gateway = gateway;
        this.profile = profile;
        this.id = id;
        this.current = current;
        this.watch = watch;
        this.art = art;
        this.done = done;
    }

    Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, false, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    LinearLayout col() {
        LinearLayout value = new LinearLayout(activity);
        value.setOrientation(LinearLayout.VERTICAL);
        return value;
    }

    int dp(int value) {
        return NovaStyle.dp(activity, value);
    }

    TextView text(String value, int size, int color) {
        return NovaStyle.text(activity, value, size, color, false);
    }

    /**
     * Must run before any load, which uses the rows, notice and retry views created here.
     */
    void show() {
        LinearLayout panel = col();
        panel.setPadding(dp(18), dp(24), dp(18), dp(18));
        panel.setBackground(NovaStyle.panel(activity, 0xFA000000, 0xFF51442D, 12));
        panel.addView(text("SEASONS & EPISODES", 20, NovaStyle.LIGHT));
        panel.addView(text("Keep watching · OK plays an episode", 12, NovaStyle.MUTED));
        HorizontalScrollView scroller = new HorizontalScrollView(activity);
        scroller.setHorizontalScrollBarEnabled(false);
        tabs = new LinearLayout(activity);
        scroller.addView(tabs);
        panel.addView(scroller);
        notice = text("Loading your episodes…", 12, NovaStyle.MUTED);
        panel.addView(notice);
        scroll = new ScrollView(activity);
        rows = col();
        scroll.addView(rows);
        LinearLayout.LayoutParams weight = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 0, 1);
        panel.addView(scroll, weight);
        retry = button("Retry episodes", () -> load(true));
        retry.setVisibility(View.GONE);
        panel.addView(retry);
        Button back = button("Back to picture", () -> dialog.dismiss());
        panel.addView(back);
        // The dialog is given close as its callback; focus starts on Back because no episode rows
        // exist yet.
        dialog = PlayerDrawer.show(activity, panel, this::close);
        back.requestFocus();
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Loads the next page once the viewport's bottom comes within 240 dp of the list's
            // end. Example: 2000 px of rows, an 800 px viewport and 240 dp = 480 px at density 2
            // trigger once y exceeds 720.
            if (!busy && page < pages && y + scroll.getHeight() > rows.getHeight() - dp(240)) {
                page += 1;
                load(false);
            }
        });
        load(true);
    }

    /**
     * replace restarts at page 1 for the current season; otherwise it fetches the page the scroll
     * listener has already advanced and appends it. A replacing load may start while another is
     * busy, and the older response then fails the generation check.
     */
    void load(boolean replace) {
        if (closed || (busy && !replace)) return;
        if (replace) {
            generation += 1;
            page = 1;
            seen.clear();
            rows.removeAllViews();
        }
        // Captured so the request and its callback use the values of this call even if the fields
        // change meanwhile.
        int token = generation;
        int request = page;
        String seasonFilter = season;
        busy = true;
        retry.setVisibility(View.GONE);
        notice.setText("Loading episodes…");
        work.execute(() -> {
            try {
                JSONObject data = gateway.get("/api/living-room?view=series&profile="
                        + NovaApi.encode(profile) + "&id=" + NovaApi.encode(id)
                        + "&season=" + NovaApi.encode(seasonFilter) + "&page=" + request);
                ui.post(() -> {
                    if (closed || token != generation) return;
                    busy = false;
                    render(data, replace);
                });
            } catch (Exception exception) {
                ui.post(() -> {
                    if (closed || token != generation) return;
                    busy = false;
                    // A failed append rolls page back so the next scroll retries it: page 3
                    // failing leaves page at 2, and the next trigger asks for 3 again. The retry
                    // button instead reloads from page 1.
                    if (!replace) page = request - 1;
                    notice.setText("Episodes unavailable. Your picture keeps playing.");
                    retry.setVisibility(View.VISIBLE);
                });
            }
        });
    }

    void render(JSONObject data, boolean replace) {
        // A missing value counts as one page, which stops further appending.
        pages = data.optInt("pages", 1);
        if (replace) {
            tabs.removeAllViews();
            JSONArray seasons = data.optJSONArray("seasons");
            ArrayList<String> values = new ArrayList<>();
            // The leading empty entry becomes the All seasons tab.
            values.add("");
            for (int i = 0; seasons != null && i < seasons.length(); i++) values.add(seasons.optString(i));
            for (String value : values) {
                Button tab = button((value.isEmpty() ? "All seasons" : "Season " + value)
                        + (season.equals(value) ? " ✓" : ""), () -> {
                    // Tapping the selected season does nothing; any other clears the list and
                    // reloads with that filter, which also rebuilds the tabs with the check mark
                    // moved.
                    if (season.equals(value)) return;
                    season = value;
                    load(true);
                });
                LinearLayout.LayoutParams params =
                        new LinearLayout.LayoutParams(-2, -2);
                params.rightMargin = dp(6);
                tabs.addView(tab, params);
            }
        }
        JSONArray items = data.optJSONArray("items");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            // Items whose listId is already in seen are skipped; items without a listId share one
            // key, so only the first of them is shown.
            if (item == null || !seen.add(item.optString("listId"))) continue;
            boolean active = current.equals(item.optString("listId"));
            LinearLayout row = col();
            row.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.setFocusable(true);
            row.setClickable(true);
            row.setTag("drawer-episode:" + item.optString("listId"));
            row.setBackground(NovaStyle.panel(activity, 0xFF000000,
                    active ? NovaStyle.GOLD : 0xFF383025, 7));
            NovaStyle.remoteClick(row);
            NovaStyle.feedback(row);
            // The focused border is white when NovaStyle.strong is true, otherwise gold. Without
            // focus it returns to gold for the active episode and a darker colour for the others.
            row.setOnFocusChangeListener((view, focused) -> row.setBackground(NovaStyle.panel(activity,
                    0xFF000000, focused
                            ? (NovaStyle.strong(activity) ? 0xFFFFFFFF : NovaStyle.GOLD)
                            : (active ? NovaStyle.GOLD : 0xFF383025), 7)));
            row.setOnClickListener(view -> {
                // Picking the episode already playing only closes the drawer; any other episode
                // dismisses it first, then goes to watch.
                if (active) dialog.dismiss();
                else {
                    dialog.dismiss();
                    watch.accept(item);
                }
            });
            LinearLayout line = new LinearLayout(activity);
            ImageView image = new ImageView(activity);
            image.setScaleType(ImageView.ScaleType.FIT_CENTER);
            image.setImageDrawable(new CataloguePresentation.TitleCard(
                    item.optString("title"), item.optString("kind")));
            line.addView(image, new LinearLayout.LayoutParams(dp(120), dp(76)));
            // Called after the title card is set, so the callback can replace it.
            art.accept(image, item);
            LinearLayout labels = col();
            labels.setPadding(dp(10), 0, 0, 0);
            // A missing season or episode number defaults to 1, so an item without both reads "S1
            // · E1 · " followed by its title.
            String label = "S" + item.optInt("season", 1) + " · E"
                    + item.optInt("episodeNumber", 1) + " · " + item.optString("title");
            TextView title = text(label, 14, NovaStyle.LIGHT);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            labels.addView(title);
            // Status priority: now playing, then watched, then progress text once position is at
            // least 5, otherwise "Play episode".
            labels.addView(text(active ? "● NOW PLAYING"
                    : InterfacePolish.completed(item) ? "✓ WATCHED"
                    : item.optJSONObject("progress") != null
                    && item.optJSONObject("progress").optDouble("position") >= 5
                    ? InterfacePolish.progress(item) : "Play episode", 11, NovaStyle.GOLD));
            line.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(line);
            JSONObject progress = item.optJSONObject("progress");
            if (progress != null && progress.optDouble("duration") > 0) {
                ProgressBar bar = new ProgressBar(activity, null,
                        android.R.attr.progressBarStyleHorizontal);
                bar.setMax(1000);
                // Progress in thousandths, capped at 1000: position 1200 of duration 2400 gives
                // 500. The bar appears only for a positive duration, so the division never uses
                // zero.
                bar.setProgress((int) Math.min(1000,
                        progress.optDouble("position") / progress.optDouble("duration") * 1000));
                bar.setProgressTintList(ColorStateList.valueOf(NovaStyle.GOLD));
                row.addView(bar, new LinearLayout.LayoutParams(-1, dp(3)));
            }
            String synopsis = item.optString("description");
            if (!synopsis.isEmpty()) {
                TextView body = text(synopsis, 12, NovaStyle.MUTED);
                body.setMaxLines(2);
                row.addView(body);
            }
            row.setContentDescription(label + " · " + (active ? "Now playing"
                    : InterfacePolish.progress(item)));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
            params.bottomMargin = dp(10);
            rows.addView(row, params);
        }
        // seen spans every page of this generation, so the empty message appears only when no page
        // has yielded an episode.
        notice.setText(seen.isEmpty() ? "No episodes in this season."
                : "OK plays · Back returns to picture"
                + (page < pages ? " · More loads below" : ""));
        // Posted so focus is requested after the new rows are attached; falls back to the first
        // row when the playing episode is not in the list.
        if (replace && rows.getChildCount() > 0) {
            rows.post(() -> {
                if (closed) return;
                View view = rows.findViewWithTag("drawer-episode:" + current);
                (view == null ? rows.getChildAt(0) : view).requestFocus();
            });
        }
    }

    /**
     * Returns at once after the first call, so done runs only once. Bumping generation and
     * removing queued callbacks keep pending responses from touching the views.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation += 1;
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        done.run();
    }
}
