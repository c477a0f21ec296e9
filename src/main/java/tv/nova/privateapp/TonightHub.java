/*
 * Shows a full-screen "Tonight" dialog for one profile: a header with a back button, a status
 * notice, and a vertical scroll of horizontal rails of cards. show() builds the layout and then
 * calls load(). load() fetches a tonight feed and a saved list on a background thread and posts
 * the results back to the main thread for render(). render() sorts the tonight items into
 * continue, live and picked rails, and adds the saved items as favourites. Clicking a card
 * dismisses the dialog and passes that item to select. The generation counter and the closed flag
 * discard results from superseded loads and from loads that finish after close().
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TonightHub {
  /**
   * load() catches any exception this throws and treats it as that source failing, so the other
   * source can still render.
   */
  interface Gateway { JSONObject get(String path) throws Exception; }

  final Activity activity;
  final Gateway gateway;
  final String profile;
  final String name;
  final Consumer<JSONObject> select;
  final BiConsumer<ImageView, JSONObject> art;
  final Runnable done;
  /**
   * With a single thread, loads run one after another in the order they were submitted; close()
   * calls shutdownNow, which interrupts a fetch that is still running.
   */
  final ExecutorService work = Executors.newSingleThreadExecutor();
  final Handler ui = new Handler(Looper.getMainLooper());
  Dialog dialog;
  LinearLayout body;
  TextView notice;
  boolean closed;
  /**
   * Every load() and close() increments this, and a posted result is applied only if its captured
   * token still matches. For example, pressing Retry twice gives tokens 2 and 3, so the result for
   * token 2 is dropped.
   */
  int generation;

  TonightHub(Activity activity, Gateway gateway, String profile, String name, Consumer<JSONObject> select,
      BiConsumer<ImageView, JSONObject> art, Runnable done) {
    this.activity = activity; this.gateway = gateway; this.profile = profile;
    this.name = name; this.select = select; this.art = art; this.done = done;
  }

  Button button(String label, Runnable action) {
    Button button = new NovaStyle.AccentButton(activity);
    button.setText(label); NovaStyle.button(button, false, false);
    button.setOnClickListener(view -> action.run()); return button;
  }
  LinearLayout col() { LinearLayout value = new LinearLayout(activity); value.setOrientation(LinearLayout.VERTICAL); return value; }
  int dp(int value) { return NovaStyle.dp(activity, value); }
  TextView text(String value, int sp, int colour) { return NovaStyle.text(activity, value, sp, colour, false); }

  void show() {
    LinearLayout root = col(); root.setBackgroundColor(0xFF000000); root.setPadding(dp(28), dp(24), dp(28), dp(16));
    LinearLayout head = new LinearLayout(activity); head.setGravity(Gravity.CENTER_VERTICAL);
    LinearLayout labels = col(); labels.addView(text("YOUR EVENING, CURATED", 10, NovaStyle.GOLD));
    TextView title = text("Tonight · " + name, 32, NovaStyle.LIGHT); NovaStyle.display(title); labels.addView(title);
    // Weight 1 on the labels pushes the button to the right edge; dismissing the dialog fires the
    // dismiss listener and so reaches close().
    head.addView(labels, new LinearLayout.LayoutParams(0, -2, 1)); Button back = button("Back to browsing", () -> dialog.dismiss()); head.addView(back); root.addView(head);
    notice = text("Gathering your evening…", 13, NovaStyle.MUTED); root.addView(notice);
    // Height 0 with weight 1 lets the scroller fill whatever space remains below the header and
    // the notice.
    ScrollView scroller = new ScrollView(activity); body = col(); scroller.addView(body); root.addView(scroller, new LinearLayout.LayoutParams(-1, 0, 1));
    // Every way of closing, whether the back button, a card click or system back, goes through
    // this listener to close().
    dialog = new Dialog(activity); dialog.setContentView(root); dialog.setOnDismissListener(value -> close()); dialog.show();
    // load() comes last because it writes to notice and body, which must already exist.
    DialogPolish.apply(dialog, root, activity.getCurrentFocus()); dialog.getWindow().setLayout(-1, -1); back.requestFocus(); load();
  }

  void load() {
    // The wording depends on whether rails from an earlier load are still on screen.
    if (closed) return; int token = ++generation; notice.setText(body.getChildCount() > 0 ? "Refreshing Tonight…" : "Gathering your evening…");
    work.execute(() -> {
      JSONObject tonight = null, saved = null;
      boolean partial = false;
      // Each request has its own try, so a failed tonight fetch still lets the saved list load;
      // either failure marks the result as partial.
      try { tonight = gateway.get("/api/tv-experience?view=tonight&profile=" + NovaApi.encode(profile)); }
      catch (Exception ignored) { partial = true; }
      try { saved = gateway.get("/api/private-iptv?view=saved&profile=" + NovaApi.encode(profile) + "&page=1"); }
      catch (Exception ignored) { partial = true; }
      // These are copied into effectively final locals so the lambda posted to the main thread can
      // capture them.
      JSONObject tonightResult = tonight, savedResult = saved; boolean degraded = partial;
      // This runs on the main thread and returns without touching the views if the hub closed or a
      // newer load started.
      ui.post(() -> { if (closed || token != generation) return; render(tonightResult, savedResult);
        notice.setText(degraded ? "Some choices couldn’t load. Your other rows are ready." : "Continue a story, revisit a favourite or explore tonight’s live coverage.");
        // The retry button is appended after the rails; the next render() clears body, so the
        // button does not accumulate.
        if (degraded) body.addView(button("Retry Tonight", this::load)); });
    });
  }

  void render(JSONObject tonight, JSONObject saved) {
    // A failed tonight fetch leaves items null, and the loop then adds nothing.
    body.removeAllViews(); JSONArray items = tonight == null ? null : tonight.optJSONArray("items");
    JSONArray continueItems = new JSONArray(), liveItems = new JSONArray(), pickedItems = new JSONArray();
    for (int index = 0; items != null && index < items.length(); index += 1) {
      JSONObject item = items.optJSONObject(index); if (item == null) continue;
      // The order of the tests matters. An item whose reason is "Continue watching" goes to that
      // rail even when its kind is live, and all other non-live items become picks.
      if (item.optString("tonightReason").equals("Continue watching")) continueItems.put(item); else if (item.optString("kind").equals("live")) liveItems.put(item); else pickedItems.put(item);
    }
    // rail() skips null or empty arrays, so a failed saved fetch simply omits the favourites rail.
    rail("Continue watching", continueItems); rail("Your favourites", saved == null ? null : saved.optJSONArray("items"));
    rail("Live & coming up · SAST", liveItems); rail("Picked for tonight", pickedItems);
    // The check runs before load() may add a retry button, so the hint appears only when all four
    // rails were empty.
    if (body.getChildCount() == 0) body.addView(text("Your evening starts here. Watch a title, save a favourite or set a match reminder to shape this screen.", 18, NovaStyle.MUTED));
  }

  void rail(String title, JSONArray items) {
    if (items == null || items.length() == 0) return; TextView heading = text(title, 20, NovaStyle.LIGHT); heading.setPadding(dp(5), dp(20), 0, dp(10)); body.addView(heading);
    HorizontalScrollView scroller = new HorizontalScrollView(activity); scroller.setHorizontalScrollBarEnabled(false); scroller.setClipToPadding(false);
    scroller.setPadding(dp(6), dp(5), dp(6), dp(12)); LinearLayout row = new LinearLayout(activity); row.setClipChildren(false);
    // Only the first 18 entries are considered, and null entries still count toward that limit.
    for (int index = 0; index < Math.min(18, items.length()); index += 1) {
      JSONObject item = items.optJSONObject(index); if (item == null) continue; boolean live = item.optString("kind").equals("live");
      LinearLayout card = col(); card.setPadding(dp(8), dp(8), dp(8), dp(10)); card.setFocusable(true); card.setClickable(true); card.setTag("tonight:" + item.optString("listId")); card.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF3C3222, 7));
      // A title-card drawable is shown first so the card is never blank; the art callback may then
      // replace it. Live cards use a 110dp image instead of 215dp.
      ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.FIT_CENTER); image.setImageDrawable(new CataloguePresentation.TitleCard(item.optString("title"), item.optString("kind"))); card.addView(image, new LinearLayout.LayoutParams(-1, dp(live ? 110 : 215))); art.accept(image, item);
      TextView cardTitle = text(item.optString("title"), 13, NovaStyle.LIGHT); cardTitle.setMaxLines(2); cardTitle.setEllipsize(TextUtils.TruncateAt.END); card.addView(cardTitle);
      // When there is no progress caption, series fall back to "Explore episodes" and everything
      // else to "Open title".
      String caption = InterfacePolish.progress(item); if (caption.isEmpty()) caption = item.optString("kind").equals("series") ? "Explore episodes" : "Open title";
      // Live items replace the caption. A future start in milliseconds is shown as HH:mm in
      // Johannesburg time, so 18:00 UTC becomes "Coming up · 20:00 SAST". A past start, or a
      // missing one (read as 0), gives "Open channel".
      if (live) { long start = item.optLong("start"); SimpleDateFormat format = new SimpleDateFormat("HH:mm", Locale.ROOT); format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg")); caption = start > System.currentTimeMillis() ? "Coming up · " + format.format(new Date(start)) + " SAST" : "Open channel"; }
      card.addView(text(caption, 11, NovaStyle.GOLD)); card.setContentDescription(item.optString("title") + " · " + caption); NovaStyle.remoteClick(card); NovaStyle.feedback(card);
      // On focus, the border turns white in strong mode or gold otherwise, and the row scrolls so
      // the card sits 20dp from the left, clamped at 0. Under reduced motion it jumps instead of
      // animating.
      card.setOnFocusChangeListener((view, focused) -> { card.setBackground(NovaStyle.panel(activity, 0xFF000000, focused ? (NovaStyle.strong(activity) ? 0xFFFFFFFF : NovaStyle.GOLD) : 0xFF3C3222, 7)); if (focused) { if (NovaStyle.reduced(activity)) scroller.scrollTo(Math.max(0, card.getLeft() - dp(20)), 0); else scroller.smoothScrollTo(Math.max(0, card.getLeft() - dp(20)), 0); } });
      // Dismissing first makes close() run before select gets the item. Width comes from a base of
      // 210 for live or 160 otherwise, plus the density, which is "balanced" outside MainActivity.
      card.setOnClickListener(view -> { dialog.dismiss(); select.accept(item); }); LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(CataloguePresentation.posterWidth(live ? 210 : 160, activity instanceof MainActivity ? ((MainActivity) activity).interfaceDensity() : "balanced")), -2); params.rightMargin = dp(14); row.addView(card, params);
    }
    scroller.addView(row); body.addView(scroller);
  }

  /**
   * The closed flag makes this run only once, including when dismiss() re-enters it. Bumping
   * generation and removing queued callbacks stops pending results from rendering, and done runs
   * exactly once.
   */
  void close() { if (closed) return; closed = true; generation += 1; work.shutdownNow(); ui.removeCallbacksAndMessages(null); if (dialog != null && dialog.isShowing()) dialog.dismiss(); done.run(); }
}
