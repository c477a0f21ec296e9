/*
 * Keeps a short, most-recent-first list of live channels for each key in private shared
 * preferences, and shows that list as a bottom overlay of tiles. remember puts a trimmed copy of
 * the channel at the front and drops any older entry with the same listId. list reads the stored
 * array back. show builds a horizontal row from that array, skipping the current channel, using
 * the caller's tile factory and a pick callback.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.BiFunction;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class RecentChannels {
    /**
     * Upper bound on stored entries, counting the newly remembered one.
     */
    private static final int KEEP = 10;
    private static SharedPreferences prefs(Activity a) { return a.getSharedPreferences("nova-recent-channels", Activity.MODE_PRIVATE); }
    static void remember(Activity a, String key, JSONObject channel) {
        // Only channels whose kind is "live" and whose id is non-empty are stored; anything else
        // returns without touching storage.
        if (channel == null || key == null || key.isEmpty() || !"live".equals(channel.optString("kind")) || channel.optString("id").isEmpty()) return;
        try {
            JSONArray old=list(a,key); JSONArray fresh=new JSONArray(); fresh.put(slim(channel));
            // The new entry is placed first, then older entries follow in order, minus any with
            // the same listId. Example: stored A,B,C and remembering B gives B,A,C. Copying stops
            // once 10 entries are reached, so the oldest fall off.
            for(int i=0;i<old.length()&&fresh.length()<KEEP;i++){ JSONObject item=old.optJSONObject(i); if(item!=null&&!item.optString("listId").equals(channel.optString("listId"))) fresh.put(item); }
            prefs(a).edit().putString(key, fresh.toString()).apply();
        } catch(Exception ignored){}
    }
    /**
     * A missing key reads as "[]", and malformed stored JSON also yields an empty array, so
     * callers always get an array.
     */
    static JSONArray list(Activity a,String key){ try{return new JSONArray(prefs(a).getString(key,"[]"));}catch(Exception e){return new JSONArray();} }
    /**
     * Copies only these fields, and only when present, so stored entries stay small and absent
     * fields stay absent.
     */
    private static JSONObject slim(JSONObject source) throws JSONException { JSONObject out=new JSONObject(); for(String key:new String[]{"id","listId","kind","title","image","channelNumber","streamId","epgId","categoryId","providerId"}) if(source.has(key)) out.put(key,source.get(key)); return out; }
    static Dialog show(Activity a, String key, String current, BiFunction<JSONObject,Integer,FrameLayout> tile, Consumer<JSONObject> onPick){
        JSONArray data=list(a,key); Dialog dialog=new Dialog(a,android.R.style.Theme_Translucent_NoTitleBar); LinearLayout panel=new LinearLayout(a); panel.setOrientation(LinearLayout.VERTICAL); int p=NovaStyle.dp(a,24); panel.setPadding(p,NovaStyle.dp(a,16),p,NovaStyle.dp(a,22));
        panel.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,new int[]{0xf2000000,0xcc000000,0x00000000}));
        TextView title=NovaStyle.text(a,"Recent channels",18,0xffffffff,true); title.setPadding(0,NovaStyle.dp(a,20),0,NovaStyle.dp(a,10)); panel.addView(title);
        LinearLayout row=new LinearLayout(a); row.setOrientation(LinearLayout.HORIZONTAL); View firstTile=null; int count=0;
        // The index passed to the tile factory is the position in the stored list, not in the row,
        // so a skipped current channel leaves a gap. A click dismisses the dialog before calling
        // onPick.
        for(int i=0;i<data.length();i++){ JSONObject channel=data.optJSONObject(i); if(channel==null||channel.optString("listId").equals(current)) continue; FrameLayout card=tile.apply(channel,i); card.setOnClickListener(v->{dialog.dismiss(); onPick.accept(channel);}); LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(NovaStyle.dp(a,190),NovaStyle.dp(a,107)); lp.rightMargin=NovaStyle.dp(a,12); row.addView(card,lp); if(firstTile==null) firstTile=card; count++; }
        // Shown when the list is empty or its only entry was the current channel.
        if(count==0) row.addView(NovaStyle.text(a,"Channels you watch will appear here.",14,0xffbbbbbb,false));
        HorizontalScrollView scroll=new HorizontalScrollView(a); scroll.setHorizontalScrollBarEnabled(false); scroll.setClipToPadding(false); scroll.addView(row); panel.addView(scroll);
        TextView hint=NovaStyle.text(a,"OK  Watch     ←  →  Choose     Back  Close",12,0xff9a9a9a,false); hint.setPadding(0,NovaStyle.dp(a,10),0,0); panel.addView(hint);
        // Tapping outside the tiles dismisses the dialog. The window is made full-screen after
        // show(), and the first tile takes focus so the D-pad works at once.
        FrameLayout root=new FrameLayout(a); root.addView(panel,new FrameLayout.LayoutParams(-1,-2,Gravity.BOTTOM)); root.setOnClickListener(v->dialog.dismiss()); dialog.setContentView(root); dialog.show(); if(dialog.getWindow()!=null) dialog.getWindow().setLayout(-1,-1); if(firstTile!=null) firstTile.requestFocus(); return dialog;
    }
}
