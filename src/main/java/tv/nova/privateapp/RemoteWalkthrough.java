/*
 * Runs a five-page dialog guide to the remote, where each page pairs a drawn remote diagram with
 * the title and description at index step of two parallel arrays. show() builds the dialog shell
 * and its buttons once, and render() refills the content area for the current step. Previous and
 * Next change step and re-render; Next on the last page and Skip guide dismiss the dialog.
 * Dismissal runs the done callback at most once, and pause() dismisses without running it. key()
 * builds a preference key from a profile id and a version.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

final class RemoteWalkthrough {
    /**
     * titles and descriptions must stay the same length, since render() indexes both by step and
     * titles.length alone sets the page count and the last-page check.
     */
    final String[] titles = {
            "Make yourself at home",
            "Hold OK for a quick peek",
            "Choose your channel order",
            "Back takes one step",
            "Your picture, your controls"
    };
    final String[] descriptions = {
            "Use the arrows to move through rows and posters. Press OK to open the selected title. The sidebar expands when you move into it.",
            "Hold OK on a poster for its synopsis, runtime and Play action. Choose More actions for My List. Automatic preview delay is adjustable in Accessibility.",
            "Save live channels to My List, then open My channel order to pin and arrange favourites. The guide’s favourites use your saved order.",
            "Back closes the current drawer first and returns to its button or poster. In the player it hides controls before leaving playback. Hold Back from browsing to go Home.",
            "Press OK to reveal player controls. Audio & subtitles, the guide and episode drawer keep the picture running. You can replay this guide in Devices & support."
    };
    final Activity activity;
    final Runnable done;
    Dialog dialog;
    LinearLayout content;
    TextView page;
    Button previous;
    Button next;
    /**
     * Current page index, from 0 to titles.length - 1; show() does not reset it.
     */
    int step;
    boolean closed;
    boolean silent;

    /**
     * For example, profile "p1" and version "2" give "remote-walkthrough:v1:p1:2".
     */
    static String key(String profileId, String version) {
        return "remote-walkthrough:v1:" + profileId + ":" + version;
    }

    RemoteWalkthrough(Activity activity, Runnable done) { this.activity = activity; this.done = done; }

    Button button(String label, Runnable action) {
        Button b = new NovaStyle.AccentButton(activity); b.setText(label);
        NovaStyle.button(b, false, false); b.setOnClickListener(v -> action.run()); return b;
    }
    int dp(int dp) { return NovaStyle.dp(activity, dp); }

    void show() {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(26), dp(22), dp(26), dp(20));
        root.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF73603B, 14));
        page = NovaStyle.text(activity, "", 11, NovaStyle.GOLD, true); root.addView(page);
        content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL);
        root.addView(content);
        android.widget.LinearLayout actions = new LinearLayout(activity);
        // The guard keeps step from going below 0 even though render() also disables this button
        // on the first page.
        previous = button("Previous", () -> { if (step > 0) { step--; render(); } });
        next = button("Next", () -> {
            // On the last page Next dismisses instead of advancing, so step never passes
            // titles.length - 1.
            if (step == titles.length - 1) { dialog.dismiss(); }
            else { step++; render(); }
        });
        actions.addView(previous); actions.addView(next);
        actions.addView(button("Skip guide", () -> dialog.dismiss()));
        root.addView(actions);
        dialog = new Dialog(activity); dialog.setContentView(root);
        // Every way out, including Next, Skip, pause() or a system dismissal, reaches this
        // listener. closed lets done run at most once, and silent, set by pause(), suppresses it.
        dialog.setOnDismissListener(d -> { if (!closed) { closed = true; if (!silent) done.run(); } });
        dialog.show(); DialogPolish.apply(dialog, root, activity.getCurrentFocus());
        // The width is the smaller of 780 dp and the screen width minus 32 dp; at density 2 on a
        // 1920 px screen that is min(1560, 1856) = 1560 px.
        dialog.getWindow().setLayout(Math.min(dp(780), activity.getResources().getDisplayMetrics().widthPixels - dp(32)),
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // render() needs previous and next to exist, because it enables, relabels and focuses
        // them.
        render();
    }

    void render() {
        page.setText("NOVA REMOTE · " + (step + 1) + " / " + titles.length);
        content.removeAllViews();
        android.widget.LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        // A new Diagram is built for each page because its step is fixed at construction.
        row.addView(new Diagram(activity, step), new LinearLayout.LayoutParams(dp(110), dp(170)));
        LinearLayout copy = new LinearLayout(activity); copy.setOrientation(LinearLayout.VERTICAL);
        copy.setPadding(dp(18), 0, 0, 0);
        copy.addView(NovaStyle.text(activity, titles[step], 24, NovaStyle.LIGHT, true));
        TextView body = NovaStyle.text(activity, descriptions[step], 16, NovaStyle.MUTED, false);
        body.setPadding(0, dp(12), 0, dp(20)); copy.addView(body);
        // Zero width with weight 1 lets the text column take the space left beside the 110 dp
        // diagram.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        content.addView(row); previous.setEnabled(step > 0);
        next.setText(step == titles.length - 1 ? "Start browsing" : "Next");
        // Focus returns to Next on each page so repeated OK presses walk forward.
        next.requestFocus();
    }

    /**
     * silent is set before dismiss so the listener sees it. closed then stays true, so a later
     * show() on this instance never runs done.
     */
    void pause() { silent = true; if (dialog != null) dialog.dismiss(); }

    static final class Diagram extends View {
        final int step; final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        Diagram(Context context, int step) {
            super(context); this.step = step; setContentDescription("Remote arrow keys, OK and Back");
            setFocusable(false);
        }
        @Override protected void onDraw(Canvas c) {
            // All geometry scales with the view; a 220 × 340 px view gives cx 110, cy 136 and r
            // 48.4.
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h * 0.40f, r = w * 0.22f;
            paint.setStyle(Paint.Style.FILL); paint.setColor(0xFF000000);
            c.drawRoundRect(w * 0.18f, 4, w * 0.82f, h - 4, 26, 26, paint);
            paint.setColor(NovaStyle.GOLD); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f);
            c.drawCircle(cx, cy, r, paint); paint.setStyle(Paint.Style.FILL);
            paint.setTextAlign(Paint.Align.CENTER); paint.setTextSize(w * 0.12f);
            // Page index 1, the hold-OK page, labels the centre key HOLD instead of OK.
            c.drawText(step == 1 ? "HOLD" : "OK", cx, cy + w * 0.04f, paint);
            c.drawText("▲", cx, cy - r - w * 0.05f, paint);
            c.drawText("▼", cx, cy + r + w * 0.14f, paint);
            c.drawText("‹", cx - r - w * 0.10f, cy + w * 0.04f, paint);
            c.drawText("›", cx + r + w * 0.10f, cy + w * 0.04f, paint);
            paint.setTextSize(w * 0.10f); c.drawText("BACK", cx, h * 0.73f, paint);
        }
    }
}
