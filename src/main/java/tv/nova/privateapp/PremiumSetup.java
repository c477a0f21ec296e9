/*
 * Builds a dialog of premium tools on top of an Activity: a TV calibration wizard, a personal
 * calendar, support codes, a device readiness check, accessibility filters and a movie version
 * picker. Every screen draws into the body column that shell creates, so shell must run, through
 * show or versions, before any other screen method. Server calls go through request, which runs
 * NovaApi calls on one background thread and posts results to the main thread. A reply is dropped
 * if a newer request has started or the dialog has closed. Results leave through the Actions
 * callbacks, and dismissing the dialog ends with actions.done.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class PremiumSetup {
    final Activity activity;
    final NovaApi api;
    final String profile;
    final Actions actions;
    /**
     * Main-thread handler that request uses to hand results back to the views.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so server calls run one at a time in the order they were issued.
     */
    final ExecutorService network = Executors.newSingleThreadExecutor();
    Dialog dialog;
    LinearLayout shellRoot;
    LinearLayout body;
    TextView status;
    /**
     * generation grows with each request and with dismissal, and request uses it to spot stale
     * replies; step is the wizard page, 0 to 2; margin is the safe area as a percent of the
     * screen.
     */
    int generation, step, margin;
    /**
     * Draft interface and subtitle multipliers, which the server only gets on Save calibration.
     */
    double scale, subtitle;
    String code = "";
    /**
     * Set only by the dismiss listener; after that, request callbacks no longer touch the views.
     */
    boolean closed;
    /**
     * Callbacks to the host: preferences supplies the stored settings, saved receives new
     * calibration values, filter and select pass on the user's choice, and done follows every
     * dismissal.
     */
    interface Actions { JSONObject preferences(); void saved(JSONObject prefs); void filter(String kind); void done(); void select(JSONObject item); }
    PremiumSetup(Activity activity, NovaApi api, String profile, Actions actions) { this.activity=activity; this.api=api; this.profile=profile; this.actions=actions; }
    void show() { shell("NOVA premium tools"); body.addView(button("TV picture & layout calibration", this::calibrate)); body.addView(button("Your release & match calendar", this::calendar)); body.addView(button("Generate a support code", this::support)); body.addView(button("Device readiness", this::readiness)); body.addView(button("Browse accessible titles", this::accessible)); body.addView(text("Movie versions are grouped in loaded catalogue results. Open a movie’s details and choose version to select its source quality.", 15)); }

    /**
     * Builds a title row with a Close button, a status line and a scrolling body, sized to 94% of
     * each screen dimension. The dismiss listener bumps generation and interrupts the worker
     * thread, so no pending reply is applied once the dialog is gone.
     */
    void shell(String title) { shellRoot = col(); shellRoot.setPadding(dp(24), dp(16), dp(24), dp(16)); shellRoot.setBackgroundColor(Color.BLACK); LinearLayout top = new LinearLayout(activity); top.addView(text(title, 25), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); top.addView(button("Close", () -> dialog.dismiss())); shellRoot.addView(top); status = text("", 14); shellRoot.addView(status); ScrollView scroller = new ScrollView(activity); body = col(); scroller.addView(body); shellRoot.addView(scroller, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1)); dialog = new Dialog(activity); dialog.setContentView(shellRoot); dialog.setOnDismissListener(d -> { closed = true; generation++; network.shutdownNow(); actions.done(); }); dialog.show(); DialogPolish.apply(dialog, body, activity.getCurrentFocus()); dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels*.94), (int) (activity.getResources().getDisplayMetrics().heightPixels*.94)); }
    void calibrate() {
        // Retitles the dialog through the first child of shellRoot, the title row that shell
        // built, and that row's first child, the title text.
        if(shellRoot.getChildAt(0) instanceof LinearLayout && ((LinearLayout)shellRoot.getChildAt(0)).getChildAt(0) instanceof TextView) ((TextView)((LinearLayout)shellRoot.getChildAt(0)).getChildAt(0)).setText("TV-safe layout & readability");
        // Loads the draft from stored preferences, with a margin of 0 and both multipliers at 1
        // when a key is missing.
        step=0; margin=actions.preferences().optInt("tvMargin"); scale=actions.preferences().optDouble("uiScale",1); subtitle=actions.preferences().optDouble("subtitleScale",1); drawCalibration();
    }
    /**
     * Rebuilds the whole screen on every change, going edge to edge and adding margin percent of
     * the screen size to the padding. For example, with margin 4 on a 1920-pixel-wide display,
     * each side gets dp(24) plus 4*1920/100 = 76 pixels. The sample text size is truncated: 18 at
     * scale 1.15 gives 20.
     */
    void drawCalibration() { GradientDrawable outer=new GradientDrawable(); outer.setColor(Color.BLACK); outer.setStroke(dp(3), 0xFFDFBD76); shellRoot.setBackground(outer); int width=activity.getResources().getDisplayMetrics().widthPixels,height=activity.getResources().getDisplayMetrics().heightPixels; dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT); dialog.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION); shellRoot.setBackground(new SafeAreaFrame(margin)); shellRoot.setPadding(dp(24)+margin*width/100,dp(16)+margin*height/100,dp(24)+margin*width/100,dp(16)+margin*height/100); dialog.getWindow().setDimAmount(1); body.removeAllViews(); body.addView(text("Step "+(step+1)+" of 3 · "+(step==0?"See every edge":step==1?"Readable text":"Subtitles & contrast"),24)); FrameLayout pattern=new FrameLayout(activity); GradientDrawable fill=new GradientDrawable(); fill.setColor(Color.BLACK); fill.setStroke(dp(3), 0xFFDFBD76); pattern.setBackground(fill); LinearLayout.LayoutParams patternParams=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(150)); patternParams.setMargins(dp(margin*3),dp(margin*2),dp(margin*3),dp(margin*2)); TextView patternText=text("↖  All four gold edges should be visible  ↗\n\nNOVA text sample\n\nSubtitle sample · "+Math.round(subtitle*100)+"%\n\n↙                                           ↘", (int)(18*(step==2?subtitle:scale))); patternText.setGravity(Gravity.CENTER); pattern.addView(patternText,new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT)); body.addView(pattern,patternParams);
        // Each option button captures its own value, stores it in the draft and redraws, so the
        // check mark moves to the chosen button.
        if(step==0){ body.addView(text("Increase the safe area if your TV clips edges. The saved value applies to the full NOVA interface.",15)); for(int value : new int[]{0,2,4,6}) body.addView(button(value+"% safe area"+(margin==value?" ✓":""),()->{margin=value;drawCalibration();})); }
else if(step==1){ for(double value : new double[]{1.0,1.15,1.3}) body.addView(button(Math.round(value*100)+"% interface text"+(scale==value?" ✓":""),()->{scale=value;drawCalibration();})); }
else { LinearLayout bars=new LinearLayout(activity); for(int gray : new int[]{0xFF000000,0xFF111111,0xFF555555,0xFFAAAAAA,0xFFEEEEEE}) { View bar=new View(activity); bar.setBackgroundColor(gray); bars.addView(bar,new LinearLayout.LayoutParams(0,dp(45),1)); } body.addView(bars); body.addView(text("Each grey block should be distinguishable. Use the TV’s picture settings for brightness. NOVA adjusts layout and subtitles.",15)); for(double value : new double[]{0.8,1.0,1.25,1.5}) body.addView(button(Math.round(value*100)+"% subtitles"+(subtitle==value?" ✓":""),()->{subtitle=value;drawCalibration();})); }
// On the first page this button closes the whole dialog, which also fires actions.done; on later
// pages it only steps back.
body.addView(button(step==0?"Cancel calibration":"Back",()->{if(step==0){dialog.dismiss();return;}step--;drawCalibration();}));
// Redrawing drops the focused view, so after Next the first Button in the body gets focus for
// D-pad users. Save sends the prefs together with profileId, but actions.saved gets the prefs
// without it, and only after the server accepts them.
body.addView(button(step<2?"Next":"Save calibration",()->{ if(step<2){step++;drawCalibration(); for(int i=0;i<body.getChildCount();i++) if(body.getChildAt(i) instanceof Button){body.getChildAt(i).requestFocus();break;} return; } JSONObject prefs=NovaApi.json("tvMargin",margin,"uiScale",scale,"subtitleScale",subtitle); request("/api/premium",mergeProfile(prefs),reply->{actions.saved(prefs); status.setText("Calibration saved to this profile.");}); })); }
    /**
     * Copies prefs into a new object before adding profileId, so the caller's prefs object is left
     * unchanged; if a put fails, the copy made so far is returned.
     */
    JSONObject mergeProfile(JSONObject prefs){JSONObject out=new JSONObject(); try{for(Iterator<String>it=prefs.keys();it.hasNext();) {String k=it.next(); out.put(k,prefs.get(k));} out.put("profileId",profile);}catch(Exception ignored){} return out;}
    /**
     * Collects the MIME types of decoders only, lowercased. If the codec list throws, all three
     * codec flags come back false. The hls and mpegts flags are always true.
     */
    static JSONObject capabilities(){ Set<String> types=new HashSet<>(); try{for(MediaCodecInfo codec:new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) if(!codec.isEncoder()) for(String type:codec.getSupportedTypes()) types.add(type.toLowerCase(Locale.ROOT));}catch(Exception ignored){} return NovaApi.json("h264",types.contains("video/avc"),"hevc",types.contains("video/hevc"),"aac",types.contains("audio/mp4a-latm"),"hls",true,"mpegts",true); }
    /**
     * The first two children, the note and the generate button, stay in place, so generating again
     * replaces the shown code. Revoking clears code, rebuilds this screen and then sets the
     * status.
     */
    void support(){ body.removeAllViews(); body.addView(text("Share a temporary diagnostic reference with the NOVA owner. No password or source URL is included. Codes expire after 24 hours.",16)); body.addView(button("Generate support code",()->request("/api/support-code",NovaApi.json("profileId",profile,"appVersion","4.70","capabilities",capabilities()),reply->{ while(body.getChildCount()>2) body.removeViewAt(2); code=reply.optString("code"); body.addView(text(code,38)); body.addView(text("Expires "+sast(reply.optLong("expires"))+" SAST. Only the owner can look it up.",15)); body.addView(button("Revoke this code",()->request("/api/support-code",NovaApi.json("action","revoke","profileId",profile,"code",code),done->{code="";support();status.setText("Support code revoked.");}))); }))); }
    /**
     * Formats epoch milliseconds in the Africa/Johannesburg zone, which the callers label SAST.
     */
    String sast(long value){SimpleDateFormat f=new SimpleDateFormat("dd MMM HH:mm",Locale.ROOT); f.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg")); return f.format(new Date(value));}
    /**
     * Each choice closes the dialog before filtering; the All titles button sends an empty kind.
     */
    void accessible(){ body.removeAllViews(); body.addView(text("Only confirmed source metadata is matched. Unknown titles are excluded; burned-in text is not assumed to be closed captions.",16)); body.addView(button("Confirmed closed captions",()->{dialog.dismiss(); actions.filter("closedCaptions");})); body.addView(button("Confirmed audio description",()->{dialog.dismiss(); actions.filter("audioDescription");})); body.addView(button("All titles",()->{dialog.dismiss(); actions.filter("");})); }
    /**
     * The latency runs from the click to the moment the diagnostics reply is handled on the main
     * thread, so it includes queue time. The version check runs only after diagnostics succeeds. A
     * missing versionCode reads as 0, which reports no newer version.
     */
    void readiness(){ body.removeAllViews(); body.addView(text("Installed NOVA 4.70 · Android "+Build.VERSION.RELEASE,20)); JSONObject caps=capabilities(); for(String name : new String[]{"h264","hevc","aac","hls","mpegts"}) body.addView(text(name.toUpperCase(Locale.ROOT)+": "+(caps.optBoolean(name)?"Playback support reported":"Decoder support not reported"),16)); body.addView(text("HLS and MPEG-TS indicate NOVA container support. Decoder reports do not guarantee a particular codec profile, DRM or provider feed. No quality settings are changed.",14)); body.addView(button("Check connection & latest version",()->{ long started=SystemClock.elapsedRealtime(); request("/api/tv-experience?view=diagnostics&profile="+NovaApi.encode(profile),null,diag->{ body.addView(text("Device → NOVA response: "+(SystemClock.elapsedRealtime()-started)+" ms\nRelay: "+(diag.optBoolean("relayRequired")?(diag.optBoolean("relay")?"Online":"Unavailable"):"Not required"),16)); request("/api/device-readiness",null,ready->{ body.addView(text("Published APK: "+ready.optString("latestApk")+(ready.optInt("versionCode")>BuildConfig.VERSION_CODE?" · Update available in App updates":" · No newer version reported"),16)); status.setText("Readiness check complete. No provider stream was opened.");}); }); })); }

    /**
     * Shows the profile's upcoming events, with Refresh re-running this method and so replacing
     * the list.
     */
    void calendar(){
        body.removeAllViews();
        body.addView(button("Refresh calendar",this::calendar));
        request("/api/personal-calendar?profile="+NovaApi.encode(profile),null,reply->{
            JSONArray events=reply.optJSONArray("events");
            if(events==null||events.length()==0) body.addView(text("No upcoming dates supplied. Follow shows, add teams in Your home screen, or save a programme reminder.",16));
            // Events with a start time show it in SAST; other events fall back to their date
            // string.
            for(int i=0;events!=null&&i<events.length();i++){
                JSONObject event=events.optJSONObject(i);
                body.addView(text((event.has("start")?(sast(event.optLong("start"))+" SAST"):(event.optString("date")+" · Release date"))+"\n"+event.optString("title")+"\n"+event.optString("detail"),18));
                // Sport events look up a channel by titleId with no body; other events post the
                // seriesId to episode-alerts. An item is taken from item or, failing that, the
                // first element of items. Only a found item closes the dialog.
                body.addView(button(event.optString("type").equals("sport")?"Open coverage channel":"Browse series",()->{boolean sport=event.optString("type").equals("sport");request(sport?"/api/discover?view=channel-id&profile="+NovaApi.encode(profile)+"&id="+NovaApi.encode(event.optString("titleId")):"/api/episode-alerts",sport?null:NovaApi.json("action","open","profileId",profile,"seriesId",event.optString("seriesId")),found->{JSONObject item=found.optJSONObject("item"); if(item==null&&found.optJSONArray("items")!=null) item=found.optJSONArray("items").optJSONObject(0); if(item!=null){dialog.dismiss(); actions.select(item);} else status.setText("This item is no longer available.");});}));
            }
            body.addView(text(reply.optString("notice"),14));
        });
    }
    /**
     * Opens its own shell, so it can run without show, and lists the server's versions of the
     * given title's listId.
     */
    void versions(JSONObject item){
        shell("Choose movie version");
        body.addView(text("Versions keep the original source quality. Only matching language prefix, title and year in your own library are listed.",16));
        // With fewer than two versions the note appears, but a single returned version is still
        // listed.
        request("/api/title-versions?profile="+NovaApi.encode(profile)+"&titleId="+NovaApi.encode(item.optString("listId")),null,reply->{JSONArray versions=reply.optJSONArray("items"); if(versions==null||versions.length()<2) body.addView(text("No other matching version is listed.",16)); for(int i=0;versions!=null&&i<versions.length();i++){ JSONObject version=versions.optJSONObject(i); body.addView(button(version.optString("versionLabel")+" · "+version.optString("title"),()->{dialog.dismiss();actions.select(version);}));}});
    }
    /**
     * Each call records its generation number; a later call or a dismissal makes older replies
     * silent. For example, tapping Refresh twice gives numbers 1 and 2, and reply 1 is ignored.
     * Only NovaApi.Failure messages are shown as they are.
     */
    void request(String path,JSONObject body,Consumer<JSONObject> done){int mine=++generation; status.setText("Checking…"); network.execute(()->{try{JSONObject result=api.call(path,body);ui.post(()->{if(!closed&&mine==generation){status.setText("");done.accept(result);}});}catch(Exception e){ui.post(()->{if(!closed&&mine==generation)status.setText(e instanceof NovaApi.Failure?e.getMessage():"Could not load. Please retry.");});}});}
    /**
     * dp rounds density-scaled pixels, so dp(24) at density 2 is 48. Each button reads the
     * reducedMotion preference when it is created.
     */
    LinearLayout col(){LinearLayout l=new LinearLayout(activity);l.setOrientation(LinearLayout.VERTICAL);return l;} int dp(int v){return Math.round(v*activity.getResources().getDisplayMetrics().density);} TextView text(String t,int s){TextView v=new NovaStyle.AccentText(activity);v.setText(t);v.setTextColor(0xFFE6DCC8);v.setTextSize(s);v.setPadding(dp(8),dp(7),dp(8),dp(7));return v;} Button button(String t,Runnable r){Button b=new NovaStyle.AccentButton(activity);b.setText(t);b.setAllCaps(false);b.setMinHeight(dp(48));NovaStyle.button(b, false, actions.preferences().optBoolean("reducedMotion"));b.setOnClickListener(v->r.run());return b;}
}
