package tv.nova.privateapp;

import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;

/**
 * Small transition helpers for moving from a browse card into a detail view.
 */
final class PosterTransition {
    /** First ImageView found depth-first under the given view, or null. */
    static ImageView image(View root) {
        // The view itself is checked before its children, so a root that is already an ImageView
        // is returned without any search.
        if (root instanceof ImageView) {
            return (ImageView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                ImageView found = image(((ViewGroup) root).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    static void enter(View root, View sourceView, boolean reducedMotion) {
        enter(root, sourceView, reducedMotion, null);
    }

    /**
     * Morphs a copy of the selected artwork from its browse card into the matching detail
     * artwork placeholder, using a new drawable built from the source's constant state.
     */
    static void enter(View root, View sourceView, boolean reducedMotion, ImageView targetImage) {
        if (reducedMotion || root == null || sourceView == null || !sourceView.isAttachedToWindow()) {
            return;
        }
        if (BrowseMotion.television(root.getContext())) {
            // On TV only a quiet fade-in is applied to the detail page.
            root.animate().cancel();
            root.setAlpha(0.9f);
            root.animate().alpha(1f).setDuration(150).start();
            return;
        }
        Rect source = new Rect();
        if (!sourceView.getGlobalVisibleRect(source)) {
            return;
        }
        // Posted so the detail layout has run before the target rect is read. A root still at
        // width 0 is skipped.
        root.post(() -> {
            if (!root.isAttachedToWindow() || root.getWidth() == 0) {
                return;
            }
            // Without a target image or a ViewGroup to host an overlay, only a fade is shown.
            if (targetImage == null || !(root instanceof ViewGroup)) {
                root.setAlpha(0.6f);
                root.animate().alpha(1f).setDuration(180).start();
                return;
            }
            ImageView from = image(sourceView);
            Drawable drawable = from == null ? null : from.getDrawable();
            // A constant state is required to build an independent copy. Otherwise no morph is
            // shown.
            if (drawable == null || drawable.getConstantState() == null) {
                return;
            }
            Rect target = new Rect();
            if (!targetImage.getGlobalVisibleRect(target) || target.width() == 0) {
                return;
            }
            int[] origin = new int[2];
            root.getLocationInWindow(origin);
            ImageView clone = new ImageView(root.getContext());
            // The copy is a new drawable from the source's constant state, and mutate() keeps
            // later changes to it from reaching the card's drawable.
            clone.setImageDrawable(drawable.getConstantState().newDrawable(root.getResources()).mutate());
            clone.setScaleType(ImageView.ScaleType.FIT_CENTER);
            clone.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            // Overlay children get no layout pass, so the copy is sized by hand to the target's
            // size and then scaled down to the card's size.
            clone.layout(0, 0, target.width(), target.height());
            // A top-left pivot keeps the scaled copy's corner on the translated point, so that
            // corner lines up with the source and target corners.
            clone.setPivotX(0f);
            clone.setPivotY(0f);
            // Global rects, which are window-relative, are turned into root-local offsets. For
            // example, a card at left 300 with the root at window x 100 starts at translation 200.
            float startX = source.left - origin[0];
            float startY = source.top - origin[1];
            clone.setTranslationX(startX);
            clone.setTranslationY(startY);
            // For example, a 200 px card and a 400 px target start at scale 0.5 and grow to 1.
            clone.setScaleX(source.width() / (float) target.width());
            clone.setScaleY(source.height() / (float) target.height());
            ViewGroup host = (ViewGroup) root;
            host.getOverlay().add(clone);
            clone.animate()
                .translationX(target.left - origin[0]).translationY(target.top - origin[1])
                .scaleX(1f).scaleY(1f).setDuration(240).setInterpolator(new DecelerateInterpolator())
                .withEndAction(() -> clone.animate().alpha(0f).setDuration(90).withEndAction(() -> host.getOverlay().remove(clone)).start())
                .start();
            // Removes the overlay copy if the root is detached mid-animation.
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View view) {}

                // Cancels the copy's animation, takes it off the overlay and unregisters this
                // listener, so it runs at most once.
                @Override public void onViewDetachedFromWindow(View view) {
                    clone.animate().cancel();
                    host.getOverlay().remove(clone);
                    view.removeOnAttachStateChangeListener(this);
                }
            });
        });
    }
}
