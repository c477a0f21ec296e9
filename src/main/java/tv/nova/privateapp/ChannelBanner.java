/*
 * Builds a bottom-left overlay panel with a logo, the channel name, now and next lines, and a
 * progress bar. The panel is added to the root hidden. programmes() fills the text from schedule
 * data, show() reveals the panel once and hides it after five seconds, and close() tears it down.
 * In spoiler mode, the title becomes "Live channel" and the logo a generic "LIVE" placeholder.
 */
package tv.nova.privateapp;

import static tv.nova.privateapp.NovaStyle.dp;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/** One-shot schedule banner for a channel; spoiler mode hides its title and artwork. */
final class ChannelBanner {final FrameLayout root;final DrawerArtwork artwork;final LinearLayout panel;final TextView name,now,next;final ProgressBar progress;final Handler ui=new Handler(Looper.getMainLooper());final boolean spoilers;JSONArray programmes=new JSONArray();boolean closed,shown;final Runnable hide=()->panelHide();ChannelBanner(Activity activity,FrameLayout root,JSONObject channel,boolean spoilers,DrawerArtwork.Fetch fetch,int safeLeft,int safeBottom){this.root=root;this.spoilers=spoilers;artwork=new DrawerArtwork(fetch);
  panel=new LinearLayout(activity);panel.setPadding(dp(activity,16),dp(activity,12),dp(activity,18),dp(activity,12));panel.setGravity(Gravity.CENTER_VERTICAL);panel.setBackground(NovaStyle.panel(activity,0xEE000000,0xFF6C5937,10));panel.setFocusable(false);panel.setClickable(false);
  ImageView logo=new ImageView(activity);logo.setScaleType(ImageView.ScaleType.FIT_CENTER);panel.addView(logo,new LinearLayout.LayoutParams(dp(activity,64),dp(activity,56)));
  // In spoiler mode the artwork loader is never bound, so the channel's own artwork is not fetched
  // for the logo.
  if(!spoilers)artwork.bind(logo,channel);else logo.setImageDrawable(new CataloguePresentation.TitleCard("LIVE","live"));
  LinearLayout body=new LinearLayout(activity);body.setOrientation(LinearLayout.VERTICAL);body.setPadding(dp(activity,14),0,0,0);
  // The number prefix appears only for positive channel numbers: 7 gives "CH 7 · ", and 0 or a
  // missing number gives nothing.
  String number=channel.optInt("channelNumber")>0?"CH "+channel.optInt("channelNumber")+" · ":"";name=NovaStyle.text(activity,number+(spoilers?"Live channel":channel.optString("title")),16,NovaStyle.GOLD,true);name.setSingleLine();name.setEllipsize(TextUtils.TruncateAt.END);body.addView(name);
  now=NovaStyle.text(activity,"NOW · Schedule unavailable",13,NovaStyle.LIGHT,false);next=NovaStyle.text(activity,"NEXT · Schedule unavailable",11,NovaStyle.MUTED,false);for(TextView line:new TextView[]{now,next}){line.setSingleLine();line.setEllipsize(TextUtils.TruncateAt.END);body.addView(line);}progress=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);progress.setMax(1000);progress.setProgressTintList(ColorStateList.valueOf(NovaStyle.GOLD));body.addView(progress,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(activity,3)));panel.addView(body,new LinearLayout.LayoutParams(0,ViewGroup.LayoutParams.WRAP_CONTENT,1));
  // The width is capped at 620dp. On narrower screens it is the screen width minus twice the left
  // safe inset and 32dp, matching the left and right margins.
  int screenWidth=activity.getResources().getDisplayMetrics().widthPixels;FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(Math.min(dp(activity,620),screenWidth-safeLeft*2-dp(activity,32)),ViewGroup.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM|Gravity.LEFT);params.setMargins(dp(activity,16)+safeLeft,0,dp(activity,16)+safeLeft,dp(activity,24)+safeBottom);root.addView(panel,params);panel.setVisibility(View.GONE);}
 /**
  * A null value becomes an empty array. The bar is hidden when no programme covers the current
  * time, and its progress is set on the bar's 0–1000 scale.
  */
 void programmes(JSONArray value){if(closed)return;programmes=value==null?new JSONArray():value;now.setText("NOW · "+InterfacePolish.programme(programmes,false,spoilers));next.setText("NEXT · "+InterfacePolish.programme(programmes,true,spoilers));JSONObject current=InterfaceRefinement.programme(programmes,System.currentTimeMillis());progress.setVisibility(current==null?View.GONE:View.VISIBLE);progress.setProgress(InterfaceRefinement.progress(current,System.currentTimeMillis()));}
 /**
  * The shown flag makes this one-shot, so calls after the auto-hide do not bring the panel back.
  */
 void show(){if(closed||shown)return;shown=true;panel.setVisibility(View.VISIBLE);artwork.refresh();ui.postDelayed(hide,5000);}
 void panelHide(){panel.setVisibility(View.GONE);}
 /**
  * Clearing all handler messages cancels a pending hide. The closed flag makes later programmes()
  * and show() calls no-ops.
  */
 void close(){closed=true;ui.removeCallbacksAndMessages(null);artwork.close();root.removeView(panel);}}
