/*
 * Builds a sports panel for one profile's followed teams: a header, a rail of selected teams, and
 * a coverage area of live broadcasts, usual channels and upcoming fixtures. Loading runs on a
 * two-thread pool. A catalogue request sets the selection and redraws, then up to four schedule
 * pages are fetched and merged by event id before the main thread swaps in the new lists. Load
 * results are posted to the main-thread handler and dropped once `closed` is set or their
 * generation token is stale, so save(), close() and newer loads cancel older ones. A 30-second
 * clock redraws coverage and periodically starts a quiet refresh, while the team picker saves a
 * new selection and then reloads.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Space;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

/**
 * Owns a panel view, a main-thread handler and a worker pool; close() stops the repeating clock,
 * pending posts and the worker threads.
 */
final class TeamSportsPanel implements AutoCloseable {
	/**
	 * Receives the channel object of a tapped tile; a live tile calls it only after current()
	 * re-checks the broadcast window.
	 */
	interface Play { void open(JSONObject channel); }
	/**
	 * filter is told whether at least one team is selected each time the catalogue arrives or the
	 * panel is drawn. status and coverage are replaced by every draw(), so code must go through
	 * these fields rather than keep its own references.
	 */
	final Activity a; final NovaApi api; final String profile; final Play play; final LinearLayout view; TextView status; LinearLayout coverage; final Consumer<Boolean> filter; final DrawerArtwork artwork;
	/**
	 * generation is bumped by load(), save() and close(); background tasks capture it and discard
	 * results when it no longer matches. live and upcoming hold merged events, checked the running
	 * channel count, and next the offset of the next schedule page, or null once paging is
	 * finished. picker holds whichever dialog is open, team picker or fixture details.
	 */
	final Handler ui=new Handler(Looper.getMainLooper()); final Runnable clock=this::tick; final ExecutorService work=Executors.newFixedThreadPool(2); JSONObject data=new JSONObject(); JSONArray live=new JSONArray(), upcoming=new JSONArray(); Dialog picker; boolean closed, saving; long refreshedAt=SystemClock.elapsedRealtime(); int generation, checked; Integer next;
	/**
	 * Uses a listener that ignores selection changes.
	 */
	TeamSportsPanel(Activity a, NovaApi api, String profile, Play play){this(a,api,profile,play,b->{});}
	TeamSportsPanel(Activity a, NovaApi api, String profile, Play play, Consumer<Boolean> selectionListener){
		// The artwork loader fetches images through api::artwork and is closed in close().
		filter=selectionListener;artwork=new tv.nova.privateapp.DrawerArtwork(api::artwork);this.a=a;this.api=api;this.profile=profile;this.play=play;
		view=column();view.setTag("nova-team-sports");view.setPadding(dp(32),dp(18),dp(32),dp(24));
		view.addView(text("YOUR TEAM · YOUR MATCHDAY",13,NovaStyle.GOLD));
		// Replaced at once by load()'s progress text, then by draw().
		view.addView(status=text("Loading your teams…",14,NovaStyle.MUTED));
		view.addView(button("Retry team coverage",()->load(0)));
		// The listener hears "selected" before anything is known. The first load starts, and the
		// clock first fires after 30 seconds.
		selectionListener.accept(true);load(0);ui.postDelayed(clock,30_000);
	}
	LinearLayout column(){LinearLayout l=new LinearLayout(a);l.setOrientation(LinearLayout.VERTICAL);return l;}
	/**
	 * Every label gets 7dp of vertical padding.
	 */
	int dp(int v){return NovaStyle.dp(a,v);} TextView text(String v,int s,int c){TextView t=NovaStyle.text(a,v,s,c,false);t.setPadding(0,dp(7),0,dp(7));return t;}
	/**
	 * The button's content description repeats its label.
	 */
	Button button(String label,Runnable action){Button b=new NovaStyle.AccentButton(a);b.setText(label);NovaStyle.button(b,false,NovaStyle.reduced(a));b.setOnClickListener(v->action.run());b.setContentDescription(label);return b;}
	/**
	 * primary() returns "" and selected() an empty array when the catalogue has no selection, so
	 * callers need no null checks. team() scans the catalogue linearly and returns null for an
	 * unknown key.
	 */
	String primary(){JSONObject s=data.optJSONObject("selection");return s==null?"":s.optString("primary");} JSONArray selected(){JSONObject s=data.optJSONObject("selection");if(s==null)return new JSONArray();return s.optJSONArray("teams")==null?new JSONArray():s.optJSONArray("teams");} JSONObject team(String key){JSONArray a=data.optJSONArray("teams");for(int i=0;a!=null&&i<a.length();i++)if(key.equals(a.optJSONObject(i).optString("key")))return a.optJSONObject(i);return null;}
	/**
	 * A load at offset 0 clears counts and lists at once. A refresh keeps them on screen until new
	 * pages arrive, and skips draw() when the primary team is unchanged. Later offsets copy the
	 * lists so far and add to checked. With no selected teams, no pages are fetched. Example:
	 * offset 0 with nextOffset 40, 80, 120, 160 makes four calls, and next becomes 160 for "Expand
	 * channel check". Any exception leaves the lists untouched and only sets an error status.
	 */
	void load(int offset){load(offset,false);} void load(int offset,boolean refresh){int id=++generation;refreshedAt=SystemClock.elapsedRealtime();if(offset==0&&!refresh){checked=0;live=new JSONArray();upcoming=new JSONArray();}if(status!=null)status.setText("Checking your team’s channel schedules…");work.execute(()->{try{JSONObject catalogue=api.call("/api/team-sports?view=catalogue&profile="+NovaApi.encode(profile),null);if(closed||id!=generation)return;ui.post(()->{if(closed||id!=generation)return;String selected=primary();data=catalogue;filter.accept(selected().length()>0);if(refresh&&selected.equals(primary()))return;draw();});JSONObject chosen=catalogue.optJSONObject("selection");JSONArray teams=chosen==null?null:chosen.optJSONArray("teams");if(teams==null||teams.length()==0)return;Integer cursor=offset;JSONArray livePages=offset==0?new JSONArray():new JSONArray(live.toString());JSONArray upcomingPages=offset==0?new JSONArray():new JSONArray(upcoming.toString());int checkedNow=0;for(int step=0;step<4&&(cursor!=null)&&!closed&&id==generation;step++){JSONObject d=api.call("/api/team-sports?profile="+NovaApi.encode(profile)+"&offset="+cursor,null);merge(livePages,d.optJSONArray("live"));merge(upcomingPages,d.optJSONArray("upcoming"));checkedNow+=d.optInt("checkedChannels");cursor=d.isNull("nextOffset")||!d.has("nextOffset")?null:d.optInt("nextOffset");int finalChecked=checkedNow;ui.post(()->{if(!closed&&id==generation)status.setText("Checking schedules · "+finalChecked+" channels checked");});}JSONArray finalLive=livePages,finalUpcoming=upcomingPages;int finalChecked=checkedNow;Integer finalCursor=cursor;ui.post(()->{if(closed||id!=generation)return;live=finalLive;upcoming=finalUpcoming;checked=offset==0?finalChecked:checked+finalChecked;next=finalCursor;status.setText(checked+" channel guides checked · fixtures in SAST");drawCoverage();});
	}catch(Exception ignored){ui.post(()->{if(!closed&&id==generation&&status!=null)status.setText("Schedules unavailable. Usual channels remain available; retry team coverage.");});}});}
	/**
	 * A new id is appended. A known id gains any channels and playChannels entries whose listId it
	 * lacks. Repeats inside one incoming array are also dropped, because have grows as entries are
	 * added. Example: target event x has playChannels [A], source x brings [A, B], so x ends with
	 * [A, B].
	 */
	static void merge(JSONArray target,JSONArray source) throws JSONException{for(int i=0;source!=null&&i<source.length();i++){JSONObject event=source.getJSONObject(i);JSONObject found=null;for(int j=0;j<target.length();j++)if(target.getJSONObject(j).optString("id").equals(event.optString("id")))found=target.getJSONObject(j);if(found==null){target.put(event);continue;}for(String field:new String[]{"channels","playChannels"}){JSONArray have=found.optJSONArray(field),add=event.optJSONArray(field);if(have==null){found.put(field,add);continue;}for(int k=0;add!=null&&k<add.length();k++){JSONObject c=add.getJSONObject(k);boolean same=false;for(int j=0;j<have.length();j++)if(have.getJSONObject(j).optString("listId").equals(c.optString("listId")))same=true;if(!same)have.put(c);}}}}
	/**
	 * Rebuilds the whole panel from data. The header border takes the primary team's colour,
	 * falling back to gold when it is missing or unparsable, and a badge shows only for a known
	 * primary. Rail buttons skip teams absent from the catalogue, and each saves the same team
	 * list with its key as primary. New status and coverage views replace the fields before
	 * drawCoverage() fills them.
	 */
	void draw(){filter.accept(selected().length()>0);view.removeAllViews();JSONObject chosen=team(primary());int colour=NovaStyle.GOLD;if(chosen!=null)try{colour=Color.parseColor(chosen.optString("colour"));}catch(Exception ignored){}LinearLayout hero=new LinearLayout(a);hero.setGravity(Gravity.CENTER_VERTICAL);hero.setPadding(dp(20),dp(12),dp(20),dp(12));hero.setBackground(NovaStyle.panel(a,0xFF000000,colour,9));LinearLayout copy=column();copy.addView(text("YOUR TEAM · YOUR MATCHDAY",12,NovaStyle.GOLD));copy.addView(text(chosen==null?"Make sports your home ground.":chosen.optString("name")+" matchday",29,0xFFFFFFFF));copy.addView(text("Follow up to eight teams. Your main team shapes this sports hub.",14,NovaStyle.MUTED));Button choose=button("Choose favourite teams",this::choose);choose.setTag("nova-team-choose");copy.addView(choose);hero.addView(copy,new LinearLayout.LayoutParams(0,WRAP_CONTENT,1));if(chosen!=null){ImageView badge=new StableArtwork(a);badge.setScaleType(ImageView.ScaleType.FIT_CENTER);badge.setImageBitmap(MatchBadges.image(a,chosen.optString("key")));badge.setContentDescription(chosen.optString("name")+" badge");hero.addView(badge,new LinearLayout.LayoutParams(dp(100),dp(110)));}view.addView(hero);HorizontalScrollView rail=new HorizontalScrollView(a);rail.setHorizontalScrollBarEnabled(false);LinearLayout row=new LinearLayout(a);for(int i=0;i<selected().length();i++){String key=selected().optString(i);JSONObject entry=team(key);if(entry!=null)row.addView(button((key.equals(primary())?"✓ ":"")+entry.optString("name")+" · "+entry.optString("sport"),()->save(selected(),key)));}rail.addView(row);view.addView(rail);status=text(selected().length()==0?"Choose your teams to find their coverage.":"Checking provider schedules…",14,NovaStyle.MUTED);view.addView(status);coverage=column();view.addView(coverage);drawCoverage();}
	/**
	 * A broadcast is current only if the lower-cased title and description contain none of the
	 * listed repeat words as whole words, and now lies in the half-open window [start, end) with
	 * the live flag set. The channel's coverageStart, coverageEnd and coverageLive override the
	 * event's values. Example: start 1000, end 2000, now 2000 gives false.
	 */
	boolean current(JSONObject event,JSONObject channel){long now=System.currentTimeMillis();String text=(event.optString("title")+" "+event.optString("description")).toLowerCase(Locale.ROOT);if(text.matches(".*\\b(replay|highlights|classic|repeat|review|best of)\\b.*"))return false;return channel.optLong("coverageStart",event.optLong("start"))<=now&&channel.optLong("coverageEnd",event.optLong("end"))>now&&channel.optBoolean("coverageLive",event.optBoolean("live"));}
	/** Lays channels out responsively: generous artwork, two columns on a phone and up to six on large screens. */
	void channelGrid(LinearLayout target,JSONArray channels,String tag,java.util.function.Consumer<JSONObject> open,boolean nested){if(channels==null||channels.length()==0)return;int width=a.getResources().getConfiguration().screenWidthDp;int columns="nova-upcoming-fixture-card".equals(target.getTag())?2:(width>=1000?6:width>=700?5:width>=500?3:2);for(int i=0;i<channels.length();i+=columns){LinearLayout row=new LinearLayout(a);row.setOrientation(LinearLayout.HORIZONTAL);row.setClipChildren(false);for(int c=0;c<columns;c++){int idx=i+c;LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);params.setMargins(dp(4),dp(5),dp(4),dp(9));if(idx>=channels.length()){row.addView(new Space(a),params);continue;}JSONObject channel=channels.optJSONObject(idx);LinearLayout box=column();box.setTag(tag);box.setFocusable(true);box.setClickable(true);box.setContentDescription("Watch "+channel.optString("title"));box.setBackground(NovaStyle.panel(a,0xFF000000,0xFF53452C,5));ImageView image=new StableArtwork(a){@Override protected void onMeasure(int widthSpec,int heightSpec){int measured=MeasureSpec.getSize(widthSpec);super.onMeasure(widthSpec,MeasureSpec.makeMeasureSpec(Math.max(TeamSportsPanel.this.dp(64),measured*9/16),MeasureSpec.EXACTLY));}};image.setTag("nova-team-channel-art");image.setScaleType(ImageView.ScaleType.FIT_CENTER);image.setPadding(dp(12),dp(12),dp(12),dp(12));box.addView(image,new LinearLayout.LayoutParams(MATCH_PARENT,WRAP_CONTENT));artwork.bind(image,channel);TextView name=text(channel.optString("title"),13,NovaStyle.LIGHT);name.setLines(2);name.setEllipsize(TextUtils.TruncateAt.END);name.setPadding(dp(10),dp(8),dp(10),0);box.addView(name);TextView label=text(nested?"LIVE MATCH · GUIDE":"CHANNEL",9,NovaStyle.GOLD);label.setPadding(dp(10),dp(3),dp(10),dp(10));box.addView(label);box.setOnFocusChangeListener((v,focus)->box.setBackground(NovaStyle.panel(a,0xFF000000,focus?NovaStyle.GOLD:0xFF53452C,5)));NovaStyle.remoteClick(box);NovaStyle.feedback(box);box.setOnClickListener(v->open.accept(channel));row.addView(box,params);} target.addView(row);}}
	/**
	 * The dialog is stored in picker, so choose() will not open over it and tick() postpones
	 * refreshing while it shows. With spoilerFree set, the title is replaced and the badge poster
	 * left out. Width is the smaller of 680dp and the screen width less 30dp; focus goes to Back
	 * for remote navigation.
	 */
	void fixtureDetails(JSONObject fixture,View anchor){Dialog dialog=new Dialog(a);picker=dialog;LinearLayout box=column();box.setPadding(dp(24),dp(18),dp(24),dp(18));box.setBackgroundColor(Color.BLACK);box.addView(text(data.optBoolean("spoilerFree")?"Followed team fixture":fixture.optString("title"),22,NovaStyle.GOLD));if(!data.optBoolean("spoilerFree")){LinearLayout strip=MatchBadges.poster(a,fixture);if(strip!=null)box.addView(strip);}box.addView(text(SportsCardInfo.time(fixture),17,NovaStyle.LIGHT));box.addView(text(fixture.optString("competition"),15,NovaStyle.LIGHT));box.addView(text(fixture.optString("sourceLabel","Provider guide")+" · Scheduled fixture · Broadcast not confirmed",13,NovaStyle.MUTED));Button back=button("Back to fixtures",()->dialog.dismiss());box.addView(back);dialog.setContentView(box);dialog.show();DialogPolish.apply(dialog,box,anchor);dialog.getWindow().setLayout(Math.min(dp(680),a.getResources().getDisplayMetrics().widthPixels-dp(30)),WRAP_CONTENT);back.requestFocus();}
	/**
	 * Skipped while focus is inside the coverage area, so the periodic redraw never tears out the
	 * view a remote user is on. A live tile checks current() again on click and reloads instead of
	 * playing once the window has passed. Coming-up lists only future starts, earliest first, at
	 * most 8. It uses 2 columns from 700dp up, and an odd count gets a filler Space. "Expand
	 * channel check" continues from the stored next offset, and does nothing once none is left.
	 */
	void drawCoverage(){if(coverage==null||closed)return;View focus=a.getCurrentFocus();if(focus!=null&&isInside(focus,coverage))return;coverage.removeAllViews();if(selected().length()==0)return;coverage.addView(text("Watch your team now",22,Color.WHITE));int shownLive=0;for(int i=0;i<live.length();i++){JSONObject event=live.optJSONObject(i);JSONArray channels=event.optJSONArray("playChannels");JSONArray filtered=new JSONArray();for(int j=0;channels!=null&&j<channels.length();j++){JSONObject c=channels.optJSONObject(j);if(current(event,c))filtered.put(c);}if(filtered.length()==0)continue;shownLive+=filtered.length();coverage.addView(text(data.optBoolean("spoilerFree")?"Your team · match details hidden":event.optString("title"),18,Color.WHITE));channelGrid(coverage,filtered,"nova-team-play",c->{if(current(event,c))play.open(c);else load(0);},true);}if(shownLive==0)coverage.addView(text("No current live-labelled broadcast found in the checked schedules.",14,NovaStyle.MUTED));coverage.addView(text("Usual coverage channels",22,Color.WHITE));coverage.addView(text("Available between matches. Suggested by your source's names and recent guide listings, not a claim that your team is live now.",13,NovaStyle.MUTED));JSONArray usual=data.optJSONArray("usualChannels");channelGrid(coverage,usual,"nova-team-usual",play::open,false);if(usual==null||usual.length()==0)coverage.addView(text("No usual coverage channels identified in your source yet.",13,NovaStyle.MUTED));coverage.addView(text("Coming up",22,Color.WHITE));ArrayList<JSONObject> upcomingEvents=new ArrayList<>();for(int i=0;i<upcoming.length();i++){JSONObject candidate=upcoming.optJSONObject(i);if(candidate!=null&&candidate.optLong("start")>System.currentTimeMillis())upcomingEvents.add(candidate);}upcomingEvents.sort(Comparator.comparingLong(event->event.optLong("start")));int columns=a.getResources().getConfiguration().screenWidthDp>=700?2:1;LinearLayout gridRow=null;int shownUpcoming=0;for(JSONObject event:upcomingEvents){if(shownUpcoming>=8)break;if(shownUpcoming%columns==0){gridRow=new LinearLayout(a);gridRow.setOrientation(LinearLayout.HORIZONTAL);gridRow.setGravity(Gravity.TOP);coverage.addView(gridRow);}LinearLayout card=column();card.setTag("nova-upcoming-fixture-card");card.setFocusable(true);card.setClickable(true);card.setContentDescription("View fixture "+(data.optBoolean("spoilerFree")?"details":event.optString("title"))+" · "+SportsCardInfo.time(event));card.setOnClickListener(v->fixtureDetails(event,card));NovaStyle.remoteClick(card);card.setOnFocusChangeListener((v,hasFocus)->card.setBackground(NovaStyle.panel(a,0xFF000000,hasFocus?NovaStyle.GOLD:0xFF695429,10)));card.setPadding(dp(16),dp(12),dp(16),dp(14));card.setBackground(NovaStyle.panel(a,0xFF000000,0xFF695429,10));LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(0,WRAP_CONTENT,1);params.setMargins(dp(5),dp(8),dp(5),dp(12));gridRow.addView(card,params);if(!data.optBoolean("spoilerFree")){LinearLayout strip=MatchBadges.poster(a,event);if(strip!=null)card.addView(strip);}card.addView(text(SportsCardInfo.time(event),14,NovaStyle.GOLD));card.addView(text(data.optBoolean("spoilerFree")?"Followed team fixture":event.optString("title"),17,NovaStyle.LIGHT));if(!event.optString("competition").isEmpty())card.addView(text(event.optString("competition"),13,NovaStyle.GOLD));if(!event.optString("sourceLabel").isEmpty())card.addView(text(event.optString("sourceLabel")+" · Scheduled fixture · Broadcast not confirmed",12,NovaStyle.MUTED));channelGrid(card,event.optJSONArray("channels"),"nova-team-upcoming",play::open,false);shownUpcoming++;}if(gridRow!=null&&columns==2&&shownUpcoming%2!=0)gridRow.addView(new Space(a),new LinearLayout.LayoutParams(0,1,1));if(shownUpcoming==0)coverage.addView(text("No upcoming fixture available from the open feed or checked guide.",14,NovaStyle.MUTED));coverage.addView(button("Refresh team coverage",()->load(0)));if(next!=null)coverage.addView(button("Expand channel check",()->{if(next!=null)load(next);}));coverage.addView(text("Data from OpenLigaDB (www.openligadb.de), licensed under ODbL 1.0. Open data: fixtures.example/api/sports-fixtures. Selected Premier League/Bundesliga fixtures, Springboks and Proteas men. Rugby: rugbykore.com/calendar/ · Cricket: sportsevents24.com/api (free beta). Other teams use your guide. Times are SAST; kick-off times may change.",12,NovaStyle.MUTED));coverage.addView(text("Guide coverage may be incomplete. Sports is filtered to your main team. Clear teams to browse all sports channels.",12,NovaStyle.MUTED));}
	/**
	 * Walks up the parent chain, stopping at a parent that is not a View. It is true when root is
	 * the view itself or an ancestor, and false for a null view.
	 */
	static boolean isInside(View view,View root){for(View current=view;current!=null;current=current.getParent() instanceof View ? (View)current.getParent() : null)if(current==root)return true;return false;}
	/**
	 * Edits an ordered local copy of the selection, so nothing changes until a save succeeds.
	 * Search matches the query against name, sport and the aliases array's text. An empty query
	 * lists every team, and filtered stays parallel to the adapter rows so a click position maps
	 * to its team. A click removes a chosen team or adds one unless eight are chosen, then
	 * restores the scroll position. On save the primary is kept if still chosen, else the first
	 * remaining team, else "". Example: [A, B] with primary B; remove B, add C, giving [A, C] with
	 * primary A.
	 */
	void choose(){if(closed||picker!=null&&picker.isShowing())return;LinkedHashSet<String> selected=new LinkedHashSet<>();for(int i=0;i<selected().length();i++)selected.add(selected().optString(i));LinearLayout box=column();box.setPadding(dp(20),dp(14),dp(20),dp(14));box.setBackgroundColor(Color.BLACK);box.addView(text("Your teams · up to eight",23,Color.WHITE));EditText search=new EditText(a);search.setTextColor(Color.WHITE);search.setHintTextColor(NovaStyle.MUTED);search.setHint("Search team or sport");search.setSingleLine(true);box.addView(search);ListView list=new ListView(a);NovaStyle.categoryList(list);ArrayList<JSONObject> filtered=new ArrayList<>();ArrayAdapter<String> adapter=new ArrayAdapter<>(a,R.layout.nova_choice_row,new ArrayList<>());list.setAdapter(adapter);box.addView(list,new LinearLayout.LayoutParams(-1,dp(280)));Runnable refresh=()->{filtered.clear();adapter.clear();String query=search.getText().toString().toLowerCase(Locale.ROOT);JSONArray teams=data.optJSONArray("teams");for(int i=0;teams!=null&&i<teams.length();i++){JSONObject entry=teams.optJSONObject(i);String searchText=(entry.optString("name")+" "+entry.optString("sport")+" "+entry.optJSONArray("aliases")).toLowerCase(Locale.ROOT);if(searchText.contains(query)){filtered.add(entry);adapter.add((selected.contains(entry.optString("key"))?"✓ ":"○ ")+entry.optString("name")+" · "+entry.optString("sport"));}}adapter.notifyDataSetChanged();};search.addTextChangedListener(new TextWatcher(){public void onTextChanged(CharSequence s,int st,int c,int ct){refresh.run();}public void beforeTextChanged(CharSequence s,int st,int c,int a){}public void afterTextChanged(Editable s){}});list.setOnItemClickListener((parent,v,position,id)->{JSONObject entry=filtered.get(position);String key=entry.optString("key");if(!selected.remove(key)){if(selected.size()>=8){Toast.makeText(a,"Follow up to eight teams.",Toast.LENGTH_SHORT).show();return;}selected.add(key);}int visible=list.getFirstVisiblePosition();refresh.run();list.setSelection(visible);});refresh.run();box.addView(button("Save teams",()->{JSONArray teams=new JSONArray();for(String key:selected)teams.put(key);String primary=selected.contains(primary())?primary():(selected.isEmpty()?"":selected.iterator().next());save(teams,primary);}));box.addView(button("Back",()->picker.dismiss()));picker=new Dialog(a);picker.setContentView(box);picker.show();DialogPolish.apply(picker,box,a.getCurrentFocus());picker.getWindow().setLayout(Math.min(dp(680),a.getResources().getDisplayMetrics().widthPixels-dp(30)),WRAP_CONTENT);search.requestFocus();}
	/**
	 * Redraws coverage every 30 seconds so live tiles follow the clock. After more than 120
	 * seconds since the last load, it starts a refresh-mode load unless a save runs, a dialog
	 * shows or focus sits in the panel. Once the view is detached, the clock is not rescheduled.
	 */
	void tick(){if(closed||!view.isAttachedToWindow())return;drawCoverage();if(SystemClock.elapsedRealtime()-refreshedAt>120_000&&!saving&&(picker==null||!picker.isShowing())&&!isInside(a.getCurrentFocus(),view)){refreshedAt=SystemClock.elapsedRealtime();load(0,true);}ui.postDelayed(clock,30_000);}
	/**
	 * Ignores calls while a save runs. Bumping generation makes any load in flight drop its
	 * results. On success the selection is written into data locally, usual channels and event
	 * lists are emptied, and the panel is redrawn and reloaded. On failure only saving is cleared
	 * and the user is asked to retry, so the old selection stays.
	 */
	void save(JSONArray teams,String primary){if(closed||saving)return;saving=true;generation++;status.setText("Saving your teams…");work.execute(()->{try{api.call("/api/team-sports",NovaApi.json("profileId",profile,"sports",NovaApi.json("teams",teams,"primary",primary)));ui.post(()->{saving=false;if(closed)return;if(picker!=null)picker.dismiss();try{data.put("selection",NovaApi.json("teams",teams,"primary",primary));data.put("usualChannels",new JSONArray());}catch(Exception ignored){}live=new JSONArray();upcoming=new JSONArray();draw();load(0);});}catch(Exception e){ui.post(()->{saving=false;if(!closed)status.setText("Teams could not be saved. Please retry.");Toast.makeText(a,"Teams could not be saved. Please retry.",Toast.LENGTH_LONG).show();});}});}
	/**
	 * Usual channels come first, then live and upcoming events. An item contributes its
	 * playChannels, else its channels, else itself as a channel. Entries without a listId are
	 * skipped, and the first object seen for each listId wins.
	 */
	JSONArray channels(){JSONArray out=new JSONArray();HashSet<String> ids=new HashSet<>();JSONArray[] sources={data.optJSONArray("usualChannels"),live,upcoming};for(JSONArray source:sources)for(int i=0;source!=null&&i<source.length();i++){JSONObject item=source.optJSONObject(i);if(item==null)continue;JSONArray itemChannels=item.optJSONArray("playChannels");if(itemChannels==null)itemChannels=item.optJSONArray("channels");if(itemChannels==null)itemChannels=new JSONArray().put(item);for(int j=0;j<itemChannels.length();j++){JSONObject c=itemChannels.optJSONObject(j);String id=c==null?"":c.optString("listId");if(!id.isEmpty()&&ids.add(id))out.put(c);}}return out;}
	/**
	 * closed is set first so callbacks that still run return early. generation++ voids loads in
	 * flight, clearing handler messages stops the clock, and shutdownNow interrupts the workers.
	 */
	@Override public void close(){closed=true;artwork.close();generation++;ui.removeCallbacksAndMessages(null);work.shutdownNow();if(picker!=null)picker.dismiss();}
}
