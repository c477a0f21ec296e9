/*
 * Dresses a dialog for remote and touch use and ties it into DialogStack, so focus goes back to
 * the right view when the dialog closes. apply styles the window, registers the dialog with its
 * activity's stack and installs holdBack's Back handling. On television it also makes the dialog
 * fullscreen and immersive, and after layout it focuses the first candidate that first() finds
 * inside owner. safe and first choose that starting focus so it never lands on a button whose
 * label reads as destructive or committing.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.Spinner;

import java.util.Locale;

final class DialogPolish {
  // A visible, enabled button whose label doesn't suggest a destructive or committing action.
  static boolean safe(View view) {
    // Non-buttons, disabled buttons and buttons not currently shown are rejected before the label
    // is read; isShown also checks every ancestor's visibility.
    if (!(view instanceof Button) || !view.isEnabled() || !view.isShown()) return false;
    // The label is lowercased with Locale.ROOT and matched as a substring, so "Delete all" or
    // "Renew plan" are rejected while "Cancel" passes. Only the text is checked, not what the
    // button does.
    return !((Button) view).getText().toString().toLowerCase(Locale.ROOT)
        .matches(".*(delete|remove|revoke|pay|renew|purchase|sign out|exit kids|send &|confirm|end party|leave party).*");
  }
  static void apply(Dialog dialog, View owner, View initialFocus) {
    // Without a window there is nothing to style or listen to, so the dialog is left untouched and
    // is not pushed on the stack.
    if (dialog.getWindow() == null) return;
    NovaStyle.dialogSurface(dialog);
    // Stack tracking needs a plain Activity context. Any other context skips the stack and uses
    // initialFocus as the return target.
    Activity activity = owner.getContext() instanceof Activity ? (Activity) owner.getContext() : null;
    // Taken before add: the focused view of the parent dialog becomes the return target, otherwise
    // initialFocus is used. origin excludes the requester in case this dialog is already on the
    // stack.
    View returnFocus = activity == null ? initialFocus : DialogStack.origin(activity, dialog, initialFocus);
    if (activity != null) DialogStack.add(activity, dialog);
    holdBack(dialog, owner);
    // Back may cancel the dialog, but a touch outside it may not.
    dialog.setCancelable(true);
    dialog.setCanceledOnTouchOutside(false);
    dialog.getWindow().setBackgroundDrawableResource(android.R.color.black);
    dialog.getWindow().setDimAmount(0.82f);
    View decor = dialog.getWindow().getDecorView();
    if (BrowseMotion.television(owner.getContext())) {
      // On television the dialog window covers the whole screen, including the system bar areas,
      // and sticky immersive mode hides the status and navigation bars.
      dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
          | WindowManager.LayoutParams.FLAG_FULLSCREEN);
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        dialog.getWindow().setDecorFitsSystemWindows(false);
      }
      decor.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
          | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
          | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
          | View.SYSTEM_UI_FLAG_FULLSCREEN
          | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }
    decor.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { }
      // On close the listener removes itself and the dialog leaves the stack. Focus is restored on
      // the next frame, and through DialogStack.restore the target only gets it if no other dialog
      // is showing or the target lies inside the dialog now on top.
      @Override public void onViewDetachedFromWindow(View view) {
        view.removeOnAttachStateChangeListener(this);
        if (activity != null) DialogStack.remove(activity, dialog);
        if (returnFocus != null && returnFocus.isAttachedToWindow()) {
          returnFocus.post(() -> {
            if (activity != null) DialogStack.restore(activity, returnFocus);
            else returnFocus.requestFocus();
          });
        }
      }
    });
    // Posted so it runs after the content is laid out. If a view inside owner already holds focus
    // it is kept; otherwise the first candidate from first() is focused.
    owner.post(() -> {
      if (owner.findFocus() != null) return;
      View focus = first(owner);
      if (focus != null) focus.requestFocus();
    });
  }
  // Back cancels the dialog on release, or after being held for a moment.
  static void holdBack(Dialog dialog, View owner) {
    // Only dialogs whose owner context is MainActivity get this handling; others keep the dialog's
    // default Back behaviour.
    if (!(owner.getContext() instanceof MainActivity)) return;
    Handler handler = new Handler(Looper.getMainLooper());
    // A one-element array lets both lambdas share a mutable flag. It is true from the first Back
    // press until that press is acted on or dropped.
    boolean[] pending = {false};
    Runnable heldCancel = () -> {
      if (pending[0] && dialog.isShowing()) {
        pending[0] = false; dialog.cancel();
      }
    };
    // setOnKeyListener replaces any key listener set on the dialog earlier. Only Back is consumed;
    // other keys return false and get their normal handling.
    dialog.setOnKeyListener((target, code, event) -> {
      if (code != KeyEvent.KEYCODE_BACK) return false;
      if (event.getAction() == KeyEvent.ACTION_DOWN) {
        // Auto-repeat events while Back is held are consumed but do not rearm the timer. A press
        // held for 2 seconds therefore cancels once, at 650 ms.
        if (event.getRepeatCount() == 0) {
          pending[0] = true;
          handler.postDelayed(heldCancel, 650);
        }
        return true;
      }
      if (event.getAction() == KeyEvent.ACTION_UP) {
        handler.removeCallbacks(heldCancel);
        // If the timer has already fired, pending is false and the release does nothing. An UP
        // event flagged as canceled also dismisses nothing.
        boolean dismiss = pending[0]; pending[0] = false;
        if (dismiss && !event.isCanceled()) dialog.cancel();
        return true;
      }
      return false;
    });
    // Clears the flag and any queued cancel when the dialog window goes away, so a late callback
    // cannot act on the closed dialog.
    dialog.getWindow().getDecorView().addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
      @Override public void onViewAttachedToWindow(View view) { }
      @Override public void onViewDetachedFromWindow(View view) {
        pending[0] = false;
        handler.removeCallbacks(heldCancel);
        view.removeOnAttachStateChangeListener(this);
      }
    });
  }
  /**
   * Searches depth-first in child order and returns the first view that is a focusable, enabled,
   * shown FrameLayout, a button passing safe(), or an enabled, shown EditText or Spinner. For a
   * layout holding "Delete" then "Cancel" buttons, Delete fails safe() and Cancel is returned; the
   * result is null if nothing qualifies.
   */
  static View first(View view) {
    if ((view.isFocusable() && view.isEnabled() && view.isShown() && view instanceof FrameLayout)
        || safe(view)
        || (view instanceof EditText && view.isEnabled() && view.isShown())
        || (view instanceof Spinner && view.isEnabled() && view.isShown())) {
      return view;
    }
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View child = first(((ViewGroup) view).getChildAt(i));
        if (child != null) return child;
      }
    }
    return null;
  }
}
