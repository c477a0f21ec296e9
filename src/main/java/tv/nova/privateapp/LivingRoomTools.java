/*
 * Builds the living-room dialogs and one inline section: a three-title picker, a sports match
 * centre and a paged series browser, each drawn into the shared body view below a status line.
 * Every screen fetches JSON through request(), which runs calls in order on a single worker thread
 * and posts results to the main thread. A generation counter drops any response that a newer
 * request or close() has overtaken. The match centre merges schedule pages into sportsGroups and
 * sportsChannels and redraws with drawCoverage(). The series browser keeps a per-profile saved
 * place in shared preferences, so it can page forward and restore focus and scroll when reopened.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class LivingRoomTools {
    /**
     * Callbacks into the host screen; play and details are always called after this dialog has
     * been dismissed, and preferences() is re-read on each use so toggles show the latest saved
     * values.
     */
    interface Actions {
        void play(JSONObject item);
        void details(JSONObject item);
        JSONObject preferences();
        void save(JSONObject patch);
        /**
         * Hosts that don't override this mark no channel as a favourite.
         */
        default boolean favourite(JSONObject item) { return false; }
    }

    final Activity activity;
    final NovaApi api;
    final String profile;
    final Actions actions;
    /**
     * One worker thread, so API calls run strictly in the order request() submits them.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Artwork decoding gets its own pool of two threads, so slow images never hold up a list
     * request on the worker.
     */
    final ExecutorService images = Executors.newFixedThreadPool(2);
    final Handler ui = new Handler(Looper.getMainLooper());
    Dialog dialog; LinearLayout body; ScrollView scroll; TextView status;
    boolean closed;
    /**
     * Raised by every request() and by close(); a posted response applies only if its captured
     * number still equals this value.
     */
    int generation;
    /**
     * busy is true while a request is in flight and stops the series scroll listener from asking
     * for the same page twice; page is the last series page requested and pages the total the
     * server reported.
     */
    boolean busy; int page = 1, pages = 1; String season = "", seriesId = "";
    JSONObject selectedSeries;
    /**
     * Saved place read back from preferences when a series opens; restorePage is clamped to 1..20
     * before use.
     */
    int restorePage = 1, restoreScroll = 0;
    String restoreEpisode = "";
    boolean restoringEpisode = false;
    /**
     * listIds of episodes already drawn, so an item repeated across pages is shown once.
     */
    final Set<String> seen = new HashSet<>();
    boolean liveNowOnly = false;
    String sportsCategory = "all";
    String sportsWindow = "all";
    String sportsQuery = "";
    /**
     * Index into the server's channel schedule list; 0 means the next response starts a fresh set
     * of groups and channels, and anything else means it is appended.
     */
    int sportsOffset = 0;
    /**
     * Accumulated across all loaded schedule pages: merged match groups, and channels with no
     * repeated listId.
     */
    JSONArray sportsGroups = new JSONArray(), sportsChannels = new JSONArray();
    /**
     * Last raw response, kept only so drawCoverage can read its nextOffset.
     */
    JSONObject sportsData = new JSONObject();

    LivingRoomTools(Activity activity, NovaApi api, String profile, Actions actions) {
        this.activity = activity;
        this.api = api;
        this.profile = profile;
        this.actions = actions;
    }

    /**
     * Builds a button whose click runs the given action. The NovaStyle calls are applied in order,
     * first with the system reduced setting and then with the saved reducedMotion preference.
     */
    Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        button.setAllCaps(false);
        button.setTextColor(0xffe8cf96);
        button.setMinHeight(dp(46));
        
        button.setBackgroundColor(Color.BLACK);
        NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
        NovaStyle.button(button, false, actions.preferences().optBoolean("reducedMotion", false));
        button.setOnClickListener(v -> action.run());
        return button;
    }

    LinearLayout col() {
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        return layout;
    }

    /**
     * Converts density-independent pixels to rounded screen pixels; at density 2.0, dp(46) is 92.
     */
    int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    /**
     * Labels of 20sp or more get the light colour as headings, and smaller ones get the muted
     * colour; the size is scaled by the NovaStyle factor.
     */
    TextView text(String value, int sizeSp) {
        TextView view = new NovaStyle.AccentText(activity);
        view.setText(value);
        view.setTextColor(sizeSp >= 20 ? NovaStyle.LIGHT : NovaStyle.MUTED);
        view.setTextSize(sizeSp * NovaStyle.scale(activity));
        view.setPadding(dp(7), dp(6), dp(7), dp(6));
        return view;
    }

    /**
     * Builds a dialog with a title bar, a status line, and a scrolling body that the screen
     * methods fill; it must run before request() or art() are used, since both rely on status and
     * body.
     */
    void shell(String title) {
        LinearLayout root = col();
        root.setBackgroundColor(Color.BLACK);
        root.setPadding(dp(20), dp(12), dp(20), dp(12));
        LinearLayout bar = new LinearLayout(activity);
        bar.addView(text(title, 25), new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        // Dismissing fires the dismiss listener set below, which calls close(), so Close shuts
        // down both executors.
        bar.addView(button("Close", () -> dialog.dismiss()));
        root.addView(bar);
        status = text("", 13);
        root.addView(status);
        scroll = new ScrollView(activity);
        body = col();
        scroll.addView(body);
        // Height 0 with weight 1 lets the scroll area take all space left under the bar and
        // status.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        dialog = new Dialog(activity);
        dialog.setContentView(root);
        dialog.setOnDismissListener(value -> close());
        dialog.show();
        DialogPolish.apply(dialog, body, activity.getCurrentFocus());
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Sizes the window to 90% of the screen in each direction, for example 1728x972 on a
        // 1920x1080 display; this must come after show(), once the window exists.
        dialog.getWindow().setLayout((int) (activity.getResources().getDisplayMetrics().widthPixels * 0.90),
                (int)(activity.getResources().getDisplayMetrics().heightPixels*0.9));
        dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams
                .SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    /**
     * Runs a GET-style call on the worker and hands the parsed JSON to handler on the main thread.
     * If closed is set nothing is sent, and only the newest request's result is applied: if
     * request 3 is pending when request 4 starts, 3's reply sees generation 4 and is ignored.
     */
    void request(String path, Consumer<JSONObject> handler) {
        if (closed) return;
        // Captures this request's number before the background work starts, so the check in the
        // posted callbacks compares against any later request.
        int request = ++generation;
        status.setVisibility(View.VISIBLE); status.setText("Loading your library…"); busy = true;
        work.execute(() -> {
            try {
                JSONObject data = api.call(path, null);
                ui.post(() -> {
                    if (!closed && request == generation) {
                        busy = false;
                        status.setText("");
                        status.setVisibility(View.GONE);
                        handler.accept(data);
                    }
                });
            } catch (Exception error) {
                // On failure the status line stays visible with a retry message, and the handler
                // is not called, so the current content remains.
                ui.post(() -> {
                    if (!closed && request == generation) {
                        busy = false;
                        status.setVisibility(View.VISIBLE);
                        status.setText("Could not load. Please retry or change the filters.");
                    }
                });
            }
        });
    }

    /**
     * Returns a spinner over the fixed labels; callers map getSelectedItemPosition() back to API
     * values with parallel arrays.
     */
    Spinner choice(String[] values) {
        Spinner spinner = new Spinner(activity);
        spinner.setAdapter(new ArrayAdapter<>(activity, R.layout.nova_spinner_dropdown_item, values));
        return spinner;
    }

    /**
     * Adds a generated title card sized in dp at once and, for provider artwork, replaces it later
     * with the decoded bitmap. Decoding happens on the images pool, so a slow image never delays
     * the list.
     */
    void art(JSONObject item, LinearLayout parent, int width, int height) {
        ImageView image = new ImageView(activity);
        image.setImageDrawable(new CataloguePresentation.TitleCard(
                item.optString("title"),
                item.optString("kind")));
        image.setScaleType(ImageView.ScaleType.FIT_CENTER);
        parent.addView(image, new LinearLayout.LayoutParams(dp(width), dp(height)));
        String url = item.optString("image");
        // If the list is replaced before the bitmap is ready, the placeholder is no longer attached
        // and the bitmap is discarded, so it cannot land on a view from a replaced list.
        // Only provider artwork paths are fetched. Any other URL, including an empty one, keeps
        // the generated title card.
        if (!url.startsWith("/api/provider-art?")) return;
        images.execute(() -> {
            try {
                byte[] bytes = api.artwork(url);
                BitmapFactory.Options options = new BitmapFactory.Options();
                // The first decode reads only the image size, so no pixel memory is allocated
                // before the sample factor is chosen.
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                // Downsample until the artwork fits within 640x960.
                int sample = 1;
                while (options.outWidth / sample > 640 || options.outHeight / sample > 960) sample *= 2;
                // For a 2000x3000 image the loop tries 1 and 2 and stops at 4, which decodes a
                // 500x750 bitmap.
                options.inSampleSize = sample;
                options.inJustDecodeBounds = false;
                Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
                ui.post(() -> {
                    // The bitmap is dropped if the tools were closed or decoding returned null;
                    // any exception leaves the title card in place.
                    if (!closed && image.isAttachedToWindow() && bitmap != null) {
                        image.setImageBitmap(bitmap);
                    }
                });
            } catch (Exception ignored) {}
        });
    }

    /**
     * Shows the mood and length spinners and loads three picks at once, then again on each button
     * press.
     */
    void choose() {
        shell("Your next great watch");
        LinearLayout filters = new LinearLayout(activity);
        Spinner mood = choice(new String[]{"Surprise me","Something light","On the edge","Discover something","Comfort watch"});
        Spinner length = choice(new String[]{"Any length","30 minutes","60 minutes","90 minutes","120 minutes","180 minutes"});
        filters.addView(mood, new LinearLayout.LayoutParams(0, dp(50), 1));
        filters.addView(length, new LinearLayout.LayoutParams(0, dp(50), 1));
        body.addView(filters);
        LinearLayout picks = col();
        body.addView(picks);
        // A one-element array so both lambdas below can read and change the same seed.
        int[] seed = {0};
        Runnable run = () -> {
            // These indexes line up with the spinner labels above; "Surprise me" sends an empty
            // mood and "Any length" sends 0 minutes.
            String moodValue = new String[]{"","light","edge","learn","comfort"}[mood.getSelectedItemPosition()];
            int minutes = new int[]{0,30,60,90,120,180}[length.getSelectedItemPosition()];
            request("/api/living-room?view=choose&profile=" + NovaApi.encode(profile) + "&mood=" + moodValue + "&minutes=" + minutes + "&seed=" + seed[0], data -> renderPicks(picks, data));
        };
        body.addView(button("Find three choices", run));
        // Moves the seed forward by three for a new set, wrapping below one million; 999999
        // becomes 2.
        body.addView(button("Three more", () -> { seed[0] = (seed[0] + 3) % 1000000; run.run(); }));
        body.addView(text("Time budgets include only source-supplied runtimes. Genre metadata may be incomplete.", 12));
        run.run();
    }

    /**
     * Replaces the previous picks with one card per item; a missing or empty items array shows a
     * hint instead.
     */
    void renderPicks(LinearLayout target, JSONObject data) {
        target.removeAllViews();
        JSONArray items = data.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            LinearLayout card = new LinearLayout(activity);
            art(item, card, 140, 90);
            LinearLayout details = col();
            details.addView(text(item.optString("title"), 18));
            details.addView(text(item.optInt("durationMinutes") > 0 ? item.optInt("durationMinutes") + " min" : "Runtime not supplied", 12));
            // rememberSeries runs first, but it returns at once here unless a series was opened
            // earlier on this object.
            details.addView(button("View title", () -> {
                rememberSeries(item);
                dialog.dismiss();
                actions.details(item);
            }));
            card.addView(details, new LinearLayout.LayoutParams(0, -2, 1));
            target.addView(card);
        }
        if (items == null || items.length() == 0) {
            target.addView(text("No matching titles in the checked library. Try Any length or Surprise me.", 16));
        }
    }

    /**
     * Adds exactly three views to body, in order: the refresh and spoiler row, the search field
     * and a spacer. drawCoverage keeps the first three children and rebuilds the rest, so adding
     * or removing a view here shifts that count.
     */
    void matchControls() {
        Button refresh = button("Refresh matches", this::loadMatches);
        refresh.setMinHeight(dp(36));
        LinearLayout top = new LinearLayout(activity);
        top.setGravity(Gravity.RIGHT);
        top.addView(refresh, new LinearLayout.LayoutParams(-2, dp(38)));
        // Built with an empty action, because the click listener below has to refer to the button
        // itself.
        Button spoiler = button("Spoiler-free: " + (actions.preferences().optBoolean("spoilerFree") ? "On" : "Off"), () -> {});
        spoiler.setOnClickListener(v -> {
            // Saves the inverse of the current setting, then reads preferences again for the
            // label, so the label shows what the host actually stored.
            actions.save(NovaApi.json("spoilerFree", !actions.preferences().optBoolean("spoilerFree")));
            spoiler.setText("Spoiler-free: " + (actions.preferences().optBoolean("spoilerFree") ? "On" : "Off"));
            drawCoverage();
        });
        spoiler.setMinHeight(dp(36));
        LinearLayout.LayoutParams spoilerParams = new LinearLayout.LayoutParams(-2, dp(38));
        spoilerParams.leftMargin = dp(8);
        top.addView(spoiler, spoilerParams);
        body.addView(top);
        EditText search = new EditText(activity);
        search.setSingleLine(true);
        search.setTextColor(NovaStyle.LIGHT);
        search.setHintTextColor(NovaStyle.MUTED);
        search.setHint("Find team, match or channel");
        search.setContentDescription("Find team, match or channel");
        // The tag lets drawCoverage find this field later to set or clear its text.
        search.setTag("nova-match-search");
        // Refills the box with the current query, so an inline section rebuilt later keeps the
        // filter.
        search.setText(sportsQuery);
        search.setTextSize(15);
        search.setPadding(dp(14), dp(8), dp(14), dp(8));
        search.setBackground(NovaStyle.panel(activity, Color.BLACK, Color.TRANSPARENT, 9));
        LinearLayout.LayoutParams searchParams = new LinearLayout.LayoutParams(-1, dp(42));
        searchParams.topMargin = dp(8);
        body.addView(search, searchParams);
        View searchGap = new View(activity);
        body.addView(searchGap, new LinearLayout.LayoutParams(-1, dp(10)));
        search.addTextChangedListener(new TextWatcher() {
            Runnable update;
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is cut to 60 characters.
                sportsQuery = s.toString().substring(0, Math.min(60, s.length()));
                // Debounce redraws while the user is typing.
                if (update != null) ui.removeCallbacks(update);
                // Each keystroke cancels the redraw still pending and schedules a new one, so
                // typing "lions" quickly redraws once, 180 ms after the last letter.
                update = () -> { if (!closed) drawCoverage(); };
                ui.postDelayed(update, 180);
            }
            @Override public void afterTextChanged(Editable s) {}
        });
    }

    /**
     * Opens the match centre as a dialog; the controls must be added before loading, since
     * drawCoverage counts on them being the first three body views.
     */
    void matches() {
        shell("NOVA Sports · South African time");
        matchControls();
        loadMatches();
    }

    /**
     * Builds the match centre as an embedded section with no dialog of its own, reusing the status
     * and body fields. That is why drawCoverage dismisses the dialog only when one exists.
     */
    LinearLayout inlineMatches() {
        LinearLayout section = col();
        section.setTag("nova-inline-match-centre");
        section.setPadding(dp(38), dp(8), dp(38), dp(18));
        section.addView(text("MATCH CENTRE · SOUTH AFRICAN TIME", 11));
        status = text("Loading source schedules…", 12);
        section.addView(status);
        body = col();
        matchControls();
        section.addView(body);
        loadMatches();
        return section;
    }

    /**
     * Starts over from the first schedule page and empties both accumulators before requesting.
     */
    void loadMatches() {
        sportsOffset = 0;
        sportsGroups = new JSONArray();
        sportsChannels = new JSONArray();
        request("/api/lounge?view=matches&profile=" + NovaApi.encode(profile), this::renderMatches);
    }

    /**
     * Merges one schedule page into the accumulated groups and channels, then redraws. Groups come
     * from "groups", or from "events" when that key is absent.
     */
    void renderMatches(JSONObject data) {
        sportsData = data;
        JSONArray events = data.optJSONArray("groups");
        if (events == null) events = data.optJSONArray("events");
        // At offset 0 a fresh load replaces old data; later pages append and are checked against
        // groups from earlier pages.
        if (sportsOffset == 0) { sportsGroups = new JSONArray(); sportsChannels = new JSONArray(); }
        JSONArray incomingChannels = data.optJSONArray("channels");
        // Adds channels whose listId hasn't been seen yet; the first copy of each listId is kept.
        for (int i = 0; incomingChannels != null && i < incomingChannels.length(); i++) {
            JSONObject channel = incomingChannels.optJSONObject(i);
            boolean present = false;
            for (int j = 0; j < sportsChannels.length(); j++) {
                if (channel.optString("listId").equals(sportsChannels.optJSONObject(j).optString("listId"))) present = true;
            }
            if (!present) sportsChannels.put(channel);
        }
        // Merge events with the same title that overlap and start within ten minutes of each other.
        for (int i = 0; events != null && i < events.length(); i++) {
            JSONObject next = events.optJSONObject(i);
            if (next == null) continue;
            JSONObject duplicate = null;
            for (int j = 0; j < sportsGroups.length(); j++) {
                JSONObject current = sportsGroups.optJSONObject(j);
                // Same non-empty normalizedTitle, starts within 600000 ms, and overlapping time
                // spans. A 15:00–17:00 event merges with one at 15:05–17:00, but not with one
                // starting at 15:15.
                if (!next.optString("normalizedTitle").isEmpty() && next.optString("normalizedTitle").equals(current.optString("normalizedTitle")) && Math.abs(next.optLong("start") - current.optLong("start")) <= 600000L && Math.min(next.optLong("end"), current.optLong("end")) > Math.max(next.optLong("start"), current.optLong("start"))) { duplicate = current; break; }
            }
            // With no match the event becomes a new group; otherwise its channels and categories
            // are folded into the first matching group and the event itself is dropped.
            if (duplicate == null) { sportsGroups.put(next); continue; }
            JSONArray existingChannels = duplicate.optJSONArray("channels"), newChannels = next.optJSONArray("channels");
            // Merging happens only when both groups have a channels array; listId decides whether
            // a channel is already there.
            for (int j = 0; existingChannels != null && newChannels != null && j < newChannels.length(); j++) {
                JSONObject channel = newChannels.optJSONObject(j);
                boolean present = false;
                for (int k = 0; k < existingChannels.length(); k++) if (channel.optString("listId").equals(existingChannels.optJSONObject(k).optString("listId"))) present = true;
                if (!present) existingChannels.put(channel);
            }
            JSONArray existingCategories = duplicate.optJSONArray("categories"), newCategories = next.optJSONArray("categories");
            // Categories are merged the same way, as exact string matches.
            for (int j = 0; existingCategories != null && newCategories != null && j < newCategories.length(); j++) {
                String category = newCategories.optString(j);
                boolean present = false;
                for (int k = 0; k < existingCategories.length(); k++) if (category.equals(existingCategories.optString(k))) present = true;
                if (!present) existingCategories.put(category);
            }
        }
        drawCoverage();
    }

    /**
     * Rebuilds everything under the three control views from the accumulated data, the current
     * filters and the spoiler setting. It is called after each load, each filter change and each
     * debounced keystroke.
     */
    void drawCoverage() {
        // Keep the three control views added by matchControls.
        while (body.getChildCount() > 3) body.removeViewAt(3);
        boolean spoilerFree = actions.preferences().optBoolean("spoilerFree", false);
        // One timestamp for all counts and the list below, so the numbers on the window buttons
        // agree with the cards shown.
        long now = System.currentTimeMillis();
        LinearLayout windows = new LinearLayout(activity);
        String[][] windowOptions = {{"all","All coverage"},{"live","Live now"},{"today","Today"},{"upcoming","Upcoming"}};
        for (String[] option : windowOptions) {
            // Each window button shows how many events would match if that window were chosen,
            // using the current sport and query.
            int count = SportsDashboard.matches(sportsGroups, sportsCategory, option[0], sportsQuery, now).size();
            Button button = button(option[1] + " · " + count, () -> {
                sportsWindow = option[0];
                drawCoverage();
                // The redraw replaced this button, so focus moves to its rebuilt copy; this is
                // skipped while the search box has focus, so typing isn't interrupted.
                View rebuilt = body.findViewWithTag("match-window-" + sportsWindow);
                if (rebuilt != null) rebuilt.post(() -> { if (!(activity.getCurrentFocus() instanceof EditText)) rebuilt.requestFocus(); });
            });
            button.setTag("match-window-" + option[0]);
            NovaStyle.button(button, sportsWindow.equals(option[0]), NovaStyle.reduced(activity));
            button.setSelected(sportsWindow.equals(option[0]));
            LinearLayout.LayoutParams windowParams = new LinearLayout.LayoutParams(-2, dp(38));
            windowParams.rightMargin = dp(6);
            windows.addView(button, windowParams);
        }
        HorizontalScrollView windowScroll = new HorizontalScrollView(activity);
        windowScroll.setHorizontalScrollBarEnabled(false);
        windowScroll.addView(windows);
        LinearLayout.LayoutParams windowScrollParams = new LinearLayout.LayoutParams(-1, -2);
        windowScrollParams.bottomMargin = dp(8);
        body.addView(windowScroll, windowScrollParams);
        JSONObject homeSettings = actions.preferences().optJSONObject("home");
        JSONArray followed = homeSettings == null ? null : homeSettings.optJSONArray("teams");
        for (int i = 0; followed != null && i < followed.length(); i++) {
            String team = followed.optString(i);
            // Tapping a followed team puts it in the search box, which fires the text watcher; the
            // redraw it schedules runs 180 ms later and already sees the window reset to "all".
            body.addView(button("Followed team · " + team, () -> {
                View searchField = body.findViewWithTag("nova-match-search");
                if (searchField instanceof EditText) ((EditText) searchField).setText(team);
                sportsWindow = "all";
            }));
        }
        HorizontalScrollView chips = new HorizontalScrollView(activity);
        chips.setHorizontalScrollBarEnabled(false);
        LinearLayout row = new LinearLayout(activity);
        String[][] options = {{"all","All sports"},{"premier-league","Premier League"},{"football","Football"},{"springboks","Springboks"},{"rugby","Rugby"},{"international-cricket","International cricket"},{"cricket","Cricket"},{"tennis","Tennis"},{"motorsport","Motorsport"},{"basketball","Basketball"},{"golf","Golf"},{"other","Other sports"}};
        for (String[] option : options) {
            Button chip = button(option[1], () -> {
                sportsCategory = option[0];
                drawCoverage();
                View rebuilt = body.findViewWithTag("sport-" + sportsCategory);
                if (rebuilt != null) rebuilt.post(() -> { if (!(activity.getCurrentFocus() instanceof EditText)) rebuilt.requestFocus(); });
            });
            chip.setTag("sport-" + option[0]);
            NovaStyle.button(chip, sportsCategory.equals(option[0]), NovaStyle.reduced(activity));
            chip.setSelected(sportsCategory.equals(option[0]));
            LinearLayout.LayoutParams chipParams = new LinearLayout.LayoutParams(-2, dp(38));
            chipParams.rightMargin = dp(6);
            row.addView(chip, chipParams);
            // Scrolls the chip row once it is laid out, so the selected sport stays in view.
            if (sportsCategory.equals(option[0])) chip.post(() -> chips.smoothScrollTo(chip.getLeft(), 0));
        }
        chips.addView(row);
        body.addView(chips);
        List<JSONObject> visible = SportsDashboard.matches(sportsGroups, sportsCategory, sportsWindow, sportsQuery, now);
        body.addView(text(visible.size() + " matching events", 12));
        // Two columns once the screen is at least 900 dp wide; 1920 px at density 2.0 is 960 dp,
        // so two columns.
        boolean wide = activity.getResources().getDisplayMetrics().widthPixels / activity.getResources().getDisplayMetrics().density >= 900;
        int columns = wide ? 2 : 1;
        LinearLayout matchRow = null;
        int rendered = 0;
        for (JSONObject entry : visible) {
            // A new row starts at every multiple of columns; with one column each card gets its
            // own row.
            if (rendered % columns == 0) { matchRow = new LinearLayout(activity); matchRow.setGravity(Gravity.TOP); body.addView(matchRow); }
            rendered++;
            LinearLayout card = col();
            card.setPadding(dp(12), dp(14), dp(12), dp(15));
            card.setBackground(NovaStyle.panel(activity, Color.BLACK, 0xff383838, 12));
            SportsCardInfo.add(activity, card, entry, spoilerFree);
            String title = entry.optString("title");
            // With spoiler-free on, the title is replaced and badges are skipped; SportsCardInfo
            // is also passed the flag.
            if (spoilerFree) title = "Match details hidden";
            TextView heading = text(title, 22);
            heading.setTypeface(null, android.graphics.Typeface.BOLD);
            card.addView(heading);
            if (!spoilerFree) {
                LinearLayout badges = MatchBadges.create(activity, entry);
                if (badges != null) card.addView(badges);
            }
            JSONArray channels = entry.optJSONArray("channels");
            // Entries without a channels array fall back to a single "channel" object, or to none.
            if (channels == null) { channels = new JSONArray(); JSONObject legacy = entry.optJSONObject("channel"); if (legacy != null) channels.put(legacy); }
            card.addView(text(channels.length() + " channel" + (channels.length() == 1 ? "" : "s") + " with matching coverage", 12));
            // Choosing a channel dismisses the dialog if there is one, and then plays it.
            CoverageChannels.add(activity, card, channels, spoilerFree, actions::favourite, next -> {
                if (dialog != null) dialog.dismiss();
                actions.play(next);
            });
            LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(0, -2, 1);
            cardParams.setMargins(dp(5), dp(10), dp(5), dp(4));
            matchRow.addView(card, cardParams);
        }
        // With two columns and an odd count, a weighted filler takes the empty slot, so three
        // events lay out as [A, B] and [C, filler] and C stays half width.
        if (matchRow != null && rendered % columns != 0) {
            View filler = new View(activity);
            matchRow.addView(filler, new LinearLayout.LayoutParams(0, 1, 1));
        }
        if (rendered == 0) {
            String message = sportsWindow.equals("live") ? "No live-labelled matches in these schedules. Try Today or browse your channels below." : "No matching coverage yet. Try another sport or time filter.";
            body.addView(text(message, 16));
            // Resets every filter. Clearing the box also fires the watcher, which only schedules
            // one more redraw.
            body.addView(button("Show all coverage", () -> { sportsCategory="all"; sportsWindow="all"; sportsQuery=""; View boxView=body.findViewWithTag("nova-match-search"); if(boxView instanceof EditText)((EditText)boxView).setText(""); drawCoverage(); }));
        }
        if (sportsChannels.length() > 0) {
            body.addView(text("Browse sports channels", 22));
            body.addView(text("Based on channel names. A channel listing does not confirm a particular match.", 12));
            int shown = 0;
            for (int i = 0; i < sportsChannels.length(); i++) {
                JSONObject channel = sportsChannels.optJSONObject(i);
                JSONArray categories = channel.optJSONArray("categories");
                // A channel is shown when "all" is chosen or the sport is among its categories,
                // and when the trimmed query, if any, appears in its title ignoring case.
                boolean category = sportsCategory.equals("all");
                for (int j = 0; categories != null && j < categories.length(); j++) if(sportsCategory.equals(categories.optString(j)))category=true;
                if(!category||(!sportsQuery.trim().isEmpty()&&!channel.optString("title").toLowerCase(java.util.Locale.ROOT).contains(sportsQuery.trim().toLowerCase(java.util.Locale.ROOT))))continue;
                shown+=1;
                body.addView(button((spoilerFree?"Sports channel":channel.optString("title"))+" · "+(channel.optBoolean("scheduleAvailable")?"Source schedule available":"Schedule not supplied"),()->{if(dialog!=null)dialog.dismiss();actions.play(channel);}));
            }
            if (shown == 0) body.addView(text("No channels with this sport in their name checked yet.", 14));
        }
        // Offers the next page only when the last response carried a non-null nextOffset.
        if (!sportsData.isNull("nextOffset") && sportsData.has("nextOffset")) {
            Button more = button("Check more channel schedules", () -> {
                // A non-zero offset makes renderMatches append to the current groups instead of
                // replacing them.
                sportsOffset = sportsData.optInt("nextOffset");
                request("/api/lounge?view=matches&profile=" + NovaApi.encode(profile) + "&offset=" + sportsOffset, this::renderMatches);
            });
            body.addView(more);
        }
        body.addView(text("Coverage and live labels come from your provider’s EPG, not independent verification. No score feed is connected. Upcoming cards open the channel’s current broadcast.", 12));
    }

    /**
     * Opens a series and reads the saved place for this profile and series; on a parse error the
     * fields keep their current values. It then loads page 1, and a scroll listener pages forward.
     */
    void series(JSONObject item) {
        selectedSeries = item;
        // Falls back to providerId when the item has no seriesId.
        seriesId = item.optString("seriesId", item.optString("providerId"));
        shell(item.optString("title", "Series collection"));
        try {
            JSONObject saved = new JSONObject(activity.getSharedPreferences("nova-series-navigation", Activity.MODE_PRIVATE)
                    .getString(seriesPlaceKey(), "{}"));
            season = saved.optString("season");
            restorePage = Math.max(1, Math.min(20, saved.optInt("page", 1)));
            restoreScroll = Math.max(0, saved.optInt("scroll"));
            // Restoring starts only when an episode id was saved.
            restoringEpisode = !(restoreEpisode = saved.optString("episode")).isEmpty();
        } catch (Exception ignored) {}
        loadSeries(true);
        // Load the next page when the user scrolls near the end.
        scroll.getViewTreeObserver().addOnScrollChangedListener(() -> {
            // Asks for the next page once the visible bottom comes within 180 dp of the content's
            // end, unless a request is running or the last page is loaded.
            if (!busy && page < pages && scroll.getScrollY() + scroll.getHeight() > body.getHeight() - dp(180)) { page += 1; loadSeries(false); }
        });
    }

    /**
     * A reset returns to page 1 and clears the drawn list and seen ids, so renderSeries rebuilds
     * the header; otherwise the page is appended.
     */
    void loadSeries(boolean reset) {
        if (reset) { page = 1; seen.clear(); body.removeAllViews(); }
        request("/api/living-room?view=series&profile=" + NovaApi.encode(profile) + "&id=" + seriesId + "&season=" + season + "&page=" + page, data -> renderSeries(data, reset));
    }
    /**
     * Saves season, episode, scroll offset and page, capped at 20, before the dialog closes for
     * play or details; series() reads this back on the next open.
     */
    void rememberSeries(JSONObject item) {
        if (selectedSeries == null || scroll == null) return;
        restoreEpisode = item.optString("listId");
        JSONObject saved = NovaApi.json("season", season, "episode", restoreEpisode,
                "scroll", scroll.getScrollY(), "page", Math.min(20, page));
        activity.getSharedPreferences("nova-series-navigation", Activity.MODE_PRIVATE).edit()
                .putString(seriesPlaceKey(), saved.toString()).apply();
    }
    /**
     * Updates the page count and, on a reset, draws the header with artwork, resume button and
     * season picker, then appends episodes not yet seen and continues any pending restore.
     */
    void renderSeries(JSONObject data, boolean reset) {
        pages = data.optInt("pages", 1);
        if (reset) {
            LinearLayout hero = new LinearLayout(activity);
            JSONObject series = data.optJSONObject("series"); if (series == null) series = selectedSeries;
            // Poster width is a quarter of the screen width, capped at 220 dp, with a 2:3 height;
            // on a 960 dp screen that is 220x330.
            int artWidth = Math.min(220, activity.getResources().getConfiguration().screenWidthDp / 4);
            art(series, hero, artWidth, artWidth * 3 / 2);
            LinearLayout info = col(); info.addView(text(series.optString("title", "Series collection"), 27)); info.addView(text(series.optString("description", "Explore seasons and episodes."), 14));
            JSONObject next = data.optJSONObject("continue");
            // The server's resumeLabel wins; otherwise "Continue" after 5 or more seconds of
            // progress, and "Start" otherwise.
            if (next != null) info.addView(button(data.optString("resumeLabel", ((next.optJSONObject("progress") != null && next.optJSONObject("progress").optDouble("position") >= 5) ? "Continue" : "Start") + " episode · S" + next.optInt("season", 1) + " E" + next.optInt("episodeNumber", 1)), () -> { rememberSeries(next); dialog.dismiss(); actions.play(next); }));
            hero.addView(info, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(hero);
            // Parallel lists: index 0 is "All seasons" with the empty season value, and the others
            // carry the season number as text.
            ArrayList<String> labels = new ArrayList<>(); ArrayList<String> values = new ArrayList<>(); labels.add("All seasons"); values.add("");
            JSONArray seasons = data.optJSONArray("seasons");
            for (int index = 0; seasons != null && index < seasons.length(); index += 1) { labels.add("Season " + seasons.optInt(index)); values.add(String.valueOf(seasons.optInt(index))); }
            HorizontalScrollView seasonScroll = new HorizontalScrollView(activity);
            seasonScroll.setHorizontalScrollBarEnabled(false);
            LinearLayout seasonsRow = new LinearLayout(activity);
            for (int index = 0; index < values.size(); index += 1) { int finalIndex = index; Button button = button(labels.get(index) + (values.get(index).equals(season) ? " ✓" : ""), () -> {
                // Picking the current season does nothing. A different one drops any pending
                // restore and reloads from page 1.
                if (!season.equals(values.get(finalIndex))) {
                    season = values.get(finalIndex);
                    restoreEpisode = "";
                    restoringEpisode = false;
                    restorePage = 1;
                    loadSeries(true);
                }
            }); button.setContentDescription("Series season · " + labels.get(index)); seasonsRow.addView(button); }
            seasonScroll.addView(seasonsRow);
            body.addView(seasonScroll);
            body.addView(button("Retry / refresh episodes", () -> loadSeries(true)));
        }
        JSONArray items = data.optJSONArray("items");
        for (int index = 0; items != null && index < items.length(); index += 1) {
            JSONObject item = items.optJSONObject(index);
            // Skips episodes already drawn; add returns false for a repeated listId.
            if (!seen.add(item.optString("listId"))) continue;
            // The tag lets the restore step find this row by listId.
            LinearLayout row = new LinearLayout(activity); row.setPadding(dp(10), dp(12), dp(10), dp(12)); row.setBackground(NovaStyle.panel(activity, Color.BLACK, 0xff403723, 8)); row.setTag("episode:" + item.optString("listId"));
            art(item, row, 160, 100);
            LinearLayout text = col();
            boolean watched = InterfacePolish.completed(item);
            boolean continuingEpisode = data.optJSONObject("continue") != null && data.optJSONObject("continue").optString("listId").equals(item.optString("listId"));
            text.addView(text((watched ? "✓ WATCHED · " : continuingEpisode ? "UP NEXT · " : "")
                    + "S" + item.optInt("season", 1) + " · E" + item.optInt("episodeNumber", 1)
                    + " · " + item.optString("title"), 17));
            TextView description = text(item.optString("description").isEmpty() ? "Episode description not supplied." : item.optString("description"), 13);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(description);
            JSONObject progress = item.optJSONObject("progress");
            if (progress != null && progress.optDouble("duration") > 0) {
                ProgressBar episodeProgress = new ProgressBar(activity, null, android.R.attr.progressBarStyleHorizontal);
                episodeProgress.setMax(1000);
                // Progress is in thousandths, capped at 1000: position 1200 of 2400 draws 500.
                episodeProgress.setProgress((int) Math.min(1000, progress.optDouble("position") / progress.optDouble("duration") * 1000));
                text.addView(episodeProgress);
            }
            text.addView(text(InterfacePolish.progress(item) + (item.optInt("durationMinutes") > 0 ? " · " + item.optInt("durationMinutes") + " min" : ""),12));
            LinearLayout buttons = new LinearLayout(activity);
            // "Watch again" for completed episodes, "Resume" after 5 or more seconds, and "Play"
            // otherwise.
            String playLabel = watched ? "Watch again"
                    : item.optJSONObject("progress") != null
                    && item.optJSONObject("progress").optDouble("position") >= 5
                    ? "Resume episode" : "Play episode";
            buttons.addView(button(playLabel, () -> { rememberSeries(item); dialog.dismiss(); actions.play(item); }));
            buttons.addView(button("Details", () -> { rememberSeries(item); dialog.dismiss(); actions.details(item); }));
            text.addView(buttons);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(row);
        }
        // seen counts every page drawn since the last reset, so this shows only when nothing at
        // all was supplied.
        if (seen.isEmpty()) body.addView(text("No episodes supplied for this season.", 16));
        // Keep paging until the saved page is reached, then restore focus and scroll position.
        if (restoringEpisode) {
            // For a saved page 3, page 1 asks for 2 and page 2 asks for 3, and only then does the
            // restore run; it also stops at the last page.
            if (page < restorePage && page < pages) { page += 1; loadSeries(false); return; }
            restoringEpisode = false;
            // Posted so the rows are laid out before looking up the episode and scrolling; focus
            // goes to the first focusable view in the saved row.
            scroll.post(() -> {
                View restored = body.findViewWithTag("episode:" + restoreEpisode);
                View focus = restored == null ? null : DialogPolish.first(restored);
                if (focus != null) focus.requestFocus();
                scroll.scrollTo(0, restoreScroll);
            });
        }
    }

    /**
     * Key is the profile plus the series listId, or seriesId when there is no listId or series.
     */
    String seriesPlaceKey() {
        return profile + ":" + (selectedSeries == null ? seriesId : selectedSeries.optString("listId", seriesId));
    }

    /**
     * Closing is idempotent because dismissing the dialog calls back into close(); the second call
     * returns here. Bumping generation makes every callback already posted by request() see a
     * stale number, and closed stops those of art(), so they do nothing. Both executors are shut
     * down for good, so this object cannot load anything after closing.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation += 1;
        // Also drops a debounced search redraw that may still be queued.
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
        images.shutdownNow();
        // Dismisses only when close() was called directly while the dialog is still showing.
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
