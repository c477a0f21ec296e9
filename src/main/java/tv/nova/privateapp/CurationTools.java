/*
 * Builds the profile's curation dialogs (collections, hidden titles, credited people, episode
 * calendar and guest mode) on top of NovaApi. Each screen runs its request on one background
 * thread through run, then builds a LinearLayout of buttons on the main thread and opens it with
 * show, which replaces the previous dialog. A generation counter rises with every show, with
 * dismissal of the active dialog and with close, which lets run drop replies meant for screens the
 * user has left. close is final: afterwards run does nothing and the executor is shut down.
 * Actions hands playback, hide state and guest changes back to the caller.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class CurationTools {
    interface Actions { void play(JSONObject item); void hidden(String id, boolean hidden); void guestChanged(); }
    private final Activity activity; private final NovaApi api; private final String profile; private final Actions actions;
    private final ExecutorService work = Executors.newSingleThreadExecutor(); private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * dialogs holds every dialog opened, including name and confirmation dialogs, so close can
     * dismiss them all; active is only the latest dialog from show, and design is the open cover
     * editor.
     */
    private final ArrayList<Dialog> dialogs = new ArrayList<>(); private Dialog active; private int generation; private boolean closed; private CollectionDesign design;
    CurationTools(Activity activity, NovaApi api, String profile, Actions actions){ this.activity=activity; this.api=api; this.profile=profile; this.actions=actions; }
    private LinearLayout body(){ LinearLayout l=new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); l.setPadding(25,15,25,20); l.setBackgroundColor(Color.BLACK); return l; }
    private Button button(String t, Runnable r){ Button b=new NovaStyle.AccentButton(activity); b.setId(View.generateViewId()); b.setText(t); b.setAllCaps(false); NovaStyle.button(b,false,NovaStyle.reduced(b.getContext()));
        // Up and down move focus among the visible, enabled, focusable siblings in the same parent
        // and scroll the target into view; the key is consumed only when focus actually moves.
        // With three buttons and the last one focused, down targets index 3, which is out of
        // range, so the event falls through to default handling.
        b.setOnKeyListener((v,k,e)->{ if(e.getAction()==KeyEvent.ACTION_DOWN && (k==KeyEvent.KEYCODE_DPAD_DOWN||k==KeyEvent.KEYCODE_DPAD_UP)){ ViewGroup parent=(ViewGroup)v.getParent(); java.util.ArrayList<View> items=new java.util.ArrayList<>(); for(int i=0;i<parent.getChildCount();i++){View c=parent.getChildAt(i); if(c.isFocusable()&&c.isEnabled()&&c.getVisibility()==View.VISIBLE) items.add(c);} int target=items.indexOf(v)+(k==KeyEvent.KEYCODE_DPAD_DOWN?1:-1); if(target>=0&&target<items.size()){ View next=items.get(target); boolean moved=next.requestFocus(); if(moved) next.requestRectangleOnScreen(new Rect(0,0,next.getWidth(),next.getHeight()),false); return moved; }} return false;});
        b.setOnClickListener(v->r.run()); return b; }
    private TextView text(String s){ TextView t=new NovaStyle.AccentText(activity); t.setText(s); t.setTextSize(16); t.setTextColor(0xFFDDD1B4); t.setPadding(8,12,8,12); return t; }
    /**
     * active is cleared before the old dialog is dismissed, so its dismiss listener does not add a
     * second generation; the explicit increment then invalidates requests begun for it. Width is
     * 900 dp capped at the screen width: density 2 on a 1920 px screen gives 1800 px. -2 is
     * WRAP_CONTENT for the height.
     */
    private Dialog show(String title, LinearLayout l){ Dialog replacing=active; active=null; if(replacing!=null) replacing.dismiss(); generation++; ScrollView s=new ScrollView(activity); s.addView(l); Dialog d=new AlertDialog.Builder(activity).setTitle(title).setView(s).setPositiveButton("Close",null).create(); dialogs.add(d); active=d; d.setOnDismissListener(ignored->{ if(active==d){ active=null; generation++; }}); d.show(); d.getWindow().setLayout(Math.min((int)(activity.getResources().getDisplayMetrics().density*900),activity.getResources().getDisplayMetrics().widthPixels), -2); return d; }
    /**
     * The generation is captured when the request is queued, so a reply is delivered only if no
     * dialog was shown or dismissed in the meantime and the tools are still open. Failures still
     * raise a toast whatever the generation, using the exception message or a fixed text.
     */
    private void run(Callable<JSONObject> op, Consumer<JSONObject> done){ if(closed)return; int current=generation; work.execute(()->{ try{ JSONObject r=op.call(); main.post(()->{ if(!closed&&!activity.isDestroyed()&&current==generation) done.accept(r); }); }catch(Exception e){ main.post(()->{ if(!closed&&!activity.isDestroyed()) Toast.makeText(activity,e.getMessage()==null?"NOVA could not complete this request":e.getMessage(),Toast.LENGTH_LONG).show(); }); }}); }
    private String path(String view){ return "/api/curation?profile="+NovaApi.encode(profile)+"&view="+view; }
    /**
     * profileId is added to every write; done runs only on success, under the same generation
     * check as in run.
     */
    private void post(JSONObject body, Runnable done){ try{ body.put("profileId",profile);}catch(Exception ignored){} run(()->api.call("/api/curation",body),r->done.run()); }

    void home(){ LinearLayout l=body(); l.addView(text("Your collections and recommendations belong to this profile.")); l.addView(button("Your collections", ()->collections(null))); l.addView(button("Hidden titles", this::hidden)); l.addView(button("Episode calendar", this::calendar)); show("Your NOVA library",l); }
    /**
     * Input is capped at 40 characters; blank or space-only names are ignored, and other names are
     * saved untrimmed. This dialog is tracked in dialogs but changes neither active nor
     * generation.
     */
    private void name(String title, String value, Consumer<String> save){ EditText e=new EditText(activity); e.setSingleLine(); e.setTextColor(-1); e.setText(value); e.setFilters(new InputFilter[]{new InputFilter.LengthFilter(40)}); AlertDialog d=new AlertDialog.Builder(activity).setTitle(title).setView(e).setPositiveButton("Save",(a,b)->{ if(!e.getText().toString().trim().isEmpty()) save.accept(e.getText().toString()); }).setNegativeButton("Cancel",null).show(); dialogs.add(d); }
    void title(JSONObject item, JSONObject detail){ LinearLayout l=body(); l.addView(text(item.optString("title"))); l.addView(button("Add to collection",()->collections(item))); l.addView(button("Not interested",()->post(NovaApi.json("action","hide","titleId",item.optString("listId")),()->{actions.hidden(item.optString("listId"),true); close();})));
        // Cast and director strings are split on commas, semicolons, pipes and newlines. Names
        // shorter than 2 or longer than 100 characters are skipped before the counter is touched,
        // so up to 12 valid names per role get buttons.
        if(detail!=null) for(String role:new String[]{"cast","director"}){ String[] parts=detail.optString(role).split("[,;|\\n]"); int shown=0; for(String raw:parts){ String person=raw.trim(); if(person.length()<2||person.length()>100||shown++>=12) continue; l.addView(button((role.equals("cast")?"Cast: ":"Director: ")+person,()->people(person,role))); } }
        show("Collections & credits",l); }
    /**
     * A null addItem browses the collections; otherwise choosing or creating a collection adds
     * that title to it and shows a toast instead of opening the collection.
     */
    void collections(JSONObject addItem){ run(()->api.call(path("collections"),null),r->{ LinearLayout l=body(); JSONArray a=r.optJSONArray("collections");
        // Creating takes two steps: the name dialog, then the create call, whose returned id is
        // either opened or used for the add.
        l.addView(button("Create collection",()->name("New collection","",name->run(()->api.call("/api/curation",NovaApi.json("profileId",profile,"action","create","name",name)),created->{ if(addItem==null)collection(created.optString("id"),name); else post(NovaApi.json("action","add","id",created.optString("id"),"titleId",addItem.optString("listId")),()->Toast.makeText(activity,"Added to collection",Toast.LENGTH_SHORT).show()); }))));
        // CollectionDesign.art is given the shared executor, the main handler and a check that
        // stays true until close.
        for(int i=0;a!=null&&i<a.length();i++){ JSONObject c=a.optJSONObject(i); CollectionDesign.art(activity,api,c,l,work,main,()->!closed); l.addView(button(c.optString("name")+" · "+c.optInt("count"),()->{ if(addItem!=null)post(NovaApi.json("action","add","id",c.optString("id"),"titleId",addItem.optString("listId")),()->Toast.makeText(activity,"Added to collection",Toast.LENGTH_SHORT).show()); else collection(c.optString("id"),c.optString("name")); })); }
        show(addItem==null?"Your collections":"Add to collection",l); }); }
    /**
     * Any open cover editor is closed before a new one opens, and its callback reloads this
     * collection. Deleting asks for confirmation and then returns to the collection list.
     */
    private void collection(final String id,final String title){ run(()->api.call(path("collection")+"&id="+NovaApi.encode(id),null),r->{ LinearLayout l=body(); l.addView(button("Cover image & colour",()->{ if(design!=null)design.close(); design=new CollectionDesign(activity,api,profile,id,()->collection(id,title)); design.show(); })); l.addView(button("Rename collection",()->name("Rename collection",title,n->post(NovaApi.json("action","rename","id",id,"name",n),()->collection(id,n))))); l.addView(button("Delete collection",()->{ AlertDialog d=new AlertDialog.Builder(activity).setTitle("Delete "+title+"?").setMessage("This removes the collection, not the titles in your library.").setPositiveButton("Delete",(a,b)->post(NovaApi.json("action","remove","id",id),()->collections(null))).setNegativeButton("Cancel",null).show(); dialogs.add(d); }));
        // Watch closes all curation dialogs before handing the item to play; removing a title
        // reloads this collection.
        JSONArray a=r.optJSONArray("items"); if(a==null||a.length()==0)l.addView(text("Open a title’s details to add it to a collection.")); for(int i=0;a!=null&&i<a.length();i++){ JSONObject item=a.optJSONObject(i); l.addView(button("Watch · "+item.optString("title"),()->{ close(); actions.play(item); })); l.addView(button("Remove from collection",()->post(NovaApi.json("action","drop","id",id,"titleId",item.optString("listId")),()->collection(id,title)))); }
        show(title,l); }); }
    void people(final String person,final String role){ run(()->api.call(path("people")+"&name="+NovaApi.encode(person)+"&role="+role,null),r->{ LinearLayout l=body(); l.addView(text(r.optString("notice"))); JSONArray a=r.optJSONArray("items"); if(a==null||a.length()==0)l.addView(text("No matching credited titles supplied.")); for(int i=0;a!=null&&i<a.length();i++){ JSONObject item=a.optJSONObject(i); l.addView(button(item.optString("title"),()->{ close(); actions.play(item); })); } show(person+" · in your library",l); }); }
    /**
     * Hidden entries use titleId where title screens use listId; restoring reports the change and
     * then reloads this list.
     */
    void hidden(){ run(()->api.call(path("hidden"),null),r->{ LinearLayout l=body(); JSONArray a=r.optJSONArray("items"); if(a==null||a.length()==0)l.addView(text("No hidden titles.")); for(int i=0;a!=null&&i<a.length();i++){ JSONObject item=a.optJSONObject(i); l.addView(button("Restore "+item.optString("title"),()->post(NovaApi.json("action","restore","titleId",item.optString("titleId")),()->{ actions.hidden(item.optString("titleId"),false); hidden(); }))); } show("Hidden titles",l); }); }
    /**
     * Each calendar event is turned into a series item, with id "series-" plus seriesId, for play.
     */
    void calendar(){ run(()->api.call(path("calendar"),null),r->{ LinearLayout l=body(); l.addView(text(r.optString("notice"))); JSONArray a=r.optJSONArray("events"); if(a==null||a.length()==0)l.addView(text("No upcoming source-supplied dates for your followed shows. New-episode alerts still work when episodes are added.")); for(int i=0;a!=null&&i<a.length();i++){ JSONObject e=a.optJSONObject(i); l.addView(button(e.optString("date")+" · "+e.optString("series")+"\nS"+e.optInt("season")+" E"+e.optInt("episode")+" · "+e.optString("title"),()->{ close(); actions.play(NovaApi.json("id","series-"+e.optString("seriesId"),"listId",e.optString("titleId"),"kind","series","seriesId",e.optString("seriesId"),"title",e.optString("series"))); })); } show("Episode calendar",l); }); }
    /**
     * The PIN field is added only when ending guest mode, though the request always sends the
     * field's text. The field's focus-down target is the action button, whose id button generated.
     * On success the tools close before guestChanged runs.
     */
    void guest(boolean end){ LinearLayout l=body(); l.addView(text(end?"Guest favourites, history, collections and recommendations will be cleared. Enter your account viewing PIN if one is enabled.":"A separate guest profile is used on this device for up to eight hours. Your source connection allowance stays the same.")); EditText pin=new EditText(activity); pin.setHint("Viewing PIN (if enabled)"); pin.setTextColor(-1); pin.setInputType(android.text.InputType.TYPE_CLASS_NUMBER|android.text.InputType.TYPE_NUMBER_VARIATION_PASSWORD); if(end)l.addView(pin); Button go=button(end?"End guest mode":"Start guest mode",()->run(()->api.call("/api/guest",NovaApi.json("action",end?"end":"start","pin",pin.getText().toString())),r->{close(); actions.guestChanged();})); pin.setNextFocusDownId(go.getId()); l.addView(go); show(end?"Return to personal profiles":"Guest viewing",l); }
    /**
     * Order matters: closed and the generation are set, then queued main-thread results and toasts
     * are removed, and any task still running finds closed set when it posts. Executor shutdown
     * comes last.
     */
    void close(){ if(design!=null)design.close(); closed=true; generation++; main.removeCallbacksAndMessages(null); for(Dialog d:dialogs) if(d.isShowing())d.dismiss(); dialogs.clear(); work.shutdown(); }
    boolean closed(){ return closed; }
    /**
     * Returns the cover editor's dialog if it is showing, otherwise the active curation dialog if
     * it is showing, otherwise null.
     */
    Dialog remoteDialog(){ if(design!=null&&design.dialog!=null&&design.dialog.isShowing())return design.dialog; return active!=null&&active.isShowing()?active:null; }
}
