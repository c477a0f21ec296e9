/*
 * Builds a full-screen "up next" overlay on the given canvas, with artwork, title, an optional
 * description, a countdown ring and Play now / Cancel buttons that run the caller's runnables. The
 * constructor adds the card and fades it in unless reduced motion is on. If the player view sits
 * directly in the canvas, the constructor shrinks it to a top-right corner window, saving its
 * layout params and child index. The caller then drives the countdown by calling update with the
 * seconds left. close removes the card and puts the player back at its old size and draw position.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.function.BiConsumer;

import org.json.JSONObject;

/** Countdown card shown before the next title plays automatically. */
final class UpNextCard {
    /**
     * root is the host canvas the card is added to; card is the overlay itself.
     */
    private final FrameLayout root, card;
    private final PlayerView video;
    private final Ring ring;
    private final TextView when;
    private final int total;
    /**
     * Saved player layout params and child index from before the shrink; null and -1 mean the
     * player was not moved, and close reads them to restore it.
     */
    private ViewGroup.LayoutParams videoWas;
    private int videoIndex = -1;

    UpNextCard(Activity activity, FrameLayout canvas, PlayerView playerView, JSONObject item,
            int seconds, boolean reduced, BiConsumer<ImageView, JSONObject> image,
            Runnable play, Runnable cancel) {
        root = canvas;
        video = playerView;
        // Clamped to at least 1 so the ring's fraction never divides by zero; for example, seconds
        // 0 gives total 1.
        total = Math.max(1, seconds);
        // Density is rounded to a whole pixel multiple for every dp size below; density 1.5 rounds
        // to 2, so 56 * unit becomes 112 px rather than 84.
        int unit = Math.round(activity.getResources().getDisplayMetrics().density);
        card = new FrameLayout(activity);
        // The left-to-right fade from nearly opaque to partly see-through black keeps the text
        // column readable.
        card.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                new int[] { 0xF7000000, 0xE6000000, 0x99000000 }));
        // Clickable so touches on the card do not reach the views beneath it.
        card.setClickable(true);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(56 * unit, 48 * unit, 40 * unit, 44 * unit);
        body.setGravity(Gravity.BOTTOM);
        TextView label = NovaStyle.text(activity, "UP NEXT", 13, NovaStyle.GOLD, true);
        label.setLetterSpacing(.22f);
        body.addView(label);
        ImageView art = new ImageView(activity);
        art.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The banner is set before image.accept runs, so it stays unless the callback replaces it.
        art.setImageResource(R.drawable.nova_banner);
        // clipToOutline takes its shape from the rounded background mask, which gives the artwork
        // rounded corners.
        art.setClipToOutline(true);
        GradientDrawable mask = new GradientDrawable();
        mask.setCornerRadius(14 * unit);
        mask.setColor(0xFF000000);
        art.setBackground(mask);
        art.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams artParams = new LinearLayout.LayoutParams(360 * unit, 203 * unit);
        artParams.topMargin = 14 * unit;
        artParams.bottomMargin = 16 * unit;
        body.addView(art, artParams);
        image.accept(art, item);
        TextView title = NovaStyle.text(activity, item.optString("title"), 44, NovaStyle.LIGHT, false);
        NovaStyle.display(title);
        title.setMaxLines(2);
        title.setEllipsize(TextUtils.TruncateAt.END);
        body.addView(title);
        // Prefers "description", then "plot"; if both are missing or blank, no description view is
        // added.
        String plot = item.optString("description", item.optString("plot"));
        if (!plot.trim().isEmpty()) {
            TextView description = NovaStyle.text(activity, plot, 15, NovaStyle.MUTED, false);
            description.setMaxLines(3);
            description.setEllipsize(TextUtils.TruncateAt.END);
            description.setMaxWidth(620 * unit);
            description.setPadding(0, 8 * unit, 0, 0);
            body.addView(description);
        }
        LinearLayout actionRow = new LinearLayout(activity);
        actionRow.setGravity(Gravity.CENTER_VERTICAL);
        actionRow.setPadding(0, 20 * unit, 0, 0);
        ring = new Ring(activity, seconds);
        actionRow.addView(ring, new LinearLayout.LayoutParams(56 * unit, 56 * unit));
        Button playNow = button(activity, "▶  Play now", true, reduced, play);
        Button cancelButton = button(activity, "Cancel", false, reduced, cancel);
        // -2 is WRAP_CONTENT and -1 is MATCH_PARENT, here and in the params below.
        LinearLayout.LayoutParams playParams = new LinearLayout.LayoutParams(-2, 48 * unit);
        playParams.leftMargin = 14 * unit;
        actionRow.addView(playNow, playParams);
        LinearLayout.LayoutParams cancelParams = new LinearLayout.LayoutParams(-2, 48 * unit);
        cancelParams.leftMargin = 10 * unit;
        actionRow.addView(cancelButton, cancelParams);
        body.addView(actionRow);
        when = NovaStyle.text(activity, "", 13, NovaStyle.MUTED, false);
        when.setPadding(0, 10 * unit, 0, 0);
        body.addView(when);
        card.addView(body, new FrameLayout.LayoutParams(-2, -1, Gravity.LEFT));
        canvas.addView(card, new FrameLayout.LayoutParams(-1, -1));
        // With reduced motion the card appears fully opaque at once instead of fading in over 350
        // ms.
        card.setAlpha(reduced ? 1 : 0);
        if (!reduced) card.animate().alpha(1).setDuration(350).start();

        // Keep the running video visible together with the controls.
        if (video != null && video.getParent() == root) {
            videoWas = video.getLayoutParams();
            videoIndex = root.indexOfChild(video);
            // The window is 34% of the canvas width at 16:9. A 1920 px canvas gives 653 x 367 px
            // (5877 / 16 truncates to 367). Before layout the width is 0, so 420 x 236 dp is used
            // instead.
            int width = Math.round(root.getWidth() * .34f);
            FrameLayout.LayoutParams small = new FrameLayout.LayoutParams(width > 0 ? width : 420 * unit,
                    width > 0 ? width * 9 / 16 : 236 * unit, Gravity.TOP | Gravity.RIGHT);
            small.setMargins(0, 36 * unit, 40 * unit, 0);
            video.setLayoutParams(small);
            // bringToFront moves the player above the card and so changes its child index, which
            // is why videoIndex is saved first.
            video.bringToFront();
        }
        // Focus starts on Play now, so a remote's select key plays at once.
        playNow.requestFocus();
        card.announceForAccessibility("Up next: " + item.optString("title"));
        // The first update fills the ring and the "Playing in" line before the first tick.
        update(seconds);
    }

    private static Button button(Context context, String text, boolean primary,
                                 boolean reduced, Runnable action) {
        Button button = new NovaStyle.AccentButton(context);
        button.setText(text);
        NovaStyle.button(button, primary, reduced);
        button.setOnClickListener(v -> action.run());
        return button;
    }

    /**
     * Called by the countdown owner on each tick; negative values show as 0 both here and in the
     * ring.
     */
    void update(int remaining) {
        ring.set(remaining, total);
        when.setText("Playing in " + Math.max(0, remaining) + " s · Back to cancel");
    }

    /**
     * The card is removed from whatever parent holds it, so this works even if the card is no
     * longer in the canvas.
     */
    void close() {
        ViewGroup parent = (ViewGroup) card.getParent();
        if (parent != null) parent.removeView(card);
        // The player is not restored if it has since left the canvas or was already restored,
        // which is when videoWas is null.
        if (video != null && videoWas != null && video.getParent() == root) {
            if (videoIndex >= 0 && root.indexOfChild(video) != videoIndex) {
                // Restore the original draw order as well as the size.
                root.removeView(video);
                // The index is capped at the child count because the card and other children may
                // have gone; addView rejects an index past the end.
                root.addView(video, Math.min(videoIndex, root.getChildCount()), videoWas);
            } else {
                video.setLayoutParams(videoWas);
            }
        }
        // Clearing videoWas makes a second close leave the player alone.
        videoWas = null;
    }

    /**
     * Draws a faint full circle, then a gold arc that starts at twelve o'clock and sweeps
     * clockwise in proportion to left / total, and puts the remaining number in the centre.
     */
    private static final class Ring extends View {
        private final Paint track = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint arc = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint digits = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF box = new RectF();
        private int left, total;

        Ring(Context context, int seconds) {
            super(context);
            float density = context.getResources().getDisplayMetrics().density;
            track.setStyle(Paint.Style.STROKE);
            track.setStrokeWidth(4 * density);
            track.setColor(0x33FFFFFF);
            arc.setStyle(Paint.Style.STROKE);
            arc.setStrokeWidth(4 * density);
            arc.setColor(NovaStyle.GOLD);
            arc.setStrokeCap(Paint.Cap.ROUND);
            digits.setColor(NovaStyle.LIGHT);
            digits.setTextAlign(Paint.Align.CENTER);
            digits.setTextSize(18 * density);
            digits.setTypeface(NovaStyle.display(context));
            // left is stored unclamped here; the constructor's first update call clamps it
            // straight away through set.
            left = seconds; total = Math.max(1, seconds);
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        }
        void set(int remaining, int full) { left = Math.max(0, remaining); total = Math.max(1, full); invalidate(); }
        @Override protected void onDraw(Canvas canvas) {
            // The box is inset by the stroke width so the centred stroke is not clipped at the
            // view's edges.
            float inset = track.getStrokeWidth();
            box.set(inset, inset, getWidth() - inset, getHeight() - inset);
            canvas.drawOval(box, track);
            // 7 seconds left of 10 sweeps 360 * 7 / 10 = 252 degrees.
            canvas.drawArc(box, -90f, 360f * left / total, false, arc);
            // Subtracting the average of descent (positive) and ascent (negative) from the centre
            // moves the baseline so the digits sit visually centred.
            canvas.drawText(String.valueOf(left), getWidth() / 2f,
                    getHeight() / 2f - (digits.descent() + digits.ascent()) / 2f, digits);
        }
    }
}
