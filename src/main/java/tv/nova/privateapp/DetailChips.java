/*
 * Splits the text given to this view at the first newline. The first line becomes chips in a row
 * added to the parent just above this view, and the rest is shown here as the synopsis. Chips from
 * the played quality are appended, duplicates are dropped, and quality labels get gold styling.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.LinkedHashSet;
import java.util.Set;

/** Metadata chips shown above the synopsis. */
final class DetailChips extends TextView {
    /**
     * Matches whole labels, ignoring case, such as "4K", "hdr10" or "Dolby Atmos", and any label
     * starting with "Source ".
     */
    private static final String QUALITY = "(?i)^(4K|HDR10|HLG|Dolby Vision|Dolby Atmos|5\\.1|7\\.1|Source .*)$";
    private final LinearLayout row;
    private final String playedQuality;

    DetailChips(Context context, LinearLayout parent, int textColour, String playedQuality) {
        super(context);
        this.playedQuality = playedQuality == null ? "" : playedQuality;
        row = new LinearLayout(context);
        row.setPadding(0, NovaStyle.dp(context, 10f), 0, NovaStyle.dp(context, 4f));
        // The chips are already spoken as part of this TextView's content description, or by the
        // row itself while the TextView is hidden.
        row.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        parent.addView(row);
        setTextColor(textColour);
        setTextSize(12f * NovaStyle.scale(context));
        parent.addView(this);
    }

    @Override
    public void setText(CharSequence charSequence, BufferType bufferType) {
        final String value = charSequence == null ? "" : charSequence.toString();
        int separator = value.indexOf('\n');
        String chipLine = separator < 0 ? value : value.substring(0, separator);
        String synopsis = separator < 0 ? "" : value.substring(separator + 1);
        super.setText(synopsis, bufferType);
        // setText can run from TextView's constructor before row is assigned; in that case only
        // the synopsis is set.
        if (row == null) return;
        setVisibility(synopsis.trim().isEmpty() ? GONE : VISIBLE);

        // A LinkedHashSet keeps first-seen order and drops repeats, so the chip line "2021 · 4K"
        // with played quality "4K · 5.1" gives the chips 2021, 4K and 5.1.
        Set<String> chips = new LinkedHashSet<>();
        for (String part : chipLine.split("\\s+·\\s+"))
            if (!part.trim().isEmpty()) chips.add(part.trim());
        for (String part : playedQuality.split("\\s+·\\s+"))
            if (!part.trim().isEmpty()) chips.add(part.trim());
        row.removeAllViews();
        // With a synopsis, this view speaks the chips and then the synopsis; without one it is
        // GONE and the row speaks the chips instead.
        boolean notes = !synopsis.trim().isEmpty();
        for (String chip : chips) row.addView(chip(chip, chip.matches(QUALITY)));
        setContentDescription(String.join(", ", chips) + (notes ? ". " + synopsis : ""));
        row.setContentDescription(notes ? null : String.join(", ", chips));
        row.setImportantForAccessibility(notes ? IMPORTANT_FOR_ACCESSIBILITY_NO : IMPORTANT_FOR_ACCESSIBILITY_YES);
    }

    private TextView chip(String label, boolean quality) {
        Context context = getContext();
        // Every size is a multiple of one dp: 10 by 5 dp padding, 14 dp corners and 8 dp between
        // chips.
        int pixel = NovaStyle.dp(context, 1f);
        TextView chip = NovaStyle.text(context, label, 12, quality ? NovaStyle.GOLD : NovaStyle.LIGHT, quality);
        chip.setPadding(pixel * 10, pixel * 5, pixel * 10, pixel * 5);
        GradientDrawable shape = new GradientDrawable();
        shape.setCornerRadius(pixel * 14);
        shape.setColor(quality ? 0x1FD6B36A : 0x1FFFFFFF);
        shape.setStroke(pixel, quality ? NovaStyle.GOLD : 0x33FFFFFF);
        chip.setBackground(shape);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.rightMargin = pixel * 8;
        chip.setLayoutParams(params);
        return chip;
    }
}
