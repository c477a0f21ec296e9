/*
 * Stops image swaps from triggering layout passes when the view already has a fixed, laid-out
 * size, so only the pixels are redrawn. Both image setters raise a flag for the duration of the
 * swap, and requestLayout checks it.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.ViewGroup;
import android.widget.ImageView;

/** Skips layout requests while an image is swapped into a view whose size is already fixed. */
class StableArtwork extends ImageView {
    private boolean pixelsOnly;
    StableArtwork(Context context) { super(context); }

    /**
     * Fixed means laid out with a nonzero size and neither dimension set to WRAP_CONTENT, since a
     * wrapped size could change with the new image.
     */
    private boolean fixed() {
        ViewGroup.LayoutParams p = getLayoutParams();
        return isLaidOut() && getWidth() > 0 && getHeight() > 0 && p != null && p.width != ViewGroup.LayoutParams.WRAP_CONTENT
                && p.height != ViewGroup.LayoutParams.WRAP_CONTENT;
    }

    @Override public void setImageDrawable(Drawable drawable) {
        // The previous flag value is restored in finally, so a nested setter call or an exception
        // leaves the outer call's state intact.
        boolean previous = pixelsOnly; pixelsOnly = previous || fixed();
        try {
            if (drawable instanceof BitmapDrawable) {
                ((BitmapDrawable) drawable).setFilterBitmap(true);
                ((BitmapDrawable) drawable).setDither(true);
            }
            super.setImageDrawable(drawable);
        } finally { pixelsOnly = previous; }
    }

    @Override public void setImageBitmap(Bitmap bitmap) {
        boolean previous = pixelsOnly; pixelsOnly = previous || fixed();
        try { super.setImageBitmap(bitmap); } finally { pixelsOnly = previous; }
    }

    @Override public void requestLayout() { if (!pixelsOnly) super.requestLayout(); }
}
