/*
 * Lays out a horizontal member bar: logo, side-menu button, then either a scrollable row of five
 * browse links on screens at least 700dp wide or a flexible spacer, followed by Search, profile
 * and clock. Every button is a focusable TextView from entry() that runs its callback on click and
 * restyles itself on focus. A main-thread Handler refreshes the clock every 15 seconds, starting
 * on attach and clearing all its callbacks on detach.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

/** Member header with logo, side-menu button, browse links on wide screens, Search, profile entry and clock. */
final class MemberHeader extends LinearLayout {
  /**
   * Browse links keyed by section id in insertion order; stays empty on narrow screens, where no
   * links are built.
   */
  final Map<String, TextView> links = new LinkedHashMap<>();
  final Handler clockUi = new Handler(Looper.getMainLooper());
  TextView clock;
  final Runnable clockTick = new Runnable() {
    public void run() {
      // Ends the loop instead of rescheduling once the view is detached, and formats with the
      // system's 12- or 24-hour setting.
      if (clock == null || !isAttachedToWindow()) return;
      clock.setText(DateFormat.getTimeFormat(getContext()).format(new Date()));
      clockUi.postDelayed(this, 15_000);
    }
  };

  MemberHeader(Activity activity, String selected, String username, boolean showTime, Consumer<String> navigate,
               Runnable sideMenu, Runnable search, Runnable profile) {
    super(activity);
    setTag("nova-member-header"); setOrientation(HORIZONTAL); setGravity(Gravity.CENTER_VERTICAL); setBackgroundColor(0xff000000);
    // The 700dp width test decides padding, logo width, whether browse links exist and whether the
    // profile label is shown.
    boolean tablet = activity.getResources().getConfiguration().screenWidthDp >= 700;
    setPadding(dp(tablet ? 32 : 16), dp(6), dp(tablet ? 32 : 16), dp(6));
    ImageView logo = new ImageView(activity); logo.setImageDrawable(BrandArtwork.drawable(activity));
    logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription("NOVA TV");
    addView(logo, new LinearLayout.LayoutParams(dp(tablet ? 78 : 62), dp(48)));
    TextView menu = entry("\u2630", "Open side menu", false, sideMenu); menu.setTag("nova-header-menu");
    addView(menu, new LinearLayout.LayoutParams(dp(44), dp(42)));
    if (tablet) {
      HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false);
      LinearLayout row = new LinearLayout(activity);
      for (String[] item : new String[][] { { "home", "Home" }, { "series", "TV Shows" }, { "movies", "Movies" },
          { "live", "Live TV" }, { "sports", "Sports" } }) {
        // Marks as selected the link whose id equals the selected argument; the click lambda
        // passes that id to navigate.
        TextView link = entry(item[1], "Browse " + item[1], item[0].equals(selected), () -> navigate.accept(item[0]));
        link.setTag("nova-header-" + item[0]); links.put(item[0], link); row.addView(link, new LinearLayout.LayoutParams(-2, dp(42)));
      }
      scroller.addView(row); addView(scroller, new LinearLayout.LayoutParams(0, dp(44), 1));
    } else {
      // Narrow screens get an empty spacer instead of browse links, pushing the remaining entries to the end.
      addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    }
    TextView searchEntry = entry("Search", "Search NOVA", false, search); searchEntry.setTag("nova-header-search");
    addView(searchEntry, new LinearLayout.LayoutParams(-2, dp(42)));
    TextView profileEntry = entry(username == null || username.isEmpty() ? "Profiles" : username, "Choose profile or manage account", false, profile);
    profileEntry.setTag("nova-header-profile");
    // On narrow screens the profile entry shows only its icon, and the username moves into the
    // spoken description.
    if (!tablet) {
      profileEntry.setText("");
      profileEntry.setContentDescription("Profiles and account" + (username == null || username.isEmpty() ? "" : " \u00b7 " + username));
    }
    profileEntry.setMaxWidth(dp(tablet ? 160 : 96));
    profileEntry.setCompoundDrawablePadding(dp(7));
    profileEntry.setCompoundDrawablesWithIntrinsicBounds(new NavIcon("profiles", dp(20)), null, null, null);
    addView(profileEntry, new LinearLayout.LayoutParams(-2, dp(42)));
    clock = NovaStyle.text(activity, "", 12, NovaStyle.MUTED, false);
    clock.setGravity(Gravity.CENTER_VERTICAL); clock.setPadding(dp(14), 0, 0, 0);
    clock.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
    addView(clock, new LinearLayout.LayoutParams(-2, dp(42)));
    // Only toggles visibility; ticking continues while the header is attached.
    clockEnabled(showTime);
  }

  /**
   * Posting instead of running directly lets the first tick land after attachment, so the
   * isAttachedToWindow check passes; detach removes every pending tick so the loop stops.
   */
  @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); clockUi.post(clockTick); }
  @Override protected void onDetachedFromWindow() { clockUi.removeCallbacksAndMessages(null); super.onDetachedFromWindow(); }

  void clockEnabled(boolean visible) { clock.setVisibility(visible ? View.VISIBLE : View.GONE); }

  int dp(int value) { return NovaStyle.dp(getContext(), value); }

  /**
   * Builds a single-line, ellipsized, focusable text button; the selected state sets both bold and
   * light colour.
   */
  TextView entry(String label, String desc, boolean selected, Runnable action) {
    TextView view = NovaStyle.text(getContext(), label, 14, selected ? NovaStyle.LIGHT : NovaStyle.MUTED, selected);
    view.setGravity(Gravity.CENTER); view.setPadding(dp(12), 0, dp(12), 0); view.setSingleLine(); view.setEllipsize(TextUtils.TruncateAt.END);
    view.setContentDescription(desc); view.setFocusable(true); view.setFocusableInTouchMode(true); view.setClickable(true);
    view.setDefaultFocusHighlightEnabled(false); view.setSelected(selected); view.setOnClickListener(v -> action.run()); NovaStyle.remoteClick(view);
    // On focus the text and panel border turn gold; otherwise the text goes back to light or muted
    // by selection and the border colour is 0. A leading compound icon, such as the profile icon,
    // is tinted gold or muted to match.
    view.setOnFocusChangeListener((v, focused) -> {
      int color = focused ? NovaStyle.GOLD : selected ? NovaStyle.LIGHT : NovaStyle.MUTED;
      view.setTextColor(color); view.setBackground(NovaStyle.panel(getContext(), 0xff000000, focused ? NovaStyle.GOLD : 0, 5));
      Drawable icon = view.getCompoundDrawables()[0]; if (icon != null) icon.setColorFilter(focused ? NovaStyle.GOLD : NovaStyle.MUTED, PorterDuff.Mode.SRC_IN);
    });
    return view;
  }
}
