/*
 * Keeps two non-interactive views on the activity's decor view: a warm dimming layer and a small
 * clock at the top end. start adds them once and schedules tick, which repositions the clock
 * within the host's safe insets, updates its text and visibility, and then reposts itself every 15
 * seconds. refresh re-runs tick at once, and stop cancels the schedule. All of this runs on the
 * main looper, and every decision is read from Host on each tick.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

/** Passive browse-mode overlays that must never take focus or intercept keys. */
final class ScreenOverlays {
    interface Host {
        boolean playbackActive(); boolean controlsVisible(); boolean clockEnabled();
        String eveningDim(); int safeTop(); int safeEnd();
    }

    private final Activity activity;
    private final Host host;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = this::tick;
    /**
     * Created once on the first start and kept across stop and later starts, so a restart does not
     * add duplicate views.
     */
    private View dim; private TextView clock; private boolean started;

    ScreenOverlays(Activity activity, Host host) { this.activity = activity; this.host = host; }

    void start() {
        if (started) return; started = true;
        ViewGroup root = (ViewGroup) activity.getWindow().getDecorView();
        if (dim == null) {
            dim = new View(activity); dim.setBackgroundColor(Color.argb(70, 40, 22, 0)); passive(dim);
            root.addView(dim, new FrameLayout.LayoutParams(-1, -1));
        }
        if (clock == null) {
            clock = NovaStyle.text(activity, "", 12, NovaStyle.MUTED, false);
            // The horizontal padding is twice the vertical padding, 16 dp by 8 dp, on a
            // transparent background.
            int pad = NovaStyle.dp(activity, 8f); clock.setPadding(pad*2, pad, pad*2, pad); clock.setBackgroundColor(0); passive(clock);
            root.addView(clock, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.END));
        }
        // Posting runs the first tick after start returns, not inside this call.
        handler.post(tick);
    }
    void stop() { started = false; handler.removeCallbacks(tick); }
    /**
     * Removing the pending tick first keeps exactly one tick chain running.
     */
    void refresh() { if (started) { handler.removeCallbacks(tick); handler.post(tick); } }

    /**
     * Makes a view unable to take focus, clicks or accessibility attention. It starts GONE until
     * tick decides otherwise.
     */
    private static void passive(View view) {
        view.setFocusable(false); view.setClickable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        view.setVisibility(View.GONE);
    }

    private void tick() {
        if (!started) return;
        boolean playing = host.playbackActive();
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) clock.getLayoutParams();
        int top = NovaStyle.dp(activity, 18f) + host.safeTop(); int end = NovaStyle.dp(activity, 24f) + host.safeEnd();
        // Layout params are reapplied only when the computed margins differ, which avoids a layout
        // pass every 15 seconds.
        if (params.topMargin != top || params.getMarginEnd() != end) {
            params.topMargin = top; params.setMarginEnd(end); clock.setLayoutParams(params);
        }
        clock.setText(DateFormat.getTimeFormat(activity).format(new Date()));
        // A view tagged "nova-member-header" marks the profile selector, where the clock is
        // hidden. The lookup is skipped during playback.
        boolean profileSelector = !playing && activity.getWindow().getDecorView().findViewWithTag("nova-member-header") != null;
        // During playback the clock shows only while the player controls are visible.
        clock.setVisibility(host.clockEnabled() && !profileSelector && (!playing || host.controlsVisible()) ? View.VISIBLE : View.GONE);
        dim.setVisibility(!playing && dimNow(host.eveningDim(), Calendar.getInstance()) ? View.VISIBLE : View.GONE);
        // Bringing the clock to the front keeps it above views added after it, such as the dim
        // layer.
        clock.bringToFront(); handler.postDelayed(tick, 15_000);
    }

    /**
     * Dims from the start time "HH:MM" until 06:00, that is minute 360. "22:30" gives start 1350,
     * so 23:00 (1380) and 05:59 (359) dim, but 06:00 does not. "02:00" gives 120, which is below
     * 360, so only 02:00 to 05:59 dims. A null or malformed value never dims.
     */
    static boolean dimNow(String value, Calendar calendar) {
        if (!("" + value).matches("\\d{2}:\\d{2}")) return false;
        int start = Integer.parseInt(value.substring(0, 2))*60 + Integer.parseInt(value.substring(3));
        int now = calendar.get(Calendar.HOUR_OF_DAY)*60 + calendar.get(Calendar.MINUTE);
        return start < 360 ? now >= start && now < 360 : now >= start || now < 360;
    }
}
