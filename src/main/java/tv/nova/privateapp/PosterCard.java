/*
 * Provides a reusable, focusable poster tile: a rounded frame holding a `PosterImage` plus overlay
 * labels that are created only when first needed and kept for later items. `bind` first calls
 * `recycle`, then hides every existing overlay and shows again only those the item's JSON calls
 * for: live channel badge, My List heart, watch progress, top-10 or new ribbon, expand and caption
 * overlays, and series resume label. Because overlays outlive an item, `bind` must set every
 * property that can differ between items. The background and the art's margins are rebuilt only
 * when the kind switches between live and not live.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

final class PosterCard extends FrameLayout {
  final PosterImage art;
  TextView badge, heart, left, top, ribbon, expand, caption, ready, episode;
  ProgressBar watched;
  /**
   * Run once and dropped by `recycle`, so per-item teardown attached from outside happens before
   * the next bind.
   */
  Runnable cleanup;
  private final Context context;
  private boolean live;
  /**
   * Track the layout last applied, so `bind` rebuilds the background and margins only on the first
   * bind or when live-ness changes.
   */
  private boolean configured;
  PosterCard(final Context context) {
    super(context);
    this.context = context;
    art = new PosterImage(context);
    addView(art, new LayoutParams(-1, -1));
    // Clips children to the outline of the background set in `bind`, so the art follows the
    // panel's shape.
    setClipToOutline(true);
    setOutlineProvider(ViewOutlineProvider.BACKGROUND);
    setFocusable(true);
    setDefaultFocusHighlightEnabled(false);
  }
  private int dp(final int value) { return NovaStyle.dp(context, value); }
  private TextView label(final String text, final int size, final int color) {
    return NovaStyle.text(context, text, size, color, false);
  }
  private TextView add(final TextView view, final int width, final int height, final int gravity) {
    addView(view, new LayoutParams(width, height, gravity));
    return view;
  }
  /**
   * Undoes per-item state: pending cleanup, focus, running animation, foreground, scale, and the
   * art's tag and image, so a reused card shows nothing from the previous item.
   */
  void recycle() {
    if (cleanup != null) {
      cleanup.run();
      cleanup = null;
    }
    clearFocus();
    animate().cancel();
    setForeground(null);
    setScaleX(1f);
    setScaleY(1f);
    art.setTag(null);
    art.setImageDrawable(null);
  }
  void bind(final JSONObject item, final String title, final boolean inMyList, final boolean debrid,
      final boolean continueCard, final int theme) {
    recycle();
    final boolean isLive = item.optString("kind").equals("live");
    if (!configured || isLive != live) {
      live = isLive;
      configured = true;
      setBackground(NovaStyle.panel(context, Color.BLACK, 0, 5));
      final LayoutParams pictureLayout = (LayoutParams) art.getLayoutParams();
      // Live cards inset the art by 16/14/16/28 dp; the deeper bottom margin leaves room for the
      // 24 dp badge along the bottom edge.
      pictureLayout.setMargins(isLive ? dp(16) : 0, isLive ? dp(14) : 0,
          isLive ? dp(16) : 0, isLive ? dp(28) : 0);
      art.setLayoutParams(pictureLayout);
    }
    // The faint backdrop crop in `PosterImage` is drawn only for non-live art.
    art.framed(!isLive);
    setTag(item.optString("listId"));
    // Items flagged `debrid` are shown at 45% opacity.
    setAlpha(debrid ? .45f : 1f);
    // Overlays not yet created are null and skipped; the rest are hidden and have their animations
    // stopped before this item decides what to show.
    final View[] disposable = {badge, heart, left, top, ribbon, expand, caption, ready, episode, watched};
    for (final View view : disposable) {
      if (view != null) {
        view.animate().cancel();
        view.setVisibility(View.GONE);
      }
    }
    if (isLive) {
      if (badge == null) {
        badge = label("", 11, 0xffb8b8b8);
        badge.setGravity(Gravity.CENTER_VERTICAL);
        badge.setPadding(dp(9), 0, dp(9), 0);
        badge.setBackgroundColor(0x99000000);
        badge.setLetterSpacing(.06f);
        add(badge, -1, dp(24), Gravity.BOTTOM);
      }
      // A positive `channelNumber` gives "CH n"; otherwise the badge reads "● LIVE", and " · NOT
      // WORKING" is appended for debrid items.
      badge.setText((item.optInt("channelNumber") > 0 ? "CH " + item.optInt("channelNumber") : "● LIVE")
          + (debrid ? " · NOT WORKING" : ""));
      badge.setVisibility(View.VISIBLE);
    }
    if (inMyList) {
      if (heart == null) {
        heart = label("♥", 16, Color.WHITE);
        final LayoutParams layout = new LayoutParams(-2, -2, Gravity.TOP | Gravity.RIGHT);
        layout.setMargins(0, dp(7), dp(7), 0);
        addView(heart, layout);
      }
      heart.setVisibility(View.VISIBLE);
    }
    final JSONObject saved = item.optJSONObject("progress");
    if (saved != null) {
      // `optDouble` gives NaN for missing keys, and NaN fails both `> 0` and `>= 5`, so a progress
      // object without these fields shows nothing.
      final double duration = saved.optDouble("duration"), position = saved.optDouble("position");
      if (duration > 0) {
        if (watched == null) {
          watched = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
          watched.setProgressBackgroundTintList(ColorStateList.valueOf(0xff777777));
          watched.setMax(1000);
          addView(watched, new LayoutParams(-1, dp(4), Gravity.BOTTOM));
        }
        watched.setProgressTintList(ColorStateList.valueOf(theme));
        // Progress is per mille, capped at 1000: position 1800 of duration 3600 gives 500.
        watched.setProgress((int) Math.min(1000, position / duration * 1000));
        watched.setVisibility(View.VISIBLE);
      }
      // The text label is independent of the bar and appears once position reaches 5, even when
      // duration is missing.
      if (position >= 5) {
        if (left == null) {
          left = label("", 10, Color.WHITE);
          left.setBackgroundColor(0xcc000000);
          final LayoutParams layout = new LayoutParams(-1, -2, Gravity.BOTTOM);
          layout.bottomMargin = dp(5);
          addView(left, layout);
        }
        left.setText(InterfacePolish.progress(item));
        left.setVisibility(View.VISIBLE);
      }
    }
    if (!isLive) {
      final long added = item.optLong("added");
      // A positive chart rank takes precedence; otherwise the ribbon needs `added`, in epoch
      // seconds, within 14 days (1,209,600 s). An item added 3 days ago (259,200 s) gets it.
      if (item.optInt("chartRank") > 0) {
        if (top == null) {
          top = label("TOP\n10", 9, Color.BLACK);
          top.setTypeface(null, Typeface.BOLD);
          top.setGravity(Gravity.CENTER);
          top.setPadding(dp(5), dp(3), dp(5), dp(4));
          add(top, -2, -2, Gravity.TOP | Gravity.RIGHT);
        }
        top.setBackgroundColor(theme);
        top.setVisibility(View.VISIBLE);
      } else if (added > 0 && System.currentTimeMillis() / 1_000 - added < 14 * 24 * 3_600) {
        if (ribbon == null) {
          ribbon = label("", 10, Color.BLACK);
          ribbon.setTypeface(null, Typeface.BOLD);
          ribbon.setPadding(dp(8), dp(2), dp(8), dp(3));
          final LayoutParams layout = new LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
          layout.bottomMargin = dp(6);
          addView(ribbon, layout);
        }
        ribbon.setText(item.optString("kind").equals("series")
            ? "New episodes" : "Recently added");
        ribbon.setBackgroundColor(theme);
        ribbon.setVisibility(View.VISIBLE);
      }
    }
    if (!continueCard && !isLive) {
      if (expand == null) {
        expand = label("", 12, Color.WHITE);
        expand.setTag("nova-expand");
        expand.setMaxLines(5);
        expand.setEllipsize(TextUtils.TruncateAt.END);
        expand.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xf2000000, 0xcc000000, 0}));
        expand.setPadding(dp(10), dp(28), dp(10), dp(9));
        expand.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(expand, new LayoutParams(-1, -2, Gravity.BOTTOM));
      }
      // Set visible at alpha 0: it is laid out but unseen until something raises its alpha.
      expand.setAlpha(0f);
      expand.setVisibility(View.VISIBLE);
    }
    // Live items also get this caption; only continue cards and series skip it.
    if (!continueCard && !item.optString("kind").equals("series")) {
      if (caption == null) {
        caption = label("", 12, Color.WHITE);
        caption.setTag("nova-focus-caption");
        caption.setMaxLines(2);
        caption.setEllipsize(TextUtils.TruncateAt.END);
        caption.setTypeface(null, Typeface.BOLD);
        caption.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
            new int[]{0xf0000000, 0}));
        caption.setPadding(dp(9), dp(22), dp(9), dp(8));
        caption.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        addView(caption, new LayoutParams(-1, -2, Gravity.BOTTOM));
      }
      caption.setText(title);
      caption.setAlpha(0f);
      caption.setVisibility(View.VISIBLE);
    }
    // Always exists after a bind, tagged with the item's `listId` and left hidden; `bind` never
    // shows it.
    if (ready == null) {
      ready = label("READY", 11, Color.WHITE);
      ready.setBackgroundColor(0xdd18633b);
      final LayoutParams layout = new LayoutParams(-2, -2, Gravity.RIGHT | Gravity.BOTTOM);
      layout.setMargins(0, 0, dp(6), dp(6));
      addView(ready, layout);
    }
    ready.setTag(item.optString("listId"));
    ready.setVisibility(View.GONE);
    if (item.optString("kind").equals("series")) {
      if (episode == null) {
        episode = label("", 10, Color.WHITE);
        episode.setTag("series-resume-label");
        episode.setMaxLines(2);
        episode.setBackgroundColor(0xe6000000);
        addView(episode, new LayoutParams(-1, -2, Gravity.BOTTOM));
      }
      episode.setText(item.optString("resumeLabel"));
      // Series with an empty `resumeLabel` keep the label hidden.
      episode.setVisibility(item.optString("resumeLabel").isEmpty() ? View.GONE : View.VISIBLE);
    }
  }
}
