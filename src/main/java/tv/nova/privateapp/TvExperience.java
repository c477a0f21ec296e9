/*
 * Builds the TV guide, accessibility and connection-check panels, each shown as a dialog over the
 * host activity. Views are built on the main thread, while network calls go through the Gateway on
 * one worker thread and return through run, which drops any result whose generation no longer
 * matches. The generation counter is the state that ties these together: show and load each raise
 * it, so opening another panel, reloading the guide or calling close makes earlier replies stale.
 * The guide loads page by page as the list scrolls, draws each page twice (a quick reply, then one
 * asked for with fresh=1) and merges later pages into the channels already shown. Watching,
 * recording and saving preferences are handed back to the host through Actions.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds at most one dialog at a time in panel; once close has run, run starts no more work.
 */
final class TvExperience {
    /**
     * Takes a path with its query string and an optional body; the guide and diagnostics calls
     * here always pass null. Any exception thrown reaches run's failure branch and shows as a
     * toast.
     */
    interface Gateway { JSONObject call(String path, JSONObject body) throws Exception; }
    interface Actions {
        /**
         * Supplies the profile's current appearance settings to AppearanceControls; the default
         * gives an empty object.
         */
        default JSONObject preferences() { return new JSONObject(); }
        /**
         * preference receives partial settings objects such as a preset's five keys; spoilers is
         * read on every render to hide titles; watch gets the channel object taken from the guide
         * reply.
         */
        void preference(JSONObject patch); boolean spoilers(); void watch(JSONObject channel);
        /** A programme still to come: recording it, where the host offers that; otherwise its channel plays. */
        default void record(JSONObject channel, JSONObject programme, JSONArray guide) { watch(channel); }
    }
    /**
     * api supplies the default gateway and the diagnostics bandwidth sample; profile is
     * URL-encoded into every request path.
     */
    private final Activity activity; private final NovaApi api; private final String profile; private final Actions actions; private final Gateway gateway;
    /**
     * The single worker runs requests in the order they are queued; results are posted to main
     * because views may only be touched on the main thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * page is the last guide page asked for and guidePages the count the server last reported;
     * guideData holds the merged channel list so later pages can be appended; focusId is the
     * listId of the channel to refocus after a redraw; guideLoading blocks scroll-triggered loads
     * while one is running.
     */
    private Dialog panel; private LinearLayout rows; private TextView notice; private TextView pageLabel; private EditText search; private int page = 1, generation = 0, guidePages = 1; private String guideMode = "now", query = "", focusId = ""; private JSONObject guideData; private boolean favourites, guideLoading, closed;
    TvExperience(Activity activity, NovaApi api, String profile, Actions actions, Gateway gateway) { this.activity=activity; this.api=api; this.profile=profile; this.actions=actions; this.gateway=gateway; }
    /**
     * Uses NovaApi.call as the gateway.
     */
    TvExperience(Activity activity, NovaApi api, String profile, Actions actions) { this(activity, api, profile, actions, api::call); }
    /**
     * Vertical black container with 16 by 10 dp padding; guide clears that padding for its channel
     * list.
     */
    private LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);l.setPadding(dp(16),dp(10),dp(16),dp(10));l.setBackgroundColor(Color.BLACK);return l;}
    /**
     * Converts dp to pixels with rounding; at a density of 2, dp(16) gives 32.
     */
    private int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);}
    private LinearLayout row(){LinearLayout r=new LinearLayout(activity);r.setOrientation(LinearLayout.HORIZONTAL);return r;}
    private android.widget.TextView text(String s,int sp){android.widget.TextView v=new NovaStyle.AccentText(activity);v.setText(s);v.setTextSize(sp);v.setTextColor(0xffe8dfcc);v.setPadding(dp(7),dp(7),dp(7),dp(7));return v;}
    /**
     * Each button gets a generated view id so render can chain focus between channel cells with
     * setNextFocusDownId.
     */
    private android.widget.Button button(String s,Runnable r){android.widget.Button b=new NovaStyle.AccentButton(activity);b.setId(android.view.View.generateViewId());b.setText(s);b.setAllCaps(false);b.setMinHeight(dp(50));b.setTextColor(Color.WHITE);NovaStyle.button(b,false,NovaStyle.reduced(b.getContext()));b.setOnClickListener(v->r.run());return b;}
    /**
     * Raises generation before dismissing the old dialog so its pending replies are ignored. The
     * window is capped at 1180 by 650 dp, or the screen size where that is smaller. Close has no
     * listener, so it only dismisses.
     */
    private Dialog show(String title, View body){generation++;if(panel!=null)panel.dismiss();AlertDialog d=new AlertDialog.Builder(activity).setTitle(title).setView(body).setPositiveButton("Close",null).create();d.show();d.getWindow().setLayout(Math.min(dp(1180),activity.getResources().getDisplayMetrics().widthPixels),Math.min(dp(650),activity.getResources().getDisplayMetrics().heightPixels));panel=d;return d;}
    /**
     * Runs the job on the single worker thread and hands the result to the main thread. A result
     * is dropped if the panel was replaced, the guide reloaded, this object was closed or the
     * activity was destroyed since the call. A failure during a guide load clears guideLoading and
     * steps back from the page it asked for, so scrolling asks for that page again.
     */
    private void run(Callable<JSONObject> job, Consumer<JSONObject> ok){if(closed)return;int g=generation;work.execute(()->{try{JSONObject j=job.call();main.post(()->{if(!closed&&!activity.isDestroyed()&&g==generation)ok.accept(j);});}catch(Exception e){main.post(()->{if(closed||activity.isDestroyed()||g!=generation)return;if(guideLoading&&page>1)page--;guideLoading=false;Toast.makeText(activity,e.getMessage()==null?"NOVA check unavailable":e.getMessage(),Toast.LENGTH_LONG).show();});}});}
    /**
     * Rebuilds the whole guide dialog. The mode and favourites buttons change the filter, reset to
     * page 1 and clear guideData so the next render does not merge with the old list, then call
     * guide again to redraw their labels. Scrolling within 500 dp of the bottom asks for the next
     * page while none is loading and more remain. Typing stores the query, resets paging and
     * reschedules searchLater, so only a 350 ms pause triggers a load. The watcher is attached
     * after setText, so restoring the saved query does not itself start a search.
     */
    void guide(){LinearLayout c=col();LinearLayout modes=row();for(String m:new String[]{"now","tonight","tomorrow"})modes.addView(button(m.substring(0,1).toUpperCase(Locale.ROOT)+m.substring(1)+(guideMode.equals(m)?" ✓":""),()->{guideMode=m;page=1;guideData=null;guide();}));c.addView(modes);LinearLayout controls=row();search=new EditText(activity);search.setText(query);search.setTextColor(Color.WHITE);search.setHintTextColor(0xffaaa18f);search.setHint("Find a channel");search.setSingleLine();controls.addView(search,new LinearLayout.LayoutParams(0,dp(54),1));controls.addView(button(favourites?"Favourites on":"All channels",()->{favourites=!favourites;page=1;guideData=null;guide();}));c.addView(controls);notice=text("Loading channels…",14);c.addView(notice);HorizontalScrollView horizontal=new HorizontalScrollView(activity);ScrollView vertical=new ScrollView(activity);rows=col();rows.setPadding(0,0,0,0);vertical.addView(rows);vertical.setOnScrollChangeListener((v,x,y,ox,oy)->{if(!guideLoading&&page<guidePages&&y+vertical.getHeight()>rows.getHeight()-dp(500)){page++;load();}});horizontal.addView(vertical,new ViewGroup.LayoutParams(dp(1140),-1));c.addView(horizontal,new LinearLayout.LayoutParams(-1,0,1));LinearLayout foot=row();pageLabel=text("Channels load as you browse",14);foot.addView(pageLabel);foot.addView(button("Refresh",()->{page=1;guideData=null;load();}));c.addView(foot);show("TV guide · South African time",c);search.addTextChangedListener(new TextWatcher(){public void beforeTextChanged(CharSequence s,int a,int b,int cn){}public void onTextChanged(CharSequence s,int a,int b,int cn){query=s.toString();page=1;guideData=null;main.removeCallbacks(searchLater);main.postDelayed(searchLater,350);}public void afterTextChanged(Editable s){}});load();}
    // Posted with a delay so typing in the search box does not reload on every key.
    private final Runnable searchLater=()->load();
    /**
     * Takes its own generation so replies from an earlier load are ignored, and also drops them
     * once the dialog is closed. The quick reply renders first, and only then is the same path
     * asked again with fresh=1. guideLoading is cleared only when that second reply renders, so
     * scrolling cannot request another page in between. A failure in either call is handled by
     * run's error branch.
     */
    private void load(){guideLoading=true;int g=++generation;String path="/api/tv-experience?view=guide&profile="+NovaApi.encode(profile)+"&window="+guideMode+"&page="+page+"&search="+NovaApi.encode(query)+"&favourites="+favourites;notice.setText("Loading channels…");run(()->gateway.call(path,null),j->{if(g!=generation||panel==null||!panel.isShowing())return;render(j);notice.setText("Updating programmes…");run(()->gateway.call(path+"&fresh=1",null),fresh->{if(g!=generation||panel==null||!panel.isShowing())return;render(fresh);guideLoading=false;notice.setText("● On air indicates the source schedule. No listing? You can still watch the channel.");});});}
    /**
     * Formats as 24-hour hours and minutes in South African time whatever the device zone,
     * matching the dialog title; 0 ms gives 02:00.
     */
    private String time(long ms){SimpleDateFormat f=new SimpleDateFormat("HH:mm",Locale.UK);f.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));return f.format(new Date(ms));}
    /**
     * watch remembers the channel so the next render refocuses it. render first notes which
     * channel had focus. Above page 1 it merges old and new channels by listId in a LinkedHashMap,
     * so a repeat keeps its first position but takes the newer data, letting the fresh=1 reply
     * replace its page in place. A page past the reported total is clamped and reloaded.
     * Programmes are clipped to the window and scaled onto 900 dp: in a three-hour window, a
     * 30-minute show is 150 dp wide, one header slot. Future programmes go to record; the others
     * go to watch.
     */
    private void watch(JSONObject ch){focusId=ch.optString("listId");if(panel!=null)panel.dismiss();actions.watch(ch);}    private void render(JSONObject g){View previous=panel.getWindow().getDecorView().findFocus();boolean keyboard=previous==search;if(previous!=null&&previous.getTag() instanceof String)focusId=(String)previous.getTag();if(page>1&&guideData!=null){LinkedHashMap<String,JSONObject> all=new LinkedHashMap<>();JSONArray old=guideData.optJSONArray("channels");JSONArray added=g.optJSONArray("channels");for(int i=0;old!=null&&i<old.length();i++){JSONObject item=old.optJSONObject(i);all.put(item.optJSONObject("channel").optString("listId"),item);}for(int i=0;added!=null&&i<added.length();i++){JSONObject item=added.optJSONObject(i);all.put(item.optJSONObject("channel").optString("listId"),item);}try{g.put("channels",new JSONArray(all.values()));}catch(Exception ignored){}}guideData=g;rows.removeAllViews();int total=g.optInt("pages",1);guidePages=total;if(page>total){page=total;load();return;}pageLabel.setText((g.optJSONArray("channels")==null?0:g.optJSONArray("channels").length())+" channels loaded"+(page<total?" · keep browsing":""));JSONObject win=g.optJSONObject("window");long start=win.optLong("start"),end=win.optLong("end");LinearLayout head=row();head.addView(text("Channel",16),new LinearLayout.LayoutParams(dp(230),dp(48)));for(int i=0;i<6;i++)head.addView(text(time(start+i*1800_000L),14),new LinearLayout.LayoutParams(dp(150),dp(48)));rows.addView(head);JSONArray channels=g.optJSONArray("channels");Button preferred=null,previousButton=null;for(int i=0;channels!=null&&i<channels.length();i++){JSONObject item=channels.optJSONObject(i);JSONObject ch=item.optJSONObject("channel");LinearLayout r=row();Button cell=button(ch.optInt("channelNumber")+" · "+safe(ch.optString("title")),()->watch(ch));cell.setTag(ch.optString("listId"));r.addView(cell,new LinearLayout.LayoutParams(dp(230),dp(78)));if(previousButton!=null){previousButton.setNextFocusDownId(cell.getId());cell.setNextFocusUpId(previousButton.getId());}previousButton=cell;if(preferred==null||ch.optString("listId").equals(focusId))preferred=cell;FrameLayout timeline=new FrameLayout(activity);timeline.setBackgroundColor(Color.BLACK);JSONArray programmes=item.optJSONArray("programmes");boolean listed=false;for(int p=0;programmes!=null&&p<programmes.length();p++){JSONObject prog=programmes.optJSONObject(p);long s=Math.max(start,prog.optLong("start")),e=Math.min(end,prog.optLong("end"));if(e<=s)continue;listed=true;boolean nowPlaying=prog.optLong("start")<=System.currentTimeMillis()&&prog.optLong("end")>System.currentTimeMillis();Button b=button((nowPlaying?"● ON AIR · ":"")+time(prog.optLong("start"))+"\n"+(actions.spoilers()?"Programme hidden":prog.optString("title")),()->{if(prog.optLong("start")>System.currentTimeMillis()){if(panel!=null)panel.dismiss();actions.record(ch,prog,programmes);}else watch(ch);});double span=end-start;FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(Math.max(dp(28),(int)((double)(e-s)*dp(900)/span)),dp(76));lp.leftMargin=(int)((double)(s-start)*dp(900)/span);if(prog.optLong("end")<=System.currentTimeMillis())b.setAlpha(.45f);if(nowPlaying){GradientDrawable outline=new GradientDrawable();outline.setCornerRadius(dp(6));outline.setStroke(dp(2),NovaStyle.GOLD);b.setForeground(outline);}timeline.addView(b,lp);}if(!listed)timeline.addView(button(item.optBoolean("pending")?"Loading schedule…":"No listing in this time window · Watch channel",()->watch(ch)),new FrameLayout.LayoutParams(-1,dp(76)));long now=System.currentTimeMillis();if(now>start&&now<end){View marker=new View(activity);marker.setBackgroundColor(NovaStyle.GOLD);marker.setFocusable(false);marker.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);FrameLayout.LayoutParams lp=new FrameLayout.LayoutParams(dp(2),-1);lp.leftMargin=(int)((double)dp(900)*(now-start)/(end-start));timeline.addView(marker,lp);}r.addView(timeline,new LinearLayout.LayoutParams(dp(900),dp(78)));rows.addView(r);}Button ready=preferred;if(!keyboard&&ready!=null)main.post(()->{if(panel!=null&&panel.isShowing())ready.requestFocus();});if(channels==null||channels.length()==0)notice.setText("No matching channels.");}
    /**
     * Hides a channel title only when spoilers is on and the title, matched case-insensitively and
     * across lines, holds a score-like pair such as 2-1 or 3:0, or a word such as highlights, wins
     * or results. For example, "Derby 2 - 1" becomes Details hidden.
     */
    private String safe(String title){return actions.spoilers()&&title.matches("(?is).*(\\d+\\s*[-:]\\s*\\d+|highlights?|wins?|results?).*")?"Details hidden":title;}
    /**
     * Builds the settings panel from the current preferences. Each preset sends all five
     * appearance keys in one patch through actions.preference, so it overwrites any scale, focus,
     * motion or subtitle background chosen in the controls above. Standard, for example, sends
     * scales of 1 and 1, strong focus and reduced motion off, and a shadow background.
     */
    void accessibility(){LinearLayout c=col();c.addView(text("Saved for this profile. Stream quality is unchanged.",16));AppearanceControls.add(activity,c,actions.preferences(),actions::preference);c.addView(text("Quick presets",18));c.addView(button("Standard",()->preset(1,1,false,false,"shadow")));c.addView(button("Large & clear",()->preset(1.3,1.5,true,false,"solid")));c.addView(button("Calm viewing",()->preset(1.15,1.25,true,true,"solid")));ScrollView scroll=new ScrollView(activity);scroll.addView(c);show("Accessibility presets",scroll);}    private void preset(double ui,double sub,boolean focus,boolean motion,String box){actions.preference(NovaApi.json("uiScale",ui,"subtitleScale",sub,"strongFocus",focus,"reducedMotion",motion,"subtitleBackground",box));Toast.makeText(activity,"Accessibility preset saved",Toast.LENGTH_SHORT).show();}
    /**
     * Run again reopens the panel, which raises generation and drops the earlier check's reply. On
     * the worker, responseMs times only the diagnostics call using elapsedRealtime, then the
     * bandwidth sample is added. On the main thread the network label prefers Ethernet, then
     * Wi-Fi, then mobile data, and no capabilities reads as Offline. A sample above 0 and below 4
     * Mbps adds the bottleneck hint. The relay reads Not required unless relayRequired is true.
     */
    void diagnostics(){LinearLayout c=col();TextView status=text("Checking this device and NOVA…",17);c.addView(status);c.addView(button("Run again",this::diagnostics));show("Connection check",c);run(()->{long before=SystemClock.elapsedRealtime();JSONObject local=gateway.call("/api/tv-experience?view=diagnostics&profile="+NovaApi.encode(profile),null);local.put("responseMs",SystemClock.elapsedRealtime()-before);local.put("sample",api.connectionSample(profile));return local;},local->{if(panel==null||!panel.isShowing())return;ConnectivityManager cm=(ConnectivityManager)activity.getSystemService(Context.CONNECTIVITY_SERVICE);NetworkCapabilities capabilities=cm.getNetworkCapabilities(cm.getActiveNetwork());String network=capabilities==null?"Offline":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)?"Ethernet":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)?"Wi-Fi":capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)?"Mobile data":"Other";JSONObject d=local.optJSONObject("diagnosis");double mbps=local.optJSONObject("sample").optDouble("mbps");status.setText(d.optString("title")+"\n"+d.optString("advice")+"\n\nNetwork: "+network+"\nDevice → NOVA: "+String.format(Locale.UK,"%.1f",mbps)+" Mbps sample\nNOVA response: "+local.optLong("responseMs")+" ms\nRelay: "+(!local.optBoolean("relayRequired")?"Not required":local.optBoolean("relay")?"Online":"Unavailable")+(mbps>0&&mbps<4?"\nPossible device/network bottleneck: try Ethernet or improve Wi-Fi.":"")+"\n\nThis small download cannot measure provider throughput or Wi-Fi radio interference. No provider stream was opened.");});}
    /**
     * Raising generation and removing every main-thread callback, including a pending searchLater,
     * stop posted results from touching the views. shutdown lets an already queued job finish but
     * accepts no new one, and run returns early once closed is set.
     */
    void close(){closed=true;generation++;main.removeCallbacksAndMessages(null);if(panel!=null)panel.dismiss();work.shutdown();}
    /**
     * Gives the host the open panel, or null when it has been dismissed or none was shown.
     */
    Dialog remoteDialog(){return panel!=null&&panel.isShowing()?panel:null;}
}
