/*
 * Shows a quick-look dialog for one catalog item, with poster, title, facts, synopsis and three
 * action buttons, then fills in extra details from the gateway on a background thread. show()
 * builds and displays everything and starts the fetch. Results come back through a main-thread
 * handler and are dropped once closed is set. Exits go through close(), reached from the dialog's
 * dismiss listener, which stops the worker, clears pending posts, releases the artwork loader and
 * reports done() at most once.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class PeekDetails {
    interface Gateway {
        JSONObject get(String path) throws Exception;
    }

    interface Actions {
        void play();

        void details();

        void more();

        void done();
    }

    final Activity activity;
    final Gateway gateway;
    final String profile;
    final JSONObject item;
    final DrawerArtwork artwork;
    final Actions actions;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Dialog dialog;
    Button play;
    TextView facts;
    TextView synopsis;
    /**
     * Checked by each posted UI callback, so a response arriving after close() never touches the
     * views of a dismissed dialog.
     */
    boolean closed;

    PeekDetails(
            Activity activity,
            Gateway gateway,
            String profile,
            JSONObject item,
            DrawerArtwork.Fetch fetch,
            Actions actions
    ) {
        this.activity = activity;
        this.gateway = gateway;
        this.profile = profile;
        this.item = item;
        this.artwork = new DrawerArtwork(fetch);
        this.actions = actions;
    }

    void show() {
        LinearLayout content = new LinearLayout(activity);
        int pad = dp(22);
        content.setPadding(pad, pad, pad, pad);
        content.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF454545, 8));
        // At 600 dp or wider, the 160×240 dp poster sits beside the text column, which takes the
        // rest of the width through weight 1. Narrower screens stack a full-width, 140 dp tall
        // poster above the text.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 600;
        content.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        ImageView poster = new ImageView(activity);
        poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
        content.addView(poster, new LinearLayout.LayoutParams(wide ? dp(160) : ViewGroup.LayoutParams.MATCH_PARENT, dp(wide ? 240 : 140)));
        artwork.bind(poster, item);

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(wide ? 22 : 0), 0, 0, 0);
        TextView title = NovaStyle.text(activity, item.optString("title"), 25, NovaStyle.LIGHT, true);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        copy.addView(title);
        facts = NovaStyle.text(activity, InterfaceRefinement.facts(item), 12, NovaStyle.GOLD, false);
        copy.addView(facts);
        String description = item.optString("description");
        // Shows the item's own description at once when it has one; otherwise a placeholder that
        // the fetch below replaces.
        synopsis = NovaStyle.text(activity, description.isEmpty() ? "Loading synopsis…" : description, 15, NovaStyle.MUTED, false);
        synopsis.setMaxLines(5);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        synopsis.setPadding(0, dp(12), 0, dp(12));
        copy.addView(synopsis);

        LinearLayout actionRow = new LinearLayout(activity);
        // Label precedence: series gives "Browse episodes", then live gives "Watch live", then a
        // progress object gives "Resume", otherwise "Play". These method references bind to the
        // actions field, because the local HorizontalScrollView named actions is declared only
        // further down.
        play = button(item.optString("kind").equals("series") ? "Browse episodes" : item.optString("kind").equals("live") ? "Watch live" : item.optJSONObject("progress") != null ? "Resume" : "Play", actions::play);
        NovaStyle.button(play, true, false);
        actionRow.addView(play);
        actionRow.addView(button("Full details", actions::details));
        actionRow.addView(button("More actions", actions::more));
        HorizontalScrollView actions = new HorizontalScrollView(activity);
        actions.setHorizontalScrollBarEnabled(false);
        actions.addView(actionRow);
        copy.addView(actions);
        copy.addView(NovaStyle.text(activity, "Back returns to your selected poster", 11, NovaStyle.MUTED, false));
        content.addView(copy, new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(content);
        dialog = new Dialog(activity);
        dialog.setContentView(scroll);
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        DialogPolish.apply(dialog, content, activity.getCurrentFocus());
        // Width is the smaller of 820 dp and the display width minus 32 dp, so narrow screens keep
        // 32 dp of margin in total.
        dialog.getWindow().setLayout(Math.min(dp(820), activity.getResources().getDisplayMetrics().widthPixels - dp(32)), ViewGroup.LayoutParams.WRAP_CONTENT);
        play.requestFocus();
        work.execute(() -> {
            try {
                JSONObject detail = gateway.get("/api/title-details?profile=" + NovaApi.encode(profile) + "&titleId=" + NovaApi.encode(item.optString("listId")));
                ui.post(() -> {
                    if (closed) return;
                    String value = detail.optString("synopsis");
                    // A fetched synopsis always wins. Without one, the fallback text appears only
                    // if the item had no description of its own, so an existing description stays
                    // in place.
                    if (!value.isEmpty()) synopsis.setText(value);
                    else if (item.optString("description").isEmpty()) synopsis.setText("No synopsis supplied by this source.");
                    // Runtime and classification are each appended after " · " only when
                    // non-empty. With runtime "98 min" and no classification, the line becomes the
                    // base facts plus " · 98 min".
                    facts.setText(InterfaceRefinement.facts(item) + (detail.optString("runtime").isEmpty() ? "" : " · " + detail.optString("runtime")) + (detail.optString("classification").isEmpty() ? "" : " · " + detail.optString("classification")));
                });
            } catch (Exception ignored) {
                ui.post(() -> {
                    // On failure the text changes only while the placeholder is still showing,
                    // that is, when the item had no description.
                    if (!closed && item.optString("description").isEmpty()) synopsis.setText("Extra details unavailable. You can still select Play.");
                });
            }
        });
    }

    /**
     * Every button dismisses the dialog before running its action, so the dismiss listener still
     * runs close() and done() whichever button is chosen.
     */
    Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, false, false);
        button.setOnClickListener(view -> {
            dialog.dismiss();
            action.run();
        });
        return button;
    }

    void close() {
        // Prevents re-entry: the dismiss below would fire the listener and call close() a second
        // time.
        if (closed) return;
        closed = true;
        work.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        artwork.close();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        actions.done();
    }

    int dp(int value) {
        return NovaStyle.dp(activity, value);
    }
}
