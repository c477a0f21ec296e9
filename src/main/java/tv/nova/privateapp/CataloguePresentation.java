/*
 * Presentation helpers: mapping screen width and a density setting to grid columns and card
 * widths, turning an item's schedule times into a badge label, and drawing a placeholder poster as
 * a Drawable. railWidth sizes its cards through posterWidth, so the density scale is applied once,
 * at the end. The TitleCard caches its gradient and text layout per bounds size. While
 * loading(true) is set, it redraws itself on a short timer to animate a shimmer.
 */
package tv.nova.privateapp;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import java.util.Locale;
import java.util.regex.Pattern;

import org.json.JSONObject;

/** Pure presentation helpers. */
final class CataloguePresentation {
 /** Column count by screen width, adjusted for density. */
 static int columns(int width,String density){int value=width>=1100?8:width>=800?7:width>=600?6:width>=480?4:3;return"comfortable".equals(density)?Math.max(2,value-1):"compact".equals(density)?value+1:value;}
 /** Rail card width: fits 5 wide or 7 narrow cards on screens of 720 and up. */
 static int railWidth(int screenWidth,boolean wide,String density){if(screenWidth>=720){int gap=10;int visible=wide?5:7;return posterWidth(Math.max(100,(screenWidth-88)/visible-gap),density);}return posterWidth(wide?185:122,density);}
 /**
  * "comfortable" scales by 1.25 and "compact" by 0.82; any other value leaves the base unchanged.
  * For example, a compact base of 122 gives round(100.04) = 100.
  */
 static int posterWidth(int base,String density){float scale="comfortable".equals(density)?1.25f:"compact".equals(density)?0.82f:1f;return Math.round(base*scale);}
 /**
  * The checks run in a fixed order, so earlier labels win. Missing or inverted times come first,
  * then "Ended", then replay words, then "Upcoming", and only then the live check. Replay words
  * must match as whole words, ignoring case, in the title and description joined by a space. For
  * example, with start=100, end=200 and now=150, a title "Cup Final Highlights" gives "Replay /
  * highlights" even if the item is flagged live.
  */
 static String badge(JSONObject item,long now){long start=item.optLong("start"),end=item.optLong("end");if(start<=0||end<=start)return"Schedule unavailable";if(end<=now)return"Ended";String text=item.optString("title")+" "+item.optString("description");boolean replay=Pattern.compile("\\b(replay|highlights|classic|review|repeat|best of)\\b",Pattern.CASE_INSENSITIVE).matcher(text).find();if(replay)return start>now?"Upcoming replay":"Replay / highlights";if(start>now)return"Upcoming";boolean labeled=item.optBoolean("live")||Pattern.compile("\\blive\\b",Pattern.CASE_INSENSITIVE).matcher(text).find();return labeled?"Source labels LIVE":"On air · unconfirmed live";}
 /** Placeholder poster drawn from the title, with a shimmer while loading. */
 static final class TitleCard extends Drawable{final String title,kind;final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final TextPaint text=new TextPaint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final long created=SystemClock.uptimeMillis();final Rect visible=new Rect();Shader baseGradient;int layoutWidth=-1,layoutHeight=-1;StaticLayout cachedLayout;boolean pending;final Runnable shimmer=()->invalidateSelf();TitleCard(String title,String kind){this.title=title==null||title.trim().isEmpty()?"Untitled":title;this.kind=kind;}void loading(boolean state){pending=state;if(!state)unscheduleSelf(shimmer);invalidateSelf();}
 /**
  * A change in bounds size drops the cached text layout and rebuilds the background gradient.
  * Otherwise both are reused across frames. The large initial can use substring(0,1) because the
  * constructor never leaves the title empty. The title is capped at 2 lines on landscape bounds
  * and 4 otherwise. The shimmer is drawn only while pending and while the callback is an attached,
  * shown View with a visible area. Its phase cycles every 1800 ms, and x sweeps from -width to
  * +width: 900 ms into a cycle gives x=0. Each shimmer frame schedules the next 100 ms later, so
  * the animation stops once any of those conditions fails.
  */
 @Override public void draw(Canvas canvas){Rect bounds=getBounds();int width=bounds.width(),height=bounds.height();if(width<1||height<1)return;canvas.save();canvas.translate(bounds.left,bounds.top);if(width!=layoutWidth||height!=layoutHeight){layoutWidth=width;layoutHeight=height;cachedLayout=null;baseGradient=new LinearGradient(0,0,width,height,new int[]{0xFF453921,0xFF000000,0xFF000000},null,Shader.TileMode.CLAMP);}paint.setShader(baseGradient);canvas.drawRect(0,0,width,height,paint);paint.setShader(null);paint.setColor(0xFF76603A);paint.setStrokeWidth(Math.max(1,width/140f));canvas.drawLine(width*0.12f,height*0.12f,width*0.88f,height*0.12f,paint);float brand=Math.min(width*0.065f,height*0.065f);text.setColor(0xFFDDC28E);text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));text.setTextAlign(Paint.Align.CENTER);text.setTextSize(brand);canvas.drawText("N O V A",width/2f,height*0.23f,text);text.setColor(0xFF8D7548);text.setTypeface(Typeface.create("serif",Typeface.NORMAL));text.setTextSize(Math.min(width*0.42f,height*0.32f));canvas.drawText(title.substring(0,1).toUpperCase(Locale.ROOT),width/2f,height*0.53f,text);text.setTextAlign(Paint.Align.LEFT);text.setColor(0xFFF0E2C8);text.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));text.setTextSize(Math.min(width*0.085f,height*0.09f));int textWidth=Math.max(1,(int)(width*0.80f));if(cachedLayout==null){TextPaint layoutPaint=new TextPaint(text);cachedLayout=StaticLayout.Builder.obtain(title,0,title.length(),layoutPaint,textWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).setMaxLines(height<width?2:4).setEllipsize(TextUtils.TruncateAt.END).setIncludePad(false).build();}canvas.save();canvas.translate(width*0.10f,height*0.59f);cachedLayout.draw(canvas);canvas.restore();if(pending&&getCallback() instanceof View&&((View)getCallback()).isAttachedToWindow()&&((View)getCallback()).isShown()&&((View)getCallback()).getLocalVisibleRect(visible)){float phase=((SystemClock.uptimeMillis()-created)%1800)/1800f;float x=phase*width*2-width;paint.setShader(new LinearGradient(x,0,x+width*0.6f,0,new int[]{0x00D8BA72,0x18D8BA72,0x00D8BA72},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,width,height,paint);paint.setShader(null);scheduleSelf(shimmer,SystemClock.uptimeMillis()+100);}canvas.restore();}
 /**
  * Alpha and colour filters are ignored. The drawable reports itself as opaque because its
  * background gradient uses only fully opaque colours across the whole bounds.
  */
 @Override public void setAlpha(int alpha){}@Override public void setColorFilter(ColorFilter colorFilter){}@Override public int getOpacity(){return PixelFormat.OPAQUE;}}
}
