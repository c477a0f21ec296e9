/*
 * A player drawer for switching between audio and subtitle tracks and, for subtitles, setting
 * caption style preferences with a live preview. All data and effects go through Actions:
 * tracks(type) supplies the options, select and save apply a choice, preferences reads the current
 * style, and done is called once when the drawer closes. show() builds the fixed frame of tabs, a
 * scroll area and a close button. render() rebuilds the scroll content after every tab switch or
 * choice, then restores the focused control by its tag and the scroll offset so remote focus does
 * not jump.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.media3.common.C;

import org.json.JSONArray;
import org.json.JSONObject;

final class TrackDrawer {
  /**
   * Each track object supplies id, label and selected; the ids "off" and "auto" are not counted as
   * real choices.
   */
  interface Actions { JSONArray tracks(int type); void select(int type, String id); JSONObject preferences(); void save(JSONObject patch); void done(); }

  /**
   * type is not final because the tab buttons switch it between the audio and text track types
   * before re-rendering.
   */
  final Activity activity; int type; final Actions actions;
  Dialog dialog; LinearLayout content; ScrollView scroll;
  Button audioTab, textTab; TextView sample; boolean closed;

  TrackDrawer(Activity activity, int type, Actions actions) { this.activity = activity; this.type = type; this.actions = actions; }

  Button button(String value, String tag, Runnable action) { Button view = new NovaStyle.AccentButton(activity); view.setText(value); view.setTag(tag); NovaStyle.button(view, false, false); view.setOnClickListener(it -> action.run()); return view; }
  LinearLayout col() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
  int dp(int value) { return NovaStyle.dp(activity, value); }
  TextView text(String value, int sp) { return NovaStyle.text(activity, value, sp, NovaStyle.LIGHT, false); }
  /** A saved subtitle colour; any name not listed is white. */
  static int subtitleColour(String colour) { return colour.equals("yellow") ? 0xFFFFE36A : colour.equals("cyan") ? 0xFF81EFFF : colour.equals("green") ? 0xFFB7EF8B : 0xFFFFFFFF; }
  /**
   * "serif" maps to serif and "mono" to monospace; any other name, including "sans", gives
   * sans-serif at normal weight.
   */
  static Typeface subtitleFont(String font) { return Typeface.create(font.equals("serif") ? "serif" : font.equals("mono") ? "monospace" : "sans-serif", Typeface.NORMAL); }

  void show() {
    LinearLayout root = col();
    root.setPadding(dp(20), dp(24), dp(20), dp(18));
    root.setBackground(NovaStyle.panel(activity, 0xFA000000, 0xFF66532F, 10));
    root.addView(text("AUDIO & SUBTITLES", 22));
    root.addView(NovaStyle.text(activity, "Keep watching while you choose", 12, NovaStyle.MUTED, false));

    LinearLayout modes = new LinearLayout(activity);
    audioTab = button("Audio", "tracks:audio", () -> { type = C.TRACK_TYPE_AUDIO; render(); });
    textTab = button("Subtitles", "tracks:text", () -> { type = C.TRACK_TYPE_TEXT; render(); });
    modes.addView(audioTab); modes.addView(textTab); root.addView(modes);

    scroll = new ScrollView(activity);
    content = col(); scroll.addView(content); root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    Button close = button("Back to picture", "tracks:close", () -> dialog.dismiss());
    root.addView(close);
    dialog = PlayerDrawer.show(activity, root, this::close);
    // render() reads dialog to find the current focus, so it runs after dialog is assigned;
    // initial focus then lands on the close button.
    render(); close.requestFocus();
  }

  void render() {
    if (closed) return;
    audioTab.setText("Audio" + (type == C.TRACK_TYPE_AUDIO ? " ✓" : ""));
    textTab.setText("Subtitles" + (type == C.TRACK_TYPE_TEXT ? " ✓" : ""));
    // The focus tag is captured before content is cleared. Tags are built from type and id, or
    // from key and value, so they survive a rebuild; pressing Yellow
    // (subtitle:subtitleColour:yellow) keeps focus on the new Yellow button.
    View focused = dialog == null ? null : dialog.getCurrentFocus(); Object focusedTag = focused == null ? null : focused.getTag();
    int scrollY = scroll.getScrollY(); content.removeAllViews();
    JSONArray values = actions.tracks(type);
    content.addView(text(type == C.TRACK_TYPE_AUDIO ? "Audio language" : "Subtitle language", 18));
    boolean selectable = false;
    // When the list is empty or holds only off/auto entries, a note explains that the source
    // offers nothing to choose.
    for (int i = 0; values != null && i < values.length(); i += 1) { String id = values.optJSONObject(i).optString("id"); if (!id.equals("off") && !id.equals("auto")) selectable = true; }
    if (!selectable) content.addView(text(type == C.TRACK_TYPE_AUDIO ? "This source supplies only its main audio." : "This source supplies no selectable subtitles.", 13));
    for (int i = 0; values != null && i < values.length(); i += 1) {
      JSONObject value = values.optJSONObject(i); String id = value.optString("id");
      // Each lambda captures its own id; re-rendering afterwards moves the checkmark to the newly
      // selected track.
      Button option = button(value.optString("label") + (value.optBoolean("selected") ? " ✓" : ""), "track:" + type + ":" + id, () -> { actions.select(type, id); render(); });
      option.setMaxLines(2); option.setEllipsize(TextUtils.TruncateAt.END); option.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT);
      content.addView(option, new LinearLayout.LayoutParams(-1, -2));
    }

    if (type == C.TRACK_TYPE_TEXT) {
      JSONObject preferences = actions.preferences();
      content.addView(NovaStyle.text(activity, "STYLE PREVIEW", 11, NovaStyle.GOLD, true));
      sample = text("NOVA · Your next great story", 18); sample.setTag("subtitle-style-preview"); sample.setGravity(Gravity.CENTER); sample.setPadding(dp(8), dp(20), dp(8), dp(20));
      // The base size is 18sp times the saved scale, which defaults to 1; a scale of 1.25 gives
      // 22.5sp.
      sample.setTextSize((float) (18 * preferences.optDouble("subtitleScale", 1)));
      String background = preferences.optString("subtitleBackground", "shadow"); String font = preferences.optString("subtitleFont", "sans"); String colour = preferences.optString("subtitleColour", "white");
      sample.setTextColor(subtitleColour(colour));
      sample.setTypeface(subtitleFont(font));
      // "solid" draws an opaque black box and "shadow" a 3px drop shadow offset by 1,1.
      // "transparent", or any other value, gets neither.
      sample.setBackgroundColor(background.equals("solid") ? 0xFF000000 : 0x00000000);
      sample.setShadowLayer(background.equals("shadow") ? 3 : 0, 1, 1, 0xFF000000);
      content.addView(sample, new LinearLayout.LayoutParams(-1, -2));
      content.addView(NovaStyle.text(activity, "Preview only. Subtitles require a track supplied by this source.", 11, NovaStyle.MUTED, false));
      // Size values are numbers while the other settings are strings; choices() picks the
      // comparison according to the value's type.
      choices("Size", "subtitleScale", new String[]{"80%", "100%", "125%", "150%"}, new Object[]{0.8, 1, 1.25, 1.5});
      choices("Background", "subtitleBackground", new String[]{"Shadow", "Solid", "None"}, new Object[]{"shadow", "solid", "transparent"});
      choices("Text colour", "subtitleColour", new String[]{"White", "Yellow", "Cyan", "Green"}, new Object[]{"white", "yellow", "cyan", "green"});
      choices("Typeface", "subtitleFont", new String[]{"Sans", "Serif", "Mono"}, new Object[]{"sans", "serif", "mono"});
    }
    // Only views inside content are searched; after a tab switch the old track tags do not match,
    // so focus stays where it is.
    if (focusedTag != null) { View match = content.findViewWithTag(focusedTag); if (match != null) match.requestFocus(); }
    scroll.scrollTo(0, scrollY);
  }

  void choices(String label, String key, String[] labels, Object[] values) {
    content.addView(text(label, 14)); HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false);
    LinearLayout row = new LinearLayout(activity); JSONObject preferences = actions.preferences();
    for (int i = 0; i < labels.length; i ++) {
      // Numbers match within 0.001 of the stored double, so a stored 1.0 matches Integer 1; the -1
      // default means a missing key checks no size. Strings must match exactly, and a missing key
      // reads as empty.
      Object value = values[i]; boolean selected = value instanceof Number ? Math.abs(((Number) value).doubleValue() - preferences.optDouble(key, -1)) < 0.001 : String.valueOf(value).equals(preferences.optString(key));
      // save receives a one-key patch, and render() then rebuilds the preview and checkmarks from
      // preferences().
      Button option = button(labels[i] + (selected ? " ✓" : ""), "subtitle:" + key + ":" + value, () -> { actions.save(NovaApi.json(key, value)); render(); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2); params.rightMargin = dp(6); row.addView(option, params);
    }
    scroller.addView(row); content.addView(scroller);
  }

  /**
   * The closed flag guards against re-entry from dismiss(), so actions.done runs once.
   */
  void close() { if (closed) return; closed = true; if (dialog != null && dialog.isShowing()) dialog.dismiss(); actions.done(); }
}
