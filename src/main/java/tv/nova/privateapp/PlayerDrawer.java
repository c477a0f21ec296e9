/*
 * Shows content in a Dialog whose window is moved to the right edge at full height, without
 * dimming behind it, and runs closed on every dismissal. The window is adjusted only after show(),
 * once the dialog has a window.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * A programmatic right-side sheet: transient, focus-fenced and without a dim
 * behind it.
 */
final class PlayerDrawer {
  static Dialog show(Activity activity, View content, Runnable closed) {
    Dialog dialog = new Dialog(activity);
    dialog.setContentView(content);
    // Fires for any dismissal, back key or dismiss() alike, so the caller's cleanup always runs.
    dialog.setOnDismissListener(ignored -> closed.run());
    dialog.show();
    DialogPolish.apply(dialog, content, activity.getCurrentFocus());
    Window sheet = dialog.getWindow();
    sheet.setBackgroundDrawableResource(android.R.color.transparent);
    sheet.setGravity(Gravity.RIGHT);
    // Width is the smaller of NovaStyle.dp(activity, 520) and a fraction of the screen: 94 % below
    // 600 dp, otherwise 46 %. For example, 1920 px at 960 dp gives 883 px unless the cap is
    // smaller.
    int width = Math.min(
        NovaStyle.dp(activity, 520.0F),
        (int) (activity.getResources().getDisplayMetrics().widthPixels
            * (activity.getResources().getConfiguration().screenWidthDp < 600 ? 0.94 : 0.46)));
    sheet.setLayout(width, WindowManager.LayoutParams.MATCH_PARENT);
    sheet.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    // Keeps the soft keyboard hidden while the sheet is open.
    sheet.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    return dialog;
  }
}
