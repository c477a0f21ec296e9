/*
 * Runs a dialog with a status line and a scrolling body whose screens (the menu, shared picks,
 * comfort settings, announcements) replace one another. Requests run one at a time on a single
 * background executor and post their results to the main thread. A generation counter, raised on
 * each screen change and on close, drops results meant for a screen no longer shown. Some menu
 * entries dismiss the dialog and hand off to `Actions`, and comfort choices go to
 * `Actions.preferences` without a request here. `show` must run before any screen method, because
 * they use `dialog`, `status` and `body`.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog of household tools: shared picks, comfort settings and service announcements. */
final class HouseholdTools {
  /**
   * Host callbacks; the first four are called only after the dialog is dismissed, and `play`
   * likewise from the shared picks list.
   */
  interface Actions {
    void concierge();
    void viewer();
    void storage();
    void handoff();
    void play(JSONObject item);
    void preferences(JSONObject preferences);
  }

  final Activity activity;
  final NovaApi api;
  final String profile;
  final boolean owner;
  final Actions actions;
  final Handler ui = new Handler(Looper.getMainLooper());
  final ExecutorService work = Executors.newSingleThreadExecutor();
  Dialog dialog;
  TextView status;
  LinearLayout body;
  /**
   * Set once by `close`; after that, no posted result touches the views.
   */
  boolean closed;
  /**
   * Identifies the screen currently shown, so late responses for older screens can be ignored.
   */
  int generation;

  HouseholdTools(Activity activity, NovaApi api, String profile, boolean owner, Actions actions) {
    this.activity = activity;
    this.api = api;
    this.profile = profile;
    this.owner = owner;
    this.actions = actions;
  }

  Button button(String label, Runnable action) {
    Button button = new NovaStyle.AccentButton(activity);
    button.setText(label);
    button.setAllCaps(false);
    button.setTextColor(0xFFE2C58D);
    button.setBackgroundColor(Color.BLACK);
    button.setOnClickListener(view -> action.run());
    NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
    return button;
  }

  LinearLayout col() {
    LinearLayout layout = new LinearLayout(activity);
    layout.setOrientation(LinearLayout.VERTICAL);
    return layout;
  }

  TextView text(String value) {
    TextView view = new NovaStyle.AccentText(activity);
    view.setText(value);
    view.setTextSize(16);
    view.setTextColor(0xFFE2D2B5);
    view.setPadding(12, 12, 12, 12);
    return view;
  }

  /**
   * Called on the main thread, since it sets `status` directly; the response reaches `success`
   * only if the dialog is open and the screen is unchanged, and errors show the `NovaApi.Failure`
   * message or a generic retry text.
   */
  void call(String path, JSONObject body, Consumer<JSONObject> success) {
    int mine = generation;
    status.setText("Loading…");
    work.execute(() -> {
      try {
        JSONObject response = api.call(path, body);
        ui.post(() -> {
          // Example: open shared picks (generation 1), then press Back before the reply; `home`
          // raises the counter to 2, so the reply tagged 1 is dropped.
          if (closed || mine != generation) return;
          status.setText("");
          success.accept(response);
        });
      } catch (Exception exception) {
        ui.post(() -> {
          if (!closed && mine == generation) status.setText(exception instanceof NovaApi.Failure
              ? exception.getMessage() : "Could not load. Please retry.");
        });
      }
    });
  }

  void show() {
    LinearLayout content = col();
    content.setPadding(25, 20, 25, 20);
    content.setBackgroundColor(Color.BLACK);
    content.addView(text("NOVA · Household & comfort"));
    content.addView(status = text(""));
    ScrollView scroll = new ScrollView(activity);
    scroll.addView(body = col());
    // Zero height with weight 1 gives the scroll view the leftover space, keeping the Close button
    // on screen.
    content.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
    content.addView(button("Close household tools", () -> dialog.dismiss()));
    dialog = new Dialog(activity);
    dialog.setContentView(content);
    // Every dismissal, including the menu entries below, runs `close` and shuts down the executor.
    dialog.setOnDismissListener(ignored -> close());
    dialog.show();
    // Sized after `show`, to 90% by 92% of the display; on a 1920-pixel-wide screen the width is
    // 1728.
    dialog.getWindow().setLayout(
        (int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90),
        (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.92));
    home();
  }

  void home() {
    // Raising the counter drops any reply still pending for the previous screen.
    generation++;
    body.removeAllViews();
    status.setText("");
    body.addView(button("TV quick tools", () -> {
      // Dismissing runs `close`, so this instance's executor is shut down and it cannot make
      // further requests.
      dialog.dismiss();
      actions.concierge();
    }));
    body.addView(button("Profile picture, home rows & subtitles", () -> {
      dialog.dismiss();
      actions.viewer();
    }));
    body.addView(button("What should we watch?", this::together));
    body.addView(button("Accessibility & language", this::comfort));
    body.addView(button("Device artwork storage", () -> {
      dialog.dismiss();
      actions.storage();
    }));
    body.addView(button("Devices & confirmed handoff", () -> {
      dialog.dismiss();
      actions.handoff();
    }));
    body.addView(button(owner ? "Manage service announcements"
        : "Service announcements", this::notices));
  }

  /**
   * The title and Back button become body children 0 and 1, which `notices` relies on for focus
   * order.
   */
  void reset(String title) {
    generation++;
    body.removeAllViews();
    body.addView(text(title));
    body.addView(button("Back to household tools", this::home));
  }

  void together() {
    reset("What should we watch? · choose another profile");
    call("/api/state?profile=" + NovaApi.encode(profile), null, response -> {
      JSONArray profiles = response.optJSONArray("profiles");
      boolean any = false;
      for (int i = 0; profiles != null && i < profiles.length(); i++) {
        JSONObject other = profiles.optJSONObject(i);
        // The current profile is skipped, so `any` is set only when another profile exists.
        if (other.optString("id").equals(profile)) continue;
        any = true;
        body.addView(button("Watch with " + other.optString("name"), () -> {
          reset("Choices for both of you");
          // `reset` above raised the counter, so this request's reply is tied to the "Choices for
          // both of you" screen.
          call("/api/household?view=together&profile=" + NovaApi.encode(profile)
              + "&other=" + NovaApi.encode(other.optString("id")), null, result -> {
            body.addView(text(result.optString("notice")));
            JSONArray items = result.optJSONArray("items");
            for (int j = 0; items != null && j < items.length(); j++) {
              JSONObject item = items.optJSONObject(j);
              body.addView(button(item.optString("title"), () -> {
                dialog.dismiss();
                actions.play(item);
              }));
            }
          });
        }));
      }
      if (!any) body.addView(text("Add another profile to this account to use shared picks."));
    });
  }

  void comfort() {
    reset("Comfort settings · saved to this profile");
    // Standard sets both scales to 1 with a shadow background; Large & clear uses 1.30 and 1.50,
    // Calm viewing uses 1.15 and 1.25 with reduced motion on, and both use a solid background and
    // strong focus.
    for (String preset : new String[] {"standard", "readable", "calm"}) {
      body.addView(button(preset.equals("standard") ? "Standard"
          : preset.equals("readable") ? "Large & clear" : "Calm viewing", () -> {
        actions.preferences(preset.equals("standard")
            ? NovaApi.json("uiScale", 1, "subtitleScale", 1, "subtitleBackground",
                "shadow", "strongFocus", false, "reducedMotion", false)
            : NovaApi.json("uiScale", preset.equals("readable") ? 1.30 : 1.15,
                "subtitleScale", preset.equals("readable") ? 1.50 : 1.25,
                "subtitleBackground", "solid", "strongFocus", true,
                "reducedMotion", preset.equals("calm")));
        status.setText("Accessibility preset saved.");
      }));
    }
    for (String mode : new String[] {"normal", "dialogue", "night"}) {
      body.addView(button("Listening: " + mode, () -> {
        actions.preferences(NovaApi.json("audioMode", mode));
        status.setText("Listening preference saved.");
      }));
    }
    // `audio` and `labels` are parallel arrays; index 0, "auto", becomes "off" for subtitles and
    // is labelled "Off".
    String[] audio = {"auto", "en", "af", "fr", "ar", "hi"};
    String[] labels = {"Source default", "English", "Afrikaans", "French", "Arabic", "Hindi"};
    for (int i = 0; i < audio.length; i++) {
      final String language = audio[i];
      final String label = labels[i];
      body.addView(button("Audio: " + label, () -> {
        actions.preferences(NovaApi.json("audioLanguage", language));
        status.setText("Audio preference saved when the source supplies this track.");
      }));
      body.addView(button("Subtitles: " + (i == 0 ? "Off" : label), () -> {
        actions.preferences(NovaApi.json("subtitleLanguage",
            language.equals("auto") ? "off" : language));
        status.setText("Subtitle preference saved when the source supplies this track.");
      }));
    }
  }

  void notices() {
    reset(owner ? "Service announcements · signed-in viewers see these while browsing"
        : "Service announcements");
    // Declared outside the owner branch and copied into final locals so the publish handler can
    // capture them.
    EditText message = null;
    Spinner duration = null;
    if (owner) {
      message = new EditText(activity);
      message.setTextColor(Color.WHITE);
      message.setHint("Message (280 characters)");
      message.setHintTextColor(0xFFAAAAAA);
      message.setFilters(new InputFilter[] {
          new InputFilter.LengthFilter(280)});
      body.addView(message);
      message.setId(View.generateViewId());
      // Child 1 is the Back button added by `reset`, so moving focus down from it lands on the
      // message field.
      body.getChildAt(1).setNextFocusDownId(message.getId());
      duration = new Spinner(activity);
      duration.setContentDescription("Announcement duration");
      duration.setAdapter(new ArrayAdapter<>(activity, R.layout.nova_spinner_dropdown_item,
          new String[] {"1 hour", "6 hours", "24 hours", "72 hours", "7 days"}));
      // Position 2, "24 hours", is the default.
      duration.setSelection(2);
      body.addView(duration);
      EditText finalMessage = message;
      Spinner finalDuration = duration;
      body.addView(button("Publish announcement", () -> {
        String value = finalMessage.getText().toString().trim();
        if (value.isEmpty()) {
          status.setText("Enter a message.");
          return;
        }
        // The selected position indexes an hours array parallel to the spinner labels, so "7 days"
        // sends 168; on success the screen reloads through `notices`.
        call("/api/household", NovaApi.json("action", "announce", "message", value, "hours",
            new int[] {1, 6, 24, 72, 168}[finalDuration.getSelectedItemPosition()]),
            ignored -> notices());
      }));
    }
    // The list loads for every viewer; only owners get the publish controls above it and a remove
    // button per item.
    call("/api/household?view=announcements", null, response -> {
      JSONArray items = response.optJSONArray("items");
      for (int i = 0; items != null && i < items.length(); i++) {
        JSONObject item = items.optJSONObject(i);
        body.addView(text(item.optString("message")));
        if (owner) {
          body.addView(button("Remove announcement", () -> call("/api/household",
              NovaApi.json("action", "remove-announcement", "id", item.optString("id")),
              ignored -> notices())));
        }
      }
      // Covers both a missing array and an empty one.
      if (items == null || items.length() == 0) body.addView(text("No active announcements."));
    });
  }

  /**
   * Safe to call repeatedly: `shutdownNow` stops any running request, pending posts are removed,
   * and the final `dismiss` re-enters here but returns at once because `closed` is already set.
   */
  void close() {
    if (closed) return;
    closed = true;
    generation++;
    work.shutdownNow();
    ui.removeCallbacksAndMessages(null);
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
  }
}
