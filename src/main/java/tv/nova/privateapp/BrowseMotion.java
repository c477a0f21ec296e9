/*
 * Static helpers for browsing. They detect television and reduced-scroll modes, and send scroll
 * requests to SteadyScroll or LiveGridScroll when those views are used, or to a plain ScrollView
 * otherwise. They also scale focused cards, briefly dim a view as a pulse, and keep a focused view
 * at the same screen position across a layout change. Pulse animators are tracked per view so that
 * a new pulse cancels the one still running.
 */
package tv.nova.privateapp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.Configuration;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

import java.util.WeakHashMap;

/** Browsing animations and focus-preserving scroll helpers. */
final class BrowseMotion {
    /**
     * Weak keys keep a finished or detached view from being held by its pulse entry.
     */
    private static final WeakHashMap<View, ObjectAnimator> pulses =
            new WeakHashMap<>();

    private BrowseMotion() { }

    /** Whether the UI runs in television mode. */
    static boolean television(Context context) {
        // MainActivity answers for itself, and any other context falls back to the configuration's
        // UI mode type.
        if (context instanceof MainActivity) {
            return ((MainActivity) context).televisionMode();
        }
        return (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
    }

    static boolean reducedScroll(Context context) {
        if (context instanceof MainActivity) {
            return ((MainActivity) context).reducedScrollMotion();
        }
        return NovaStyle.reduced(context);
    }

    /** Scroll to the target, delegating to the custom scroll views when used. */
    static void reveal(ScrollView scrollView, int target) {
        // A null scroll view is ignored.
        if (scrollView instanceof SteadyScroll) {
            ((SteadyScroll) scrollView).focusTo(target);
        } else if (scrollView instanceof LiveGridScroll) {
            ((LiveGridScroll) scrollView).focusTo(target);
        } else if (scrollView != null) {
            scrollView.scrollTo(0, target);
        }
    }

    static void suppressReveal(ScrollView scrollView) {
        if (scrollView instanceof SteadyScroll) {
            ((SteadyScroll) scrollView).suppressReveal();
        } else if (scrollView instanceof LiveGridScroll) {
            ((LiveGridScroll) scrollView).suppressReveal();
        }
    }

    static void focus(View view, boolean enabled, boolean hero, float scale) {
        // Cancelling first stops a running scale animation from overriding the new target.
        view.animate().cancel();
        // In television mode the target is always 1, so cards are never enlarged. Hero views jump
        // at once, while others animate over 110 ms.
        float target = enabled && !television(view.getContext()) ? scale : 1f;
        if (hero) {
            view.setScaleX(target);
            view.setScaleY(target);
        } else {
            view.animate().scaleX(target).scaleY(target)
                    .setDuration(110)
                    .setInterpolator(new DecelerateInterpolator())
                    .start();
        }
    }

    static void pulse(final View view) {
        // Cancelling the old animator fires its end listener. The entry is already gone by then,
        // so that listener only resets alpha.
        final ObjectAnimator previous = pulses.remove(view);
        if (previous != null) previous.cancel();
        // With reduced motion the view is just restored to full opacity.
        if (NovaStyle.reduced(view.getContext())) {
            view.setAlpha(1f);
            return;
        }
        ObjectAnimator animation = ObjectAnimator.ofFloat(view, View.ALPHA, 0.88f, 1f);
        pulses.put(view, animation);
        animation.setDuration(100);
        animation.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animator) {
                // The entry is removed only if it still belongs to this animator, so an older
                // pulse ending does not drop a newer pulse's entry.
                if (pulses.get(view) == animator) pulses.remove(view);
                view.setAlpha(1f);
            }
        });
        animation.start();
    }

    /**
     * Records the focused view's screen y now, then shifts the scroll by however far it moved
     * before the next draw. For example, if 120 px of content appears above it, scrollY increases
     * by 120.
     */
    static void preserve(final ScrollView scrollView, final View focus) {
        if (scrollView == null || focus == null || !focus.isAttachedToWindow()
                || !focus.hasFocus()) return;
        boolean descendant = false;
        // Walks up the parents, because scrolling only moves the focus if it lies inside this
        // scroll view.
        for (View current = focus; current != null; current = current.getParent() instanceof View
                ? (View) current.getParent() : null) {
            if (current == scrollView) { descendant = true; break; }
        }
        if (!descendant) return;
        final int[] origin = new int[2]; focus.getLocationOnScreen(origin);
        scrollView.getViewTreeObserver().addOnPreDrawListener(
                new ViewTreeObserver.OnPreDrawListener() {
            @Override public boolean onPreDraw() {
                // The listener removes itself first so it runs once. A dead observer throws on
                // removal, hence the isAlive check.
                if (scrollView.getViewTreeObserver().isAlive())
                    scrollView.getViewTreeObserver().removeOnPreDrawListener(this);
                if (!focus.isAttachedToWindow() || !focus.hasFocus()) return true;
                int[] now = new int[2]; focus.getLocationOnScreen(now);
                int delta = now[1] - origin[1];
                if (delta != 0) restore(scrollView, scrollView.getScrollX(),
                        scrollView.getScrollY() + delta);
                // Returning true lets the frame draw.
                return true;
            }
        });
    }

    /**
     * Forwards to the custom views' own restore so they can handle it themselves, and falls back
     * to scrollTo otherwise.
     */
    static void restore(ScrollView scrollView, int x, int y) {
        if (scrollView instanceof SteadyScroll) {
            ((SteadyScroll) scrollView).restoreTo(x, y);
        } else if (scrollView instanceof LiveGridScroll) {
            ((LiveGridScroll) scrollView).restoreTo(x, y);
        } else scrollView.scrollTo(x, y);
    }
}
