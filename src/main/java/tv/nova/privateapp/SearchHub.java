/*
 * Builds a full-screen search dialog for the catalogue reached through the Gateway. It has
 * recent-query chips, kind chips, a collapsible panel of language, category, accessibility and
 * year filters, and a paged grid of result cards. show() builds the views and wires the listeners,
 * then loads facets and runs the first search. Typing schedules a reset search 350 ms later, and
 * scrolling near the bottom asks for the next page. Network calls run on a two-thread pool and
 * post back to a main-thread Handler, where a generation counter drops responses from searches
 * that were superseded. Dismissing the dialog runs close(), which stops the pool and the handler
 * and calls Actions.done() once.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class SearchHub {
  /**
   * Blocking fetch of a server path; here it is only called from worker threads.
   */
  interface Gateway { JSONObject get(String path) throws Exception; }
  /**
   * Host callbacks: select runs on a card click, voice receives the query field, recent and
   * clearRecent mirror changes to the recent list, and done runs from close().
   */
  interface Actions {
    void select(JSONObject item);
    void voice(EditText type);
    void recent(String value);
    void clearRecent();
    void done();
  }

  // Optional local lookup by query and kind; may return null.
  static BiFunction<String, String, JSONArray> local;

  final Activity activity;
  final Gateway gateway;
  final String profile, seedYear;
  final Actions actions;
  final DrawerArtwork artwork;
  /**
   * Bound to the main looper, so posted results and the debounced search touch views on the UI
   * thread.
   */
  final Handler ui = new Handler(Looper.getMainLooper());
  /**
   * Two threads let the facets fetch and a search run together; close() shuts the pool down, so an
   * instance cannot search again after dismissal.
   */
  final ExecutorService workers = Executors.newFixedThreadPool(2);
  Dialog dialog;
  EditText query, year;
  LinearLayout recents, filters, more, results;
  ScrollView scroll;
  TextView notice;
  Future<?> request;
  /**
   * Debounced search; search() removes it on entry, so an explicit search never runs twice because
   * of a pending keystroke.
   */
  Runnable searchLater = () -> search(true);
  /**
   * generation is bumped by each reset, keystroke, invalid year and close; a response is applied
   * only if the generation it captured still matches. page is the last page requested, pages comes
   * from the last response.
   */
  int generation, page = 1, pages = 1;
  /**
   * busy blocks scroll paging while a request is in flight; keepingResults keeps the old cards on
   * screen until render() swaps them.
   */
  boolean closed, busy, keepingResults;
  String kind = "all", language = "", category = "", access = "";
  /**
   * Joined criteria of the cards on screen, compared to decide between appending a page and
   * starting over.
   */
  String resultIdentity = "";
  JSONArray categories = new JSONArray(), recent;
  /**
   * listId values already rendered; it removes duplicates across pages and local matches, and its
   * size is the match count shown.
   */
  final Set<String> seen = new HashSet<>();

  SearchHub(Activity activity, Gateway gateway, String profile, JSONArray recent,
            DrawerArtwork.Fetch fetch, Actions actions) {
    this.activity = activity;
    this.gateway = gateway;
    this.profile = profile;
    // A null list becomes empty so recent() and remember() can use length() without checks.
    this.recent = recent == null ? new JSONArray() : recent;
    this.actions = actions;
    artwork = new DrawerArtwork(fetch);
    // Always empty here, so the year field starts blank.
    seedYear = "";
  }

  Button button(String text, Runnable action) {
    Button button = new NovaStyle.AccentButton(activity);
    button.setText(text);
    NovaStyle.button(button, false, false);
    button.setOnClickListener(view -> action.run());
    return button;
  }

  LinearLayout col() {
    LinearLayout column = new LinearLayout(activity);
    column.setOrientation(LinearLayout.VERTICAL);
    return column;
  }

  int dp(int value) { return NovaStyle.dp(activity, value); }

  TextView text(String value, int size) {
    return NovaStyle.text(activity, value, size, NovaStyle.LIGHT, false);
  }

  /**
   * Must run once before any other method that touches views: search() reads query, year, notice,
   * scroll and results, which are all created here before the final search(true).
   */
  void show(String initialQuery) {
    LinearLayout root = col();
    root.setBackgroundColor(Color.BLACK);
    root.setPadding(dp(24), dp(20), dp(24), dp(18));

    LinearLayout header = new LinearLayout(activity);
    header.addView(text("Find your next great watch", 26), new LinearLayout.LayoutParams(0, -2, 1));
    Button back = button("Back to browsing", () -> dialog.dismiss());
    header.addView(back);
    root.addView(header);

    query = new EditText(activity);
    query.setSingleLine();
    query.setFilters(new InputFilter[]{new InputFilter.LengthFilter(120)});
    query.setTextColor(Color.WHITE);
    query.setHintTextColor(NovaStyle.MUTED);
    query.setHint("Titles, actors or channels");
    query.setContentDescription("Search titles actors and channels");
    // Set before the TextWatcher is attached, so it schedules no debounced search; the
    // search(true) at the end runs it instead.
    query.setText(initialQuery);
    query.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
    query.setTextSize(18 * NovaStyle.scale(activity));
    query.setPadding(dp(14), dp(10), dp(14), dp(10));
    query.setBackground(NovaStyle.panel(activity, Color.BLACK, 0, 9));
    LinearLayout searchRow = new LinearLayout(activity);
    searchRow.addView(query, new LinearLayout.LayoutParams(0, -2, 1));
    searchRow.addView(button("Search", () -> { remember(); search(true); }));
    searchRow.addView(button("Voice", () -> actions.voice(query)));
    root.addView(searchRow);

    recents = new LinearLayout(activity);
    HorizontalScrollView recentScroll = new HorizontalScrollView(activity);
    recentScroll.setHorizontalScrollBarEnabled(false);
    recentScroll.addView(recents);
    root.addView(recentScroll);
    recent();

    filters = new LinearLayout(activity);
    HorizontalScrollView filterScroll = new HorizontalScrollView(activity);
    filterScroll.setHorizontalScrollBarEnabled(false);
    filterScroll.addView(filters);
    root.addView(filterScroll);
    types();

    // Hidden until "More filters" toggles it.
    more = col();
    more.setVisibility(View.GONE);
    root.addView(more);
    // Not added to root here; advanced() places it inside the more panel.
    year = new EditText(activity);
    year.setSingleLine();
    year.setTextColor(Color.WHITE);
    year.setHintTextColor(NovaStyle.MUTED);
    year.setInputType(InputType.TYPE_CLASS_NUMBER);
    year.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
    year.setHint("Year · optional");
    year.setText(seedYear);

    notice = NovaStyle.text(activity, "Search your private library", 12, NovaStyle.MUTED, false);
    root.addView(notice);

    scroll = new ScrollView(activity);
    results = col();
    scroll.addView(results);
    // Zero height with weight 1 gives the results all the height left below the controls.
    root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));

    dialog = new Dialog(activity);
    dialog.setContentView(root);
    // Every dismissal (Back button, card click, system back) goes through close().
    dialog.setOnDismissListener(value -> close());
    dialog.show();
    DialogPolish.apply(dialog, root, activity.getCurrentFocus());
    dialog.getWindow().setLayout(-1, -1);
    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

    // Focus alone does not raise the keyboard; a click, or DPAD centre or Enter through the key
    // listener, enables it and asks the input method to show it.
    query.setShowSoftInputOnFocus(false);
    query.setOnClickListener(view -> {
      query.setShowSoftInputOnFocus(true);
      ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE))
          .showSoftInput(query, InputMethodManager.SHOW_IMPLICIT);
    });
    query.setOnKeyListener((view, code, event) -> {
      // Key-down of DPAD centre or Enter becomes a click so the keyboard opens; returning true
      // consumes the key.
      if (event.getAction() == KeyEvent.ACTION_DOWN && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER)) { query.performClick(); return true; }
      return false;
    });
    query.setOnEditorActionListener((view, id, event) -> {
      // The IME search key records the query and searches at once, cancelling the debounce.
      if (id == EditorInfo.IME_ACTION_SEARCH) { remember(); search(true); return true; }
      return false;
    });
    query.addTextChangedListener(new TextWatcher() {
      @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
      // Each edit cancels the pending debounce, bumps generation so an in-flight response is
      // dropped, clears busy and reschedules. Typing "abc" quickly leaves a single search 350 ms
      // after the "c".
      @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        ui.removeCallbacks(searchLater);
        generation++;
        busy = false;
        ui.postDelayed(searchLater, 350);
      }
      @Override public void afterTextChanged(Editable editable) {}
    });
    scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
      artwork.refresh();
      // Pages only when idle, more pages remain and the viewport bottom is within 250 dp of the
      // results' end. At density 1 with results 3000 px and a 1000 px viewport, y above 1750
      // triggers page 2.
      if (!busy && page < pages && y + scroll.getHeight() > results.getHeight() - dp(250)) {
        page++;
        search(false);
      }
    });
    back.requestFocus();
    // The filter panel is built now with no categories; facets() rebuilds it when categories
    // arrive.
    advanced();
    facets();
    search(true);
  }

  /**
   * Wraps the button with 6 dp right and 4 dp bottom margins so chips stay spaced in their
   * scrolling rows.
   */
  void chip(LinearLayout row, Button button) {
    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
    params.rightMargin = dp(6);
    params.bottomMargin = dp(4);
    row.addView(button, params);
  }

  /**
   * Rebuilds every chip from recent. A chip sets the query, which schedules a debounce, then
   * searches at once; search() removes that debounce.
   */
  void recent() {
    recents.removeAllViews();
    for (int index = 0; index < recent.length(); index++) {
      final String value = recent.optString(index);
      chip(recents, button(value, () -> {
        query.setText(value);
        query.setSelection(query.length());
        remember();
        search(true);
      }));
    }
    // The clear chip appears only when the list is non-empty; it empties the list locally,
    // rebuilds the chips and notifies the host.
    if (recent.length() > 0) chip(recents, button("Clear recent", () -> { recent = new JSONArray(); recent(); actions.clearRecent(); }));
  }

  /**
   * Blank queries are not stored; the list returned by InterfacePolish.recent replaces the current
   * one and the host receives the trimmed value.
   */
  void remember() {
    String value = query.getText().toString().trim();
    if (value.isEmpty()) return;
    recent = InterfacePolish.recent(value, recent);
    recent();
    actions.recent(value);
  }

  /**
   * labels and values are parallel arrays. Choosing a kind clears the category, because the
   * category picker lists only categories of the current kind; the chosen chip gets a check mark
   * on rebuild.
   */
  void types() {
    filters.removeAllViews();
    String[] labels = {"All", "Movies", "Series", "Channels"};
    String[] values = {"all", "movies", "series", "live"};
    for (int index = 0; index < values.length; index++) {
      final String value = values[index];
      Button button = button(labels[index] + (kind.equals(value) ? " ✓" : ""), () -> {
        kind = value;
        category = "";
        types();
        search(true);
      });
      button.setTag("search-kind:" + value);
      chip(filters, button);
    }
    // Focus moves into the panel only when it is now showing and already has children.
    chip(filters, button("More filters", () -> {
      more.setVisibility(more.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
      if (more.isShown() && more.getChildCount() > 0) more.getChildAt(0).requestFocus();
    }));
    chip(filters, button("Reset filters", () -> {
      // Clearing the year text starts no search, since only the query has a watcher; the explicit
      // search(true) follows the rebuilds.
      kind = "all"; language = ""; category = ""; access = ""; year.setText(""); types(); advanced(); search(true);
    }));
  }

  /**
   * Failures are ignored and leave categories unchanged; a response lacking "categories" sets the
   * field to null, which the category picker's loop tolerates.
   */
  void facets() {
    workers.execute(() -> {
      try {
        JSONObject result = gateway.get("/api/discover?view=facets&profile=" + NovaApi.encode(profile));
        // Applied only while the dialog is open, and on the UI thread so advanced() can rebuild
        // views.
        ui.post(() -> { if (!closed) { categories = result.optJSONArray("categories"); advanced(); } });
      } catch (Exception ignored) {}
    });
  }

  void advanced() {
    // Does nothing until show() has created the panel and year field.
    if (more == null || year == null) return;
    more.removeAllViews();
    LinearLayout row = new LinearLayout(activity);
    row.addView(button(language.isEmpty() ? "All languages" : "Language: " + language, () -> new AlertDialog.Builder(activity)
        .setTitle("Language").setItems(new String[]{"All", "English", "Afrikaans", "Arabic", "French", "Spanish", "German", "Portuguese", "Hindi"}, (dialog, index) -> {
          // Indexed in step with the labels, e.g. picking "French" at index 4 sets "fr".
          String[] values = {"", "en", "af", "ar", "fr", "es", "de", "pt", "hi"};
          language = values[index]; advanced(); search(true);
        }).show()));
    row.addView(button("Genre / category" + (category.isEmpty() ? "" : " ✓"), () -> {
      ArrayList<JSONObject> chosen = new ArrayList<>();
      ArrayList<String> names = new ArrayList<>();
      // Index 0 pairs "All categories" with null, so names and chosen stay aligned for the index
      // the dialog returns.
      names.add("All categories"); chosen.add(null);
      for (int index = 0; categories != null && index < categories.length(); index++) {
        JSONObject item = categories.optJSONObject(index);
        if (kind.equals("all") || kind.equals(item.optString("kind"))) { chosen.add(item); names.add(item.optString("title")); }
      }
      new AlertDialog.Builder(activity).setTitle("Category").setItems(names.toArray(new String[0]), (dialog, index) -> {
        JSONObject item = chosen.get(index); category = item == null ? "" : item.optString("id");
        // Picking a category also switches kind to that category's kind, so the kind chips are
        // rebuilt too.
        if (item != null) kind = item.optString("kind");
        types(); advanced(); search(true);
      }).show();
    }));
    row.addView(button("Accessibility" + (access.isEmpty() ? "" : " ✓"), () -> new AlertDialog.Builder(activity)
        .setTitle("Confirmed accessibility").setItems(new String[]{"All titles", "Closed captions", "Audio description"}, (dialog, index) -> {
          // Codes follow the label order, e.g. index 1 gives "closedCaptions".
          access = new String[]{"", "closedCaptions", "audioDescription"}[index]; advanced(); search(true);
        }).show()));
    HorizontalScrollView scroller = new HorizontalScrollView(activity);
    scroller.setHorizontalScrollBarEnabled(false);
    scroller.addView(row);
    more.addView(scroller);
    // A View can have only one parent, so year is detached from the previous row before re-adding;
    // the typed year survives each rebuild.
    if (year.getParent() instanceof ViewGroup) ((ViewGroup) year.getParent()).removeView(year);
    LinearLayout yearRow = new LinearLayout(activity);
    yearRow.addView(year, new LinearLayout.LayoutParams(0, -2, 1));
    // Year edits never search by themselves; this button or another search applies them.
    yearRow.addView(button("Apply year", () -> search(true)));
    more.addView(yearRow);
  }

  /**
   * reset=true starts a new query at page 1. reset=false appends the next page, or starts over
   * when the criteria changed, and is ignored while a request is in flight.
   */
  void search(boolean reset) {
    // Any search supersedes a pending debounced one.
    ui.removeCallbacks(searchLater);
    // After close nothing runs; a page request while busy is ignored, but a reset proceeds and
    // supersedes it.
    if (closed || (busy && !reset)) return;
    String text = query.getText().toString().trim();
    String value = year.getText().toString().trim();
    // Accepts 1900 to 2099 or empty. An invalid year bumps generation so an in-flight response is
    // dropped, and no request is sent.
    if (!value.isEmpty() && !value.matches("(19|20)[0-9]{2}")) {
      generation++; busy = false; notice.setText("Enter a four-digit year or clear it."); return;
    }
    // E.g. "dune|movies|en|2021||" for text dune, kind movies, language en, year 2021, with no
    // category or accessibility.
    String identity = text + "|" + kind + "|" + language + "|" + value + "|" + category + "|" + access;
    // Changed criteria, such as a year typed but not applied, are not appended to the shown results.
    if (!reset && !identity.equals(resultIdentity)) { search(true); return; }
    if (reset) {
      // The generation bump below also discards a cancelled request's result if it already
      // finished.
      if (request != null) request.cancel(true);
      // Unchanged criteria keep the shown matches until the new response
      // replaces them; changed criteria clear the screen and seen set now.
      keepingResults = identity.equals(resultIdentity) && results.getChildCount() > 0;
      generation++; page = 1;
      // The screen is cleared and scrolled to the top only when the criteria changed.
      if (!keepingResults) { seen.clear(); results.removeAllViews(); scroll.scrollTo(0, 0); }
    }
    resultIdentity = identity;
    // Plain searches show local matches at once while the server request runs.
    if (reset && local != null && text.length() >= 2 && language.isEmpty() &&
        category.isEmpty() && access.isEmpty() && value.isEmpty()) {
      // Rendered with pages 1; render() then clears keepingResults, so the server response appends
      // to these cards and seen skips the repeats.
      JSONArray immediate = local.apply(text, kind);
      if (immediate != null && immediate.length() > 0) {
        try { render(new JSONObject().put("items", immediate).put("pages", 1)); } catch (Exception ignored) {}
      }
    }
    // Captured so the worker's callbacks can tell whether a newer search has started.
    int myGeneration = generation;
    busy = true;
    notice.setText("Finding matches…");
    String path = "/api/discover?profile=" + NovaApi.encode(profile) + "&search=" + NovaApi.encode(text) +
        "&kind=" + kind + "&language=" + language + "&year=" + value + "&category=" + category +
        "&accessibility=" + access + "&page=" + page;
    // Stored so the next reset can cancel it; cancelling may interrupt the worker, and the
    // generation check drops whatever it posts.
    request = workers.submit(() -> {
      try {
        JSONObject response = gateway.get(path);
        // busy is cleared only by the current generation, so a stale reply cannot unblock paging.
        ui.post(() -> { if (!closed && myGeneration == generation) { busy = false; render(response); } });
      } catch (Exception error) {
        ui.post(() -> {
          if (!closed && myGeneration == generation) {
            busy = false;
            // A failed next page is asked for again by the next scroll.
            if (!reset) page--;
            notice.setText("Search unavailable. Try again.");
            // The retry button is appended below any shown cards and restarts from page 1.
            results.addView(button("Retry search", () -> search(true)));
          }
        });
      }
    });
  }

  /**
   * Appends the response's items as rows of cards; each call starts a new row, so one page never
   * fills the gap in the previous page's last row.
   */
  void render(JSONObject response) {
    // The first render after a keeping reset swaps the old cards for the new ones in one step.
    if (keepingResults) { results.removeAllViews(); seen.clear(); keepingResults = false; }
    pages = response.optInt("pages", 1);
    JSONArray items = response.optJSONArray("items");
    // 4 columns at 700 dp width or more, otherwise 2.
    int columns = activity.getResources().getConfiguration().screenWidthDp >= 700 ? 4 : 2;
    LinearLayout row = null;
    for (int index = 0; items != null && index < items.length(); index++) {
      JSONObject item = items.optJSONObject(index);
      // Null entries and repeated listIds are skipped; items without a listId all map to "", so
      // only the first of them is shown.
      if (item == null || !seen.add(item.optString("listId"))) continue;
      if (row == null || row.getChildCount() == columns) { row = new LinearLayout(activity); results.addView(row); }
      LinearLayout card = col();
      card.setFocusable(true);
      card.setClickable(true);
      card.setPadding(dp(10), dp(10), dp(10), dp(10));
      card.setTag("search-result:" + item.optString("listId"));
      card.setContentDescription("Open " + item.optString("title"));
      card.setBackground(NovaStyle.panel(activity, Color.BLACK, 0xff443725, 6));
      ImageView poster = new ImageView(activity);
      poster.setScaleType(ImageView.ScaleType.FIT_CENTER);
      // Live channels get an 84 dp poster, other kinds 150 dp.
      card.addView(poster, new LinearLayout.LayoutParams(-1, dp(item.optString("kind").equals("live") ? 84 : 150)));
      artwork.bind(poster, item);
      TextView title = text(item.optString("title"), 14);
      // Highlights the query as it reads now, not the text the search used.
      title.setText(NovaStyle.highlight(item.optString("title"), query == null ? "" : query.getText().toString()));
      title.setMaxLines(2);
      title.setEllipsize(TextUtils.TruncateAt.END);
      card.addView(title);
      card.addView(NovaStyle.text(activity, InterfaceRefinement.facts(item), 10, NovaStyle.GOLD, false));
      NovaStyle.remoteClick(card);
      NovaStyle.feedback(card);
      // A focused card's border depends on NovaStyle.strong; unfocused cards return to the default
      // border.
      card.setOnFocusChangeListener((view, focused) -> card.setBackground(NovaStyle.panel(activity, Color.BLACK, focused ? (NovaStyle.strong(activity) ? 0xffffffff : NovaStyle.GOLD) : 0xff443725, 6)));
      // Dismissal runs close() through the dismiss listener.
      card.setOnClickListener(view -> { remember(); dialog.dismiss(); actions.select(item); });
      LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1);
      params.setMargins(dp(5), dp(5), dp(5), dp(8));
      row.addView(card, params);
    }
    // Empty weighted spacers pad the last row so cards keep equal widths, e.g. 3 items in 2
    // columns leaves one spacer in the second row.
    if (row != null) while (row.getChildCount() < columns) row.addView(new View(activity), new LinearLayout.LayoutParams(0, 1, 1));
    // Counts across all loaded pages, e.g. 24 cards with page 1 of 3 reads "24 matches loaded ·
    // more below".
    notice.setText(seen.isEmpty() ? "No matches. Try a shorter name or reset the filters." :
        seen.size() + " matches loaded" + (page < pages ? " · more below" : ""));
    JSONArray suggestions = response.optJSONArray("suggestions");
    if (seen.isEmpty()) for (int index = 0; suggestions != null && index < suggestions.length(); index++) {
      String suggestion = suggestions.optString(index);
      // Setting the query goes through the TextWatcher, so the suggestion is searched after the
      // debounce.
      results.addView(button("Try " + suggestion, () -> query.setText(suggestion)));
    }
    if (seen.isEmpty()) {
      results.addView(button("Clear search & filters", () -> {
        query.setText(""); kind = "all"; language = ""; category = ""; access = ""; year.setText("");
        types(); advanced(); search(true);
      }));
      results.addView(button("Back to browsing", () -> dialog.dismiss()));
    }
    // Refreshed once the new cards are laid out in the grid.
    artwork.refresh();
  }

  /**
   * Idempotent: the dismiss listener calls it again after a direct call, and the flag makes that a
   * no-op, so done() runs once.
   */
  void close() {
    if (closed) return;
    closed = true;
    generation++;
    // Removes queued results and the debounce, and the generation bump drops any still posted
    // later.
    ui.removeCallbacksAndMessages(null);
    workers.shutdownNow();
    artwork.close();
    if (dialog != null && dialog.isShowing()) dialog.dismiss();
    actions.done();
  }
}
