/*
 * Shows a tabbed quick-tools dialog whose tabs each rebuild one scrolling body: shortcut
 * checkboxes, hand-off buttons for phone pairing and security, and two server-backed lists of
 * leaving-soon titles and collections. Host behaviour comes through the Actions callbacks, while
 * server loads go through request on a single worker thread. The generation counter, bumped on
 * every tab switch and on close, makes late results for an earlier tab be ignored. At most one
 * collection design dialog is kept open, and closing this dialog closes it too.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Quick tools dialog: shortcuts, phone remote, leaving soon, collections and security. */
final class ConciergeTools {
    /**
     * Callbacks into the hosting screen; the dialog dismisses itself before calling quick, pair,
     * security or play, but calls save without dismissing.
     */
    interface Actions {
        JSONObject preferences();
        void save(JSONObject values);
        void quick(String action);
        void pair();
        void security();
        void play(JSONObject item);
    }

    /**
     * Parallel to LABELS: LABELS[i] is the text shown for shortcut id IDS[i].
     */
    static final String[] IDS = {
            "guide", "favourites", "search", "continue", "home", "lounge"
    };
    static final String[] LABELS = {
            "TV guide", "Favourites", "Search",
            "Continue watching", "Home", "NOVA Lounge"
    };
    final Activity activity;
    final NovaApi api;
    final String profile;
    final Actions actions;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    Dialog dialog;
    boolean closed;
    int generation;
    LinearLayout body;
    TextView status;
    CollectionDesign design;

    ConciergeTools(Activity activity, NovaApi api, String profile, Actions actions) {
        this.activity = activity;
        this.api = api;
        this.profile = profile;
        this.actions = actions;
    }

    void show() {
        LinearLayout root = col();
        root.setPadding(22, 18, 22, 18);
        root.setBackgroundColor(0xff000000);
        root.addView(text("NOVA · Quick tools"));
        LinearLayout tabs = new LinearLayout(activity);
        for (String tab : new String[] {
                "Shortcuts", "Phone remote", "Leaving soon", "Collections", "Security"
        }) tabs.addView(button(tab, () -> tab(tab)));
        HorizontalScrollView selector = new HorizontalScrollView(activity);
        selector.addView(tabs);
        root.addView(selector);
        root.addView(status = text(""));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body = col());
        // Height 0 with weight 1 lets the scroll area take the space left between the tab row and
        // the close button.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(button("Close quick tools", () -> dialog.dismiss()));
        dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        // Sizes the window to 90% of screen width and 92% of height; a 1920 by 1080 screen gives
        // 1728 by 993 pixels after truncation.
        dialog.getWindow().setLayout(
                (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.9),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92));
        tab("Shortcuts");
    }

    /**
     * Clears the body and builds the named tab; an unrecognised name leaves the body empty.
     */
    void tab(String name) {
        // Bumping first makes any request still running for the previous tab discard its result.
        generation++;
        body.removeAllViews();
        status.setText("");
        if (name.equals("Shortcuts")) {
            body.addView(text("Choose your TV Quick actions. Keep at least one."));
            JSONArray saved = actions.preferences().optJSONArray("quickActions");
            if (saved == null) {
                // With nothing saved, the first four shortcuts start checked.
                saved = new JSONArray(java.util.Arrays.asList(
                        "guide", "favourites", "search", "continue"));
            }
            // A LinkedHashSet drops duplicates but keeps the saved order, so newly checked
            // shortcuts are appended at the end of the saved array.
            java.util.Set<String> selected = new java.util.LinkedHashSet<>();
            for (int index = 0; index < saved.length(); index++) {
                selected.add(saved.optString(index));
            }
            for (int index = 0; index < IDS.length; index++) {
                final String id = IDS[index];
                CheckBox option = new CheckBox(activity);
                option.setText(LABELS[index]);
                option.setTextColor(0xffffffff);
                option.setChecked(selected.contains(id));
                option.setOnCheckedChangeListener((button, checked) -> {
                    // Unchecking the last remaining shortcut is refused; re-checking the box fires
                    // this listener again with checked true, which re-adds and saves the id, and
                    // the warning written afterwards is the message left showing.
                    if (!checked && selected.size() == 1 && selected.contains(id)) {
                        option.setChecked(true);
                        status.setText("Keep at least one shortcut.");
                        return;
                    }
                    if (checked) selected.add(id);
                    else selected.remove(id);
                    // Each change saves the whole set, not just the toggled id.
                    actions.save(NovaApi.json(
                            "quickActions", new JSONArray(selected)));
                    status.setText("Shortcuts saved for this profile.");
                });
                body.addView(option);
                body.addView(button("Open " + LABELS[index], () -> {
                    dialog.dismiss();
                    actions.quick(id);
                }));
            }
        } else if (name.equals("Phone remote")) {
            body.addView(text("Pair a phone signed in to this NOVA account. Swipe to navigate, tap OK, type searches, and locate this TV with a visual notice and short tone."));
            body.addView(button("Pair phone remote", () -> {
                dialog.dismiss();
                actions.pair();
            }));
        } else if (name.equals("Security")) {
            body.addView(text("Review signed-in devices, sign-in times and revoke sessions belonging to your NOVA account."));
            body.addView(button("Open account security centre", () -> {
                dialog.dismiss();
                actions.security();
            }));
        } else if (name.equals("Leaving soon")) {
            body.addView(text("Only source-supplied content expiry dates in the next 90 days appear. Dates are never guessed."));
            // Refreshing re-enters the tab, which takes a new generation and reloads the list from
            // scratch.
            body.addView(button("Refresh supplied expiry dates", () -> tab("Leaving soon")));
            request("/api/concierge?view=leaving&profile="
                    + NovaApi.encode(profile), result -> {
                JSONArray items = result.optJSONArray("items");
                // Locale.ROOT keeps month names independent of the device language, and the fixed
                // zone keeps times in South African time whatever the device zone, matching the
                // suffix added below.
                SimpleDateFormat format = new SimpleDateFormat(
                        "dd MMM yyyy HH:mm", Locale.ROOT);
                format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
                for (int index = 0; items != null && index < items.length(); index++) {
                    JSONObject item = items.optJSONObject(index);
                    body.addView(text(item.optString("title") + " · Leaves "
                            + format.format(new Date(item.optLong("leavesAt")))
                            + " SAST"));
                    // Items of kind series get a browse button and every other kind a play button;
                    // both hand the raw item to the host.
                    body.addView(button(item.optString("kind").equals("series")
                            ? "Browse series" : "Play movie", () -> {
                        dialog.dismiss();
                        actions.play(item);
                    }));
                }
                if (items == null || items.length() == 0) {
                    body.addView(text(
                            "Your source supplies no upcoming content expiry dates."));
                }
            });
        } else if (name.equals("Collections")) {
            request("/api/curation?profile="
                    + NovaApi.encode(profile), result -> {
                JSONArray folders = result.optJSONArray("collections");
                for (int index = 0; folders != null && index < folders.length(); index++) {
                    final JSONObject folder = folders.optJSONObject(index);
                    // Tiles load artwork on this dialog's worker and stop updating once it closes;
                    // tiles from a rebuilt tab are skipped because they are detached.
                    CollectionDesign.art(activity, api, folder, body, work, ui,
                            () -> !closed);
                    body.addView(button("Design " + folder.optString("name"), () -> {
                        // Opening another design dialog closes the previous one first.
                        if (design != null) design.close();
                        design = new CollectionDesign(activity, api, profile,
                                folder.optString("id"), () -> tab("Collections"));
                        design.show();
                    }));
                }
                if (folders == null || folders.length() == 0) {
                    body.addView(text("Create a collection from title details or Collections first."));
                }
            });
        }
    }

    /**
     * Calls path with no body on the worker and passes the result to success on the main thread,
     * but only while the dialog is open and the captured marker still equals generation, meaning
     * no tab switch happened in between.
     */
    void request(String path, java.util.function.Consumer<JSONObject> success) {
        int marker = generation;
        status.setText("Loading…");
        work.execute(() -> {
            try {
                // With one worker thread, requests run one at a time in the order they were made.
                JSONObject result = api.call(path, null);
                ui.post(() -> {
                    if (!closed && marker == generation) {
                        status.setText("");
                        success.accept(result);
                    }
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (!closed && marker == generation) {
                        status.setText("Could not load. Please retry.");
                    }
                });
            }
        });
    }

    Button button(String label, Runnable action) {
        Button result = new NovaStyle.AccentButton(activity);
        result.setText(label);
        result.setAllCaps(false);
        result.setTextColor(0xffe4c58b);
        result.setBackgroundColor(0xff000000);
        NovaStyle.button(result, false, NovaStyle.reduced(result.getContext()));
        result.setOnClickListener(view -> action.run());
        return result;
    }

    LinearLayout col() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        return result;
    }

    TextView text(String value) {
        TextView result = new NovaStyle.AccentText(activity);
        result.setText(value);
        result.setTextSize(16f);
        result.setTextColor(0xffe6d3ae);
        result.setPadding(12, 12, 12, 12);
        return result;
    }

    void close() {
        if (closed) return;
        closed = true;
        generation++;
        // The design dialog has its own worker and handler, so it must be closed separately.
        if (design != null) design.close();
        work.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
