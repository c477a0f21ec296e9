/*
 * Draws an animated loading splash made of two rotating orbit ellipses with arcs, seven twinkling
 * dots, the logo sliding in as three strips, a highlight sweeping across the logo, a tagline and
 * an optional progress line. All motion derives from the seconds elapsed since construction. With
 * reduced motion, time stays at zero and no further frames are scheduled. Each onDraw posts the
 * next frame only while the view is attached, its window is visible and it is shown, and the
 * attach and visibility callbacks invalidate to restart that loop.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

final class BrandLoadingView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Bitmap logo;
    /**
     * Time base for the animation, so the intro plays once for each view instance.
     */
    private final long started = SystemClock.uptimeMillis();
    private final RectF bounds = new RectF(), orbit = new RectF(), beam = new RectF();
    private final Matrix sweepMatrix = new Matrix();
    private final PorterDuffXfermode alphaMask =
            new PorterDuffXfermode(PorterDuff.Mode.DST_IN);
    private final boolean reduced;
    private final boolean transparent;
    private LinearGradient sweep;
    /**
     * Counts every onDraw call, including calls that return early at zero size.
     */
    private int draws;

    BrandLoadingView(Context context, boolean reducedMotion) {
        this(context, reducedMotion, false);
    }

    /** @param transparent skip the black backdrop and progress line so the
     *  view can be drawn over other content. */
    BrandLoadingView(Context context, boolean reducedMotion, boolean transparent) {
        super(context);
        this.transparent = transparent;
        reduced = reducedMotion;
        logo = BrandArtwork.bitmap(context);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        setFocusable(false);
    }

    int framesRendered() {
        return draws;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); draws++;
        // Returning here also skips posting the next frame, so animation resumes only when
        // something else invalidates the view.
        float w = getWidth(), h = getHeight(); if (w <= 0 || h <= 0) return;
        float t = reduced ? 0 : (SystemClock.uptimeMillis() - started) / 1000f;
        // Every size derives from unit. For example, 1920x1080 gives min(480, 291.6) = 291.6, so
        // wide screens are limited by height.
        float cx = w / 2f, cy = h * .45f, unit = Math.min(w * .25f, h * .27f);
        // The logo scales between 0.945 and 1.055 with a period of about 2.6 s.
        float pulse = reduced ? 1 : 1 + .055f * (float) Math.sin(t * 2.4d);
        if (!transparent) canvas.drawColor(Color.BLACK);

        paint.setShader(null); paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(Math.max(1, w / 1300f));
        for (int i = 0; i < 2; i++) {
            canvas.save();
            // The orbits start at -28 and 45 degrees and turn at 28 and -21 degrees per second in
            // opposite directions.
            canvas.rotate((i == 0 ? -28 : 45) + (reduced ? 0 : t * (i == 0 ? 28 : -21)), cx, cy);
            orbit.set(cx - unit * 1.5f, cy - unit, cx + unit * 1.5f, cy + unit);
            paint.setColor(0x35d6b36a); canvas.drawOval(orbit, paint);
            // Each arc spans 68 degrees. Its start advances 12 degrees per second, and the second
            // arc is offset by 140 degrees.
            paint.setColor(i == 0 ? 0xeadebd7a : 0xb3debd7a); canvas.drawArc(orbit, t * 12 + i * 140, 68, false, paint);
            canvas.restore();
        }

        paint.setStyle(Paint.Style.FILL);
        for (int i = 0; i < 7; i++) {
            // Dot radii cycle through 1.6, 1.68 and 1.76 units, and the vertical axis is squashed
            // to 76%.
            double a = Math.PI * i * 2 / 7 + t * .045d; float d = unit * (1.6f + (i % 3) * 0.08f);
            // setColor resets alpha, so alpha is applied afterward. It ranges from 55 to 155 when
            // animated.
            paint.setColor(0xffdfc38a); paint.setAlpha(reduced ? 100 : 55 + (int)(100 * (.5 + .5 * Math.sin(t * 1.4d + i))));
            canvas.drawCircle(cx + d * (float) Math.cos(a), cy + d * .76f * (float) Math.sin(a), Math.max(1, unit * .006f), paint);
        }
        paint.setAlpha(255);

        float size = unit * 2.1f * pulse; bounds.set(cx - size / 2, cy - size / 2, cx + size / 2, cy + size / 2);
        if (logo != null) {
            paint.setFilterBitmap(true);
            // Strip i starts at i*0.16 s and takes 0.72 s, so the last strip finishes at 1.04 s,
            // before the 1.2 s switch to a single draw.
            if (reduced || t >= 1.2f) {
                canvas.drawBitmap(logo, null, bounds, paint);
            } else for (int i = 0; i < 3; i++) {
                // Each third of the logo slides in from alternating sides
                // while fading in.
                float local = Math.max(0, Math.min(1, (t - i * .16f) / .72f));
                canvas.save();
                // The clip extends 40% above and below the logo so a strip offset by up to 35%
                // stays visible while it slides.
                canvas.clipRect(bounds.left + size * i / 3f, bounds.top - size * .40f,
                        bounds.left + size * (i + 1) / 3f, bounds.bottom + size * .40f);
                // Even strips start 0.35 of the logo size below their place, and the odd strip
                // starts above it.
                canvas.translate(0, (1 - local) * size * (i % 2 == 0 ? .35f : -.35f));
                paint.setAlpha((int) (255 * local));
                canvas.drawBitmap(logo, null, bounds, paint);
                paint.setAlpha(255); canvas.restore();
            }
        }

        // A highlight sweeps horizontally across the logo, masked to its alpha.
        if (!reduced && t >= 1.2f) {
            // The offscreen layer isolates the DST_IN mask so it trims only the sweep, not the
            // orbits or the logo already drawn.
            canvas.saveLayer(bounds, null);
            // The gradient is built once and then repositioned through its local matrix on each
            // frame.
            if (sweep == null) sweep = new LinearGradient(0, 0, unit * .5f, 0,
                    new int[] {0x00fff0c7, 0x40fff0c7, 0x00fff0c7}, null, Shader.TileMode.CLAMP);
            // The band starts half a unit left of the logo and crosses two units every 3.6 s.
            sweepMatrix.setTranslate(bounds.left - unit * .5f + (t % 3.6f) / 3.6f * unit * 2f, bounds.top);
            sweep.setLocalMatrix(sweepMatrix); paint.setShader(sweep); canvas.drawRect(bounds, paint);
            paint.setShader(null);
            if (logo != null) {
                // DST_IN keeps the sweep only where the logo's pixels have alpha.
                paint.setXfermode(alphaMask); canvas.drawBitmap(logo, null, bounds, paint);
                paint.setXfermode(null);
            }
            canvas.restore();
        }

        paint.setTextAlign(Paint.Align.CENTER); paint.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        paint.setColor(0xffecd5a3); paint.setTextSize(unit * .24f);
        paint.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        // The tagline size never drops below 9 px.
        paint.setTextSize(Math.max(9, unit * .052f)); paint.setColor(0xffad9569);
        canvas.drawText("A  WORLD  WORTH  WATCHING", cx, cy + unit * 1.22f, paint);

        if (!transparent) {
            // The line sits 1.6 units below the centre but no lower than 81% of the height.
            float lineY = Math.min(h * .81f, cy + unit * 1.6f), lineW = unit * .72f;
            paint.setColor(0x30cba65f); canvas.drawRect(cx - lineW / 2, lineY, cx + lineW / 2, lineY + Math.max(1, h / 900f), paint);
            if (!reduced) {
                // The beam crosses the line once every 1.8 s.
                float progress = (t % 1.8f) / 1.8f, dot = cx - lineW / 2 + progress * lineW;
                paint.setColor(0xffefd39b); beam.set(dot - lineW * .10f, lineY, dot + lineW * .10f, lineY + Math.max(1, h / 900f));
                canvas.drawRoundRect(beam, 1, 1, paint);
            }
        }
        // A 33 ms delay gives roughly 30 frames per second.
        if (!reduced && isAttachedToWindow() && getWindowVisibility() == VISIBLE && isShown()) postInvalidateDelayed(33);
    }

    @Override protected void onAttachedToWindow() {
        // Restarts the frame loop, which stops itself while the view is detached.
        super.onAttachedToWindow(); invalidate();
    }

    @Override protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        // Restarts drawing when the window becomes visible again, since frames stop being posted
        // while it is hidden.
        if (visibility == VISIBLE) invalidate();
    }

    @Override protected void onVisibilityChanged(View changed, int visibility) {
        super.onVisibilityChanged(changed, visibility);
        if (visibility == VISIBLE) invalidate();
    }
}
