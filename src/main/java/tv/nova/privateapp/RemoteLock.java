/*
 * Blocks remote input while locked and lets only volume, mute and play/pause keys through. Holding
 * OK (centre, Enter or numpad Enter) for HOLD_MS unlocks it. The activity calls lock() with its
 * root layout and routes each key event through handle(), whose result says whether to swallow the
 * event. A badge TextView added to that root explains the lock. Each show() re-arms a 3500 ms
 * timer that hides the badge, and unlock() detaches it.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

final class RemoteLock {
    /**
     * Minimum hold time for unlock, matching the "3 seconds" in the badge text.
     */
    static final long HOLD_MS = 3000;

    private final Activity activity;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Kept as one Runnable instance so removeCallbacks can cancel exactly the pending hide.
     */
    private final Runnable hide = this::hideBadge;
    private TextView badge;
    private boolean locked;

    RemoteLock(Activity activity) { this.activity = activity; }

    boolean locked() { return locked; }

    void lock(ViewGroup root) {
        locked = true;
        show(root, "🔒  Remote locked · hold OK for 3 seconds to unlock");
    }

    void unlock() {
        locked = false;
        hideBadge();
        handler.removeCallbacks(hide);
        if (badge != null) {
            ViewGroup parent = (ViewGroup) badge.getParent();
            if (parent != null) parent.removeView(badge);
            badge = null;
        }
    }

    /** Returns true when the event is handled and must not reach the app. */
    boolean handle(KeyEvent event, ViewGroup root) {
        if (!locked) return false;
        int key = event.getKeyCode();
        if (key == KeyEvent.KEYCODE_VOLUME_UP || key == KeyEvent.KEYCODE_VOLUME_DOWN
                || key == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE || key == KeyEvent.KEYCODE_VOLUME_MUTE
                || key == KeyEvent.KEYCODE_MEDIA_PLAY || key == KeyEvent.KEYCODE_MEDIA_PAUSE) {
            // Volume and media keys return false so they still reach the app while the remote is
            // locked.
            return false;
        }
        boolean ok = key == KeyEvent.KEYCODE_DPAD_CENTER || key == KeyEvent.KEYCODE_ENTER
                || key == KeyEvent.KEYCODE_NUMPAD_ENTER;
        // Repeated ACTION_DOWN events keep the original down time. A repeat at eventTime 5200 with
        // downTime 2100 gives 3100 ms and unlocks, while an earlier repeat is swallowed without
        // touching the badge.
        if (ok && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() > 0
                && event.getEventTime() - event.getDownTime() >= HOLD_MS) {
            unlock();
            Toast.makeText(activity, "Remote unlocked", Toast.LENGTH_SHORT).show();
            return true;
        }
        // Only the first down of a press updates the badge, so holding OK shows "Keep holding"
        // once instead of re-announcing on every repeat; key-up events are swallowed silently.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            show(root, ok ? "Keep holding OK to unlock…" : "🔒  Remote locked · hold OK for 3 seconds to unlock");
        }
        return true;
    }

    private void show(ViewGroup root, String message) {
        if (root == null) return;
        // The badge is rebuilt when none exists or when the root has changed, and it is detached
        // from any old parent first so it is never attached twice.
        if (badge == null || badge.getParent() != root) {
            if (badge != null && badge.getParent() != null)
                ((ViewGroup) badge.getParent()).removeView(badge);
            badge = NovaStyle.text(activity, "", 15, NovaStyle.LIGHT, true);
            int pad = NovaStyle.dp(activity, 12f);
            badge.setPadding(pad * 2, pad, pad * 2, pad);
            badge.setBackground(NovaStyle.panel(activity, 0xE6000000, NovaStyle.GOLD, 24));
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                    Gravity.TOP | Gravity.CENTER_HORIZONTAL);
            params.topMargin = NovaStyle.dp(activity, 28f);
            root.addView(badge, params);
        }
        badge.setText(message);
        badge.setVisibility(View.VISIBLE);
        badge.bringToFront();
        badge.announceForAccessibility(message);
        handler.removeCallbacks(hide);
        handler.postDelayed(hide, 3500);
    }

    private void hideBadge() {
        if (badge != null) badge.setVisibility(View.GONE);
    }
}
