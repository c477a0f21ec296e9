/*
 * Edits Home row layout held in a preferences JSON with a "rowOrder" array of row ids and a
 * "hiddenRows" array, and falls back to the `IDS` order when "rowOrder" is absent. `change`
 * returns a copy with one row swapped one place or its hidden state toggled. `add` builds a row
 * list with up, down and show/hide buttons. Each click passes the new JSON to the callback,
 * repaints the list, and puts focus back on the matching button.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Editor for the order and visibility of Home rows. */
final class HomeRows {
  static final String[] IDS = ViewerUpgrades.ROWS;
  static final String[] LABELS = ViewerUpgrades.LABELS;

  /**
   * Checks run in order and most are prefix matches, but "Live TV" must match exactly; any title
   * not matched becomes "recommended", e.g. "Popular on Sunday" gives "popular".
   */
  static String key(String title) {
    return title.startsWith("Continue watching") ? "continue"
        : title.startsWith("Popular on") ? "popular"
        : title.startsWith("Recently added") ? "recent"
        : title.startsWith("Your live favourites") ? "sports"
        : title.startsWith("TV shows") ? "series"
        : title.equals("Live TV") ? "live"
        : title.startsWith("Tonight") ? "tonight"
        : title.startsWith("More to") || title.startsWith("Keep exploring") ? "more"
        : "recommended";
  }

  /**
   * A missing "hiddenRows" array means no row is hidden.
   */
  static boolean hidden(JSONObject preferences, String rowId) {
    JSONArray array = preferences.optJSONArray("hiddenRows");
    for (int i = 0; array != null && i < array.length(); i++) {
      if (rowId.equals(array.optString(i))) return true;
    }
    return false;
  }

  /**
   * Works on a copy built by reparsing the text, so the caller's object is not changed by the
   * `put` calls; a row id not in the order returns the copy unchanged, and any exception returns
   * the original object.
   */
  static JSONObject change(JSONObject preferences, String rowId, int direction, boolean hide) {
    try {
      JSONObject copy = new JSONObject(preferences.toString());
      JSONArray order = copy.optJSONArray("rowOrder");
      if (order == null) order = new JSONArray(Arrays.asList(IDS));
      int from = -1;
      // There is no break, so if an id appears twice, the last position is used.
      for (int i = 0; i < order.length(); i++) if (rowId.equals(order.optString(i))) from = i;
      if (from < 0) return copy;
      if (hide) {
        ArrayList<String> hidden = new ArrayList<>();
        // The hidden list is rebuilt from `IDS`, so its order follows `IDS` and entries not in
        // `IDS` are dropped.
        for (String id : IDS) if (hidden(preferences, id)) hidden.add(id);
        if (hidden.contains(rowId)) hidden.remove(rowId);
        else if (hidden.size() < IDS.length - 1) hidden.add(rowId);
        copy.put("hiddenRows", new JSONArray(hidden));
        return copy;
      }
      // A direction of -1 moves up and +1 moves down; moving the first row up gives a target of -1
      // and returns the copy unchanged.
      int to = from + direction;
      if (to < 0 || to >= order.length()) return copy;
      Object value = order.get(from);
      order.put(from, order.get(to));
      order.put(to, value);
      // When "rowOrder" was absent, this stores the full default order with the swap applied.
      copy.put("rowOrder", order);
      return copy;
    } catch (Exception ignored) {
      return preferences;
    }
  }

  /**
   * `current` keeps the latest preferences across click handlers, and the one-slot `paint` array
   * lets the repaint lambda refer to itself.
   */
  static void add(Activity activity, LinearLayout body, JSONObject preferences,
      Consumer<JSONObject> changed) {
    JSONObject[] current = {preferences};
    LinearLayout rows = new LinearLayout(activity);
    rows.setOrientation(LinearLayout.VERTICAL);
    body.addView(rows);
    Runnable[] paint = new Runnable[1];
    paint[0] = () -> {
      rows.removeAllViews();
      JSONArray order = current[0].optJSONArray("rowOrder");
      if (order == null) order = new JSONArray(Arrays.asList(IDS));
      for (int i = 0; i < order.length(); i++) {
        String rowId = order.optString(i);
        // Ids not found in `IDS` are shown by their raw id.
        String label = rowId;
        for (int definition = 0; definition < IDS.length; definition++) {
          if (IDS[definition].equals(rowId)) label = LABELS[definition];
        }
        LinearLayout line = new LinearLayout(activity);
        line.setGravity(Gravity.CENTER_VERTICAL);
        line.addView(NovaStyle.text(activity, (i + 1) + ". " + label, 14,
            Color.rgb(244, 245, 247), true), new LinearLayout.LayoutParams(
            0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        // Action 0 moves up, 1 moves down and 2 toggles hidden; the tag encodes the row and action
        // so focus can be found again after a repaint.
        for (int action = 0; action < 3; action++) {
          Button button = new NovaStyle.AccentButton(activity);
          String tag = "home-row:" + rowId + ":" + action;
          button.setTag(tag);
          button.setText(action == 0 ? "↑" : action == 1 ? "↓"
              : hidden(current[0], rowId) ? "Show" : "Hide");
          button.setContentDescription((action == 0 ? "Move up · "
              : action == 1 ? "Move down · "
              : hidden(current[0], rowId) ? "Show row · " : "Hide row · ") + label);
          NovaStyle.button(button, false, NovaStyle.reduced(activity));
          // Up is off for the first row and down for the last; Show is always on, and Hide is on
          // only while the stored array has fewer than `IDS.length - 1` entries.
          button.setEnabled(action == 0 ? i > 0 : action == 1
              ? i < order.length() - 1
              : hidden(current[0], rowId) || current[0].optJSONArray("hiddenRows") == null
              || current[0].optJSONArray("hiddenRows").length() < IDS.length - 1);
          // Copied because the loop variable is not effectively final and cannot be captured by
          // the lambda.
          int selectedAction = action;
          button.setOnClickListener(clicked -> {
            // The direction is ignored when hiding; for action 1 it is +1.
            current[0] = change(current[0], rowId,
                selectedAction == 0 ? -1 : 1, selectedAction == 2);
            changed.accept(current[0]);
            paint[0].run();
            // The repaint replaced every button, so the same tag is looked up on the new views;
            // moving a row to the top disables its up button, so focus falls back to that row's
            // show/hide button.
            View replacement = rows.findViewWithTag(tag);
            if (replacement == null || !replacement.isEnabled()) {
              replacement = rows.findViewWithTag("home-row:" + rowId + ":2");
            }
            if (replacement != null) replacement.requestFocus();
          });
          line.addView(button);
        }
        line.setPadding(0, NovaStyle.dp(activity, 6), 0, NovaStyle.dp(activity, 6));
        rows.addView(line);
      }
    };
    paint[0].run();
  }
}
