/*
 * Builds the empty-state panel for a library section: a headline and hint chosen by whether
 * filters are active and by the section name, then buttons wired to the caller's Actions.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

final class EmptyLibrary {
    interface Actions {
        void movies();
        void series();
        void home();
        void retry();
        void clear();
    }

    /**
     * filtered takes precedence over section. Otherwise "saved" and "history" get their own text
     * and every other section gets the generic message. section must be non-null when filtered is
     * false, since equals is called on it.
     */
    static void add(Activity activity, LinearLayout body, String section, boolean filtered, Actions actions) {
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(NovaStyle.dp(activity, 30), NovaStyle.dp(activity, 38),
                NovaStyle.dp(activity, 30), NovaStyle.dp(activity, 24));
        String headline = filtered ? "No matches this time."
                : section.equals("saved") ? "Your favourites belong here."
                : section.equals("history") ? "Your next story starts here."
                : "This collection is empty.";
        String guidance = filtered ? "Try a shorter title or clear the active filters."
                : section.equals("saved") ? "Choose My List on a movie, show or live channel. "
                  + "Your favourites stay private to this profile."
                : section.equals("history") ? "Start a movie or episode and your progress appears here automatically."
                : "Try another category or refresh your connected library.";
        panel.addView(NovaStyle.text(activity, headline, 27, NovaStyle.LIGHT, true));
        TextView message = NovaStyle.text(activity, guidance, 15, NovaStyle.MUTED, false);
        message.setPadding(0, NovaStyle.dp(activity, 12), 0, NovaStyle.dp(activity, 20));
        panel.addView(message);

        LinearLayout paths = new LinearLayout(activity);
        // With filters active the only alternative offered is clearing them; otherwise two browse
        // buttons appear, and Browse Home is added in both cases.
        if (filtered) {
            button(activity, paths, "Clear filters", actions::clear);
        } else {
            button(activity, paths, "Browse movies", actions::movies);
            button(activity, paths, "Browse series", actions::series);
        }
        button(activity, paths, "Browse Home", actions::home);
        // Scroll horizontally so no action is cut off at the screen edge.
        HorizontalScrollView scroll = new HorizontalScrollView(activity);
        scroll.setHorizontalScrollBarEnabled(false);
        scroll.addView(paths);
        panel.addView(scroll);
        // Refresh goes into the vertical panel below the scrolling row, not into the row itself.
        button(activity, panel, "Refresh library", actions::retry);
        body.addView(panel);
    }

    /**
     * Adds a styled accent button that runs action on click, sized to its content with an 8 dp gap
     * on its right.
     */
    static void button(Activity activity, LinearLayout parent, String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, false, false);
        button.setOnClickListener(view -> action.run());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.rightMargin = NovaStyle.dp(activity, 8);
        parent.addView(button, params);
    }
}
