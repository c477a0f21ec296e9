/*
 * Draws an animated intro mark on black: 34 twinkling stars around the centre, the orbit half of a
 * shared bitmap rotating, and the letters half drawn upright on top. Each frame takes time from
 * the clock minus the start value and posts the next frame about 33 ms later while the view is
 * attached and visible; attach and visibility callbacks restart the loop. In reduced mode time
 * stays 0, stars are dim and still, and no further frames are scheduled. warm decodes the bitmap
 * once so every view shares it.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.View;

import java.util.function.LongSupplier;

/** Animated intro mark: twinkling stars, a rotating orbit layer and static letters from one bitmap. */
final class CinemaIdentView extends View {
    private static Bitmap cachedLayers;
    private final Bitmap layers; private final Rect lettersSource = new Rect(); private final Rect orbitSource = new Rect();
    private final boolean reduced; private final long start; private final java.util.function.LongSupplier clockSource;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG); private final RectF box = new RectF(); private int frames;
    /**
     * The default clock is uptimeMillis, so startUptimeMillis must be on that timebase; the other
     * constructor accepts any clock.
     */
    CinemaIdentView(Context context, boolean reduced, long startUptimeMillis) { this(context, reduced, startUptimeMillis, SystemClock::uptimeMillis); }
    CinemaIdentView(Context context, boolean reduced, long startUptimeMillis, java.util.function.LongSupplier clockSource) {
        super(context); this.reduced=reduced; this.start=startUptimeMillis; this.clockSource=clockSource; warm(context); layers=cachedLayers;
        // Left half of the bitmap holds the letters, right half the orbit.
        lettersSource.set(0,0,layers.getWidth()/2,layers.getHeight()); orbitSource.set(layers.getWidth()/2,0,layers.getWidth(),layers.getHeight());
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO); setFocusable(false); }
    static synchronized void warm(Context context) {
        // Synchronized so that calls from several threads decode the resource only once.
        if (cachedLayers == null) cachedLayers = BitmapFactory.decodeResource(context.getResources(), R.drawable.nova_intro_layers); }
    /**
     * Counts every onDraw call, including those that return early at zero size.
     */
    int framesRendered() { return frames; }
    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); frames++; float width=getWidth(), height=getHeight(); if (width==0||height==0) return;
        // The radius is the smaller of 24% of width and 34% of height; at 1920x1080 that is
        // min(460.8, 367.2) = 367.2.
        double time = reduced ? 0 : (clockSource.getAsLong()-start)/1000.0; float cx=width/2, cy=height*.49F, radius=Math.min(width*.24F, height*.34F);
        // Scale stays 1 below 1150 px wide and grows with width, about 1.67 at 1920.
        float scale=Math.max(1, width/1150F); canvas.drawColor(Color.BLACK); paint.setShader(null); paint.setStyle(Paint.Style.FILL);
        // Each star turns about 137.5 degrees from the last, and the star%7 and star%5 terms vary
        // its distance so stars don't fall on one ring.
        for (int star=0; star<34; star++) { double angle=star*2.39996F; float x=cx+(float)Math.cos(angle)*width*(.15F+.045F*(star%7)), y=cy+(float)Math.sin(angle)*height*(.13F+.066F*(star%5));
            // Negative sine is clamped to 0, and the sixth power keeps stars mostly faint with
            // brief peaks; alpha 0 gives paint alpha 25 and alpha 1 gives 230.
            double raw=Math.max(0, Math.sin((.71+.13*Math.sqrt(star+2))*time+star*1.71)); float alpha=reduced?.12F:(float)Math.pow(raw,6);
            paint.setColor(0xFFF3D48F); paint.setAlpha((int)(205*alpha)+25); canvas.drawCircle(x,y,(.55F+.25F*(star%3))*scale,paint);
            // A sparkle cross is added only above 0.7 alpha, which reduced mode's fixed 0.12 never
            // reaches.
            if (alpha>.7F) { paint.setStrokeWidth(.7F*scale); canvas.drawLine(x-2.8F*scale,y,x+2.8F*scale,y,paint); canvas.drawLine(x,y-2.8F*scale,x,y+2.8F*scale,paint); } }
        // The box keeps each half-bitmap's aspect: 2×radius tall and 2×radius×aspect wide, centred
        // on the mark.
        float aspect = lettersSource.width()/(float)lettersSource.height(); box.set(cx-radius*aspect, cy-radius, cx+radius*aspect, cy+radius); paint.setStyle(Paint.Style.FILL); paint.setColor(0xFFFFFFFF); paint.setAlpha(255);
        // The orbit turns 16 degrees per second, one turn per 22.5 s; save and restore keep the
        // letters unrotated.
        canvas.save(); canvas.rotate((float)(time*16%360), cx, cy); canvas.drawBitmap(layers, orbitSource, box, paint); canvas.restore(); canvas.drawBitmap(layers, lettersSource, box, paint);
        if (!reduced && isAttachedToWindow() && getWindowVisibility()==VISIBLE && isShown()) postInvalidateDelayed(33); }
    /**
     * These callbacks restart drawing, because onDraw stops posting frames while the view is
     * detached or hidden.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); invalidate(); }
    @Override protected void onWindowVisibilityChanged(int visibility) { super.onWindowVisibilityChanged(visibility); if (visibility==VISIBLE) invalidate(); }
    @Override protected void onVisibilityChanged(View changedView, int visibility) { super.onVisibilityChanged(changedView,visibility); if (visibility==VISIBLE) invalidate(); }
}
