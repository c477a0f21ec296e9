/*
 * Holds static helpers that add detail-screen pieces for a title: a summary of audio and subtitle
 * languages and accessibility flags appended to a TextView, a toggle that expands or collapses a
 * long synopsis, and a thin progress bar for saved viewing position. Each helper works only with
 * the views and JSON passed in.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

final class TitlePresentation {
    /**
     * With audioLanguages ["English","French"], no subtitles and closedCaptions true, this appends
     * "Audio: English, French\nClosed captions". Existing text gets a newline before the summary,
     * and the view is made visible only if something was added.
     */
    static void tracks(TextView target, JSONObject titleDetails) {
        if (titleDetails == null) return;
        StringBuilder summary = new StringBuilder();
        String[][] groups = {{"audioLanguages", "Audio"}, {"subtitleLanguages", "Subtitles"}};
        for (String[] group : groups) {
            JSONArray values = titleDetails.optJSONArray(group[0]);
            if (values == null || values.length() == 0) continue;
            if (summary.length() > 0) summary.append("\n");
            summary.append(group[1]).append(": ");
            for (int index = 0; index < values.length(); index++) {
                if (index > 0) summary.append(", ");
                summary.append(values.optString(index));
            }
        }
        if (titleDetails.optBoolean("audioDescription")) summary.append("\nAudio description");
        if (titleDetails.optBoolean("closedCaptions")) summary.append("\nClosed captions");
        if (summary.length() > 0) {
            if (target.length() > 0) target.append("\n");
            // trim drops the leading newline that appears when only the accessibility flags are
            // present.
            target.append(summary.toString().trim());
            target.setVisibility(View.VISIBLE);
        }
    }

    static void synopsis(Activity activity, LinearLayout column, TextView synopsis) {
        // The same value both collapses the text and, on click, tells whether it is currently
        // collapsed.
        final int collapsedLines = 3;
        synopsis.setMaxLines(collapsedLines);
        synopsis.setEllipsize(TextUtils.TruncateAt.END);
        Button toggle = new NovaStyle.AccentButton(activity);
        toggle.setText("Read synopsis ▾");
        toggle.setTag("nova-synopsis-toggle");
        // The toggle appears only for synopses longer than 220 characters; the watcher keeps this
        // in step when the text is set later.
        toggle.setVisibility(synopsis.length() > 220 ? View.VISIBLE : View.GONE);
        synopsis.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                toggle.setVisibility(s.length() > 220 ? View.VISIBLE : View.GONE);
            }
        });
        NovaStyle.button(toggle, false, NovaStyle.reduced(activity));
        toggle.setOnClickListener(view -> {
            boolean expanding = synopsis.getMaxLines() == collapsedLines;
            synopsis.setMaxLines(expanding ? Integer.MAX_VALUE : collapsedLines);
            toggle.setText(expanding ? "Less synopsis ▴" : "Read synopsis ▾");
        });
        column.addView(toggle);
    }

    static void progress(Activity activity, LinearLayout meta, JSONObject title) {
        JSONObject progress = title.optJSONObject("progress");
        // The bar is skipped when there is no duration or the saved position is below 5.
        if (progress == null || progress.optDouble("duration") <= 0
                || progress.optDouble("position") < 5) return;
        ProgressBar bar = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
        bar.setMax(1000);
        // The ratio is scaled to 0 to 1000 and capped: position 1800 of 3600 gives 500, and a
        // position past the duration gives 1000.
        bar.setProgress((int) Math.min(1000, progress.optDouble("position")
                / progress.optDouble("duration") * 1000));
        bar.setProgressTintList(ColorStateList.valueOf(NovaStyle.GOLD));
        bar.setContentDescription("Saved viewing progress · " + InterfacePolish.progress(title));
        bar.setTag("nova-title-progress");
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, NovaStyle.dp(activity, 3));
        params.topMargin = NovaStyle.dp(activity, 9);
        meta.addView(bar, params);
    }
}
