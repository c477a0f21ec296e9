/*
 * Steps through live channels by channel number and delays the actual tune by 80 ms, so rapid
 * presses collapse into one. Source supplies the channel list and the current channel, and
 * receives selection, lookup and tune calls. cursor holds the channel reached by steps not yet
 * tuned. version invalidates older pending runnables and late lookup results.
 */
package tv.nova.privateapp;

import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;

import java.util.function.Consumer;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONObject;

/** Debounced guide-order tuning. */
 final class LiveChannelSurf{
  /**
   * By default skip keeps every channel.
   */
  interface Source{JSONArray channels();JSONObject current();void selected(JSONObject channel);void lookup(JSONObject current,int direction,Consumer<JSONObject> next);void tune(JSONObject channel);default boolean skip(JSONObject channel){return false;}}
  /**
   * Follows at most 20 hops past skipped channels and returns null if the channel after the last
   * hop is still skipped.
   */
  static JSONObject adjacent(JSONArray catalogue,JSONObject current,int direction,Predicate<JSONObject> skipped){for(int guard=0;guard<20;guard++){current=adjacent(catalogue,current,direction);if(current==null||!skipped.test(current))return current;}return null;}
  /**
   * The handler is on the main looper, so pending runs on the UI thread.
   */
  private final Handler ui=new Handler(Looper.getMainLooper());private final Source source;private JSONObject cursor;private Runnable pending;private int version;
  LiveChannelSurf(Source source){this.source=source;}
  /**
   * Needs an exact number+direction match among live entries with a non-empty id, so a gap in
   * numbering ends the walk.
   */
  static JSONObject adjacent(JSONArray catalogue,JSONObject current,int direction){if(current==null)return null;int number=current.optInt("channelNumber");if(number<1)return null;for(int i=0;catalogue!=null&&i<catalogue.length();i++){JSONObject channel=catalogue.optJSONObject(i);if(channel!=null&&channel.optString("kind").equals("live")&&channel.optInt("channelNumber")==number+direction&&!channel.optString("id").isEmpty())return channel;}return null;}
  /** Focus movement within a grid for a D-pad key; -1 means focus leaves the grid. */
  static int gridTarget(int focus,int columns,int total,int key){if(key==KeyEvent.KEYCODE_DPAD_LEFT)return focus%columns>0?focus-1:focus;if(key==KeyEvent.KEYCODE_DPAD_RIGHT)return focus%columns<columns-1&&focus+1<total?focus+1:focus;if(key==KeyEvent.KEYCODE_DPAD_UP)return focus<columns?-1:focus-columns;if(key==KeyEvent.KEYCODE_DPAD_DOWN)return focus+columns>=total?-1:focus+columns;return -1;}
  /**
   * Three quick up-steps from channel 5 each bump version and replace pending, so only channel 8
   * is tuned. With no local neighbour the cursor stays on base, and Source.lookup is asked after
   * the delay; its answer is dropped if another step or cancel came first.
   */
  void step(int direction){JSONObject base=cursor==null?source.current():cursor;if(base==null||!base.optString("kind").equals("live"))return;int expected=++version;if(pending!=null)ui.removeCallbacks(pending);final JSONObject next=adjacent(source.channels(),base,direction,source::skip);cursor=next==null?base:next;if(next!=null)source.selected(next);pending=()->{pending=null;if(expected!=version)return;if(next!=null){cursor=null;source.tune(next);return;}source.lookup(base,direction,channel->{if(expected==version){cursor=null;if(channel!=null)source.tune(channel);}});};ui.postDelayed(pending,80);}
  /**
   * Bumping version also voids any lookup answer still in flight.
   */
  void cancel(){version++;if(pending!=null)ui.removeCallbacks(pending);pending=null;cursor=null;}
}
