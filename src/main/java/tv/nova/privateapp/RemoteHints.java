/*
 * Shows a one-time hint as a non-touchable popup near the bottom of the activity's window, and
 * records in the activity's private preferences, per profile and hint id, that it was shown.
 * once() checks that flag, then defers building the popup to the decor view's message queue.
 * close() cancels the pending auto-dismiss and removes any current popup. It runs before each new
 * popup and again 3200 ms after one appears.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/** Shows each hint once per profile as a short popup at the bottom of the screen. */
final class RemoteHints {
    private final Activity activity;
    private final Handler ui = new Handler(Looper.getMainLooper());
    private PopupWindow window;

    RemoteHints(Activity activity) { this.activity = activity; }

    void close() {
        ui.removeCallbacksAndMessages(null);
        if (window != null) { window.dismiss(); window = null; }
    }

    void once(String profileId, String hintId, String message) {
        // An empty profile id neither shows nor records anything, so hints wait until a profile is
        // known.
        if (profileId.isEmpty()) return;
        SharedPreferences p = activity.getPreferences(Activity.MODE_PRIVATE);
        String key = "remote-hint:" + profileId + ":" + hintId;
        // The flag is written only once the popup is actually shown, so a hint dropped because the
        // window was detached or the activity was finishing is tried again on the next call.
        if (p.getBoolean(key, false)) return;
        View content = activity.getWindow().getDecorView();
        content.post(() -> {
            if (!content.isAttachedToWindow() || activity.isFinishing()) return;
            // Calling close() here also cancels the previous hint's timer, so a new hint replaces
            // the old one and gets its own full 3200 ms.
            close();
            TextView text = NovaStyle.text(activity, message, 12, NovaStyle.LIGHT, false);
            text.setPadding(NovaStyle.dp(activity, 18f), NovaStyle.dp(activity, 12f),
                    NovaStyle.dp(activity, 18f), NovaStyle.dp(activity, 12f));
            text.setBackground(NovaStyle.panel(activity, 0xEE000000, 0xFF7E663A, 10));
            window = new PopupWindow(text, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, false);
            window.setTouchable(false);
            window.setOutsideTouchable(false);
            window.setElevation(NovaStyle.dp(activity, 5f));
            window.showAtLocation(content, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0,
                    NovaStyle.dp(activity, 30f));
            p.edit().putBoolean(key, true).apply();
            ui.postDelayed(this::close, 3200);
        });
    }
}
