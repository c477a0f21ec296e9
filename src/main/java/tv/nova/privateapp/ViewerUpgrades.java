/*
 * Shows a profile preferences dialog. show builds the dialog shell and then render rebuilds the
 * scrolling body from a fresh actions.preferences() each time. Each button sends a small JSON
 * patch through save to actions.save and updates the status line; buttons whose labels show the
 * current value call render again so the change appears. show must run before render or move,
 * because it creates dialog, body and status, and any dismissal calls actions.done.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-profile preferences dialog. */
final class ViewerUpgrades {
    final Activity activity;
    final Actions actions;
    /**
     * All three stay null until show runs.
     */
    Dialog dialog; LinearLayout body; TextView status;

    /**
     * preferences is read again for each label and at click time, so a saved patch shows only once
     * it is reflected here.
     */
    interface Actions { JSONObject preferences(); void save(JSONObject patch); void done(); }
    ViewerUpgrades(Activity owner, Actions bridge) { activity = owner; actions = bridge; }

    /**
     * Each key selects the drawable avatar_<key>; the last four get no "crest" suffix in their
     * button label.
     */
    static final String[] AVATARS = { "fox", "cat", "owl", "bear", "robot", "panda",
            "lion", "penguin", "koala", "space", "robin", "kim", "jesse", "nico" };
    /**
     * ROWS and LABELS are parallel nine-entry arrays, pairing a row key with its display label at
     * the same index.
     */
    static final String[] ROWS = { "continue", "recommended", "popular", "recent", "sports",
            "series", "live", "tonight", "more" };
    static final String[] LABELS = { "Continue watching", "Picked for you", "Library highlights",
            "Recently added", "Favourite channels", "TV shows", "Live TV", "Tonight", "More to discover" };

    static int avatar(Activity context, String key) {
        // getIdentifier returns 0 when no drawable has that name, so unknown keys fall back to the
        // fox avatar.
        int value = context.getResources().getIdentifier("avatar_" + key, "drawable", context.getPackageName());
        return value == 0 ? R.drawable.avatar_fox : value;
    }

    Button button(String text, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity); button.setText(text); button.setAllCaps(false);
        button.setTextColor(0xFFE2C58D); button.setBackgroundColor(0xFF000000); NovaStyle.remoteClick(button);
        button.setTextSize(13 * NovaStyle.scale(activity)); button.setMinHeight(NovaStyle.dp(activity, 46));
        button.setOnClickListener(v -> action.run());
        NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
        return button;
    }
    LinearLayout col() { LinearLayout view = new LinearLayout(activity); view.setOrientation(LinearLayout.VERTICAL); return view; }
    TextView text(String value) { TextView view = new NovaStyle.AccentText(activity); view.setText(value);
        view.setTextSize(16 * NovaStyle.scale(activity)); view.setTextColor(0xFFE5D0AA); view.setPadding(12,12,12,12); return view; }

    void show() {
        LinearLayout root = col(); root.setPadding(24,20,24,20); root.setBackgroundColor(0xFF000000);
        root.addView(text("Your profile · picture, home & subtitles")); root.addView(status = text(""));
        ScrollView scroller = new ScrollView(activity); scroller.addView(body = col());
        // Zero height with weight 1 lets the scroller take all the space between the header and
        // the close button.
        root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1f));
        root.addView(button("Close profile preferences", () -> dialog.dismiss()));
        dialog = new Dialog(activity); dialog.setContentView(root);
        // done fires on every dismissal, whether from the close button, close() or the system.
        dialog.setOnDismissListener(d -> actions.done()); dialog.show();
        DialogPolish.apply(dialog, body, activity.getCurrentFocus());
        // The size is set after show, at 90% of the screen width and 92% of its height.
        dialog.getWindow().setLayout((int)(activity.getResources().getDisplayMetrics().widthPixels * .90),
                (int)(activity.getResources().getDisplayMetrics().heightPixels * .92));
        render();
    }
    JSONObject home() { JSONObject prefs = actions.preferences().optJSONObject("home");
        // Returns a copy made by re-parsing the text, so later edits do not change the object from
        // preferences; a missing "home" or a parse failure gives an empty object.
        try { return prefs == null ? new JSONObject() : new JSONObject(prefs.toString()); } catch (Exception e) { return new JSONObject(); } }
    void save(JSONObject patch) { actions.save(patch); status.setText("Saved for this profile."); }

    void render() {
        // Each render clears and rebuilds every control, so labels always match the latest
        // preferences.
        body.removeAllViews();

        body.addView(text("Open this profile on"));
        for (String option : new String[] { "home", "live", "saved" })
            body.addView(button((option.equals("home") ? "Home" : option.equals("live") ? "Live TV" : "My list")
                    + (actions.preferences().optString("startScreen", "home").equals(option) ? " ✓" : ""),
                    () -> { save(NovaApi.json("startScreen", option)); render(); }));

        body.addView(text("Profile interface"));
        for (String theme : new String[] { "cinema", "stadium", "kids" })
            body.addView(button("Theme · " + theme, () -> save(NovaApi.json("visualTheme", theme))));

        for (String accent : InterfacePolish.ACCENTS)
            body.addView(button("Accent: " + accent, () -> save(NovaApi.json("profileAccent", accent))));
        for (String key : new String[] { "showGreeting", "interfaceSound", "reducedMotion" }) {
            String label = key.equals("showGreeting") ? "Profile greeting"
                    : key.equals("interfaceSound") ? "NOVA intro sound" : "Reduced motion";
            // Greeting and sound default to on and reduced motion to off. The click reads the
            // value again at click time, so the toggle flips whatever is stored now.
            boolean defaultValue = !key.equals("reducedMotion");
            body.addView(button(label + ": " + (actions.preferences().optBoolean(key, defaultValue) ? "On" : "Off"),
                    () -> { save(NovaApi.json(key, !actions.preferences().optBoolean(key, defaultValue))); render(); }));
        }
        body.addView(text("Poster density · separate from text size"));
        for (String density : new String[] { "comfortable", "balanced", "compact" })
            body.addView(button("Posters · " + density + (density.equals(actions.preferences().optString("density", "balanced")) ? " ✓" : ""),
                    () -> { save(NovaApi.json("density", density)); render(); }));

        body.addView(text("Choose your avatar"));
        LinearLayout line = null;
        for (int i = 0; i < AVATARS.length; i++) {
            String key = AVATARS[i];
            // A new row starts at indexes 0, 5 and 10, so the 14 avatars fill rows of 5, 5 and 4;
            // line is always set at i = 0 before it is used.
            if (i % 5 == 0) { line = new LinearLayout(activity); body.addView(line); }
            LinearLayout tile = col();
            ImageView image = new ImageView(activity); image.setImageResource(avatar(activity, key));
            tile.addView(image, new LinearLayout.LayoutParams(100,100));
            // "owl" becomes "Owl crest", "space" becomes "Celestial crest", and "kim" becomes just
            // "Kim".
            tile.addView(button((key.equals("space") ? "Celestial" : key.substring(0,1).toUpperCase() + key.substring(1))
                    + (key.matches("robin|kim|jesse|nico") ? "" : " crest"), () -> save(NovaApi.json("avatar", key))));
            tile.setContentDescription(key + " avatar");
            // Zero width with weight 1 splits each row evenly, so the four tiles in the last row
            // each get a quarter of the width instead of a fifth.
            line.addView(tile, new LinearLayout.LayoutParams(0,-2,1f));
        }

        body.addView(text("Your home rows · move or hide rows for this profile"));
        JSONObject map = home();
        // HomeRows works on the copied map; its callback saves the whole "home" object it is
        // given.
        HomeRows.add(activity, body, map, value -> save(NovaApi.json("home", value)));
        body.addView(button("Unwatched only: " + (map.optBoolean("unwatchedOnly") ? "On" : "Off"), () -> {
            // The flip is done on a fresh copy; if put fails, the copy is still saved unchanged.
            JSONObject value = home(); try { value.put("unwatchedOnly", !value.optBoolean("unwatchedOnly")); } catch(Exception ignored){}
            save(NovaApi.json("home", value)); render(); }));
        body.addView(text("Completed movies/episodes and titles marked watched are hidden. Mark a completed series watched from title details."));

        body.addView(text("Audio & subtitles · saved to this profile across devices"));
        for (String key : new String[] { "audioLanguage", "subtitleLanguage" })
            body.addView(button((key.equals("audioLanguage") ? "Preferred audio: " : "Preferred subtitles: ")
                    + actions.preferences().optString(key, key.equals("audioLanguage") ? "auto" : "off"), () -> {
                // labels and values are parallel by index, and the subtitle list has an extra
                // "Off" first; choosing English for subtitles gives w = 2 and saves "en".
                String[] labels = key.equals("audioLanguage") ? new String[] { "Source default", "English", "Afrikaans",
                        "Zulu", "Xhosa", "French", "Arabic", "Hindi" }
                        : new String[] { "Off", "Source default", "English", "Afrikaans", "Zulu", "Xhosa", "French", "Arabic", "Hindi" };
                String[] values = key.equals("audioLanguage") ? new String[] { "auto", "en", "af", "zu", "xh", "fr", "ar", "hi" }
                        : new String[] { "off", "auto", "en", "af", "zu", "xh", "fr", "ar", "hi" };
                new AlertDialog.Builder(activity).setTitle(key.equals("audioLanguage") ? "Preferred audio language" : "Preferred subtitle language")
                        .setItems(labels, (d,w) -> { save(NovaApi.json(key, values[w])); render(); }).show();
            }));
        body.addView(button("Subtitle size", () -> new AlertDialog.Builder(activity).setTitle("Subtitle size")
                .setItems(new String[] { "80%", "100%", "125%", "150%" }, (d,w) -> {
                    // The chosen index picks the factor, so "125%" at w = 2 saves 1.25.
                    save(NovaApi.json("subtitleScale", (new double[] { .8, 1, 1.25, 1.5 })[w])); render(); }).show()));
        body.addView(text("Languages and captions depend on what the source supplies."));

        body.addView(text("Subtitle appearance · selectable captions only"));
        // In each group, entry 0 is the preference key, entry 1 the label, and the remaining
        // entries are the options, so the loop starts at 2.
        String[][] styles = { { "subtitleFont", "Font", "sans", "serif", "mono" }, { "subtitleColour", "Colour", "white", "yellow", "cyan", "green" },
                { "subtitlePosition", "Position", "bottom", "middle", "top" } };
        for (String[] group : styles) for (int i = 2; i < group.length; i++) {
            String value = group[i];
            body.addView(button(group[1] + ": " + value, () -> save(NovaApi.json(group[0], value))));
        }
    }

    void move(JSONArray order, int from, int delta) {
        // Swaps the entries at from and from + delta in a copy, so [a, b, c] with from 1 and delta
        // -1 becomes [b, a, c] and is saved as home.rowOrder. An index out of range throws, is
        // caught, and nothing is saved.
        try { JSONArray changed = new JSONArray(order.toString()); Object first = changed.get(from);
            int to = from + delta; changed.put(from, changed.get(to)); changed.put(to, first);
            JSONObject map = home(); map.put("rowOrder", changed); save(NovaApi.json("home", map)); render(); } catch (Exception ignored) {}
    }
    /**
     * Does nothing before show, since dialog is still null then.
     */
    void close() { if (dialog != null) dialog.dismiss(); }
}
