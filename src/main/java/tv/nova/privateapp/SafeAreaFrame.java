/*
 * A Drawable that paints a black fill, a rectangle inset by margin percent of each side, thick
 * corner marks, and a "SAFE AREA · n%" label. All sizes come from the current bounds, and one
 * shared Paint is restyled for each stage of draw. setAlpha stores the alpha that every stage
 * reapplies, and getOpacity reports it.
 */
package tv.nova.privateapp;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

/** Draws the safe-area outline with corner marks and a percentage label
 *  on a black background. */
final class SafeAreaFrame extends Drawable {
    final int margin;
    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    int alpha = 255;

    SafeAreaFrame(int margin) { this.margin = margin; }

    @Override public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        paint.setStyle(Paint.Style.FILL); paint.setColor(Color.BLACK); paint.setAlpha(alpha);
        canvas.drawRect(bounds, paint);
        // The inset is margin percent of each dimension plus 3 px. For 1920×1080 at margin 5, mx =
        // 96 + 3 = 99 and my = 54 + 3 = 57.
        float mx = bounds.width() * margin / 100f + 3, my = bounds.height() * margin / 100f + 3;
        float right = bounds.right - mx, bottom = bounds.bottom - my;
        paint.setColor(0xFFD6B36A); paint.setAlpha(alpha); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3);
        canvas.drawRect(mx, my, right, bottom, paint);
        // Corner marks are 4% of the width, capped at 36 px. At 1920 wide, 76.8 is capped to 36.
        float length = Math.min(36f, bounds.width() * 0.04f); paint.setStrokeWidth(7);
        // Visits all four corners. Each mark points inward by comparing the corner with the left
        // and top insets.
        for (float x : new float[] {mx, right}) for (float y : new float[] {my, bottom}) {
            canvas.drawLine(x, y, x + (x == mx ? length : -length), y, paint);
            canvas.drawLine(x, y, x, y + (y == my ? length : -length), paint);
        }
        // Text size is 1% of the width but at least 12 px, so 1920 wide gives 19.2. The label sits
        // inside the bottom-left corner.
        paint.setStyle(Paint.Style.FILL); paint.setTextSize(Math.max(12, bounds.width() / 100f));
        canvas.drawText("SAFE AREA · " + margin + "%", mx + 12, bottom - 12, paint);
    }
    @Override public void setAlpha(int alpha) { this.alpha = alpha; }
    @Override public void setColorFilter(ColorFilter filter) { paint.setColorFilter(filter); }
    /**
     * Opaque unless faded, because draw always fills the bounds with black first.
     */
    @Override public int getOpacity() { return alpha == 255 ? android.graphics.PixelFormat.OPAQUE : android.graphics.PixelFormat.TRANSLUCENT; }
}
