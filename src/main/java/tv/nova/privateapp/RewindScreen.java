/*
 * Shows a full-screen dialog with one profile's viewing recap, switchable between the current
 * month and the current year. show builds the dialog and calls choose, which updates the toggle
 * buttons and heading and then calls load. load fetches /api/rewind on one background thread and
 * posts the result back to the main thread, where render rebuilds the scrolling body. A generation
 * counter drops stale responses, closed (set on dismiss) stops further loads, and hasData decides
 * whether a reload shows a placeholder or keeps the earlier recap on screen.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Monthly or yearly viewing recap for a profile. */
final class RewindScreen {
    /**
     * Source of the recap JSON for a path. Any exception it throws is swallowed in load and
     * treated as a failed fetch.
     */
    interface Gateway { JSONObject get(String path) throws Exception; }

    private final Activity activity;
    private final Gateway gateway;
    private final String profile;
    private final String name;
    /**
     * A single thread, so period requests run one after another in the order chosen. It is shut
     * down when the dialog is dismissed.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private Dialog dialog;
    private LinearLayout body;
    private TextView heading;
    private Button month;
    private Button year;
    private String period = "month";
    /**
     * Incremented by every load. A response is applied only if its captured token still equals
     * this, so after quick month, year, month presses only the last response is rendered.
     */
    private int generation;
    private boolean closed;
    /**
     * True once a non-null recap has been rendered. It switches load between clearing the body and
     * marking the heading as updating.
     */
    private boolean hasData;

    RewindScreen(Activity activity, Gateway gateway, String profile, String name) {
        this.activity = activity; this.gateway = gateway; this.profile = profile; this.name = name;
    }

    private int dp(int value) { return NovaStyle.dp(activity, value); }
    private TextView text(String value, int sp, int color) { return NovaStyle.text(activity, value, sp, color, false); }
    private LinearLayout column() { LinearLayout box = new LinearLayout(activity); box.setOrientation(LinearLayout.VERTICAL); return box; }

    void show() {
        LinearLayout root = column();
        root.setBackgroundColor(Color.BLACK); root.setPadding(dp(32), dp(26), dp(32), dp(18));
        LinearLayout top = new LinearLayout(activity); top.setGravity(Gravity.CENTER_VERTICAL);
        LinearLayout titles = column();
        titles.addView(text("✦ NOVA REWIND", 11, NovaStyle.GOLD));
        heading = text("", 30, NovaStyle.LIGHT); titles.addView(heading);
        top.addView(titles, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Both period buttons call choose, which reloads even when the already selected period is
        // pressed again.
        month = button("This month", () -> choose("month")); year = button("This year", () -> choose("year"));
        Button close = button("Close", () -> dialog.dismiss());
        top.addView(month); top.addView(year); top.addView(close);
        root.addView(top);
        ScrollView scroll = new ScrollView(activity); scroll.addView(body = column());
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog = new Dialog(activity);
        dialog.setContentView(root);
        // Dismissal sets closed before shutting the executor down, so load returns early and no
        // execute reaches the stopped executor.
        dialog.setOnDismissListener(ignored -> { closed = true; work.shutdownNow(); });
        // The window is made full size after show and polish, and focus starts on the month button
        // for remote navigation.
        dialog.show(); DialogPolish.apply(dialog, root, activity.getCurrentFocus()); dialog.getWindow().setLayout(-1, -1); month.requestFocus();
        choose("month");
    }

    private Button button(String value, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity); button.setText(value);
        NovaStyle.button(button, false, false); button.setOnClickListener(ignored -> action.run()); return button;
    }

    /**
     * Records the period, marks the matching button as selected, and gives it a spoken
     * description. The heading is rewritten without any " · updating…" suffix before load appends
     * one.
     */
    private void choose(String selected) {
        period = selected;
        month.setSelected(period.equals("month")); year.setSelected(period.equals("year"));
        month.setContentDescription(period.equals("month") ? "This month, selected" : "This month");
        year.setContentDescription(period.equals("year") ? "This year, selected" : "This year");
        // Default names read "Your month on NOVA"; otherwise the name is possessive, as in "Sam’s
        // year on NOVA".
        heading.setText((isDefaultName() ? "Your " : name + "’s ") + (period.equals("year") ? "year" : "month") + " on NOVA");
        load();
    }

    /**
     * Treats null, empty and the literal "My profile" as having no personal name.
     */
    private boolean isDefaultName() { return name == null || name.isEmpty() || name.equals("My profile"); }

    private void load() {
        if (closed) return;
        // The token and period are captured now, so the background request uses the period chosen
        // at this moment, even if period changes before it runs.
        int token = ++generation; String requested = period;
        // With no recap yet, the body is replaced by a placeholder. With a recap shown, it stays
        // visible and only the heading is marked.
        if (!hasData) { body.removeAllViews(); body.addView(text("Rewinding…", 14, NovaStyle.MUTED)); }
        else heading.append(" · updating…");
        work.execute(() -> {
            JSONObject data = null;
            // The profile is URL-encoded, but the period is one of the two fixed words. Any
            // failure leaves data null.
            try { data = gateway.get("/api/rewind?profile=" + NovaApi.encode(profile) + "&period=" + requested); } catch (Exception ignored) {}
            JSONObject loaded = data;
            ui.post(() -> {
                // Drops the result if the dialog has closed or a newer load has started.
                if (closed || token != generation) return;
                // Rebuilding the heading here removes the " · updating…" suffix that load
                // appended.
                heading.setText((isDefaultName() ? "Your " : name + "’s ") + (period.equals("year") ? "year" : "month") + " on NOVA");
                // A failed refresh keeps the earlier recap and appends a note, once. hasData stays
                // true, so the next attempt also keeps the recap visible.
                if (loaded == null && hasData) {
                    if (body.findViewWithTag("rewind-refresh-note") == null) {
                        TextView note = text("Refresh unavailable. Your previous recap remains visible.", 12, NovaStyle.MUTED);
                        note.setTag("rewind-refresh-note"); body.addView(note);
                    }
                    return;
                }
                // Reached on success, or on failure before any recap has loaded; then render(null)
                // shows the retry message and hasData stays false.
                hasData = loaded != null; render(loaded);
            });
        });
    }

    /**
     * Totals of 90 minutes or more are shown in whole hours, rounded half up: 89 gives "89
     * minutes", 90 gives "2 hours" (1.5 rounds to 2), 150 gives "3 hours".
     */
    private static String duration(int minutes) { return minutes >= 90 ? Math.round(minutes / 60.0) + " hours" : minutes + " minutes"; }

    /**
     * Clears the body and rebuilds it from the response. The order is a hero total, a row of four
     * counts, the busiest day, side-by-side lists and a footnote. Missing numeric fields read as 0
     * through optInt.
     */
    private void render(JSONObject data) {
        body.removeAllViews();
        if (data == null) { body.addView(text("Your recap could not be loaded. Choose a period to try again.", 14, NovaStyle.MUTED)); return; }
        // An "empty" response shows only an invitation that names the period label, and skips
        // every statistic.
        if (data.optBoolean("empty")) {
            body.addView(text("Nothing to rewind yet", 22, NovaStyle.LIGHT));
            body.addView(text("Watch a few films, episodes or channels in " + data.optString("label") + " and your recap will appear here.", 14, NovaStyle.MUTED));
            return;
        }
        LinearLayout hero = column(); hero.setPadding(0, dp(14), 0, dp(10));
        hero.addView(text(data.optString("label").toUpperCase(Locale.ROOT), 11, NovaStyle.GOLD));
        hero.addView(text(duration(data.optInt("minutes")), 48, NovaStyle.GOLD));
        hero.addView(text("of films and series watched", 14, NovaStyle.MUTED));
        body.addView(hero);
        LinearLayout stats = new LinearLayout(activity);
        stat(stats, data.optInt("titlesWatched"), data.optInt("titlesWatched") == 1 ? "title watched" : "titles watched");
        stat(stats, data.optInt("titlesFinished"), "finished");
        stat(stats, data.optInt("activeDays"), data.optInt("activeDays") == 1 ? "day with NOVA" : "days with NOVA");
        stat(stats, data.optInt("longestStreak"), "day best streak");
        body.addView(stats);
        // The line appears only when busiestDay is a non-empty, non-null value.
        if (!data.optString("busiestDay").isEmpty() && !data.isNull("busiestDay"))
            body.addView(text("Your favourite night in: " + data.optString("busiestDay"), 15, NovaStyle.LIGHT));
        LinearLayout lists = new LinearLayout(activity); lists.setPadding(0, dp(14), 0, 0);
        list(lists, "MOST WATCHED", data.optJSONArray("topTitles"), "title");
        list(lists, "TOP GENRES", data.optJSONArray("topGenres"), "genre");
        // Live channels arrive as a plain array of names. Each name is wrapped as {"title": name},
        // so list can render channels like titles. The section appears only when count is above
        // zero.
        JSONObject live = data.optJSONObject("channels");
        if (live != null && live.optInt("count") > 0) {
            JSONArray names = live.optJSONArray("recent"); JSONArray mapped = new JSONArray();
            for (int index = 0; names != null && index < names.length(); index++) {
                try { mapped.put(new JSONObject().put("title", names.optString(index))); } catch (Exception ignored) {}
            }
            // The header is singular only for exactly one channel, as in "1 LIVE CHANNEL" or "3
            // LIVE CHANNELS".
            list(lists, live.optInt("count") + " LIVE " + (live.optInt("count") == 1 ? "CHANNEL" : "CHANNELS"), mapped, "title");
        }
        body.addView(lists);
        body.addView(text("Time is estimated from how far you got in each title. Rewatches count once.", 12, NovaStyle.MUTED));
    }

    private void stat(LinearLayout row, int value, String label) {
        // Each stat box is focusable and carries "value label" as its spoken description, so a
        // remote user can step through the numbers.
        LinearLayout box = column(); box.setPadding(0, dp(8), dp(28), dp(8)); box.setFocusable(true);
        box.setContentDescription(value + " " + label);
        box.addView(text(String.valueOf(value), 30, NovaStyle.LIGHT)); box.addView(text(label, 13, NovaStyle.MUTED));
        row.addView(box);
    }

    /**
     * Adds one weighted column to the row. A null or empty array adds nothing, so the remaining
     * columns share the width.
     */
    private void list(LinearLayout row, String title, JSONArray values, String keyName) {
        if (values == null || values.length() == 0) return;
        LinearLayout box = column(); box.setPadding(0, 0, dp(36), dp(8)); box.addView(text(title, 11, NovaStyle.GOLD));
        for (int index = 0; index < values.length(); index++) {
            JSONObject item = values.optJSONObject(index); if (item == null) continue;
            // Numbering follows the array index, so entries that are not objects are skipped but
            // still use up a number. A per-item "minutes" value adds a duration, as in "1. Title ·
            // 2 hours".
            box.addView(text((index + 1) + ". " + item.optString(keyName) + (item.has("minutes") ? " · " + duration(item.optInt("minutes")) : ""), 15, NovaStyle.LIGHT));
        }
        row.addView(box, new LinearLayout.LayoutParams(0, -2, 1));
    }
}
