/*
 * Shows a dialog where the user pins favourite live channels, reorders the pins and saves the
 * order. show builds the dialog and calls load, which pages through favourites on one background
 * thread and posts the result to the main thread, where render rebuilds every row. Pin, move and
 * save read or edit the shared pins list on the main thread and do nothing while busy marks a load
 * or save in flight. Dismissing the dialog runs close through its listener, which stops the
 * worker, drops pending posts and notifies the caller once.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChannelOrder {
    /**
     * get returns a JSON response for a path and save stores the pin order; both run on the worker
     * thread, and a thrown exception becomes a failure note in the dialog.
     */
    interface Gateway { JSONObject get(String path) throws Exception; void save(JSONArray order) throws Exception; }
    /**
     * Caller callbacks: watch gets the chosen channel after the dialog is dismissed, saved gets
     * the order that was stored, and done is called from close, which the closed flag limits to
     * one run.
     */
    interface Actions { void watch(JSONObject channel); void saved(JSONArray order); void done(); }
    final Activity activity; final Gateway gateway; final String profile; final Actions actions;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Pinned channel ids in display order with no duplicates, seeded from the initial array and
     * later trimmed to ids among the loaded favourites.
     */
    final ArrayList<String> pins = new ArrayList<>();
    /**
     * Loaded favourites keyed by listId; insertion order decides where unpinned channels appear
     * below the pins.
     */
    final LinkedHashMap<String, JSONObject> channels = new LinkedHashMap<>();
    /**
     * closed is volatile because worker tasks read it; busy is only read and written on the main
     * thread.
     */
    Dialog dialog; volatile boolean closed; boolean busy;
    LinearLayout rows; TextView note; Button save;

    ChannelOrder(Activity activity, Gateway gateway, String profile, JSONArray initial, Actions actions) {
        this.activity = activity; this.gateway = gateway; this.profile = profile; this.actions = actions;
        // A repeated id keeps its first position, and a null array leaves pins empty.
        for (int i = 0; initial != null && i < initial.length(); i++) if (!pins.contains(initial.optString(i))) pins.add(initial.optString(i));
    }

    void show() {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setPadding(dp(22), dp(24), dp(22), dp(18));
        root.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF6B5634, 12));
        root.addView(NovaStyle.text(activity, "MY CHANNEL ORDER", 24, NovaStyle.LIGHT, true));
        note = NovaStyle.text(activity, "Loading favourites…", 12, NovaStyle.MUTED, false); root.addView(note);
        ScrollView scroll = new ScrollView(activity); rows = new LinearLayout(activity); rows.setOrientation(LinearLayout.VERTICAL); scroll.addView(rows);
        // Height 0 with weight 1 lets the list take whatever space the title, note and button bar
        // leave.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout bar = new LinearLayout(activity);
        // Save stays disabled until a load succeeds and pins have been trimmed to the loaded
        // favourites.
        save = button("Save order", "order:save", this::save); save.setEnabled(false); bar.addView(save);
        bar.addView(button("Cancel", "order:cancel", () -> dialog.dismiss())); root.addView(bar);
        dialog = new Dialog(activity); dialog.setContentView(root);
        // Cancel, Watch and a successful save all end by dismissing, so cleanup always goes
        // through this listener.
        dialog.setOnDismissListener(d -> close());
        dialog.show(); DialogPolish.apply(dialog, root, activity.getCurrentFocus());
        // Width is at most 880dp and 32dp narrower than the screen; height is 90% of the screen.
        dialog.getWindow().setLayout(Math.min(dp(880), activity.getResources().getDisplayMetrics().widthPixels - dp(32)), (int)(activity.getResources().getDisplayMetrics().heightPixels * .90));
        load();
    }

    /**
     * Reads at most five pages and keeps at most 200 live items, stopping early once the page
     * reaches the response's pages count (1 when absent). A repeated listId keeps its first
     * position but takes the later object.
     */
    void load() { busy = true; work.execute(() -> {
        try {
            LinkedHashMap<String,JSONObject> live = new LinkedHashMap<>();
            for (int page = 1; page <= 5 && live.size() < 200; page++) {
                // If the dialog closed between pages the task ends quietly and nothing is posted.
                if (closed) return;
                JSONObject json = gateway.get("/api/discover?kind=live&favourites=true&profile=" + NovaApi.encode(profile) + "&page=" + page);
                JSONArray items = json.optJSONArray("items");
                for (int i = 0; items != null && i < items.length() && live.size() < 200; i++) {
                    JSONObject item = items.optJSONObject(i); if (item != null && item.optString("kind").equals("live")) live.put(item.optString("listId"), item);
                }
                if (page >= json.optInt("pages", 1)) break;
            }
            // Runs on the main thread; pins whose channel is no longer a favourite are dropped
            // here, so a save writes only current favourites.
            ui.post(() -> { if (closed) return; busy = false; channels.clear(); channels.putAll(live); pins.removeIf(id -> !channels.containsKey(id)); save.setEnabled(true); render(null); });
        } catch (Exception failed) { ui.post(() -> { if (!closed) { busy = false; note.setText("Favourites unavailable. Close and retry."); } }); }
    }); }

    void render(String focus) {
        rows.removeAllViews(); ArrayList<String> ordered = new ArrayList<>();
        // Pinned channels first, in pin order, then the remaining favourites.
        for (String id : pins) if (channels.containsKey(id)) ordered.add(id); for (String id : channels.keySet()) if (!ordered.contains(id)) ordered.add(id);
        // The list is empty when no live favourites were returned.
        note.setText(ordered.isEmpty() ? "Save live channels to My List first." : "Pin favourites, move them up/down, then Save. Your guide’s favourites follow this order. Up to 200 channels.");
        for (String id : ordered) {
            JSONObject channel = channels.get(id); boolean pinned = pins.contains(id);
            LinearLayout row = new LinearLayout(activity); row.setOrientation(LinearLayout.VERTICAL); row.setPadding(dp(10), dp(10), dp(10), dp(10));
            row.setBackground(NovaStyle.panel(activity, 0xFF000000, pinned ? NovaStyle.GOLD : 0xFF3C3223, 7));
            // Pin numbers count from 1, so the first pin reads "PIN 1 · title".
            row.addView(NovaStyle.text(activity, (pinned ? "PIN " + (pins.indexOf(id)+1) + " · " : "") + channel.optString("title"), 16, NovaStyle.LIGHT, true));
            LinearLayout actions = new LinearLayout(activity);
            // Toggling re-renders and refocuses the same tag, which now reads Unpin or Pin; a pin
            // past the 200th is ignored.
            actions.addView(button(pinned ? "Unpin" : "Pin", "order:pin:" + id, () -> { if (busy) return; if (pins.contains(id)) pins.remove(id); else if (pins.size() < 200) pins.add(id); render("order:pin:" + id); }));
            if (pinned) {
                // Move up is disabled on the first pin and Move down on the last; with three pins
                // only the middle one has both enabled.
                Button up = button("Move up", "order:up:" + id, () -> move(id, -1)); up.setEnabled(pins.indexOf(id) > 0); actions.addView(up);
                Button down = button("Move down", "order:down:" + id, () -> move(id, 1)); down.setEnabled(pins.indexOf(id) < pins.size()-1); actions.addView(down);
            }
            // this.actions is needed because the local row container shadows the field name.
            actions.addView(button("Watch", "order:watch:" + id, () -> { dialog.dismiss(); this.actions.watch(channel); }));
            HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false); scroll.addView(actions); row.addView(scroll);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(9); rows.addView(row, params);
        }
        // Focus returns to the pressed control if it still exists and is enabled; after Move up
        // makes a pin first, its Move up is disabled, so focus falls to Save.
        if (focus != null) { View view = rows.findViewWithTag(focus); if (view != null && view.isEnabled()) view.requestFocus(); else save.requestFocus(); }
    }

    Button button(String text, String tag, Runnable action) {
        // The tag is what render later looks up with findViewWithTag to restore focus.
        Button button = new NovaStyle.AccentButton(activity); button.setText(text); button.setTag(tag); NovaStyle.button(button, false, false);
        button.setOnClickListener(v -> action.run()); return button;
    }
    /**
     * Swaps the pin with its neighbour; with pins [a,b,c], move(c,-1) gives [a,c,b], while moving
     * the first up or last down returns early.
     */
    void move(String id, int delta) { if (busy) return; int from = pins.indexOf(id), to = from + delta; if (from < 0 || to < 0 || to >= pins.size()) return; Collections.swap(pins, from, to); render("order:" + (delta < 0 ? "up:" : "down:") + id); }
    void save() {
        // The pins are copied into the JSONArray now, so edits made while saving cannot change
        // what is sent; busy blocks those edits until the result arrives.
        if (busy || closed) return; busy = true; save.setEnabled(false); JSONArray order = new JSONArray(pins); note.setText("Saving your order…");
        // Success reports the saved order and dismisses; failure re-enables Save so the user can
        // retry, and both are skipped if the dialog closed meanwhile.
        work.execute(() -> { try { gateway.save(order); ui.post(() -> { if (closed) return; busy = false; actions.saved(order); dialog.dismiss(); }); } catch (Exception failed) { ui.post(() -> { if (closed) return; busy = false; save.setEnabled(true); note.setText("Order could not save. Retry or Cancel."); }); } });
    }
    /**
     * The first call sets closed so queued work and posted runnables bail out, interrupts the
     * worker, removes everything posted on ui and dismisses a still-showing dialog, whose listener
     * calls close again and returns at once.
     */
    void close() { if (closed) return; closed = true; work.shutdownNow(); ui.removeCallbacksAndMessages(null); if (dialog != null && dialog.isShowing()) dialog.dismiss(); actions.done(); }
    int dp(int value) { return NovaStyle.dp(activity, value); }
}
