/*
 * Keeps each activity's open dialogs in opening order, so focus can return to the dialog
 * underneath when one closes. Activities are weak keys and dialogs are weak references, so the map
 * keeps neither alive. DialogPolish.apply calls origin then add when a dialog opens, and remove
 * then restore when it closes.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

final class DialogStack {
  static final WeakHashMap<Activity, ArrayList<WeakReference<Dialog>>> stacks = new WeakHashMap<>();
  /**
   * Walks from the newest entry down, dropping entries that are cleared or no longer showing, and
   * returns the first dialog still showing. This pruning changes the stored list as a side effect.
   */
  static Dialog top(Activity activity) {
    ArrayList<WeakReference<Dialog>> stack = stacks.get(activity);
    if (stack == null) return null;
    for (int i = stack.size() - 1; i >= 0; i--) {
      Dialog dialog = stack.get(i).get();
      if (dialog != null && dialog.isShowing()) return dialog;
      stack.remove(i);
    }
    return null;
  }
  /**
   * Returns the focused view of the topmost showing dialog other than requester. It returns
   * fallback when there is no such dialog or that dialog has no focused view.
   */
  static View origin(Activity activity, Dialog requester, View fallback) {
    Dialog parent = top(activity);
    return parent != null && parent != requester && parent.getCurrentFocus() != null
        ? parent.getCurrentFocus() : fallback;
  }
  static void add(Activity activity, Dialog dialog) {
    ArrayList<WeakReference<Dialog>> stack = stacks.get(activity);
    if (stack == null) { stack = new ArrayList<>(); stacks.put(activity, stack); }
    // Adding the same dialog twice keeps a single entry in its original position.
    for (WeakReference<Dialog> reference : stack) if (reference.get() == dialog) return;
    stack.add(new WeakReference<>(dialog));
  }
  static void remove(Activity activity, Dialog dialog) {
    ArrayList<WeakReference<Dialog>> stack = stacks.get(activity);
    if (stack != null) stack.removeIf(reference -> reference.get() == null || reference.get() == dialog);
  }
  /**
   * Cancels the topmost showing dialog and reports whether one existed; dead or hidden entries
   * above it are pruned first.
   */
  static boolean closeTop(Activity activity) {
    Dialog dialog = top(activity);
    if (dialog == null) return false;
    dialog.cancel();
    return true;
  }
  static boolean inside(View root, View view) {
    while (view != null) {
      if (view == root) return true;
      view = view.getParent() instanceof View ? (View) view.getParent() : null;
    }
    return false;
  }
  static void restore(Activity activity, View target) {
    // Focus moves only if no dialog is showing or the target sits inside the top dialog's window.
    // This way, closing a child dialog never pulls focus behind a dialog that is still open.
    if (target == null || !target.isAttachedToWindow()) return;
    Dialog parent = top(activity);
    if (parent == null || (parent.getWindow() != null && inside(parent.getWindow().getDecorView(), target)))
      target.requestFocus();
  }
}
