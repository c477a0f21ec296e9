/*
 * Builds a dialog that picks a streaming service and a content type, fetches that chart as JSON on
 * one background thread and lays out one button per chart entry on the main thread. show must run
 * first because it creates the status and rows views that load writes into. Each load bumps
 * generation, so a response that comes back after a newer request or after close is dropped.
 * Tapping a row opens a picker of library matches, and choosing one dismisses the dialog and
 * passes the chosen match JSON to select. Every dismissal goes through close, which stops further
 * work.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog listing a streaming service's top 10 chart and its matches in the NOVA library. */
final class StreamingCharts {
    /**
     * IDS and NAMES are parallel arrays: the service spinner shows NAMES, and its selected
     * position indexes IDS, so both must keep the same order and length.
     */
    private static final String[] IDS = {"netflix", "prime", "disney", "max", "apple", "paramount"};
    private static final String[] NAMES = {"Netflix", "Prime Video", "Disney+", "HBO Max", "Apple TV", "Paramount+"};

    private final Activity activity;
    private final NovaApi api;
    private final String profile;
    private final Consumer<JSONObject> select;
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread runs chart requests one at a time in the order load submits them; close
     * shuts it down for good.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private Dialog dialog;
    private TextView status;
    private LinearLayout rows;
    private String service = "netflix";
    private String kind = "movies";
    /**
     * Incremented by every load and by close; a posted result is applied only if the value it
     * captured still equals this one.
     */
    private int generation;
    private boolean closed;

    StreamingCharts(Activity activity, NovaApi api, String profile, Consumer<JSONObject> select) {
        this.activity = activity;
        this.api = api;
        this.profile = profile;
        this.select = select;
    }

    private Button button(String text, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(text);
        button.setAllCaps(false);
        button.setTextColor(0xffe4c584);
        button.setBackgroundColor(0xff000000);
        button.setMinHeight(dp(54));
        button.setPadding(dp(15), dp(8), dp(15), dp(8));
        button.setOnClickListener(view -> action.run());
        NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
        return button;
    }

    /**
     * Converts density-independent units to pixels, rounding to the nearest pixel; at density 2.0,
     * dp(15) gives 30.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private TextView text(String value, int size) {
        TextView text = new NovaStyle.AccentText(activity);
        text.setText(value);
        text.setTextColor(Color.WHITE);
        text.setTextSize(size);
        text.setPadding(dp(12), dp(9), dp(12), dp(9));
        return text;
    }

    void show() {
        LinearLayout shell = new LinearLayout(activity);
        shell.setOrientation(LinearLayout.VERTICAL);
        shell.setPadding(dp(20), dp(16), dp(20), dp(16));
        shell.setBackgroundColor(Color.BLACK);
        shell.addView(text("Top 10 by streaming service", 26));
        Spinner serviceSpinner = new Spinner(activity);
        serviceSpinner.setFocusable(true);
        serviceSpinner.setFocusableInTouchMode(true);
        serviceSpinner.setContentDescription("Top 10 streaming service");
        serviceSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.nova_spinner_dropdown_item, NAMES));
        shell.addView(serviceSpinner);
        Spinner kindSpinner = new Spinner(activity);
        kindSpinner.setFocusable(true);
        kindSpinner.setFocusableInTouchMode(true);
        kindSpinner.setContentDescription("Top 10 content type");
        kindSpinner.setAdapter(new ArrayAdapter<String>(activity, R.layout.nova_spinner_dropdown_item,
                new String[] { "Movies", "Series" }));
        shell.addView(kindSpinner);
        // status and rows are only assigned here, so load and the result callbacks depend on show
        // having run first.
        status = text("Loading chart…", 13);
        shell.addView(status);
        ScrollView scroll = new ScrollView(activity);
        rows = new LinearLayout(activity);
        rows.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(rows);
        // Zero height with weight 1 lets the scroll area take the remaining space, which keeps the
        // close button below it on screen.
        shell.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        shell.addView(button("Close Top 10", () -> dialog.dismiss()));
        dialog = new Dialog(activity);
        dialog.setContentView(shell);
        // Back, the close button and picking a match all dismiss the dialog, and each path reaches
        // close through this listener.
        dialog.setOnDismissListener(finished -> close());
        dialog.show();
        // The window is sized after show; on a 1920 by 1080 screen this gives 1689 by 972 pixels.
        dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * .88),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * .90));
        // Selection listeners may also report the initial selection, and those extra loads simply
        // replace the one at the end of show through the generation check.
        serviceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                service = IDS[position];
                load();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        kindSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                // Position 0 is Movies, and any other position means series.
                kind = position == 0 ? "movies" : "series";
                load();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        serviceSpinner.requestFocus();
        load();
    }

    private void load() {
        if (closed) return;
        // If the user switches services while a request is in flight, generation goes from 1 to 2,
        // and the first response, which captured 1, is ignored.
        int current = ++generation;
        // Local copies fix the query at call time, so a later spinner change cannot alter a
        // request that is already queued.
        String service = this.service;
        String kind = this.kind;
        // The old rows are cleared immediately, so stale entries never sit under the new "Loading"
        // status.
        rows.removeAllViews();
        status.setText("Loading chart…");
        work.execute(() -> {
            try {
                // Only profile is URL-encoded here; service and kind always come from the fixed
                // IDS values or the two literal kinds.
                JSONObject response = api.call("/api/streaming-charts?profile=" + NovaApi.encode(profile)
                        + "&service=" + service + "&kind=" + kind, null);
                ui.post(() -> {
                    // This is checked again on the main thread because close or a newer load may
                    // have run while the request was in progress.
                    if (closed || current != generation) return;
                    // Missing keys become empty strings through optString; any mode other than
                    // "official-weekly" is labelled as a chart snapshot, and " · Older chart" is
                    // added only when stale is true.
                    status.setText(response.optString("region")
                            + (response.optString("mode").equals("official-weekly")
                                    ? " · Official week ending "
                                    : " · Chart snapshot ")
                            + response.optString("asOf")
                            + " · " + response.optString("publisher")
                            + (response.optBoolean("stale") ? " · Older chart" : ""));
                    JSONArray entries = response.optJSONArray("entries");
                    // A missing entries array skips the loop, and the empty-state message below
                    // covers it.
                    for (int index = 0; entries != null && index < entries.length(); index++) {
                        JSONObject entry = entries.optJSONObject(index);
                        JSONArray matches = entry.optJSONArray("matches");
                        int count = matches == null ? 0 : matches.length();
                        Button row = button("#" + entry.optInt("rank") + "   "
                                + entry.optString("title") + "\n"
                                + (count > 0 ? "View NOVA matches · " + count : "Not in your NOVA library"),
                                () -> matches(entry));
                        // Rows without matches are dimmed but stay clickable, so matches can still
                        // explain that the title is absent.
                        if (count == 0) row.setAlpha(.55f);
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
                        params.bottomMargin = dp(8);
                        rows.addView(row, params);
                    }
                    if (entries == null || entries.length() == 0) {
                        rows.addView(text("No chart titles are available for this profile’s viewing settings.", 16));
                    }
                    // This disclaimer is added after every successful load, including an empty
                    // one.
                    rows.addView(text("Worldwide chart snapshot, not South African availability. "
                            + "Playback depends on your connected NOVA library. Chart updates are separate "
                            + "from library updates. No streaming-service account is connected.", 12));
                });
            } catch (Exception error) {
                // On failure the status is replaced and a retry button is added; retry calls load
                // again, which takes a new generation.
                ui.post(() -> {
                    if (closed || current != generation) return;
                    status.setText("This chart could not load. Please retry.");
                    rows.addView(button("Retry chart", this::load));
                });
            }
        });
    }

    /**
     * Shows one of two alerts: a plain notice when the entry has no matches, or a list of matches
     * labelled by title and, when present, year.
     */
    private void matches(JSONObject entry) {
        JSONArray matches = entry.optJSONArray("matches");
        AlertDialog.Builder builder;
        if (matches == null || matches.length() == 0) {
            builder = new AlertDialog.Builder(activity)
                    .setTitle(entry.optString("title"))
                    .setMessage("This chart title is not currently in your connected NOVA library.")
                    .setPositiveButton("Back", null);
        } else {
            // A match with year "" is labelled just "Title"; otherwise it is labelled "Title ·
            // year".
            String[] choices = new String[matches.length()];
            for (int index = 0; index < choices.length; index++) {
                JSONObject match = matches.optJSONObject(index);
                choices[index] = match.optString("title")
                        + (match.optString("year").isEmpty() ? "" : " · " + match.optString("year"));
            }
            builder = new AlertDialog.Builder(activity)
                    .setTitle("Choose NOVA title & year")
                    .setItems(choices, (alert, index) -> {
                        // The list index lines up with matches because choices was filled in the
                        // same order.
                        JSONObject selected = matches.optJSONObject(index);
                        // Dismissing first runs close through the dismiss listener, so pending
                        // chart work is cancelled before select receives the match.
                        dialog.dismiss();
                        select.accept(selected);
                    })
                    .setNegativeButton("Back", null);
        }
        builder.show();
    }

    boolean showing() {
        return dialog != null && dialog.isShowing();
    }

    /**
     * Idempotent through closed. Bumping generation and removing pending callbacks make any result
     * already posted a no-op, and shutdownNow interrupts a running request. When reached from the
     * dismiss listener, isShowing is already false, so dismiss is not called again.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
