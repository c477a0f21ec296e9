/*
 * Builds a page header from an uppercase breadcrumb, a title row and an optional count. The title
 * wraps to two lines, is ellipsized, and takes all spare width. Screens 700 dp wide or more get
 * larger padding and title text.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

final class BrowseHeader extends LinearLayout {
    BrowseHeader(Context context, String breadcrumb, String title, int count) {
        super(context);
        setOrientation(VERTICAL); setTag("nova-browse-header");
        boolean tablet = context.getResources().getConfiguration().screenWidthDp >= 700;
        int padding = NovaStyle.dp(context, tablet ? 40 : 24);
        setPadding(padding, NovaStyle.dp(context, 16), padding, NovaStyle.dp(context, 16));
        TextView crumb = NovaStyle.text(context, breadcrumb.toUpperCase(Locale.ROOT), 10, NovaStyle.GOLD, true);
        crumb.setLetterSpacing(.18f); addView(crumb);
        LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView heading = NovaStyle.text(context, title, tablet ? 34 : 26, NovaStyle.LIGHT, false);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setMaxLines(2); heading.setEllipsize(TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the heading fill the remaining space while the count keeps
        // its natural width on the right.
        LinearLayout.LayoutParams headingParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
        headingParams.topMargin = NovaStyle.dp(context, 8); row.addView(heading, headingParams);
        // A count of zero or less hides the label. The noun depends on the breadcrumb,
        // case-insensitively; for example, "Sports" with 24 gives "24 channels", and any other
        // breadcrumb gives "24 titles".
        if (count > 0) {
            String noun = breadcrumb.equalsIgnoreCase("Live TV") || breadcrumb.equalsIgnoreCase("Sports")
                    ? " channels" : " titles";
            TextView counts = NovaStyle.text(context, count + noun, 12, NovaStyle.MUTED, false);
            // An 8 dp top padding matches the heading's top margin so both texts start level.
            counts.setPadding(NovaStyle.dp(context, 18), NovaStyle.dp(context, 8), 0, 0); row.addView(counts);
        }
        addView(row);
    }
}
