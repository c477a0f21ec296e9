/*
 * Lays out the signed-out screen as a vertical stack: a featured panel taking the spare height,
 * three sign-in and join buttons, a status line and a scrolling row of title cards. The
 * constructor only builds and wires views, and titles or failed is called later with the library's
 * result. Focusing a card calls the feature's select, and clicking a card opens a per-title
 * dialog. close releases both artwork loaders.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-out screen: the public library's featured title over a row of its titles, with the
 * ways in: sign in with a phone or a password, or join NOVA.
 */
final class PublicLibraryScreen extends LinearLayout implements AutoCloseable {
  final Activity activity;
  final PublicFeature feature;
  final DrawerArtwork art;
  final CinematicArtwork cinematic;
  final LinearLayout row;
  final TextView status;
  final Button phone;

  PublicLibraryScreen(Activity activity, NovaApi api, Runnable plans, Runnable phoneSignIn, Runnable passwordSignIn) {
    super(activity); this.activity = activity; setOrientation(VERTICAL); setTag("public-library");
    art = new DrawerArtwork(api::artwork);
    cinematic = new CinematicArtwork(activity, api, art::bind);
    feature = new PublicFeature(activity, false, false, art, cinematic, plans, this::details);
    // Height 0 with weight 1 gives the feature all the height left after the buttons, the status
    // line and the 150dp card row.
    addView(feature, new LayoutParams(-1, 0, 1));
    LinearLayout actions = new LinearLayout(activity); actions.setPadding(dp(22), dp(8), dp(22), dp(4));
    phone = button("Sign in with your phone", phoneSignIn, true); actions.addView(phone);
    actions.addView(button("Sign in with password", passwordSignIn, false));
    actions.addView(button("Join NOVA", plans, false));
    addView(actions);
    status = NovaStyle.text(activity, "Loading the library…", 12, NovaStyle.MUTED, false);
    status.setPadding(dp(22), 0, dp(22), 0); addView(status);
    HorizontalScrollView scroll = new HorizontalScrollView(activity); scroll.setHorizontalScrollBarEnabled(false);
    row = new LinearLayout(activity); row.setPadding(dp(18), dp(6), dp(18), dp(14));
    scroll.addView(row); addView(scroll, new LayoutParams(-1, dp(150)));
    // Posted so that focus is requested once the screen is attached, which makes the phone button
    // the default focus.
    post(phone::requestFocus);
  }

  /** Shows the library's titles; the first one is featured until focus moves. */
  void titles(JSONArray items) {
    // The line is shown only for an empty list; its text is replaced either way, which is harmless
    // while it is hidden.
    status.setVisibility(items.length() == 0 ? VISIBLE : GONE);
    status.setText("The library is empty right now.");
    for (int i = 0; i < items.length(); i++) {
      // Entries that are not objects are skipped; if entry 0 is one of them, nothing is featured
      // on load.
      JSONObject item = items.optJSONObject(i); if (item == null) continue;
      ImageView card = new ImageView(activity); card.setFocusable(true); card.setScaleType(ImageView.ScaleType.CENTER_CROP);
      card.setContentDescription(item.optString("title")); card.setBackground(NovaStyle.panel(activity, 0xff111111, 0xff2a2a2a, 8));
      // Focus features the card's title and scales the card up by 8 percent; losing focus only
      // resets the scale, so the last focused title stays featured.
      card.setOnFocusChangeListener((v, focused) -> { if (focused) feature.select(item); v.setScaleX(focused ? 1.08f : 1); v.setScaleY(focused ? 1.08f : 1); });
      NovaStyle.feedback(card);
      card.setOnClickListener(v -> details(item));
      LayoutParams params = new LayoutParams(dp(88), -1); params.rightMargin = dp(10); row.addView(card, params);
      art.bind(card, item);
      if (i == 0) feature.select(item);
    }
  }

  /**
   * The line is visible until titles hides it, so only a failure that arrives first is seen.
   */
  void failed(String message) { status.setText(message); }

  /**
   * An empty year drops both the year and its separator, giving "Series" rather than "2021   ·
   * Series". Explore plans clicks the feature's primary button.
   */
  void details(JSONObject item) {
    String year = item.optString("year");
    new AlertDialog.Builder(activity).setTitle(item.optString("title"))
        .setMessage((year.isEmpty() ? "" : year + "   ·   ") + name(item.optString("kind")) + "\n\n" + item.optString("description")
            + "\n\nAn active membership is required to watch library titles.")
        .setPositiveButton("Explore plans", (d, w) -> feature.primary.performClick())
        .setNegativeButton("Close", null).show();
  }

  Button button(String label, Runnable action, boolean primary) {
    Button button = new NovaStyle.AccentButton(activity); button.setText(label); button.setAllCaps(false);
    NovaStyle.button(button, primary, NovaStyle.reduced(activity)); button.setOnClickListener(v -> action.run());
    LayoutParams params = new LayoutParams(-2, dp(42)); params.rightMargin = dp(8); button.setLayoutParams(params);
    return button;
  }

  int dp(int value) { return NovaStyle.dp(activity, value); }

  @Override public void close() { cinematic.close(); art.close(); }

  /** A catalogue item's kind as shown beside its year, for example "2021   ·   Movie". */
  static String name(String kind) {
    // Null is treated as empty, and unknown kinds, empty included, show as "Title".
    switch (kind == null ? "" : kind) {
      case "movies": case "movie": return "Movie";
      case "series": return "Series";
      case "episode": return "Episode";
      case "live": return "Live TV";
      default: return "Title";
    }
  }
}
