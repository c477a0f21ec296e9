/*
 * Builds a Top 10 panel with a header, a chart picker button, a status line and a horizontal rail
 * of cards. load sends the chart request on a single background thread and posts the result back
 * to the main looper. A generation counter lets only the newest request render, and close stops
 * all further work. The host supplies Actions for artwork, opening a matched title and moving
 * D-pad focus out of the panel.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class HomeCharts {
  /**
   * Host callbacks: details opens a library match, artwork fills an image view, and up and down
   * move focus outside the panel.
   */
  interface Actions {
    void details(JSONObject match);
    void artwork(ImageView view, JSONObject match);
    void up();
    void down();
  }

  /**
   * IDS and NAMES are parallel by index; chooseChart and load depend on this, and load finds the
   * current name through IDS.indexOf(service).
   */
  final static String[] IDS={"netflix","prime","disney","max","apple","paramount"};
  final static String[] NAMES={"Netflix","Prime Video","Disney+","HBO Max","Apple TV","Paramount+"};

  final Activity activity; final NovaApi api; final String profile; final Actions actions;
  /**
   * The single worker runs requests one at a time; ui posts results back to the main thread, where
   * closed and generation are checked.
   */
  final ExecutorService work=Executors.newSingleThreadExecutor(); final Handler ui=new Handler(Looper.getMainLooper());
  boolean closed; int generation;
  final LinearLayout view,services,kinds,tiles;
  final TextView status;
  final ArrayList<Button> tabs=new ArrayList<>(),cards=new ArrayList<>();
  /**
   * service and kind hold the current chart and always take values from IDS and from
   * movies/series.
   */
  Button entry; String service="netflix",kind="movies";

  HomeCharts(Activity activity, NovaApi api, String profile, Actions actions){
    this.activity=activity;this.api=api;this.profile=profile;this.actions=actions;
    view=col(); view.setTag("nova-inline-charts"); view.setPadding(dp(44),dp(24),dp(30),dp(12));
    TextView eyebrow=text("ACROSS THE STREAMING WORLD",9,0xffd6b36a,false); eyebrow.setLetterSpacing(.2f); view.addView(eyebrow);
    TextView title=text("Top 10 on your services",24,NovaStyle.LIGHT,true); title.setPadding(0,dp(13),0,dp(8)); view.addView(title);
    view.addView(text("Top 10 movies and shows, by service.",12,0xffbababa,false));

    services=new LinearLayout(activity); HorizontalScrollView serviceScroll=new HorizontalScrollView(activity); serviceScroll.setHorizontalScrollBarEnabled(false); serviceScroll.addView(services);
    LinearLayout.LayoutParams serviceParams=new LinearLayout.LayoutParams(-1,-2); serviceParams.topMargin=dp(15); view.addView(serviceScroll,serviceParams);
    for(int i=0;i<IDS.length;i++){
      final String id=IDS[i]; Button b=button(NAMES[i],()->{service=id;load();}); tabs.add(b); services.addView(b,margins());
      // Only ACTION_DOWN is consumed: up passes focus to the host, and down moves to the first
      // card, or to the host when there are no cards.
      b.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_UP){actions.up();return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN){if(!cards.isEmpty())cards.get(0).requestFocus();else actions.down();return true;}return false;});
    }
    // entry briefly points to the first tab; the constructor replaces it with the picker button
    // below.
    entry=tabs.get(0);
    kinds=new LinearLayout(activity);
    // Each kind button is tagged with its id so load can highlight the active one by comparing
    // tags.
    for(String id:new String[]{"movies","series"}){Button b=button(id.equals("movies")?"Movies":"Series",()->{kind=id;load();});b.setTag(id);kinds.addView(b,margins());}
    // The service and kind rows stay hidden; a single picker button chooses the chart instead.
    view.addView(kinds); serviceScroll.setVisibility(View.GONE); kinds.setVisibility(View.GONE); entry=button("Netflix · Movies ▾",this::chooseChart);entry.setTag("nova-chart-picker"); view.addView(entry);
    status=text("Loading this chart…",10,0xffb2a486,false); status.setPadding(0,dp(10),0,dp(10)); view.addView(status);
    HorizontalScrollView rail=new HorizontalScrollView(activity);rail.setHorizontalScrollBarEnabled(false);rail.setClipToPadding(false);tiles=new LinearLayout(activity);tiles.setClipChildren(false);rail.addView(tiles);view.addView(rail);
  }

  LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;}
  int dp(int v){return NovaStyle.dp(activity,v);}
  Button button(String label,Runnable action){Button b=new NovaStyle.AccentButton(activity);b.setText(label);NovaStyle.button(b,false,true);b.setOnClickListener(v->action.run());return b;}
  /**
   * Layout params for wrap-content width and 42 dp height, with right and bottom gaps.
   */
  LinearLayout.LayoutParams margins(){LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(-2,dp(42));p.rightMargin=dp(7);p.bottomMargin=dp(7);return p;}
  TextView text(String value,int size,int color,boolean bold){return NovaStyle.text(activity,value,size,color,bold);}

  void chooseChart(){
    // Labels alternate movies and series per service, so row i maps back through i/2 and i%2; for
    // example, row 5 is IDS[2] with kind series.
    String[] labels=new String[IDS.length*2];for(int i=0;i<IDS.length;i++){labels[i*2]=NAMES[i]+" · Movies";labels[i*2+1]=NAMES[i]+" · Series";}
    new AlertDialog.Builder(activity).setTitle("Choose a Top 10 chart").setItems(labels,(d,i)->{service=IDS[i/2];kind=(i%2==0)?"movies":"series";load();}).setNegativeButton("Cancel",null).show();
  }

  /**
   * The picker label and highlights update at once, and requestId captures this load's generation
   * before the request is sent.
   */
  void load(){
    // Each load bumps the generation so results from older requests are ignored.
    if(closed)return; entry.setText(NAMES[Arrays.asList(IDS).indexOf(service)]+" · "+(kind.equals("movies")?"Movies":"Series")+" ▾"); final int requestId=++generation; status.setText("Loading this chart…");
    // Only the text colour marks the active service; every tab gets the same background.
    for(int i=0;i<tabs.size();i++){boolean active=IDS[i].equals(service);tabs.get(i).setTextColor(active?NovaStyle.GOLD:0xffe4dfd2);tabs.get(i).setBackground(NovaStyle.panel(activity,0xff000000,0xff4b412e,5));}
    for(int i=0;i<kinds.getChildCount();i++){Button b=(Button)kinds.getChildAt(i);b.setTextColor(kind.equals(b.getTag())?NovaStyle.GOLD:0xffbcbcbc);} 
    // Both the success and failure paths are posted to the main thread and dropped when the panel
    // is closed or a newer load has started. If Prime is picked (generation 2) and then Disney
    // (3), the Prime reply with id 2 is ignored. A failure clears the rail.
    work.execute(()->{try{JSONObject chart=api.call("/api/streaming-charts?profile="+NovaApi.encode(profile)+"&service="+service+"&kind="+kind,null);ui.post(()->{if(closed||requestId!=generation)return;render(chart);});}catch(Exception error){ui.post(()->{if(closed||requestId!=generation)return;status.setText("Chart unavailable · select a service to retry");tiles.removeAllViews();cards.clear();});}});
  }

  void render(JSONObject chart){
    tiles.removeAllViews();cards.clear();
    // The status shows the region, then "Official week ending" for the official-weekly mode or
    // "Chart snapshot" otherwise, then asOf, with a note when the chart is stale.
    status.setText(chart.optString("region")+" · "+(chart.optString("mode").equals("official-weekly")?"Official week ending ":"Chart snapshot ")+chart.optString("asOf")+(chart.optBoolean("stale")?" · Older chart":""));
    JSONArray entries=chart.optJSONArray("entries");
    // For each entry: artwork is requested only when there are matches, using the first match; the
    // rank is shown at the bottom left of the poster; the title is limited to two lines. The small
    // action button is the focus target while the card itself is not focusable. Focusing the
    // button outlines the card and scrolls it into view. Up returns to the picker and down goes to
    // the host. cards holds these buttons so the tabs' down key can focus the first one.
    for(int i=0;null!=entries&&i<entries.length();i++){JSONObject entry=entries.optJSONObject(i);JSONArray matches=entry.optJSONArray("matches");LinearLayout card=col();FrameLayout poster=new FrameLayout(activity);poster.setBackground(NovaStyle.panel(activity,0xff000000,0xff4c402c,6));if(matches!=null&&matches.length()>0){ImageView artwork=new ImageView(activity);artwork.setScaleType(ImageView.ScaleType.FIT_CENTER);poster.addView(artwork,new FrameLayout.LayoutParams(-1,-1));actions.artwork(artwork,matches.optJSONObject(0));}TextView rank=text(""+entry.optInt("rank"),52,0xffefd39d,true);rank.setPadding(dp(12),0,dp(8),0);poster.addView(rank,new FrameLayout.LayoutParams(-2,-2,Gravity.LEFT|Gravity.BOTTOM));card.addView(poster,new LinearLayout.LayoutParams(-1,dp(110)));TextView label=text(entry.optString("title"),12,0xffffffff,true);label.setMaxLines(2);label.setPadding(0,dp(8),0,dp(5));card.addView(label);Button action=button(matches!=null&&matches.length()>0?"View NOVA matches":"Not in your library",()->pick(entry));action.setTextSize(NovaStyle.scale(activity)*10f);action.setMinHeight(0);action.setMinimumHeight(0);action.setPadding(0,dp(3),0,0);action.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);action.setBackgroundColor(0);action.setTextColor(0xffb3a990);card.setPadding(dp(3),dp(3),dp(3),dp(4));card.setOnClickListener(v->pick(entry));card.setFocusable(false);action.setOnFocusChangeListener((v,focused)->{card.setBackground(NovaStyle.panel(activity,0xff000000,focused?NovaStyle.GOLD:0,5));action.setTextColor(focused?0xffeddaa9:0xffb3a990);if(focused)card.requestRectangleOnScreen(new Rect(0,0,card.getWidth(),card.getHeight()),true);});card.addView(action,new LinearLayout.LayoutParams(-1,dp(26)));cards.add(action);action.setOnKeyListener((v,key,event)->{if(event.getAction()!=KeyEvent.ACTION_DOWN)return false;if(key==KeyEvent.KEYCODE_DPAD_UP){this.entry.requestFocus();return true;}if(key==KeyEvent.KEYCODE_DPAD_DOWN){actions.down();return true;}return false;});LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(dp(173),-2);p.rightMargin=dp(13);tiles.addView(card,p);}
    // An empty or missing entries list replaces the status text with a no-titles message.
    if(entries==null||entries.length()==0)status.setText("No chart titles available for this profile.");
  }

  /**
   * With no matches, an information dialog is shown; otherwise each match is listed as "title ·
   * year" and choosing one calls actions.details.
   */
  void pick(JSONObject entry){JSONArray matches=entry.optJSONArray("matches");AlertDialog.Builder builder;if(matches==null||matches.length()==0)builder=new AlertDialog.Builder(activity).setTitle(entry.optString("title")).setMessage("Not currently in your connected NOVA library.").setPositiveButton("Close",null);else{int n=matches.length();String[] labels=new String[n];for(int i=0;i<n;i++)labels[i]=matches.optJSONObject(i).optString("title")+" · "+matches.optJSONObject(i).optString("year");builder=new AlertDialog.Builder(activity).setTitle("NOVA library matches").setItems(labels,(d,i)->actions.details(matches.optJSONObject(i))).setNegativeButton("Close",null);}builder.show();}
  /**
   * Repeated calls do nothing. Bumping generation makes any callback already posted bail out;
   * shutdownNow interrupts the worker, and queued main-thread callbacks are removed.
   */
  void close(){if(closed)return;closed=true;generation++;work.shutdownNow();ui.removeCallbacksAndMessages(null);}
}
