/*
 * Shows a small watch-party badge in the bottom-right corner of the player's root layout, naming
 * the viewer's role. update() sets its text from the session and shows it only while a session
 * exists and playback is visible.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.json.JSONObject;

final class PlaybackBadge {
    final TextView label;

    PlaybackBadge(Activity activity, FrameLayout root) {
        label = NovaStyle.text(activity, "", 11, NovaStyle.LIGHT, false);
        label.setPadding(NovaStyle.dp(activity, 12f), NovaStyle.dp(activity, 7f), NovaStyle.dp(activity, 12f), NovaStyle.dp(activity, 7f));
        label.setBackground(NovaStyle.panel(activity, 0xCC000000, 0x667E663A, 20));
        // Not focusable, so remote navigation passes over it.
        label.setFocusable(false);
        label.setVisibility(View.GONE);
        FrameLayout.LayoutParams placement = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.RIGHT | Gravity.BOTTOM);
        // Sits 24 dp from the right edge and 95 dp above the bottom.
        placement.setMargins(0, 0, NovaStyle.dp(activity, 24f), NovaStyle.dp(activity, 95f));
        root.addView(label, placement);
    }

    static String title(JSONObject session) {
        if (session == null) return "";
        // The lobby flag wins over host; any other session counts as following.
        if (session.optBoolean("lobby")) return "WATCH PARTY  ·  LOBBY";
        if (session.optBoolean("host")) return "WATCH PARTY  ·  HOST";
        return "WATCH PARTY  ·  FOLLOWING HOST";
    }

    void update(JSONObject session, boolean playbackVisible) {
        label.setText(title(session));
        label.setVisibility(session != null && playbackVisible ? View.VISIBLE : View.GONE);
    }
}
