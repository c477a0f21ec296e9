/*
 * Stores locked live channel ids per profile, as a JSON array string in private preferences keyed
 * by profile name (null is stored under ""). A process-wide static window unlocks one profile's
 * locks for two hours after opened() is called. needsPin combines the two.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONObject;

/** Per-profile live channel PIN locks with a timed unlock for one profile. */
final class ChannelLocks {static final long OPEN_MS=2*60*60*1000L;private static long openUntil;private static String openProfile="";private ChannelLocks(){}private static SharedPreferences prefs(Context context){return context.getSharedPreferences("nova-channel-locks",Context.MODE_PRIVATE);} 
 /**
  * A stored value that fails to parse is treated as an empty lock list.
  */
 private static JSONArray ids(Context context,String profile){try{return new JSONArray(prefs(context).getString(profile==null?"":profile,"[]"));}catch(Exception error){return new JSONArray();}}
 /**
  * Only channels whose kind is "live" count as locked. A channel is identified by "listId",
  * falling back to "id".
  */
 static boolean locked(Context context,String profile,JSONObject channel){if(channel==null||!channel.optString("kind").equals("live"))return false;String id=channel.optString("listId",channel.optString("id"));JSONArray list=ids(context,profile);for(int i=0;i<list.length();i++)if(list.optString(i).equals(id))return true;return false;}
 static int count(Context c,String p){return ids(c,p).length();}
 /**
  * The list is rebuilt without the channel's id, and the id is appended back only if the channel
  * was not locked before. The return value is the new locked state.
  */
 static boolean toggle(Context context,String profile,JSONObject channel){boolean locked=locked(context,profile,channel);JSONArray current=ids(context,profile),next=new JSONArray();String id=channel.optString("listId",channel.optString("id"));for(int i=0;i<current.length();i++)if(!current.optString(i).equals(id))next.put(current.optString(i));if(!locked)next.put(id);prefs(context).edit().putString(profile==null?"":profile,next.toString()).apply();return!locked;}
 /**
  * OPEN_MS is 2×60×60×1000 = 7,200,000 ms. open() checks only the time, so a closed window
  * (openUntil=0) always reads as not open.
  */
 static boolean open(){return System.currentTimeMillis()<openUntil;}static void opened(String profile){openProfile=profile;openUntil=System.currentTimeMillis()+OPEN_MS;}static void close(){openUntil=0;openProfile="";}
 /**
  * A PIN is needed only for a locked channel, and only outside an unlock window opened for this
  * same profile.
  */
 static boolean needsPin(Context context,String profile,JSONObject channel){return!(open()&&openProfile.equals(profile))&&locked(context,profile,channel);}}
