/*
 * A non-focusable row with an indeterminate horizontal bar and a label, hidden until start; the
 * caller adds view to its layout. start shows the row with a message, failed hides only the bar
 * and shows fixed failure text, and complete hides the whole row.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Small, non-focusable status used while the app continues to show loaded data. */
final class RefreshIndicator {
    final LinearLayout view; final ProgressBar bar; final TextView label;
    RefreshIndicator(Context context) { view=new LinearLayout(context); view.setGravity(Gravity.CENTER_VERTICAL); view.setPadding(NovaStyle.dp(context,24),NovaStyle.dp(context,4),NovaStyle.dp(context,24),NovaStyle.dp(context,4)); bar=new ProgressBar(context,null,android.R.attr.progressBarStyleHorizontal); bar.setIndeterminate(true); bar.setIndeterminateTintList(ColorStateList.valueOf(NovaStyle.GOLD)); view.addView(bar,new LinearLayout.LayoutParams(NovaStyle.dp(context,48),NovaStyle.dp(context,3))); label=NovaStyle.text(context,"",11,NovaStyle.MUTED,false); label.setPadding(NovaStyle.dp(context,10),0,0,0); view.addView(label); view.setVisibility(View.GONE); view.setFocusable(false); }
    /**
     * Re-shows the bar, so calling start after failed restores the progress display.
     */
    void start(String message) { label.setText(message); bar.setVisibility(View.VISIBLE); view.setVisibility(View.VISIBLE); }
    /**
     * The row stays visible with the failure text until complete or start is called.
     */
    void failed() { bar.setVisibility(View.GONE); label.setText("Couldn’t refresh · your loaded titles remain available"); view.setVisibility(View.VISIBLE); }
    void complete() { view.setVisibility(View.GONE); }
}
