/*
 * Shows a poster fitted inside the view and, when framing is on and the bitmap's aspect ratio
 * differs from the view's by more than 0.2, first paints a faint (alpha 45) centre crop of the
 * same bitmap filling the whole view. Only `BitmapDrawable` images get the backdrop.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

final class PosterImage extends StableArtwork {
  private final Paint frame = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
  private final Rect source = new Rect();
  private final RectF target = new RectF();
  private boolean framed = true;
  PosterImage(final Context context) {
    super(context);
    setScaleType(ImageView.ScaleType.FIT_CENTER);
    frame.setAlpha(45);
  }
  /**
   * Set by `PosterCard` for each bound item.
   */
  void framed(final boolean value) { framed = value; }
  @Override
  protected void onDraw(final Canvas canvas) {
    if (!framed || !(getDrawable() instanceof BitmapDrawable)
        || getWidth() <= 0 || getHeight() <= 0) {
      super.onDraw(canvas);
      return;
    }
    final Bitmap image = ((BitmapDrawable) getDrawable()).getBitmap();
    // When the aspect ratios differ noticeably, fill the view with a faint centre crop behind the fitted image.
    if (image != null && !image.isRecycled()
        && Math.abs(image.getWidth() / (float) image.getHeight()
        - getWidth() / (float) getHeight()) > 0.2f) {
      // For a 400×400 image in a 300×450 view, the scale is max(0.75, 1.125) = 1.125, so the crop
      // is 267×400 from (66, 0) to (333, 400), stretched over the full view.
      final float scale = Math.max(getWidth() / (float) image.getWidth(),
          getHeight() / (float) image.getHeight());
      final int sourceWidth = Math.min(image.getWidth(), Math.round(getWidth() / scale));
      final int sourceHeight = Math.min(image.getHeight(), Math.round(getHeight() / scale));
      source.set((image.getWidth() - sourceWidth) / 2, (image.getHeight() - sourceHeight) / 2,
          (image.getWidth() + sourceWidth) / 2, (image.getHeight() + sourceHeight) / 2);
      target.set(0, 0, getWidth(), getHeight());
      canvas.drawBitmap(image, source, target, frame);
    }
    super.onDraw(canvas);
  }
}
