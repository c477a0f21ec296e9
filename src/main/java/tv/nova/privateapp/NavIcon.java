/*
 * Draws simple line icons in code, picking the shape by the key string and scaling a 24-unit grid
 * to the drawable's bounds. A key with no match gets a default screen shape. Colour and glow are
 * fixed, so only alpha and a colour filter change how the icon looks.
 */
package tv.nova.privateapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/** Monochrome, tintable glyphs for remote navigation (no image assets, any DPI). */
final class NavIcon extends Drawable { final Paint p=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
    /**
     * The size is reported as both intrinsic width and height. When goldLight is set, each stroke
     * gets a soft glow.
     */
    final String key; final int size; boolean goldLight=true;

    NavIcon(String key,int size){this.key=key;this.size=size;}

    /**
     * All shapes use 24×24 units. Example: with 48-pixel bounds the scale is 2, so a 1.7 stroke is
     * drawn 3.4 pixels wide.
     */
    @Override public void draw(Canvas c){int s=c.save();c.translate(getBounds().left,getBounds().top);
        // The colour is set on every draw, keeping the alpha from setAlpha, so tinting works only
        // through setColorFilter.
        c.scale(getBounds().width()/24f,getBounds().height()/24f);p.setColor(p.getAlpha()<<24|0xd9bd80);
        // The style is reset to STROKE on every draw, so the FILL set for "more" does not carry
        // over to the next draw.
        if(goldLight)p.setShadowLayer(2f,0,0,0x66d8b875);else p.clearShadowLayer();p.setStyle(Paint.Style.STROKE);
        p.setStrokeWidth(1.7f);p.setStrokeCap(Paint.Cap.ROUND);
        if(key.equals("quick")){Path b=new Path();b.moveTo(14,2);b.lineTo(5,14);b.lineTo(11,14);b.lineTo(10,22);b.lineTo(20,9);b.lineTo(14,9);
            b.close();c.drawPath(b,p);}
        else if(key.equals("home")){Path h=new Path();h.moveTo(3,11);h.lineTo(12,3);h.lineTo(21,11);h.moveTo(6,9);h.lineTo(6,21);h.lineTo(18,21);
            h.lineTo(18,9);c.drawPath(h,p);}
        else if(key.equals("history")){c.drawCircle(12,12,9,p);c.drawLine(12,6,12,12,p);c.drawLine(12,12,17,15,p);}
        else if(key.equals("movies")){c.drawRoundRect(3,4,21,19,2,2,p);c.drawLine(3,9,21,9,p);c.drawLine(8,4,8,9,p);c.drawLine(15,4,15,9,p);}
        else if(key.equals("sports")){c.drawRoundRect(7,3,17,14,2,2,p);c.drawArc(2,4,11,12,90,180,false,p);c.drawArc(13,4,22,12,-90,180,false,p);
            c.drawLine(12,14,12,21,p);c.drawLine(7,21,17,21,p);}
        else if(key.equals("tonight")){c.drawCircle(12,12,8,p);c.drawCircle(16,8,6,p);c.drawLine(3,4,6,4,p);c.drawLine(4.5f,2.5f,4.5f,5.5f,p);}
        else if(key.equals("collections")){c.drawRoundRect(3,4,21,19,2,2,p);c.drawLine(12,4,12,19,p);c.drawLine(3,12,21,12,p);}
        else if(key.equals("more")){p.setStyle(Paint.Style.FILL);for(int x=5;x<=19;x+=7)c.drawCircle(x,12,1.6f,p);}
        else if(key.equals("profiles")){c.drawCircle(12,7,4,p);c.drawArc(4,12,20,26,190,160,false,p);}
        else if(key.equals("saved")){Path b=new Path();b.moveTo(6,3);b.lineTo(18,3);b.lineTo(18,21);b.lineTo(12,17);b.lineTo(6,21);b.close();
            c.drawPath(b,p);}
        else if(key.equals("search")){c.drawCircle(10,10,6,p);c.drawLine(15,15,21,21,p);}
        // Any other key: a screen on a stand.
        else {c.drawRoundRect(3,4,21,19,2,2,p);c.drawLine(8,22,16,22,p);}
        // Restores the canvas to its state before the translate and scale, so the caller's canvas
        // is left unchanged.
        c.restoreToCount(s);}
    @Override public int getIntrinsicWidth(){return size;}@Override public int getIntrinsicHeight(){return size;}
    /**
     * Alpha and colour filter live on the shared paint and take effect on the next draw.
     */
    @Override public void setAlpha(int a){p.setAlpha(a);}@Override public void setColorFilter(ColorFilter f){p.setColorFilter(f);}
    @Override public int getOpacity(){return PixelFormat.TRANSLUCENT;}}
