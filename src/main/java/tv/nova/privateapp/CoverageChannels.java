/*
 * Orders the channels carrying one coverage set and renders them as a primary watch button plus a
 * collapsible list of alternates. ordered removes duplicates and ranks live coverage above sport
 * matches; add turns that order into buttons, hiding titles in spoiler-free mode.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Primary and alternate channel buttons for one coverage set. */
final class CoverageChannels {
    /**
     * Keeps the first channel per listId; channels without one all share the empty-string key, so
     * only the first of them survives. The sort is stable, so channels of equal rank keep their
     * source order.
     */
    static List<JSONObject> ordered(
            JSONArray source, Predicate<JSONObject> sport) {
        ArrayList<JSONObject> channels = new ArrayList<>();
        HashSet<String> seen = new HashSet<>();
        for (int i = 0; source != null && i < source.length(); i++) {
            JSONObject channel = source.optJSONObject(i);
            if (channel != null && seen.add(channel.optString("listId"))) {
                channels.add(channel);
            }
        }
        channels.sort((left, right) -> Integer.compare(
                rank(right, sport), rank(left, sport)));
        return channels;
    }

    static int rank(
            JSONObject channel, Predicate<JSONObject> sport) {
        long now = System.currentTimeMillis();
        // Exact start and end times take precedence; only when either is missing does the
        // coverageOnAir flag decide.
        boolean live = channel.has("coverageStart")
                && channel.has("coverageEnd")
                ? channel.optLong("coverageStart") <= now
                    && channel.optLong("coverageEnd") > now
                : channel.optBoolean("coverageOnAir");
        // Live outweighs sport: a live non-sport channel scores 2 and beats a sport channel that
        // is not live at 1, while live sport scores 3.
        return (live ? 2 : 0) + (sport.test(channel) ? 1 : 0);
    }

    static void add(
            Activity activity,
            LinearLayout parent,
            JSONArray source,
            boolean spoilerFree,
            Predicate<JSONObject> sport,
            Consumer<JSONObject> play
    ) {
        List<JSONObject> channels = ordered(source, sport);
        // Nothing is added when there are no channels.
        if (channels.isEmpty()) return;
        JSONObject best = channels.get(0);
        // In spoiler-free mode, titles are not shown.
        parent.addView(button(activity, spoilerFree
                ? "Watch channel" : "▶ Watch · " + best.optString("title"), true,
                () -> play.accept(best)));
        // A single channel needs no toggle or alternate list.
        if (channels.size() < 2) return;

        LinearLayout alternatives = new LinearLayout(activity);
        alternatives.setOrientation(LinearLayout.VERTICAL);
        alternatives.setTag("nova-match-alternatives");
        alternatives.setVisibility(View.GONE);
        for (int i = 1; i < channels.size(); i++) {
            JSONObject channel = channels.get(i);
            String label = spoilerFree
                    ? "Alternate channel"
                    : channel.optString("title");
            alternatives.addView(button(activity, label, false,
                    () -> play.accept(channel)));
        }
        // Starts with an empty action because the real listener, set below, must refer to the
        // toggle itself to change its label.
        Button toggle = button(activity,
                "Other channels · " + (channels.size() - 1) + " ▾",
                false, () -> { });
        toggle.setTag("nova-match-channels-toggle");
        toggle.setOnClickListener(view -> {
            boolean expand = alternatives.getVisibility() != View.VISIBLE;
            alternatives.setVisibility(expand ? View.VISIBLE : View.GONE);
            toggle.setText(expand ? "Hide other channels ▴"
                    : "Other channels · " + (channels.size() - 1) + " ▾");
            // Moving focus to the first alternate puts the user inside the opened list.
            if (expand) alternatives.getChildAt(0).requestFocus();
        });
        parent.addView(toggle);
        parent.addView(alternatives);
    }

    static Button button(
            Activity activity, String text, boolean primary,
            Runnable action) {
        Button result = new NovaStyle.AccentButton(activity);
        result.setText(text);
        NovaStyle.button(result, primary, NovaStyle.reduced(activity));
        result.setOnClickListener(view -> action.run());
        return result;
    }
}
