/*
 * Shows a full-screen dialog listing YouTube videos fetched from the server's /api/youtube
 * endpoint, with category tabs, a live-only toggle and a search box. Each load runs on a single
 * background thread and posts its result to the main thread, where it is accepted only if the
 * dialog is open, no newer load has started and the API cookie is unchanged. Scrolling near the
 * end requests the next page with the stored token, and results are merged by youtubeId. Rows load
 * artwork through the host and open CreatorYoutubePlayer when clicked; dismissing the dialog stops
 * the worker and pending callbacks.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen list of YouTube videos from the server, loaded page by page.
 */
final class YoutubeBrowser {
    final Activity activity; final NovaApi api; final CreatorNetwork.Host host;
    final Handler ui = new Handler(Looper.getMainLooper());
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final ArrayList<JSONObject> items = new ArrayList<>();
    Dialog dialog; RecyclerView list; Cards cards; TextView status;
    /**
     * generation rises with each fresh load and on dismiss, marking older responses stale; auth is
     * the cookie at construction, used to discard results once the session changes.
     */
    String query = "", category = "all", next = "", auth; int generation;
    /**
     * loading blocks overlapping page appends, closed is set on dismiss, and live restricts
     * results to live streams.
     */
    boolean loading, closed, live;

    YoutubeBrowser(Activity activity, NovaApi api, CreatorNetwork.Host host) { this.activity = activity; this.api = api; this.host = host; auth = api.cookie; }

    void show() {
        LinearLayout root = new LinearLayout(activity); root.setOrientation(LinearLayout.VERTICAL); root.setBackgroundColor(Color.BLACK); root.setPadding(24,20,24,12);
        root.addView(NovaStyle.text(activity,"YOUTUBE \u00b7 NOVA CREATIVE NETWORK",23,Color.rgb(216,184,117),true));
        LinearLayout tabs = new LinearLayout(activity);
        String[] labels={"Search YouTube","Popular","Music","Gaming","Sport","News","Learning","Live now","Back"};
        for(String label:labels){ Button b=new NovaStyle.AccentButton(activity); b.setText(label); NovaStyle.button(b,false,NovaStyle.reduced(activity)); b.setOnClickListener(v->{
            // Popular maps to "all" and Sport to "sports"; other labels are lowercased, e.g.
            // "Music" becomes "music". Live now toggles the live flag while keeping the category,
            // whereas picking a category turns live off.
            if(label.equals("Back")) dialog.dismiss(); else if(label.equals("Search YouTube")) search(); else { if(label.equals("Live now")) live=!live; else { category=label.equals("Popular")?"all":label.equals("Sport")?"sports":label.toLowerCase(Locale.ROOT); live=false; } load(false); }
        }); tabs.addView(b); }
        HorizontalScrollView sc=new HorizontalScrollView(activity); sc.addView(tabs); root.addView(sc);
        status=NovaStyle.text(activity,"Loading YouTube\u2026",15,Color.rgb(163,163,163),false); root.addView(status);
        list=new RecyclerView(activity); list.setLayoutManager(new LinearLayoutManager(activity)); list.setItemAnimator(null); cards=new Cards(); list.setAdapter(cards);
        // Pages only while scrolling down: with 20 items, reaching visible position 16 (20-4)
        // requests the next page, provided a token remains.
        list.addOnScrollListener(new RecyclerView.OnScrollListener(){@Override public void onScrolled(RecyclerView recycler,int dx,int dy){LinearLayoutManager m=(LinearLayoutManager)recycler.getLayoutManager();if(dy>0&&!next.isEmpty()&&m.findLastVisibleItemPosition()>=items.size()-4)load(true);}});
        root.addView(list,new LinearLayout.LayoutParams(-1,0,1));
        // Dismissal bumps generation and sets closed so in-flight results are ignored, interrupts
        // the worker and drops queued main-thread posts.
        dialog=new Dialog(activity,android.R.style.Theme_Material_NoActionBar_Fullscreen); dialog.setContentView(root); dialog.setOnDismissListener(d->{closed=true;generation++;work.shutdownNow();ui.removeCallbacksAndMessages(null);}); dialog.show(); dialog.getWindow().setLayout(-1,-1); tabs.getChildAt(0).requestFocus(); load(false);
    }

    /**
     * Input is limited to 120 characters and trimmed; confirming starts a fresh load with the new
     * query.
     */
    void search(){ final EditText field=new EditText(activity); field.setSingleLine(true);field.setText(query);field.setHint("Videos, creators and topics");field.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)}); new AlertDialog.Builder(activity).setTitle("Search YouTube").setView(field).setPositiveButton("Search",(confirm,which)->{query=field.getText().toString().trim();load(false);}).setNegativeButton("Back",null).show(); }
    void load(boolean append){
        // Appends reuse the current generation so any fresh load invalidates them; a fresh load is
        // never blocked by loading and supersedes earlier requests. Query, category and live are
        // copied so later edits do not change this request.
        if(closed||(append&&(loading||next.isEmpty()))) return; int current=append?generation:++generation; String token=append?next:"", searchTerm=query,selectedCategory=category; boolean liveOnly=live; loading=true; status.setText("Loading YouTube\u2026");
        // Fresh loads replace the list, appends skip videos whose youtubeId is already present,
        // and an empty nextPageToken ends paging. When the server reports it is not configured,
        // its message is shown instead of a count.
        work.execute(()->{try{JSONObject response=api.call("/api/youtube?q="+NovaApi.encode(searchTerm)+"&category="+selectedCategory+"&live="+(liveOnly?"1":"0")+"&page="+NovaApi.encode(token),null);ui.post(()->{if(closed||current!=generation||!auth.equals(api.cookie))return;loading=false;if(!append)items.clear();JSONArray values=response.optJSONArray("items");for(int i=0;values!=null&&i<values.length();i++){JSONObject item=values.optJSONObject(i);boolean duplicate=false;for(JSONObject old:items)if(old.optString("youtubeId").equals(item.optString("youtubeId")))duplicate=true;if(!duplicate)items.add(item);}next=response.optString("nextPageToken");cards.notifyDataSetChanged();status.setText(response.optBoolean("configured")?items.size()+" YouTube videos \u00b7 Publisher availability and advertising apply":response.optString("message"));});}
        catch(Exception failure){ui.post(()->{if(!closed&&current==generation){loading=false;status.setText(failure instanceof NovaApi.Failure?failure.getMessage():"YouTube could not load. Search or select a category to retry.");}});}});
    }

    /**
     * Each row is a focusable 145dp-high card with a 210x120dp image and up to four lines of
     * title, channel and a live marker; focus swaps the border to gold. Artwork is requested
     * through the host with a youtube-art URL and a "youtube:" list id.
     */
    final class Cards extends RecyclerView.Adapter<Holder>{ public int getItemCount(){return items.size();} public Holder onCreateViewHolder(ViewGroup parent,int type){LinearLayout row=new LinearLayout(activity);row.setGravity(Gravity.CENTER_VERTICAL);row.setPadding(12,12,12,12);row.setFocusable(true);row.setClickable(true);row.setDefaultFocusHighlightEnabled(false);row.setLayoutParams(new RecyclerView.LayoutParams(-1,NovaStyle.dp(activity,145)));PosterImage image=new PosterImage(activity);row.addView(image,new LinearLayout.LayoutParams(NovaStyle.dp(activity,210),NovaStyle.dp(activity,120)));TextView text=NovaStyle.text(activity,"",19,Color.rgb(244,245,247),true);text.setPadding(20,0,12,0);text.setMaxLines(4);row.addView(text,new LinearLayout.LayoutParams(0,-2,1));row.setOnFocusChangeListener((view,focused)->view.setBackground(NovaStyle.panel(activity,0xff000000,focused?Color.rgb(216,184,117):Color.rgb(37,37,37),8)));return new Holder(row,image,text);} public void onBindViewHolder(Holder holder,int index){JSONObject video=items.get(index);holder.text.setText(video.optString("title")+"\nYouTube \u00b7 "+video.optString("channel")+(video.optBoolean("live")?" \u00b7 Live":""));holder.itemView.setContentDescription("Play "+video.optString("title"));host.artwork(holder.image,NovaApi.json("image","/api/youtube-art?id="+NovaApi.encode(video.optString("youtubeId")),"listId","youtube:"+video.optString("youtubeId")));holder.itemView.setOnClickListener(v->CreatorYoutubePlayer.show(activity,video));holder.itemView.setOnKeyListener((v,c,e)->NovaStyle.confirm(v,c,e));}}
    /**
     * Holds the poster and text views so binding does not look them up again.
     */
    static final class Holder extends RecyclerView.ViewHolder{final PosterImage image;final TextView text;Holder(View row,PosterImage img,TextView view){super(row);image=img;text=view;}}
}
