/*
 * Derives display facts for catalogue items and draws a loading placeholder. quality scans title
 * tokens for resolution markers, and facts joins kind, year, that quality and rating into one
 * caption. programme finds the entry airing at a given time, and progress turns it into a 0–1000
 * fraction. Skeleton is a View that measures and paints two rows of card placeholders, with an
 * optional hero block, under a repeating sweep unless motion is reduced.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.SystemClock;
import android.view.View;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

final class InterfaceRefinement{
 /**
  * Splitting the uppercased title on non-alphanumeric runs makes "Film.2160p.x265" yield FILM,
  * 2160P, X265, hence "uhd"; tiers are tried best first, and each tier's first element is the
  * label returned.
  */
 static String quality(String title){List<String> tokens=Arrays.asList(title.toUpperCase(Locale.ROOT).split("[^A-Z0-9]+"));String[][] tiers={{"uhd","4K","UHD","2160P"},{"fhd","FHD","1080P"},{"hd","HD","720P"},{"sd","SD","480P"}};for(String[] tier:tiers)for(int i=1;i<tier.length;i++)if(tokens.contains(tier[i]))return tier[0];return"unknown";}
 /**
  * Returns the first entry spanning now with a positive length, or null when none does.
  */
 static JSONObject programme(JSONArray source,long now){for(int i=0;source!=null&&i<source.length();i++){JSONObject p=source.optJSONObject(i);if(p!=null&&p.optLong("start")<=now&&p.optLong("end")>now&&p.optLong("end")>p.optLong("start"))return p;}return null;}
 /**
  * Elapsed share in thousandths, clamped: start 1000, end 5000, now 2000 gives 250.
  */
 static int progress(JSONObject program,long now){if(program==null)return 0;return(int)Math.max(0,Math.min(1000,(now-program.optLong("start"))*1000d/(program.optLong("end")-program.optLong("start"))));}
 /**
  * Kind "movie", a title containing "720p" and rating "8", with no year, give "MOVIE · Source HD ·
  * ★ 8".
  */
 static String facts(JSONObject item){String q=quality(item.optString("title"));return item.optString("kind").toUpperCase(Locale.ROOT)+(item.optString("year").isEmpty()?"":" · "+item.optString("year"))+(q.equals("unknown")?"":" · Source "+q.toUpperCase(Locale.ROOT))+(item.optString("rating").isEmpty()?"":" · ★ "+item.optString("rating"));}
 /**
  * Card width is the view width minus 48dp of margins and 12dp gaps, split by columns; card height
  * is 0.5625 of that for live channels, else 1.5. Measured height is 260dp with the hero block
  * (20dp without) plus two rows of card height and 38dp label space. The sweep repeats every 1600
  * ms, moving a half-width band from −0.5 to 1.0 of the width; at phase 0.5 on a 1000 px view it
  * spans 250–750. While the view is attached it redraws every 32 ms.
  */
 static final class Skeleton extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final long opened=SystemClock.uptimeMillis();final boolean reduced,live,home;final int columns;Skeleton(Context context,boolean reduceMotion,boolean liveChannels,boolean hero,int columnCount){super(context);reduced=reduceMotion;live=liveChannels;home=hero;columns=columnCount;setContentDescription("Loading library artwork");setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);}float dp(float v){return v*getResources().getDisplayMetrics().density;}@Override protected void onMeasure(int widthSpec,int heightSpec){int width=MeasureSpec.getSize(widthSpec);float card=(width-dp(48)-(columns-1)*dp(12))/columns;setMeasuredDimension(width,(int)((dp(home?260:20)+2f*(dp(38)+card*(live?.5625f:1.5f)))));}@Override protected void onDraw(Canvas canvas){super.onDraw(canvas);float gap=dp(12),card=(getWidth()-dp(48)-(columns-1)*gap)/columns,height=card*(live?.5625f:1.5f);float y=dp(16);paint.setColor(0xFF000000);if(home){canvas.drawRoundRect(dp(24),y,getWidth()-dp(24),dp(240),dp(7),dp(7),paint);y=dp(260);}for(int row=0;row<2;row++)for(int column=0;column<columns;column++){float x=dp(24)+column*(card+gap),top=y+row*(dp(38)+height);canvas.drawRoundRect(x,top,x+card,top+height,dp(4),dp(4),paint);canvas.drawRoundRect(x,top+height+dp(10),x+card*.7f,top+height+dp(16),dp(2),dp(2),paint);}if(!reduced){float phase=((SystemClock.uptimeMillis()-opened)%1600)/1600f;float sx=phase*(getWidth()*1.5f)-getWidth()*.5f;paint.setShader(new LinearGradient(sx,0,sx+getWidth()*.5f,0,new int[]{0x00DDC18A,0x15DDC18A,0x00DDC18A},null,Shader.TileMode.CLAMP));canvas.drawRect(0,0,getWidth(),getHeight(),paint);paint.setShader(null);if(isAttachedToWindow())postInvalidateDelayed(32);}}}
}
