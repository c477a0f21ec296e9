/*
 * Builds a full-screen "who's watching" picker: a logo, a title, a grid of focusable profile cards
 * built from a JSON array, and then an optional "Add profile" button and a settings button. Each
 * card reports its profile id through onProfile when clicked. The cards are kept in index order in
 * cards, and D-pad moves are worked out from that index and the column count instead of Android's
 * default focus search. The selected field records the last focused card, and the buttons' key
 * handlers use it to send focus back up into the grid. Initial focus is placed once, after the
 * view has been laid out, by restoreInitial, which is triggered by a post, by onLayout and by
 * window focus.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class ProfilePicker extends FrameLayout {
    final Activity activity;
    /**
     * Cards are stored in JSON order, so a card's position in this list is the same index used for
     * row and column arithmetic in the key handlers.
     */
    final ArrayList<View> cards = new ArrayList<>();
    /**
     * When true, the focus scale animation runs with zero duration, and the flag is also passed to
     * the button styling.
     */
    final boolean reduced;
    final int columns;
    /**
     * selected starts as the index whose id matches selectedId, or 0 if none matches, and then
     * follows focus; initialSelection is a snapshot taken at the end of the constructor, so later
     * focus changes don't move the initial target.
     */
    int selected, initialSelection;
    Button settings, addProfile;
    /**
     * This holds the result of the requestFocus call, so a refused request leaves it false and a
     * later trigger tries again.
     */
    boolean initialRestored;

    /**
     * Passing a null onAddProfile omits the Add profile button, and DOWN from the last row then
     * lands on settings instead.
     */
    ProfilePicker(Activity activity, JSONArray items, String selectedId, boolean reduced,
                  Consumer<String> onProfile, Runnable onSetup, Runnable onAddProfile) {
        super(activity); this.activity = activity; this.reduced = reduced; setTag("nova-profile-picker");
        setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
                new int[]{0xff000000, 0xff000000, 0xff000000}));
        boolean wideRow = activity.getResources().getConfiguration().screenWidthDp >= 700;
        // A wide screen fits every profile on one row up to 5, so 3 profiles give 3 columns and 8
        // give 5; a null array gives 1. A narrow screen always uses 2 columns.
        columns = wideRow ? Math.max(1, Math.min(5, items == null ? 1 : items.length())) : 2;
        ScrollView scroll = new ScrollView(activity);
        scroll.setFillViewport(true); scroll.setVerticalScrollBarEnabled(false);
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setGravity(Gravity.CENTER);
        content.setPadding(dp(20), dp(16), dp(20), dp(16));
        ImageView logo = new ImageView(activity); logo.setImageDrawable(BrandArtwork.drawable(activity));
        logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("NOVA TV");
        content.addView(logo, new LinearLayout.LayoutParams(dp(112), dp(68)));
        TextView title = text("Who’s watching?", wideRow ? 36 : 30, Color.WHITE); title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-2,-2); titleParams.topMargin = dp(12); titleParams.bottomMargin = dp(8);
        content.addView(title, titleParams);
        LinearLayout grid = new LinearLayout(activity); grid.setOrientation(LinearLayout.VERTICAL); grid.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams gridParams = new LinearLayout.LayoutParams(-1,-2); gridParams.topMargin = dp(18); gridParams.bottomMargin = dp(18); content.addView(grid, gridParams);
        // For example, a wide 1280dp screen with 5 columns gives (1280-72)/5-28 = 213, which is
        // then capped at 184. A narrow 320dp screen gives (320-56)/2-24 = 108, which stays below
        // the 140 cap.
        int maxWidthAvatar = wideRow ? Math.max(100, (activity.getResources().getConfiguration().screenWidthDp - 72) / columns - 28) : Math.max(104, (activity.getResources().getConfiguration().screenWidthDp - 56) / 2 - 24);
        int avatarDp = Math.min(wideRow ? 184 : 140, maxWidthAvatar); LinearLayout row = null;
        for (int i = 0; items != null && i < items.length(); i++) {
            // A new centred row is started at every multiple of columns, and the following cards
            // go into it until the next multiple.
            JSONObject profile = items.optJSONObject(i); if (i % columns == 0) { row=new LinearLayout(activity); row.setGravity(Gravity.CENTER); grid.addView(row); }
            LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); card.setGravity(Gravity.CENTER);
            card.setPadding(dp(8),dp(10),dp(8),dp(10)); card.setFocusable(true); card.setFocusableInTouchMode(true); card.setClickable(true);
            card.setDefaultFocusHighlightEnabled(false); card.setId(View.generateViewId()); card.setTag("profile:"+profile.optString("id"));
            card.setContentDescription("Watch as "+profile.optString("name")+(profile.optBoolean("locked")?", locked":"")); final int index=i;
            int avatarRes = ViewerUpgrades.avatar(activity, profile.optString("avatar","fox"));
            ImageView avatar = new ImageView(activity); avatar.setImageResource(avatarRes);
            // The same avatar key is also handed to the host's portraitPicture, but only when the
            // host is a MainActivity.
            if (activity instanceof MainActivity) ((MainActivity)activity).portraitPicture(avatar, profile.optString("avatar", "fox"));
            avatar.setScaleType(ImageView.ScaleType.FIT_CENTER); avatar.setPadding(dp(2),dp(2),dp(2),dp(2));
            avatar.setBackground(NovaStyle.panel(activity,0xff000000,0,10)); card.addView(avatar,new LinearLayout.LayoutParams(dp(avatarDp),dp(avatarDp)));
            TextView label = text(profile.optString("name")+(profile.optBoolean("locked")?" · PIN":""),16,NovaStyle.MUTED); label.setGravity(Gravity.CENTER_HORIZONTAL);
            label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END); LinearLayout.LayoutParams labelParams=new LinearLayout.LayoutParams(-1,dp(36)); labelParams.topMargin=dp(8); card.addView(label,labelParams);
            // The background is rebuilt on every focus change, so unfocusing drops the gold
            // stroke. Cancelling first stops an unfinished scale from fighting the new one when
            // focus moves quickly.
            card.setOnFocusChangeListener((v,f)->{ if(f)selected=index; GradientDrawable s=NovaStyle.panel(activity,0xff000000,0,10); if(f)s.setStroke(dp(3),NovaStyle.GOLD); avatar.setBackground(s); label.setTextColor(f?0xffffffff:NovaStyle.MUTED); v.animate().cancel(); v.animate().scaleX(f?1.035f:1f).scaleY(f?1.035f:1f).setDuration(reduced?0:120).start(); });
            card.setOnClickListener(v->onProfile.accept(profile.optString("id")));
            // Confirm keys are handled first, and only ACTION_DOWN moves focus. For example, with
            // 2 columns and 5 cards, DOWN from index 2 goes to 4, DOWN from 3 jumps to the button
            // because 5 >= 5, and RIGHT from 4 stays put because index 5 doesn't exist.
            card.setOnKeyListener((v,k,e)->{ if(NovaStyle.confirm(v,k,e))return true; if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;
                int target=index;
                if(k==KeyEvent.KEYCODE_DPAD_LEFT){ if(index%columns>0)target=index-1; }
                else if(k==KeyEvent.KEYCODE_DPAD_RIGHT){ if(index%columns<columns-1&&index+1<cards.size())target=index+1; }
                else if(k==KeyEvent.KEYCODE_DPAD_UP){ if(index>=columns)target=index-columns; }
                else if(k==KeyEvent.KEYCODE_DPAD_DOWN){ if(index+columns>=cards.size()){ (addProfile==null?settings:addProfile).requestFocus(); return true; } target=index+columns; }
                else return false;
                // The key is consumed even when target equals index, so an edge press keeps focus
                // on the same card instead of letting the system search elsewhere.
                cards.get(target).requestFocus(); return true; });
            cards.add(card); row.addView(card,new LinearLayout.LayoutParams(dp(avatarDp+24),-2)); if(profile.optString("id").equals(selectedId))selected=i; }
        settings=new NovaStyle.AccentButton(activity); settings.setTag("nova-profile-settings"); settings.setText("Profiles & settings");
        settings.setContentDescription("Settings and account"); NovaStyle.button(settings,false,reduced); settings.setBackground(NovaStyle.panel(activity,0,0xff555555,5));
        settings.setOnClickListener(v->onSetup.run());
        // UP returns to the last focused card, clamped to the list. LEFT reaches Add profile when
        // it exists, and any other LEFT or RIGHT is consumed so focus can't leave sideways.
        settings.setOnKeyListener((v,k,e)->{ if(NovaStyle.confirm(v,k,e))return true; if(k==KeyEvent.KEYCODE_DPAD_UP&&e.getAction()==KeyEvent.ACTION_DOWN&&!cards.isEmpty()){ cards.get(Math.min(selected,cards.size()-1)).requestFocus(); return true; } if(k==KeyEvent.KEYCODE_DPAD_LEFT&&e.getAction()==KeyEvent.ACTION_DOWN&&addProfile!=null){ addProfile.requestFocus(); return true; } return k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT; });
        LinearLayout utilities = new LinearLayout(activity); utilities.setGravity(Gravity.CENTER);
        if (onAddProfile != null) { addProfile=new NovaStyle.AccentButton(activity); addProfile.setText("Add profile"); NovaStyle.button(addProfile,false,reduced); addProfile.setOnClickListener(v->onAddProfile.run());
            // UP goes back to the card at selected, and RIGHT moves to settings; other keys are
            // left to the default handling.
            addProfile.setOnKeyListener((v,k,e)->{ if(NovaStyle.confirm(v,k,e))return true; if(e.getAction()==KeyEvent.ACTION_DOWN&&k==KeyEvent.KEYCODE_DPAD_UP&&!cards.isEmpty()){cards.get(selected).requestFocus();return true;} if(e.getAction()==KeyEvent.ACTION_DOWN&&k==KeyEvent.KEYCODE_DPAD_RIGHT){settings.requestFocus();return true;} return false; });
            utilities.addView(addProfile,new LinearLayout.LayoutParams(dp(160),dp(46))); }
        utilities.addView(settings,new LinearLayout.LayoutParams(dp(230),dp(46))); content.addView(utilities);
        // The hint is added to the layout but starts out GONE.
        TextView hint=text("Use arrows to browse · OK to continue",11,0xff8e826b); LinearLayout.LayoutParams hp=new LinearLayout.LayoutParams(-2,-2); hp.topMargin=dp(20); hint.setVisibility(GONE); content.addView(hint,hp);
        // The post delays the first focus attempt until after the view is attached, because a
        // request made during construction would have no window to take focus in.
        scroll.addView(content,new LayoutParams(-1,-1)); addView(scroll,new LayoutParams(-1,-1)); initialSelection=selected; post(this::restoreInitial);
    }
    ProfilePicker(Activity activity, JSONArray items, String selectedId, boolean reduced,
                  Consumer<String> onProfile, Runnable onSetup) {
        this(activity, items, selectedId, reduced, onProfile, onSetup, null);
    }
    /**
     * Layout and window focus are retry points, because restoreInitial does nothing until the view
     * has a width and is attached.
     */
    @Override protected void onLayout(boolean c,int l,int t,int r,int b){super.onLayout(c,l,t,r,b);restoreInitial();}
    @Override public void onWindowFocusChanged(boolean focused){super.onWindowFocusChanged(focused);if(focused)restoreInitial();}
    /**
     * With no cards, focus falls back to settings; otherwise the snapshot index is clamped to the
     * last card.
     */
    void restoreInitial(){if(!initialRestored&&getWidth()!=0&&isAttachedToWindow())initialRestored=cards.isEmpty()?settings.requestFocus():cards.get(Math.min(initialSelection,cards.size()-1)).requestFocus();}
    int dp(int v){return NovaStyle.dp(activity,v);} TextView text(String v,int s,int c){TextView t=NovaStyle.text(activity,v,s,c,false);t.setGravity(Gravity.CENTER);return t;}
}
