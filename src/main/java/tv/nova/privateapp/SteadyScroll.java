/*
 * Scrolls a vertical browse list so a focused steady card settles at a fixed height rather than
 * where ScrollView's own focus scrolling would leave it. Each focus change schedules revealFocus
 * for the next animation frame; it maps the focused view's bounds into this view, gets the offset
 * from focusDelta and passes the absolute target to focusTo. focusTo clamps that target and either
 * jumps or runs a short animation. The built-in focus delta is disabled so only this path moves
 * the view, while other views still get the platform rule through super.
 */
package tv.nova.privateapp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import java.util.function.Predicate;

/** Moves a browse row of steady-size cards to a predictable focus anchor. */
final class SteadyScroll extends ScrollView {
    /**
     * Fraction of the viewport height where a steady card's centre is placed.
     */
    private static final float ANCHOR = 0.42f;
    private final Predicate<View> steady;
    private final Runnable reveal = this::revealFocus;
    private ValueAnimator motion;
    /**
     * -1 so no clamped target, which is never below 0, matches before the first animation.
     */
    private int motionTarget = -1;

    SteadyScroll(Context context, Predicate<View> steady) {
        super(context);
        this.steady = steady;
        setOverScrollMode(OVER_SCROLL_NEVER);
        setVerticalScrollBarEnabled(false);
    }

    @Override
    public void requestChildFocus(View child, View focused) {
        super.requestChildFocus(child, focused);
        // Replaces any pending reveal, so a burst of focus changes yields one scroll, run after
        // the frame's layout.
        removeCallbacks(reveal);
        postOnAnimation(reveal);
    }

    private void revealFocus() {
        View focused = findFocus();
        if (focused == null || focused == this || getChildCount() == 0) return;
        Rect rect = new Rect();
        focused.getDrawingRect(rect);
        offsetDescendantRectToMyCoords(focused, rect);
        focusTo(getScrollY() + focusDelta(rect));
    }

    void suppressReveal() {
        removeCallbacks(reveal);
    }

    void focusTo(int target) {
        removeCallbacks(reveal);
        int content = getChildCount() == 0 ? 0 : getChildAt(0).getHeight();
        int limit = Math.max(0, content - getHeight());
        target = Math.max(0, Math.min(target, limit));
        // A repeated request for the target already being animated to is ignored instead of
        // restarting the motion.
        if (motion != null && motion.isRunning() && motionTarget == target) return;
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        if (target == getScrollY()) return;
        motionTarget = target;
        if (BrowseMotion.reducedScroll(getContext())) {
            super.scrollTo(0, target);
        } else {
            motion = ValueAnimator.ofInt(getScrollY(), target);
            motion.setDuration(130);
            motion.setInterpolator(new DecelerateInterpolator(1.2f));
            motion.addUpdateListener(animator -> super.scrollTo(0, (Integer) animator.getAnimatedValue()));
            motion.start();
        }
    }

    private int focusDelta(Rect rect) {
        View focused = findFocus();
        int height = getHeight();
        if (focused == null || height == 0 || getChildCount() == 0 || !steady.test(focused))
            return super.computeScrollDeltaToGetChildRectOnScreen(rect);

        // Centres the card at the anchor: height 1000 and a 300-high card at top 2000 give 2000 -
        // (420 - 150) = 1730, then clamped to [0, content - height].
        int top = rect.top - Math.round(height * ANCHOR - rect.height() / 2f);
        int content = getChildAt(0).getHeight();
        int limit = Math.max(0, content - height);
        int target = Math.max(0, Math.min(limit, top));
        return target - getScrollY();
    }

    @Override
    protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect) {
        // Returning 0 stops ScrollView from scrolling on focus by itself; focusDelta calls the
        // super version directly when the default rule applies.
        return 0;
    }

    /**
     * Jumps at once and drops any pending reveal or animation so they cannot move the view away
     * from the restored offset.
     */
    void restoreTo(int x, int y) {
        removeCallbacks(reveal);
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        super.scrollTo(x, y);
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(reveal);
        if (motion != null) {
            motion.cancel();
            motion = null;
        }
        super.onDetachedFromWindow();
    }
}
