/*
 * Rebuilds the target with one card per plan in status.tiers.plans, side by side with equal widths
 * when compact, or stacked full width otherwise. A plan's id picks its kicker and feature text:
 * "player", "pro" or a default. Matching the current tier changes the kicker, and matching the
 * selected id adds a gold border and a check mark. Each card's button passes the plan id to
 * selectPlan.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Membership tier cards, each with a button that picks its plan. */
final class MembershipCards {
  static void render(Activity activity, LinearLayout target, JSONObject status, String selected,
                     boolean compact, Consumer<String> selectPlan) {
    // Clearing first lets repeated calls replace the cards rather than add to them.
    target.removeAllViews();
    if (compact) { target.setOrientation(LinearLayout.HORIZONTAL); } else target.setOrientation(LinearLayout.VERTICAL);
    // When tiers or plans are missing, the loop never runs and the target stays empty.
    JSONObject tiers = status.optJSONObject("tiers"); JSONArray plans = tiers == null ? null : tiers.optJSONArray("plans");
    for (int i = 0; plans != null && i < plans.length(); i++) {
      JSONObject plan = plans.optJSONObject(i); String id = plan.optString("id");
      // The two flags differ: current only changes the kicker, while chosen drives the border,
      // check mark and button state.
      boolean current = id.equals(tiers.optString("current")), chosen = id.equals(selected);
      LinearLayout card = new LinearLayout(activity); card.setOrientation(LinearLayout.VERTICAL); int p = NovaStyle.dp(activity, 14);
      card.setPadding(p, p, p, p);
      card.setBackground(NovaStyle.panel(activity, 0xff000000, chosen ? NovaStyle.GOLD : 0xff423825, 12));
      // "CURRENT TIER" overrides the plan-specific kicker for the active plan.
      TextView kicker = NovaStyle.text(activity, current ? "CURRENT TIER" : id.equals("player")
          ? "BRING YOUR OWN SOURCE" : id.equals("pro") ? "WATCH TOGETHER" : "YOUR EVERYDAY PLAN", 9, NovaStyle.GOLD, true);
      kicker.setLetterSpacing(0.14f); card.addView(kicker);
      TextView name = NovaStyle.text(activity, plan.optString("name"), 22, NovaStyle.LIGHT, true);
      name.setPadding(0, 8, 0, 8); card.addView(name);
      card.addView(NovaStyle.text(activity, RenewalTools.priceLabel(plan.optInt("amount")) + " / month", 17, NovaStyle.GOLD, false));
      TextView features = NovaStyle.text(activity, id.equals("player")
          ? "Your own M3U or Xtream login\nEPG, profiles & favourites\nNo content supplied"
          : id.equals("pro") ? "Movies, episodes & live TV\nProfiles, favourites & history\nWatch Party with friends"
          : "Movies, episodes & live TV\nProfiles, favourites & history", 11, NovaStyle.MUTED, false);
      features.setPadding(0, p, 0, p); card.addView(features);
      Button choose = new NovaStyle.AccentButton(activity); choose.setText(plan.optString("name") + " \u00b7 " + RenewalTools.priceLabel(plan.optInt("amount")) + (chosen ? " \u2713" : ""));
      choose.setContentDescription("Choose " + plan.optString("name")); NovaStyle.button(choose, chosen, false); choose.setOnClickListener(x -> selectPlan.accept(id));
      card.addView(choose, new LinearLayout.LayoutParams(-1, -2));
      // Compact cards get zero width with weight 1 and a 10dp right gap; stacked cards get full
      // width and a 10dp bottom gap.
      int width = compact ? 0 : -1; LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, -2, compact ? 1 : 0);
      params.setMargins(0, 0, compact ? NovaStyle.dp(activity, 10) : 0, compact ? 0 : NovaStyle.dp(activity, 10));
      target.addView(card, params);
    }
  }
}
