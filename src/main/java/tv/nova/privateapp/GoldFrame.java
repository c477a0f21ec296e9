/*
 * A GradientDrawable that draws a soft glow on top of its normal shape when the stroke colour
 * passes NovaStyle.gold. The overridden setters record the shape, corner radius, stroke and alpha
 * that draw needs, and pass each value on to the superclass unchanged.
 */
package tv.nova.privateapp;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;

final class GoldFrame extends GradientDrawable {
    private final float spread;
    private final Paint light = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF edge = new RectF();
    private int stroke;
    private int border;
    private float radius;
    private int opacity = 255;
    private int shape;

    GoldFrame(float width) {
        // spread is the extra stroke width on the outermost glow layer, five times the width
        // given.
        spread = width * 5f;
    }

    @Override
    public void setShape(int value) {
        shape = value;
        super.setShape(value);
    }

    @Override
    public void setCornerRadius(float value) {
        radius = value;
        super.setCornerRadius(value);
    }

    @Override
    public void setStroke(int width, int color) {
        stroke = width;
        border = color;
        super.setStroke(width, color);
    }

    @Override
    public void setAlpha(int value) {
        opacity = value;
        super.setAlpha(value);
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (!NovaStyle.gold(border) || stroke <= 0 || opacity == 0) return;
        Rect bounds = getBounds();
        if (bounds.width() < 2 || bounds.height() < 2) return;
        light.setStyle(Paint.Style.STROKE);
        int count = canvas.save();
        // The widened strokes are clipped to the bounds, so the glow only shows inside the shape.
        canvas.clipRect(bounds);
        // Five passes run from widest to narrowest: layer 5 adds the full spread to the stroke,
        // and layer 1 adds one fifth of it.
        for (int layer = 5; layer >= 1; layer--) {
            float width = stroke + spread * layer / 5f;
            // A half-stroke inset centres each glow path on the base border's path.
            float inset = stroke / 2f;
            edge.set(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
            light.setStrokeWidth(width);
            light.setColor(border);
            // At opacity 255, layer 5 gets alpha 6 and layer 1 gets alpha 30. The narrow strokes
            // overlap the wider ones, so the glow is strongest at the border and fades inward.
            light.setAlpha(Math.round(opacity * (6 - layer) * 6f / 255f));
            // The radius is reduced by the same inset, never below 0, so the rounded path follows
            // the border's curve.
            if (shape == OVAL) canvas.drawOval(edge, light);
            else canvas.drawRoundRect(edge, Math.max(0f, radius - inset), Math.max(0f, radius - inset), light);
        }
        canvas.restoreToCount(count);
    }
}
