/*
 * Shows a right-side channel guide dialog with now and next programme names, a search box, a
 * favourites filter and a progress bar per channel, loading more pages as the list is scrolled.
 * show() builds the views, then load() renders any cached response at once and runs two requests
 * on a single background thread, posting each result back to the main thread. A generation
 * counter, raised on every reset and on close, makes late responses from an earlier search or a
 * closed guide do nothing. busy blocks page appends while a request runs. seen and listings, keyed
 * by channel listId, drop repeated rows across pages and feed the 30-second refresh of labels and
 * progress bars. Closing the dialog by any route ends in close(), which stops the worker and runs
 * done.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONObject;

final class MiniGuide {
    /**
     * Returns the parsed response for one request path; the six-argument constructor routes it to
     * NovaApi.call with a null second argument.
     */
    interface Gateway { JSONObject call(String target) throws Exception; }
    final Activity activity; final NovaApi api; final String profile;
    final boolean spoilers; final Consumer<JSONObject> play; final Runnable done;
    final Gateway gateway; final ExecutorService worker = Executors.newSingleThreadExecutor();
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Both hooks are no-ops until replaced. art is read as each row is rendered, and the Arrange
     * and Full guide buttons read their hooks only when clicked, so replacing them after show()
     * still takes effect.
     */
    java.util.function.BiConsumer<ImageView, JSONObject> art = (i, c) -> {};
    Runnable arrange = () -> {};
    Runnable fullGuide = () -> {};
    Dialog dialog; EditText query; CheckBox favourites; TextView status;
    /**
     * page is the 1-based page last requested; pages is the total reported by the latest rendered
     * response.
     */
    ScrollView scroll; LinearLayout rows; int page = 1; int pages = 1;
    int generation; boolean busy; boolean closed; boolean initialFavourites;
    /**
     * Compared with each channel's listId to add the WATCHING prefix, to pick the row to focus,
     * and to skip replaying the channel already on screen.
     */
    String currentId = "";
    final Set<String> seen = new HashSet<>();
    final HashMap<String, JSONObject> listings = new HashMap<>();
    /**
     * Reschedules itself every 30 seconds until closed, so progress bars and NOW/NEXT labels
     * advance with no new request.
     */
    final Runnable clock = new Runnable() { public void run() {
        if (closed) return; refreshProgress(); ui.postDelayed(this, 30000);
    }};
    /**
     * Kept as one instance so the text watcher can cancel a pending search by identity before
     * posting it again.
     */
    final Runnable search = () -> load(true);

    MiniGuide(Activity a, NovaApi n, String p, boolean s, Consumer<JSONObject> f, Runnable d, Gateway g) {
        activity = a; api = n; profile = p; spoilers = s; play = f; done = d; gateway = g;
    }
    MiniGuide(Activity a, NovaApi n, String p, boolean s, Consumer<JSONObject> f, Runnable d) { this(a, n, p, s, f, d, target -> n.call(target, null)); }

    LinearLayout col() { LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL); return l; }
    /**
     * Converts dp to pixels, rounding; at density 2.0, dp(14) gives 28.
     */
    int dp(int v) { return Math.round(v * activity.getResources().getDisplayMetrics().density); }
    TextView text(String t, int s) { TextView v = new NovaStyle.AccentText(activity); v.setText(t); v.setTextColor(NovaStyle.LIGHT); v.setTextSize(s * NovaStyle.scale(activity)); v.setPadding(dp(8), dp(5), dp(8), dp(5)); return v; }
    Button button(String t, Runnable r) {
        Button v = new NovaStyle.AccentButton(activity); v.setText(t); NovaStyle.button(v, false, NovaStyle.reduced(activity));
        v.setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        v.setTextSize(12 * NovaStyle.scale(activity)); v.setMaxLines(4); v.setEllipsize(TextUtils.TruncateAt.END);
        v.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT); v.setMinHeight(dp((int) (82 * NovaStyle.scale(activity))));
        v.setPadding(dp(14), dp(10), dp(14), dp(10)); v.setOnClickListener(x -> r.run()); return v;
    }

    void show() {
        LinearLayout root = col(); root.setPadding(dp(14), dp(12), dp(14), dp(12));
        root.setBackgroundColor(0xFA000000); root.addView(text("Channel guide", 26));
        root.addView(text("NOW & NEXT · SOUTH AFRICAN TIME", 10));
        query = new EditText(activity); query.setSingleLine(); query.setTextColor(0xFFFFFFFF);
        query.setHintTextColor(NovaStyle.MUTED); query.setHint("Search channels"); query.setTextSize(14);
        query.setPadding(dp(12), dp(8), dp(12), dp(8));
        query.setBackground(NovaStyle.panel(activity, 0xFF000000, 0, 8));
        root.addView(query, new LinearLayout.LayoutParams(-1, dp(42)));
        favourites = new CheckBox(activity); favourites.setText("Favourites only"); favourites.setTextColor(0xFFFFFFFF);
        favourites.setChecked(initialFavourites); root.addView(favourites);
        Button arrangeButton = button("Arrange", () -> arrange.run());
        arrangeButton.setMinHeight(dp(42)); LinearLayout modes = new LinearLayout(activity);
        modes.addView(arrangeButton, new LinearLayout.LayoutParams(0, dp(40), 1));
        Button full = button("Full guide", () -> fullGuide.run()); full.setMinHeight(dp(42));
        modes.addView(full, new LinearLayout.LayoutParams(0, dp(40), 1)); root.addView(modes);
        status = text("Loading channels…", 12); root.addView(status);
        scroll = new SteadyScroll(activity, v -> false); rows = col(); scroll.addView(rows);
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        Button close = button("Back to picture", () -> dialog.dismiss()); close.setMinHeight(dp(45)); root.addView(close);
        dialog = new Dialog(activity); dialog.setContentView(root);
        dialog.setOnDismissListener(d -> close()); dialog.show(); DialogPolish.apply(dialog, root, activity.getCurrentFocus());
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().setGravity(Gravity.RIGHT);
        boolean phone = activity.getResources().getConfiguration().screenWidthDp < 700;
        // Width is 88% of the screen on a screen under 700dp wide, else 42%, capped at 440dp. For
        // example, a 1080 px phone at density 3 gets min(1320, 950) = 950 px.
        dialog.getWindow().setLayout(Math.min(dp(440), activity.getResources().getDisplayMetrics().widthPixels * (phone ? 88 : 42) / 100), -1);
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Focusing the search box with a remote does not raise the keyboard; only a click on it,
        // or DPAD centre/Enter routed to that click, turns it on and shows it.
        query.setShowSoftInputOnFocus(false);
        query.setOnClickListener(v -> { query.setShowSoftInputOnFocus(true); ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(query, InputMethodManager.SHOW_IMPLICIT); });
        query.setOnKeyListener((v, k, e) -> { if (e.getAction() != KeyEvent.ACTION_DOWN || (k != KeyEvent.KEYCODE_DPAD_CENTER && k != KeyEvent.KEYCODE_ENTER)) return false; query.performClick(); return true; });
        query.addTextChangedListener(new TextWatcher(){ public void beforeTextChanged(CharSequence s,int a,int c,int d){} public void afterTextChanged(Editable s){}
            // Each keystroke cancels the pending search and posts it again, so load(true) runs
            // only after 300 ms without typing.
            public void onTextChanged(CharSequence s,int a,int c,int d){ ui.removeCallbacks(search); ui.postDelayed(search,300); } });
        favourites.setOnCheckedChangeListener((b,v) -> load(true));
        // Appends the next page once the bottom of the viewport comes within 150dp of the end of
        // the rows. busy stays true until that page's requests finish, so repeated scroll events
        // cannot advance page twice.
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> { if (busy || page >= pages) return;
            if (scroll.getScrollY()+scroll.getHeight() > rows.getHeight()-dp(150)) { page++; load(false); } });
        close.requestFocus(); load(true); ui.postDelayed(clock, 30000);
    }

    void load(boolean reset) {
        // Parses as closed || (busy && !reset): a reset always proceeds, even over a running
        // request, while a page append is dropped while busy.
        if (closed || busy && !reset) return;
        // Raising generation makes render and the posted callbacks of any earlier request return
        // without touching the views.
        if (reset) { generation++; page=1; rows.removeAllViews(); seen.clear(); listings.clear(); }
        // Captured so later callbacks can check that this request is still the current one and
        // build the URL for the page it was started for.
        busy = true; int requestGeneration = generation; int requestPage = page;
        String target = "/api/tv-experience?view=guide&profile=" + NovaApi.encode(profile)
            + "&search=" + NovaApi.encode(query.getText().toString()) + "&favourites="
            + favourites.isChecked() + "&page=" + requestPage;
        JSONObject cached = api.cached(target);
        // A cached page appears at once. When the network result arrives, render skips the rows
        // seen already holds, so those rows are only relabelled later by updateListings.
        if (cached != null) render(cached, requestGeneration, reset);
        status.setText(cached == null ? "Loading programme listings…" : "Updating listings…");
        worker.execute(() -> {
            // The two calls run in sequence. The first renders new rows; the second, with fresh=1,
            // only relabels rows, and busy is cleared only once it succeeds. If either call
            // throws, the catch path clears busy instead.
            try { JSONObject current = gateway.call(target); ui.post(() -> render(current, requestGeneration, reset));
                  JSONObject fresh = gateway.call(target + "&fresh=1"); ui.post(() -> {
                      if (!closed && requestGeneration == generation) { updateListings(fresh); busy = false; } }); }
            catch (Exception e) { ui.post(() -> { if (!closed && requestGeneration == generation) {
                // For a failed append, page is stepped back so the next scroll asks for the same
                // page again; a reset leaves page at 1.
                busy = false; if (!reset) page--; status.setText("Listings unavailable. Change the search to retry."); } }); }
        });
    }

    /**
     * With spoilers on, returns a fixed text. Otherwise NOW is the entry
     * InterfaceRefinement.programme picks for the current time, and NEXT is the entry with the
     * earliest start strictly after now. For example, with starts at 10:00, 11:00 and 12:00 and
     * the time 10:30, NEXT is the 11:00 entry. A null or empty schedule gives "Schedule
     * unavailable".
     */
    String programmeName(org.json.JSONArray schedule, boolean next) {
        if (spoilers) return "Programme hidden";
        long now = System.currentTimeMillis(); JSONObject selected = next ? null : InterfaceRefinement.programme(schedule, now);
        if (next) for (int i=0;schedule!=null&&i<schedule.length();i++) { JSONObject p = schedule.optJSONObject(i);
            if (p!=null&&p.optLong("start")>now&&(selected==null||p.optLong("start")<selected.optLong("start"))) selected=p; }
        if (selected == null) return "Schedule unavailable";
        return selected.optString("title", "Schedule unavailable");
    }
    /**
     * Expects row to hold a "channel" object. For example, channel 101 titled News while watching
     * gives "WATCHING · 101 · News" followed by NOW and NEXT lines. A channelNumber of 0 or less
     * drops the number prefix, and with spoilers on the title becomes "Channel " plus the number.
     */
    String label(JSONObject row) {
        JSONObject channel = row.optJSONObject("channel"); int number = channel.optInt("channelNumber");
        return (currentId.equals(channel.optString("listId")) ? "WATCHING · " : "")
            + (number>0 ? number+" · " : "") + (spoilers ? "Channel "+number : channel.optString("title"))
            + "\nNOW   " + programmeName(row.optJSONArray("programmes"), false)
            + "\nNEXT   " + programmeName(row.optJSONArray("programmes"), true);
    }
    /**
     * moveFocus is the reset flag from load, so focus moves only on a fresh list, not on appended
     * pages. A response without "pages" keeps the current page as the total, which stops further
     * paging.
     */
    void render(JSONObject response, int requestGeneration, boolean moveFocus) {
        if (closed || requestGeneration != generation) return; org.json.JSONArray channels = response.optJSONArray("channels");
        pages = response.optInt("pages", page);
        for (int i=0;channels!=null&&i<channels.length();i++) {
            JSONObject row = channels.optJSONObject(i), channel = row.optJSONObject("channel"); String id = channel.optString("listId");
            // seen.add returns false for a listId already shown, so the same channel on two pages
            // or in cached and network responses gets one row. A click dismisses the guide and
            // plays the channel unless it is the current one.
            if (!seen.add(id)) continue; Button channelButton = button(label(row), () -> { dialog.dismiss(); if (!currentId.equals(channel.optString("listId"))) play.accept(channel); });
            // The button is tagged with the listId and the progress bar with "programme:" plus the
            // listId; updateListings and refreshProgress find the views by these tags.
            channelButton.setTag(id); listings.put(id, row); LinearLayout item = col(); LinearLayout line = new LinearLayout(activity);
            line.setGravity(Gravity.CENTER_VERTICAL); ImageView logo = new ImageView(activity);
            logo.setScaleType(ImageView.ScaleType.FIT_CENTER); logo.setContentDescription(channel.optString("title")+" channel logo");
            // A title card shows first; the art hook may replace it with a real logo.
            logo.setImageDrawable(new CataloguePresentation.TitleCard(channel.optString("title"), "live"));
            line.addView(logo, new LinearLayout.LayoutParams(dp(64), dp(50))); art.accept(logo, channel);
            line.addView(channelButton, new LinearLayout.LayoutParams(0, -2, 1)); item.addView(line);
            ProgressBar progress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
            // The bar runs from 0 to 1000, so the value from InterfaceRefinement.progress is read
            // on that scale; 500 fills half the bar.
            progress.setTag("programme:" + id); progress.setMax(1000); progress.setProgressTintList(android.content.res.ColorStateList.valueOf(0xFFDFC18A));
            item.addView(progress, new LinearLayout.LayoutParams(-1, dp(4)));
            LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(-1, -2); gap.bottomMargin = dp(7); rows.addView(item, gap);
        }
        // The empty message shows only when no channel has been rendered across all loaded pages.
        refreshProgress(); status.setText(seen.isEmpty() ? "No channels match. Clear your search or favourites filter." : "");
        // Focuses the playing channel's button if it is in the list, otherwise the view
        // DialogPolish.first returns for the first row.
        if (moveFocus && rows.getChildCount() > 0) { View focus = rows.findViewWithTag(currentId); (focus == null ? DialogPolish.first(rows.getChildAt(0)) : focus).requestFocus(); }
    }
    /**
     * Stores every row, even one whose view is not rendered. The instanceof checks skip rows
     * without a view, so a stored row only updates labels once a button with its tag exists.
     */
    void updateListings(JSONObject response) {
        org.json.JSONArray channels = response.optJSONArray("channels");
        for (int i=0;channels!=null&&i<channels.length();i++) { JSONObject row = channels.optJSONObject(i);
            View label = rows.findViewWithTag(row.optJSONObject("channel").optString("listId"));
            listings.put(row.optJSONObject("channel").optString("listId"), row);
            if (label instanceof Button) ((Button)label).setText(label(row)); } refreshProgress();
    }
    /**
     * Hides a channel's bar while no programme is current, and relabels every rendered button so
     * the NOW/NEXT split follows the clock.
     */
    void refreshProgress() {
        for (String id : listings.keySet()) { JSONObject row = listings.get(id); JSONObject now = InterfaceRefinement
            .programme(row.optJSONArray("programmes"), System.currentTimeMillis()); View progress = rows.findViewWithTag("programme:"+id);
            View channel = rows.findViewWithTag(id); if (progress instanceof ProgressBar) { progress.setVisibility(now==null ? View.GONE : View.VISIBLE);
                ((ProgressBar)progress).setProgress(InterfaceRefinement.progress(now, System.currentTimeMillis()));
                progress.setContentDescription("Current programme progress"); }
            if (channel instanceof Button) ((Button)channel).setText(label(row)); }
    }
    void close() {
        // Runs once. Raising generation voids queued renders. removeCallbacksAndMessages(null)
        // drops the clock, a pending search and posted results. The worker is interrupted, the
        // dialog is dismissed if close was called directly, and done runs.
        if (closed) return; closed = true; generation++; ui.removeCallbacksAndMessages(null);
        worker.shutdownNow(); if (dialog != null && dialog.isShowing()) dialog.dismiss(); done.run();
    }
}
