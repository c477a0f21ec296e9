/*
 * Builds the appearance settings section inside a LinearLayout. add copies the current settings
 * JSON into a working object that every button reads and writes. Each click updates that object,
 * passes the saver a patch holding only the changed keys, and refreshes the button labels. Option
 * groups mark the selected button with a check mark and toggles show On or Off, while a preset
 * click merges several keys, rebuilds the whole section and moves focus back to the clicked
 * preset.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;

import java.util.Iterator;
import java.util.function.Consumer;

import org.json.JSONObject;

/** Local presentation controls. */
final class AppearanceControls {
    static void add(Activity activity, LinearLayout parent, JSONObject current,
            Consumer<JSONObject> saver) {
        JSONObject familyEdit;
        // Round-tripping through toString gives an independent copy, so current itself is not
        // edited. If parsing fails the controls start from an empty object, where every toggle
        // reads Off and the text size reads Standard.
        try {
            familyEdit = new JSONObject(current.toString());
        } catch (Exception ignored) {
            familyEdit = new JSONObject();
        }
        // Effectively final alias, needed so the click lambdas below can capture it.
        JSONObject family = familyEdit;
        parent.addView(NovaStyle.text(activity, "MAKE NOVA COMFORTABLE", 12, NovaStyle.GOLD, true));
        presets(activity, parent, family, saver);
        toggle(activity, parent, "Faster browsing mode", "fastBrowsing", family, saver);
        View explanation = NovaStyle.text(activity, "Turns off moving previews and decorative effects. "
                + "Your Prebuffer setting still applies and can use one allowed source connection.",
                12, NovaStyle.MUTED, false);
        parent.addView(explanation);
        // Integer and Double values are stored as given, so the stored uiScale can be 1 or 1.0
        // depending on which control wrote it; group accepts both forms.
        group(activity, parent, "Text size", new String[]{
                "Standard", "Large", "Extra large"}, new Object[]{1, 1.15, 1.30},
                "uiScale", family, saver);
        group(activity, parent, "Catalogue density", new String[]{
                "Comfortable", "Balanced", "Compact"}, new Object[]{
                "comfortable", "balanced", "compact"}, "density", family, saver);
        toggle(activity, parent, "Strong focus outlines", "strongFocus", family, saver);
        toggle(activity, parent, "High-contrast text", "highContrast", family, saver);
        toggle(activity, parent, "On-screen clock", "showClock", family, saver);
        group(activity, parent, "Evening dimming", new String[]{
                "Off", "From 20:00", "From 21:00", "From 22:00", "From 23:00"},
                new Object[]{"off", "20:00", "21:00", "22:00", "23:00"}, "eveningDim", family, saver);
        toggle(activity, parent, "Reduce motion", "reducedMotion", family, saver);
        // Values are milliseconds, stored under previewDelayMs.
        group(activity, parent, "Preview delay", new String[]{
                "Fast · 0.4s", "1 second", "2 seconds", "3 seconds"},
                new Object[]{400, 1000, 2000, 3000}, "previewDelayMs", family, saver);
        View delay = NovaStyle.text(activity, "Delay before a focused preview prepares. Source "
                + "loading may take longer.", 12, NovaStyle.MUTED, false);
        parent.addView(delay);
    }

    static void presets(Activity activity, LinearLayout parent, JSONObject family,
            Consumer<JSONObject> saver) {
        LinearLayout row = new LinearLayout(activity);
        for (boolean comfortable : new boolean[]{true, false}) {
            Button button = new NovaStyle.AccentButton(activity);
            button.setText(comfortable ? "TV comfortable" : "Compact browsing");
            button.setTag(comfortable ? "preset:comfortable" : "preset:compact");
            NovaStyle.button(button, false, NovaStyle.reduced(activity));
            button.setOnClickListener(view -> {
                // Comfortable sets uiScale 1.15, comfortable density and strong focus on; compact
                // sets 1.0, compact density and strong focus off.
                JSONObject patch = NovaApi.json(
                        "uiScale", comfortable ? 1.15 : 1.0,
                        "density", comfortable ? "comfortable" : "compact",
                        "strongFocus", comfortable);
                try {
                    // Merges the patch into the shared object so the rebuilt controls show the new
                    // values.
                    Iterator<String> values = patch.keys();
                    while (values.hasNext()) {
                        String key = values.next();
                        family.put(key, patch.get(key));
                    }
                } catch (Exception ignored) {}
                saver.accept(patch);
                // Rebuilding replaces every control, including the clicked button, so focus is
                // found again through the stable preset tag.
                parent.removeAllViews();
                add(activity, parent, family, saver);
                View restored = parent.findViewWithTag(
                        comfortable ? "preset:comfortable" : "preset:compact");
                if (restored != null)
                    restored.requestFocus();
            });
            row.addView(button);
        }
        parent.addView(row);
    }

    /**
     * The buttons array is sized from labels and values is read at the same indexes, so values
     * needs at least as many entries as labels.
     */
    static void group(Activity activity, LinearLayout parent, String title,
            String[] labels, Object[] values, String key, JSONObject family,
            Consumer<JSONObject> saver) {
        parent.addView(NovaStyle.text(activity, title, 16, NovaStyle.LIGHT, true));
        HorizontalScrollView group = new HorizontalScrollView(activity);
        group.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        Button[] buttons = new Button[labels.length];
        Runnable refresh = () -> {
            for (int index = 0; index < buttons.length; index++) {
                // Exact match on string forms; a missing key reads as "null" here and matches no
                // value.
                boolean selected = String.valueOf(values[index]).equals(
                        String.valueOf(family.opt(key)));
                // Numeric scales also match when stored with a different textual form
                if (!selected && key.equals("uiScale") && values[index] instanceof Number)
                    selected = Math.abs(((Number) values[index]).doubleValue()
                            - family.optDouble(key, 1.0)) < 0.001;
                buttons[index].setText(labels[index] + (selected ? " ✓" : ""));
                buttons[index].setContentDescription(
                        title + " · " + labels[index] + (selected ? " selected" : ""));
            }
        };
        for (int index = 0; index < labels.length; index++) {
            final int item = index;
            Button button = new NovaStyle.AccentButton(activity);
            buttons[index] = button;
            // Tags such as appearance:density:compact let findViewWithTag locate one specific
            // option.
            button.setTag("appearance:" + key + ":" + values[index]);
            NovaStyle.button(button, false, false);
            button.setOnClickListener(view -> {
                try {
                    family.put(key, values[item]);
                } catch (Exception ignored) {}
                // Only the changed key is sent, not the whole working object.
                saver.accept(NovaApi.json(key, values[item]));
                refresh.run();
            });
            LinearLayout.LayoutParams parameters = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            parameters.rightMargin = NovaStyle.dp(activity, 8);
            row.addView(button, parameters);
        }
        // The first pass marks the option that matches the loaded settings.
        refresh.run();
        group.addView(row);
        parent.addView(group);
    }

    /**
     * A missing key reads as false, so the button starts as Off and the first click stores true.
     */
    static void toggle(Activity activity, LinearLayout parent, String title,
            String key, JSONObject family, Consumer<JSONObject> saver) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setTag("appearance:" + key);
        NovaStyle.button(button, false, false);
        Runnable refresh = () -> button.setText(title + ": "
                + (family.optBoolean(key) ? "On" : "Off"));
        refresh.run();
        button.setOnClickListener(view -> {
            boolean enabled = !family.optBoolean(key);
            try {
                family.put(key, enabled);
            } catch (Exception ignored) {}
            saver.accept(NovaApi.json(key, enabled));
            refresh.run();
        });
        parent.addView(button);
    }
}
