/*
 * Shows a small, non-focusable pill with an optional spinner and a status line at the top right of
 * a given FrameLayout while playback reconnects. buffering schedules the pill to appear after 450
 * ms, so short stalls never show it. recovering shows it at once, and ready hides it and cancels
 * any pending reveal. close cancels all pending work and removes the pill, after which buffering
 * and recovering do nothing.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Small, delayed status pill shown while playback reconnects. */
final class RecoveryBadge {
    final ViewGroup root; final LinearLayout pill; final TextView label; final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * The closed flag is also checked when the delayed reveal runs.
     */
    boolean closed; final Runnable reveal = this::showIfOpen;
    RecoveryBadge(Context context, FrameLayout root, int insetLeft, int insetTop) {
        this.root = root; pill = new LinearLayout(context); pill.setGravity(Gravity.CENTER_VERTICAL);
        pill.setPadding(NovaStyle.dp(context,14),NovaStyle.dp(context,9),NovaStyle.dp(context,14),NovaStyle.dp(context,9));
        pill.setBackground(NovaStyle.panel(context,0xe6000000,0xff66532f,20)); pill.setFocusable(false); pill.setClickable(false);
        ProgressBar spinner=new ProgressBar(context); spinner.setIndeterminateTintList(ColorStateList.valueOf(NovaStyle.GOLD));
        // The spinner is added only when NovaStyle.reduced returns false; otherwise the pill shows
        // just the label.
        if(!NovaStyle.reduced(context)) pill.addView(spinner,new LinearLayout.LayoutParams(NovaStyle.dp(context,18),NovaStyle.dp(context,18)));
        label=NovaStyle.text(context,"Connecting…",12,NovaStyle.LIGHT,false); label.setPadding(NovaStyle.dp(context,9),0,0,0); label.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE); pill.addView(label);
        // insetLeft is added to both the left and the right margin. With TOP|RIGHT gravity, the
        // right margin sets the horizontal position.
        FrameLayout.LayoutParams p=new FrameLayout.LayoutParams(-2,-2,Gravity.TOP|Gravity.RIGHT); p.setMargins(NovaStyle.dp(context,18)+insetLeft,NovaStyle.dp(context,82)+insetTop,NovaStyle.dp(context,18)+insetLeft,0);
        root.addView(pill,p); pill.setVisibility(View.GONE);
    }
    void showIfOpen(){ if(!closed) pill.setVisibility(View.VISIBLE); }
    /**
     * Returns early while already visible, so the text is not changed mid-display. Removing the
     * callback first means repeated calls restart the 450 ms delay instead of stacking reveals.
     */
    void buffering(){ if(closed||pill.getVisibility()==View.VISIBLE)return; label.setText("Reconnecting…"); ui.removeCallbacks(reveal); ui.postDelayed(reveal,450); }
    /**
     * Cancels the pending delayed reveal because the pill is being shown immediately.
     */
    void recovering(){ if(closed)return; ui.removeCallbacks(reveal); label.setText("Restoring playback…"); pill.setVisibility(View.VISIBLE); }
    void ready(){ ui.removeCallbacks(reveal); pill.setVisibility(View.GONE); }
    /**
     * removeCallbacksAndMessages(null) clears everything queued on this handler, not just the
     * reveal.
     */
    void close(){ closed=true; ui.removeCallbacksAndMessages(null); root.removeView(pill); }
}
