/*
 * Stores scheduled guide recordings and series rules as JSON arrays in private shared preferences,
 * and sets alarms that start GuideRecordService shortly before each recording begins. add saves an
 * entry and then arms its alarm, and remove deletes an entry and then disarms it, so the stored
 * list and the alarms change together. A series rule does not schedule anything by itself:
 * scheduleSeriesFrom turns rules into entries when it is given a channel's programme list. rearm
 * rebuilds the alarms from storage and drops entries that have ended, and show lists both kinds in
 * a dialog where each can be cancelled.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("deprecation") final class GuideRecordings {
  /**
   * EARLY_MS is the lead time used by arm: a programme starting at 20:00:00 gets an alarm at
   * 19:59:00.
   */
  static final long EARLY_MS = 60_000, LATE_MS = 180_000;

  private GuideRecordings(){}

  private static SharedPreferences prefs(Context c){ return c.getSharedPreferences("nova-guide-recordings", Context.MODE_PRIVATE); }
  /**
   * Missing or unparsable stored JSON reads as an empty list, so bad data looks like nothing
   * scheduled until the next store overwrites it.
   */
  static synchronized JSONArray scheduled(Context c){ try { return new JSONArray(prefs(c).getString("scheduled", "[]")); } catch(Exception e){ return new JSONArray(); } }
  static synchronized JSONArray series(Context c){ try { return new JSONArray(prefs(c).getString("series", "[]")); } catch(Exception e){ return new JSONArray(); } }
  /**
   * apply() writes in the background; the synchronized static methods all share the class lock, so
   * a read-modify-store sequence inside one of them is not interleaved with another.
   */
  private static synchronized void store(Context c, String key, JSONArray arr){ prefs(c).edit().putString(key, arr.toString()).apply(); }
  /**
   * The key is the channel's listId, or its id when listId is absent, then "@" and the start time
   * in milliseconds, for example "abc@1700000000000"; the same channel and start always give the
   * same key, which is how duplicates are found.
   */
  static String key(JSONObject ch, long start){ return ch.optString("listId", ch.optString("id")) + "@" + start; }

  static boolean isScheduled(Context c, JSONObject ch, long start){ return find(scheduled(c), key(ch, start)) != null; }
  /**
   * A rule matches on the exact channel id and on the title ignoring case.
   */
  static boolean isSeries(Context c, JSONObject ch, String title){
    JSONArray a = series(c); for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null && o.optString("channelId").equals(ch.optString("listId", ch.optString("id"))) && o.optString("title").equalsIgnoreCase(title)) return true; } return false;
  }
  static JSONObject find(JSONArray a,String key){ for(int i=0;i<a.length();i++){ JSONObject o=a.optJSONObject(i); if(o!=null&&o.optString("key").equals(key)) return o; } return null; }

  /**
   * Returns false when the programme has already ended, when the channel has no id, or when
   * building the JSON fails. Returns true without changes when the same key is already stored.
   * Only the listed channel fields are copied into the entry. The entry is stored before its alarm
   * is armed.
   */
  static synchronized boolean add(Context c,String profile,JSONObject ch,String title,long start,long end){
    if (end <= System.currentTimeMillis() || ch.optString("listId", ch.optString("id")).isEmpty()) return false;
    final JSONArray a=scheduled(c); String k=key(ch,start); if(find(a,k)!=null) return true;
    try{ JSONObject channel=new JSONObject(); for(String f:new String[]{"id","listId","kind","title","image","channelNumber","streamId","epgId","categoryId"}) if(ch.has(f)) channel.put(f,ch.get(f));
      a.put(new JSONObject().put("key",k).put("profile",profile).put("channel",channel).put("title",title).put("start",start).put("end",end)); }catch(Exception e){ return false; }
    store(c,"scheduled",a); arm(c,k,start); return true;
  }
  /**
   * Rebuilds the list without the given key, stores it, then cancels any alarm for that key.
   */
  static synchronized void remove(Context c,String key){ JSONArray a=scheduled(c), b=new JSONArray(); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&!o.optString("key").equals(key)) b.put(o);} store(c,"scheduled",b); disarm(c,key); }
  /**
   * Adding a rule that already exists does nothing.
   */
  static synchronized void addSeries(Context c,String profile,JSONObject ch,String title){ if(isSeries(c,ch,title)) return; JSONArray a=series(c); try{a.put(new JSONObject().put("profile",profile).put("channelId",ch.optString("listId",ch.optString("id"))).put("channelTitle",ch.optString("title")).put("title",title));}catch(Exception ignored){} store(c,"series",a); }
  /**
   * Removes the rule, then removes each scheduled entry for the same channel and title whose start
   * is still in the future; entries that have already started are kept. The loop walks a list read
   * before any removal, and each remove call rereads and rewrites storage.
   */
  static synchronized void removeSeries(Context c,String channelId,String title){ JSONArray a=series(c),b=new JSONArray(); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&(!o.optString("channelId").equals(channelId)||!o.optString("title").equalsIgnoreCase(title)))b.put(o);} store(c,"series",b); JSONArray s=scheduled(c); for(int i=0;i<s.length();i++){JSONObject o=s.optJSONObject(i); if(o!=null&&o.optJSONObject("channel")!=null&&o.optJSONObject("channel").optString("listId",o.optJSONObject("channel").optString("id")).equals(channelId)&&o.optString("title").equalsIgnoreCase(title)&&o.optLong("start")>System.currentTimeMillis())remove(c,o.optString("key"));} }
  /**
   * For each rule on this channel, every programme with a matching title (ignoring case) and a
   * future start is passed to add, whose key check stops repeated calls from creating duplicates.
   */
  static void scheduleSeriesFrom(Context c,JSONObject ch,JSONArray programmes){ if(programmes==null) return; JSONArray rules=series(c); for(int r=0;r<rules.length();r++){JSONObject rule=rules.optJSONObject(r); if(rule==null||!rule.optString("channelId").equals(ch.optString("listId",ch.optString("id"))))continue; for(int i=0;i<programmes.length();i++){JSONObject p=programmes.optJSONObject(i); if(p!=null&&p.optString("title").equalsIgnoreCase(rule.optString("title"))&&p.optLong("start")>System.currentTimeMillis())add(c,rule.optString("profile"),ch,p.optString("title"),p.optLong("start"),p.optLong("end"));} } }

  /**
   * The data URI carries the key because PendingIntent matching ignores extras; without it all
   * recordings, which share request code 0, would map to a single PendingIntent.
   */
  private static PendingIntent intent(Context c,String key,int flags){ Intent i=new Intent(c,GuideRecordService.class).setAction("tv.nova.RECORD").putExtra("key",key).setData(Uri.parse("nova-record://"+Uri.encode(key))); return PendingIntent.getForegroundService(c,0,i,flags|PendingIntent.FLAG_IMMUTABLE); }
  /**
   * The trigger is never less than two seconds away: a programme starting in 30 s gives start
   * minus 60 s, which is already past, so now + 2000 ms is used. On API 31+ without exact-alarm
   * permission an inexact alarm is set, and if setting the alarm throws, plain set is used.
   */
  private static void arm(Context c,String key,long start){ AlarmManager am=c.getSystemService(AlarmManager.class); long trigger=Math.max(System.currentTimeMillis()+2000,start-EARLY_MS); PendingIntent pi=intent(c,key,PendingIntent.FLAG_UPDATE_CURRENT); try{ if(Build.VERSION.SDK_INT>=31&&!am.canScheduleExactAlarms())am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,trigger,pi); else am.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP,trigger,pi);}catch(Exception e){am.set(AlarmManager.RTC_WAKEUP,trigger,pi);} }
  /**
   * FLAG_NO_CREATE yields null when no matching PendingIntent exists, in which case there is
   * nothing to cancel.
   */
  private static void disarm(Context c,String key){ PendingIntent pi=intent(c,key,PendingIntent.FLAG_NO_CREATE); if(pi!=null){c.getSystemService(AlarmManager.class).cancel(pi); pi.cancel();} }
  /**
   * Keeps and re-arms each entry whose end is still in the future, and stores the list without the
   * entries that have ended.
   */
  static synchronized void rearm(Context c){ JSONArray a=scheduled(c),b=new JSONArray(); long now=System.currentTimeMillis(); for(int i=0;i<a.length();i++){JSONObject o=a.optJSONObject(i); if(o!=null&&o.optLong("end")>now){b.put(o);arm(c,o.optString("key"),o.optLong("start"));}} store(c,"scheduled",b); }

  /**
   * Always formats in the Africa/Johannesburg time zone with the root locale, whatever the device
   * settings are.
   */
  static String when(long ms){ SimpleDateFormat f=new SimpleDateFormat("EEE d MMM · HH:mm",Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg")); return f.format(new Date(ms)); }
  /**
   * labels and actions are parallel lists, so dialog row i runs actions.get(i); scheduled entries
   * come first and series rules after them.
   */
  static void show(Activity a){ JSONArray s=scheduled(a),sr=series(a); ArrayList<String> labels=new ArrayList<>(); ArrayList<Runnable> actions=new ArrayList<>();
    for(int i=0;i<s.length();i++){JSONObject o=s.optJSONObject(i); if(o==null)continue; String k=o.optString("key"); JSONObject ch=o.optJSONObject("channel"); labels.add("● "+when(o.optLong("start"))+"  "+o.optString("title")+(ch==null?"":" · "+ch.optString("title"))); actions.add(()->remove(a,k));}
    for(int i=0;i<sr.length();i++){JSONObject o=sr.optJSONObject(i); if(o==null)continue; labels.add("↻ Every episode · "+o.optString("title")+" · "+o.optString("channelTitle")); String c=o.optString("channelId"),t=o.optString("title"); actions.add(()->removeSeries(a,c,t));}
    AlertDialog.Builder b=new AlertDialog.Builder(a).setTitle("Scheduled recordings").setPositiveButton("Close",null);
    if(labels.isEmpty())b.setMessage("Nothing is scheduled. In a live channel's guide, pick a programme coming up and choose Record.\n\nThe TV box must stay on (it can be on standby with the screen off). Each recording uses one provider connection while it runs.");
    else b.setItems(labels.toArray(new String[0]),(d,i)->new AlertDialog.Builder(a).setTitle(labels.get(i)).setPositiveButton("Cancel this recording",(x,y)->{actions.get(i).run();show(a);}).setNegativeButton("Keep",null).show());
    // After a cancel, show is called again so the list is rebuilt from the stored data.
    b.show(); }
}
