/*
 * Shows artwork with a crossfade: before each image change, snapshot copies the outgoing drawable
 * and its transform into the ghost view, the new image is set, and fade animates the ghost to
 * transparent and then clears it. Title card placeholders that arrive over loaded artwork are held
 * back 600 ms, so a real image that follows quickly replaces the artwork without a flash. Bitmaps
 * are also sampled by averageColour, and the tint goes to the colour callback. In reduced mode
 * there is no snapshot, fade or delay.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import java.util.function.IntConsumer;

final class CrossfadeImage extends StableArtwork {
    private final boolean reduced;
    private final IntConsumer colour;
    final ImageView ghost;
    private boolean featureFraming;
    private Drawable pendingPlaceholder;
    private boolean swapping;
    /**
     * Posted by setImageDrawable after the delay; it takes and clears the held placeholder, so a
     * post whose placeholder was already cancelled does nothing.
     */
    private final Runnable showPlaceholder = () -> {
        Drawable incoming = pendingPlaceholder;
        pendingPlaceholder = null;
        if (incoming != null) {
            snapshot();
            super.setImageDrawable(incoming);
            fade();
        }
    };

    /**
     * Once set, setImageBitmap picks the scale type from each bitmap's shape; nothing in this
     * class turns it off.
     */
    void featureFraming() { featureFraming = true; }

    /**
     * Calls super so the ghost keeps its own scale type; snapshot copies the current one onto the
     * ghost before the next swap.
     */
    void cinematicFraming(boolean largeViewport) {
        super.setScaleType(largeViewport ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
    }

    CrossfadeImage(Context context, boolean reduced, IntConsumer colour) {
        super(context);
        this.reduced = reduced;
        this.colour = colour;
        // The ghost starts transparent and is kept out of focus and accessibility; this class
        // never adds it to a layout itself, it only exposes the field.
        ghost = new StableArtwork(context);
        ghost.setAlpha(0f);
        ghost.setFocusable(false);
        ghost.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    }

    private void cancelPlaceholder() {
        removeCallbacks(showPlaceholder);
        pendingPlaceholder = null;
    }

    @Override
    public void setScaleType(ScaleType type) {
        super.setScaleType(type);
        // ghost is still null while the superclass constructor runs, so calls made from there
        // reach only the superclass.
        if (ghost != null) ghost.setScaleType(type);
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        // A pending placeholder is dropped so it cannot replace this bitmap 600 ms later.
        cancelPlaceholder();
        snapshot();
        // Portrait bitmaps are fitted whole and others fill the view by cropping: a 300×450 poster
        // gets FIT_CENTER, a 1280×720 still gets CENTER_CROP. Calling super leaves the
        // just-snapshotted ghost on the old scale type.
        if (featureFraming && bitmap != null) super.setScaleType(bitmap.getWidth() < bitmap.getHeight()
                ? ScaleType.FIT_CENTER : ScaleType.CENTER_CROP);
        // ImageView.setImageBitmap goes through setImageDrawable; the flag makes the override pass
        // straight through, so the snapshot and fade run once, here.
        swapping = true;
        try { super.setImageBitmap(bitmap); } finally { swapping = false; }
        fade();
        if (bitmap != null && colour != null) colour.accept(averageColour(bitmap));
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        // Calls made during setImageBitmap, or before the constructor assigns ghost, get plain
        // ImageView behaviour.
        if (swapping || ghost == null) {
            super.setImageDrawable(drawable);
            return;
        }
        // While loaded artwork is shown, a title card placeholder is held back
        // for a short delay instead of replacing the image at once.
        if (!reduced && drawable instanceof CataloguePresentation.TitleCard
                && getDrawable() instanceof BitmapDrawable) {
            cancelPlaceholder();
            pendingPlaceholder = drawable;
            postDelayed(showPlaceholder, 600);
            return;
        }
        cancelPlaceholder();
        // Setting the drawable already shown skips the snapshot, so the image does not crossfade
        // into itself.
        if (drawable == getDrawable()) {
            super.setImageDrawable(drawable);
            return;
        }
        snapshot();
        super.setImageDrawable(drawable);
        fade();
        // Only bitmap drawables are sampled; any other drawable, such as a title card, leaves the
        // last tint in place.
        if (drawable instanceof BitmapDrawable bitmapDrawable && colour != null
                && bitmapDrawable.getBitmap() != null) {
            colour.accept(averageColour(bitmapDrawable.getBitmap()));
        }
    }

    private void snapshot() {
        if (ghost == null || reduced) return;
        Drawable previous = getDrawable();
        if (previous == null) return;
        Drawable duplicate = null;
        // A new BitmapDrawable over the same bitmap, or a new drawable from the constant state,
        // gives the ghost its own bounds and alpha instead of sharing the live drawable; a
        // drawable with neither gets no crossfade.
        if (previous instanceof BitmapDrawable source && source.getBitmap() != null)
            duplicate = new BitmapDrawable(getResources(), source.getBitmap());
        else if (previous.getConstantState() != null)
            duplicate = previous.getConstantState().newDrawable(getResources());
        if (duplicate == null) return;
        // Cancelling first stops an earlier fade whose end action would otherwise clear this new
        // snapshot.
        ghost.animate().cancel();
        ghost.setScaleType(getScaleType());
        ghost.setImageDrawable(duplicate);
        // Copying pivot, scale, translation and alpha lines the ghost up with the view's current
        // look.
        ghost.setPivotX(getPivotX());
        ghost.setPivotY(getPivotY());
        ghost.setScaleX(getScaleX());
        ghost.setScaleY(getScaleY());
        ghost.setTranslationX(getTranslationX());
        ghost.setTranslationY(getTranslationY());
        ghost.setAlpha(getAlpha());
    }

    private void fade() {
        // A ghost alpha of zero means no snapshot is showing, either after a finished fade or
        // because the view itself was transparent, so there is nothing to fade.
        if (ghost == null || reduced || ghost.getAlpha() == 0f) return;
        ghost.animate().alpha(0f).setDuration(160)
                .withEndAction(() -> ghost.setImageDrawable(null)).start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Detaching drops the pending placeholder, stops both views' animations and empties the
        // ghost, so nothing keeps running for a view that is off screen.
        cancelPlaceholder();
        animate().cancel();
        ghost.animate().cancel();
        ghost.setImageDrawable(null);
        ghost.setAlpha(0f);
        super.onDetachedFromWindow();
    }

    /** Sample an artwork bitmap down to a 12x12 grid and average the vivid pixels. */
    static int averageColour(Bitmap source) {
        try {
            // A 12×12 copy gives 144 samples; createScaledBitmap can return the source itself,
            // which is why only a distinct copy is recycled.
            Bitmap small = Bitmap.createScaledBitmap(source, 12, 12, true);
            long red = 0, green = 0, blue = 0, count = 0;
            float[] hsv = new float[3];
            for (int y = 0; y < 12; y++) for (int x = 0; x < 12; x++) {
                int pixel = small.getPixel(x, y);
                Color.colorToHSV(pixel, hsv);
                // Ignore near-black and washed-out pixels so the tint stays vivid.
                if (hsv[2] < 0.18f || hsv[1] < 0.12f && hsv[2] > 0.85f) continue;
                red += Color.red(pixel); green += Color.green(pixel); blue += Color.blue(pixel);
                count++;
            }
            if (small != source) small.recycle();
            // If no pixel was kept, or any runtime exception occurs below, the gold default is
            // returned.
            if (count == 0) return NovaStyle.GOLD;   // default tint
            int average = Color.rgb((int) (red / count), (int) (green / count), (int) (blue / count));
            Color.colorToHSV(average, hsv);
            // Saturation becomes 0.10 + 1.3×s, capped at 0.85, so 0.5 gives 0.75 and 0.7 gives
            // 0.85; value is clamped to 0.55–0.90, so 0.40 becomes 0.55.
            hsv[1] = Math.min(0.85f, 0.10f + hsv[1] * 1.30f);   // boost saturation
            hsv[2] = Math.max(0.55f, Math.min(0.90f, hsv[2]));  // bound brightness
            return Color.HSVToColor(hsv);
        } catch (RuntimeException e) {
            return NovaStyle.GOLD;
        }
    }
}
