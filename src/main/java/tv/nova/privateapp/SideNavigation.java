/*
 * Builds a left-hand navigation rail of icon links for a TV remote and switches it between a
 * narrow icon-only state and a wide labelled state. Focus entering any link expands the rail. A
 * global focus watcher collapses it once focus leaves, unless pin() has fixed it open. Five
 * secondary entries stay hidden behind a More/Less toggle that sits just before them. Arrow keys
 * are handled per link, so up and down step through only the visible entries. Right hands control
 * to the content through Actions.
 */
package tv.nova.privateapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

final class SideNavigation extends ScrollView {
    /**
     * Callbacks: select fires on a click, content on a right press, and browsing just before an
     * up/down move between links.
     */
    interface Actions { void select(String context); void content(); default void browsing() {} }
    /**
     * The LinkedHashMap keeps links in rail order, which visibleLinks depends on. labels holds
     * each caption, because the TextViews show text only while expanded.
     */
    final String active; final boolean reduced; final Map<String, TextView> links = new LinkedHashMap<>();
    final Map<String, String> labels = new HashMap<>();
    /**
     * extras starts true when the active context is one of the secondary entries, so the active
     * link is never hidden at start.
     */
    TextView brand; TextView more; boolean extras;
    /**
     * configured is false until the first setExpanded, which forces that call to apply text and
     * width even if expanded already matches.
     */
    boolean expanded, pinned, configured; ValueAnimator widthAnimation;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Fires on every focus change in the window, not only inside the rail, so the rail collapses
     * as soon as focus lands outside it.
     */
    final ViewTreeObserver.OnGlobalFocusChangeListener watcher = (oldFocus, newFocus) -> {
        if (!hasFocus() && !pinned) setExpanded(false);
    };

    SideNavigation(Activity activity, String active, Actions actions) { this(activity, active, actions, false); }
    SideNavigation(Activity activity, String active, Actions actions, boolean reduced) {
        super(activity); this.active = active; this.reduced = reduced; setTag("nova-side-navigation");
        setBackgroundColor(0xff000000); setFillViewport(true); setHorizontalScrollBarEnabled(false); setVerticalScrollBarEnabled(false);
        LinearLayout rail = new LinearLayout(activity); rail.setOrientation(LinearLayout.VERTICAL);
        int pad = NovaStyle.dp(activity, 10); rail.setPadding(pad, pad, pad, pad);
        brand = NovaStyle.text(activity, "", 25, 0xffd9b971, false); brand.setPadding(pad, pad, pad, pad); brand.setTypeface(null, Typeface.BOLD);
        Drawable artwork = BrandArtwork.drawable(activity); artwork.setBounds(0, 0, NovaStyle.dp(activity, 88), NovaStyle.dp(activity, 88));
        brand.setCompoundDrawables(artwork, null, null, null); brand.setCompoundDrawablePadding(NovaStyle.dp(activity, 12)); rail.addView(brand);
        // Fourteen entries in display order; the "more" toggle is inserted just before "tonight",
        // the first secondary entry.
        extras = extra(active); for (String[] item : new String[][]{{"search","Search"},{"home","Home"},{"series","TV Shows"},{"movies","Movies"},{"live","Live TV"},{"sports","Sports"},{"creators","Creators"},{"saved","My List"},{"tonight","Tonight"},{"lounge","Lounge"},{"collections","Collections"},{"history","History"},{"quick","Quick actions"},{"profiles","Profiles & account"}}) {
            final String context = item[0]; TextView link = NovaStyle.text(activity, item[1], 14, NovaStyle.LIGHT, false); link.setId(View.generateViewId()); link.setTag("nova-nav-" + context); labels.put(context, item[1]);
            link.setCompoundDrawablesWithIntrinsicBounds(new NavIcon(context, NovaStyle.dp(activity, 23)), null, null, null); link.setCompoundDrawablePadding(NovaStyle.dp(activity, 10));
            // The caption is cleared right after being stored as content description, so each link
            // starts icon-only until setExpanded restores its label.
            link.setSingleLine(true); link.setEllipsize(TextUtils.TruncateAt.END); link.setContentDescription(item[1]); link.setText(""); link.setFocusable(true); link.setFocusableInTouchMode(true); link.setClickable(true); link.setDefaultFocusHighlightEnabled(false); link.setMinHeight(NovaStyle.dp(activity, 42)); link.setGravity(Gravity.CENTER_VERTICAL); link.setPadding(pad, pad, pad, pad); link.setSelected(context.equals(active)); paint(link, false, context.equals(active));
            link.setOnFocusChangeListener((v, focused) -> { if (focused) setExpanded(true); paint(link, focused, context.equals(active)); });
            link.setOnClickListener(v -> actions.select(context));
            link.setOnKeyListener((v, key, event) -> {
                // Only key-down events are acted on; ups for keys handled here fall through as
                // unhandled.
                if (NovaStyle.confirm(v, key, event)) return true; if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { actions.content(); return true; }
                // Left is consumed so focus cannot leave the rail past its left edge.
                if (key == KeyEvent.KEYCODE_DPAD_LEFT) return true;
                if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
                actions.browsing(); ArrayList<TextView> visible = visibleLinks(); int current = visible.indexOf(link);
                // The index is clamped to the visible list. With 10 visible links, up from index 0
                // gives max(0, min(9, -1)) = 0, so focus stays on the first link.
                TextView next = visible.get(Math.max(0, Math.min(visible.size() - 1, current + (key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1)))); next.requestFocus(); return true;
            });
            // Secondary entries are GONE rather than invisible, so they take no space and
            // visibleLinks skips them.
            links.put(context, link); if (extra(context)) link.setVisibility(extras ? View.VISIBLE : View.GONE);
            if (context.equals("tonight")) {
                more = NovaStyle.text(activity, "", 14, NovaStyle.MUTED, false);
                more.setContentDescription("More navigation");
                more.setTag("nova-nav-more"); more.setCompoundDrawablesWithIntrinsicBounds(new NavIcon("more", NovaStyle.dp(activity, 23)), null, null, null);
                more.setCompoundDrawablePadding(NovaStyle.dp(activity, 10)); more.setPadding(pad, pad, pad, pad); more.setMinHeight(NovaStyle.dp(activity, 42)); more.setGravity(Gravity.CENTER_VERTICAL); more.setDefaultFocusHighlightEnabled(false); more.setFocusable(true); more.setFocusableInTouchMode(true);
                more.setOnFocusChangeListener((v, focused) -> { if (focused) setExpanded(true); paint(more, focused, false); });
                // Toggles all five secondary entries together; the Less/More caption is shown only
                // while the rail is expanded.
                more.setOnClickListener(v -> { extras = !extras; for (Map.Entry<String, TextView> entry : links.entrySet()) if (extra(entry.getKey())) entry.getValue().setVisibility(extras ? View.VISIBLE : View.GONE); more.setText(expanded ? (extras ? "Less" : "More") : ""); });
                more.setOnKeyListener((v, key, event) -> {
                    if (NovaStyle.confirm(v, key, event)) return true;
                    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
                    if (key == KeyEvent.KEYCODE_DPAD_RIGHT) { actions.content(); return true; }
                    ArrayList<TextView> visible = visibleLinks(); int current = visible.indexOf(more);
                    if (key == KeyEvent.KEYCODE_DPAD_UP && current > 0) { visible.get(current - 1).requestFocus(); return true; }
                    // Down skips hidden entries: with extras shown it goes to "tonight", otherwise
                    // straight to "profiles".
                    if (key == KeyEvent.KEYCODE_DPAD_DOWN) { TextView below = links.get(extras ? "tonight" : "profiles"); if (below != null) below.requestFocus(); return true; }
                    return false;
                });
                rail.addView(more, new LinearLayout.LayoutParams(-1, -2));
            }
            rail.addView(link, new LinearLayout.LayoutParams(-1, -2));
        }
        addView(rail, new FrameLayout.LayoutParams(-1, -2));
    }

    /**
     * The five secondary contexts that the More/Less toggle shows or hides.
     */
    static boolean extra(String context) { return context.equals("tonight") || context.equals("lounge") || context.equals("collections") || context.equals("history") || context.equals("quick"); }
    /**
     * Returns visible links in rail order, with the toggle inserted before "tonight" because it is
     * not stored in links. This keeps the up/down neighbours the same as on screen.
     */
    ArrayList<TextView> visibleLinks() {
        ArrayList<TextView> visible = new ArrayList<>();
        for (Map.Entry<String, TextView> entry : links.entrySet()) {
            if (entry.getKey().equals("tonight") && more != null && more.getVisibility() == View.VISIBLE) visible.add(more);
            if (entry.getValue().getVisibility() == View.VISIBLE) visible.add(entry.getValue());
        }
        return visible;
    }

    /**
     * Text colour priority is focused gold, then active light, then muted. The icon is tinted with
     * SRC_IN, which recolours its opaque pixels whatever their original colour. The panel gets
     * gold in place of 0 when the link is focused or active.
     */
    static void paint(TextView link, boolean focused, boolean active) {
        link.setTextColor(focused ? NovaStyle.GOLD : active ? NovaStyle.LIGHT : NovaStyle.MUTED);
        Drawable icon = link.getCompoundDrawables()[0];
        if (icon instanceof NavIcon) ((NavIcon) icon).goldLight = focused || active;
        if (icon != null) icon.setColorFilter(new PorterDuffColorFilter(focused || active ? NovaStyle.GOLD : 0xff8c939e, PorterDuff.Mode.SRC_IN));
        link.setBackground(NovaStyle.panel(link.getContext(), 0xff000000, focused || active ? NovaStyle.GOLD : 0, 5));
    }
    /**
     * Falls back to "home" when active names no known entry, so an unrecognised context still
     * lands focus in the rail.
     */
    void focusActive() { setExpanded(true); TextView target = links.get(active); if (target == null) target = links.get("home"); target.requestFocus(); }

    /**
     * Expands immediately if focus is already inside or the rail is pinned, so it never attaches
     * collapsed around a focused link.
     */
    @Override protected void onAttachedToWindow() { super.onAttachedToWindow(); getViewTreeObserver().addOnGlobalFocusChangeListener(watcher); setExpanded(hasFocus() || pinned); }
    /**
     * Cancels the width animation so its listener does not keep writing layout params after
     * detach.
     */
    @Override protected void onDetachedFromWindow() { if (getViewTreeObserver().isAlive()) getViewTreeObserver().removeOnGlobalFocusChangeListener(watcher); if (widthAnimation != null) widthAnimation.cancel(); animate().cancel(); super.onDetachedFromWindow(); }

    /**
     * Once pinned, setExpanded always resolves to expanded and the focus watcher stops collapsing.
     * Later width changes are applied without animation.
     */
    void pin() { pinned = true; setExpanded(true); }

    /**
     * Repeated calls with an unchanged target return early after the first, so focus moving
     * between links does not restart the animation.
     */
    void setExpanded(boolean wantsExpanded) {
        boolean target = wantsExpanded || pinned; if (configured && expanded == target) return; configured = true; expanded = target;
        if (widthAnimation != null) widthAnimation.cancel(); if (brand != null) brand.setText(""); if (more != null) more.setText(expanded ? (extras ? "Less" : "More") : "");
        for (Map.Entry<String, TextView> entry : links.entrySet()) entry.getValue().setText(expanded ? labels.get(entry.getKey()) : "");
        // Target widths are 224dp expanded and 64dp collapsed; without layout params the width is
        // left alone and only the text changes.
        ViewGroup.LayoutParams parameters = getLayoutParams(); int size = NovaStyle.dp(getContext(), expanded ? 224 : 64);
        if (parameters != null) {
            int width = parameters.width;
            // Animates only from a concrete pixel width. MATCH_PARENT (-1) and WRAP_CONTENT (-2)
            // fail width > 0 and are set directly, as are reduced, detached or pinned rails.
            if (!reduced && isAttachedToWindow() && !pinned && width > 0 && width != size) {
                widthAnimation = ValueAnimator.ofInt(width, size); widthAnimation.setDuration(170); widthAnimation.setInterpolator(new DecelerateInterpolator());
                widthAnimation.addUpdateListener(animator -> { ViewGroup.LayoutParams updated = getLayoutParams(); updated.width = (Integer) animator.getAnimatedValue(); setLayoutParams(updated); });
                widthAnimation.start();
            } else {
                parameters.width = size; setLayoutParams(parameters);
            }
        }
        // Restores full opacity on every call, whatever alpha the view had before.
        setAlpha(1f);
    }
}
