/*
 * Draws the hero banner for the public library: dimmed artwork in a crossfading image sits behind
 * a left-to-right black gradient, with a text column and action buttons on the left. The layout is
 * horizontal when the caller asks for a wide one or the screen is at least 700dp wide; otherwise
 * the artwork fills the frame and is faded behind the text. Until select is called, the banner
 * shows fixed marketing text and the "More info" button stays hidden. After that, select rewrites
 * the title, meta line and description for the item, reveals "More info", and passes the artwork
 * view to cinematic.bind.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONObject;

final class PublicFeature extends FrameLayout {
    final ImageView image, atmosphere; final DrawerArtwork art; final TextView title, meta, description;
    /**
     * selected is null until the first select call, and the info button ignores clicks while it is
     * null.
     */
    final Button primary, info; final CinematicArtwork cinematic; JSONObject selected;

    PublicFeature(Activity activity, boolean wide, boolean authenticated, DrawerArtwork art, CinematicArtwork cinematic,
                  Runnable data, Consumer<JSONObject> details) {
        super(activity); this.art = art; this.cinematic = cinematic; setTag("public-cinematic-feature");
        setBackgroundColor(Color.BLACK);
        int width = activity.getResources().getConfiguration().screenWidthDp; boolean horizontal = wide || width >= 700;
        atmosphere = new ImageView(activity);
        atmosphere.setScaleType(ImageView.ScaleType.CENTER_CROP);
        atmosphere.setAlpha(0.16f);
        atmosphere.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(atmosphere, new LayoutParams(-1,-1));
        // The casts below require image to be a CrossfadeImage. Its ghost view gets the same size
        // and gravity, so the two layers overlap exactly.
        image=new CrossfadeImage(activity,NovaStyle.reduced(activity),ignored->{});
        ((CrossfadeImage)image).featureFraming();
        image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setContentDescription("Featured title artwork");
        // For example, on a 1000dp screen in horizontal mode the artwork is 700dp wide and pinned
        // right with a 16dp margin; in vertical mode it spans the full width.
        LayoutParams imageParams=new LayoutParams(horizontal?dp(width*70/100):-1,-1,horizontal?Gravity.RIGHT:Gravity.CENTER); imageParams.rightMargin=NovaStyle.dp(activity,horizontal?16f:0f);
        addView(image,imageParams); addView(((CrossfadeImage)image).ghost,new LayoutParams(horizontal?dp(width*70/100):-1,-1,horizontal?Gravity.RIGHT:Gravity.CENTER)); atmosphere.setVisibility(GONE);
        // In the vertical layout the text sits on top of the full-width artwork, so the image is
        // dimmed to keep the text legible.
        if(!horizontal)image.setAlpha(0.22f);
        View protection=new View(activity); protection.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // The gradient runs from opaque black on the left to transparent on the right. It is added
        // after the artwork so it draws over the artwork and under the text column.
        protection.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xff000000,0xf0000000,0x20000000,0}));
        addView(protection,new LayoutParams(-1,-1));
        LinearLayout left=new LinearLayout(activity); left.setOrientation(LinearLayout.VERTICAL); left.setGravity(Gravity.CENTER_VERTICAL);
        left.setPadding(dp(horizontal?22:16),dp(14),dp(16),dp(14));
        TextView kicker=NovaStyle.text(activity,"DISCOVER NOVA",10,NovaStyle.GOLD,true); kicker.setLetterSpacing(.18f); left.addView(kicker);
        title=NovaStyle.text(activity,"A whole world. One place to watch.",horizontal?46:34,NovaStyle.LIGHT,true); title.setMaxLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setLetterSpacing(-.025f);
        LinearLayout.LayoutParams titleParams=new LinearLayout.LayoutParams(-1,-2); titleParams.topMargin=dp(10); titleParams.bottomMargin=dp(8); left.addView(title,titleParams);
        meta=NovaStyle.text(activity,"Movies   ·   Series   ·   Live TV",12,NovaStyle.GOLD,false); left.addView(meta);
        description=NovaStyle.text(activity,"Find your next favourite. Browse the library, then subscribe when you’re ready to watch.",13,NovaStyle.MUTED,false); description.setMaxLines(2); description.setEllipsize(TextUtils.TruncateAt.END);
        LinearLayout.LayoutParams descriptionParams=new LinearLayout.LayoutParams(-1,-2); descriptionParams.topMargin=dp(8); descriptionParams.bottomMargin=dp(12); left.addView(description,descriptionParams);
        // The label depends on whether the viewer is signed in, but both labels run the same data
        // callback.
        LinearLayout actions=new LinearLayout(activity); primary=new NovaStyle.AccentButton(activity); primary.setText(authenticated?"Renew membership":"Explore plans");
        NovaStyle.button(primary,true,false); primary.setOnClickListener(v->data.run()); actions.addView(primary,new LinearLayout.LayoutParams(-2,dp(42)));
        info=new NovaStyle.AccentButton(activity); info.setText("More info"); NovaStyle.button(info,false,false); info.setOnClickListener(v->{if(selected!=null)details.accept(selected);}); info.setVisibility(GONE); LinearLayout.LayoutParams infoParams=new LinearLayout.LayoutParams(-2,dp(42)); infoParams.leftMargin=dp(8); actions.addView(info,infoParams);
        // In horizontal mode the column takes 52% of the width, so on a 1000dp screen it is 520dp
        // and overlaps the artwork, which starts at 300dp.
        left.addView(actions); addView(left,new LayoutParams(horizontal?dp(width*52/100):-1,-1,Gravity.LEFT));
    }
    int dp(int v){return NovaStyle.dp(getContext(),v);}
    /**
     * Items with the same id as the current one are ignored, so repeated calls don't restart the
     * artwork. An empty year drops the year and its separator from the meta line, and an empty
     * description falls back to a stock membership message.
     */
    void select(JSONObject item){ if(item==null||(selected!=null&&selected.optString("id").equals(item.optString("id"))))return; selected=item; title.setText(item.optString("title")); meta.setText((item.optString("year").isEmpty()?"":item.optString("year")+"   ·   ")+PublicLibraryScreen.name(item.optString("kind"))); String overview=item.optString("description"); description.setText(overview.isEmpty()?"Discover your next favourite with NOVA. An active membership is required to watch library titles.":overview); info.setVisibility(VISIBLE); cinematic.bind(image,item); }
}
