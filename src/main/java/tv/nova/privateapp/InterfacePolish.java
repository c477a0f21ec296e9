/*
 * Formats library and guide data for display: it maps a stored accent setting to an ARGB colour,
 * keeps a short recent-search list and builds progress and programme captions from JSON items. The
 * methods are static and share no state. progress relies on completed for its watched check, and
 * programme uses CataloguePresentation.badge to label the entry that is airing now.
 */
package tv.nova.privateapp;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

final class InterfacePolish{
 static final String[] ACCENTS={"gold","blue","green","rose"};
 /**
  * A missing or unrecognised profileAccent value falls back to the gold colour, the same as "gold"
  * itself.
  */
 static int accent(JSONObject s){return switch(s.optString("profileAccent","gold")){case"blue"->0xff9CBFFF;case"green"->0xff9CDDBD;case"rose"->0xffE6A9B8;default->0xffD6B36A;};}
 /**
  * The trimmed query, cut to 100 characters, goes first, then older entries in order, skipping
  * blanks and case-insensitive repeats, up to 8 in all; query "News" with old ["news","Drama"]
  * gives ["News","Drama"].
  */
 static JSONArray recent(String query,JSONArray old){JSONArray r=new JSONArray();String q=query.trim();if(q.length()>100)q=q.substring(0,100);if(q.isEmpty())return old==null?r:old;r.put(q);for(int i=0;old!=null&&i<old.length()&&r.length()<8;i++){String v=old.optString(i);boolean d=false;for(int j=0;j<r.length();j++)if(r.optString(j).equalsIgnoreCase(v))d=true;if(!d&&!v.trim().isEmpty())r.put(v);}return r;}
 /**
  * Counts as watched from 96% of the duration: a 3000 s item is complete from position 2880.
  */
 static boolean completed(JSONObject item){JSONObject p=item.optJSONObject("progress");return p!=null&&p.optDouble("duration")>0&&p.optDouble("position")>=p.optDouble("duration")*.96;}
 /**
  * Under 5 seconds only the episode prefix shows; position 600 of 2700 gives "35 min left"; when
  * duration is zero or absent, position 125 gives "Resume at 2:05".
  */
 static String progress(JSONObject item){JSONObject p=item.optJSONObject("progress");String e=item.optString("kind").equals("episode")?"S"+item.optInt("season",1)+" · E"+item.optInt("episodeNumber",1)+" · ":"";if(p==null||p.optDouble("position")<5)return e;double pos=p.optDouble("position"),duration=p.optDouble("duration");return e+(completed(item)?"✓ Watched":duration>pos?(int)Math.ceil((duration-pos)/60)+" min left":String.format(Locale.ROOT,"Resume at %d:%02d",(int)pos/60,(int)pos%60));}
 /**
  * For the current programme the last entry spanning now wins; for next, the earliest start after
  * now, shown as HH:mm in Johannesburg time.
  */
 static String programme(JSONArray source,boolean next,boolean hidden){if(hidden)return"Programme details hidden";long now=System.currentTimeMillis();JSONObject hit=null;long best=Long.MAX_VALUE;for(int i=0;source!=null&&i<source.length();i++){JSONObject a=source.optJSONObject(i);if(a==null)continue;long s=a.optLong("start"),e=a.optLong("end");if(!next&&s<=now&&e>now)hit=a;if(next&&s>now&&s<best){hit=a;best=s;}}if(hit==null)return next?"Not supplied":"Schedule unavailable";if(!next){String badge=CataloguePresentation.badge(hit,now);return badge+" · "+hit.optString("title");}SimpleDateFormat f=new SimpleDateFormat("HH:mm",Locale.ROOT);f.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));return f.format(new Date(hit.optLong("start")))+" "+hit.optString("title");}
}
