/*
 * Builds a full-screen lounge dialog whose tab buttons rebuild one scrollable body, and lets
 * owners open an extra playback-health tab. Each tab fetches JSON through request on a single
 * background thread. Results are posted back to the main thread only while the lounge is open and
 * the tab generation is unchanged, so replies for a tab the user has left are dropped. The Search
 * tab pages results in as the user scrolls, using appendSearch and the search page counters. show
 * must run before any tab, because tab and request use the dialog, body and status views it
 * creates, and after close the executor accepts no more work.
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
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Full-screen lounge dialog with personal viewing utilities: queue, search, matches,
 * listening, household, charts and (for owners) playback health.
 */
final class PremiumLoungeTools {
    /**
     * Callbacks the lounge hands control to once the user leaves the dialog. preferences() reads
     * the stored settings, and preferences(patch) writes a single-key patch such as
     * {"screensaverMinutes": 2}.
     */
    interface Actions {
        /**
         * fromQueue is true only from the "Play queue" button, which passes the first queue item.
         */
        void play(JSONObject item, boolean fromQueue);

        void household();

        void intro();

        void idle();

        /**
         * Read each time the Listening tab is built; the code falls back to 5 for
         * screensaverMinutes and false for reducedMotion when a key is absent.
         */
        JSONObject preferences();

        void preferences(JSONObject patch);
    }

    private final Activity activity;
    private final NovaApi api;
    private final Actions actions;
    /**
     * Worker results and errors reach the views only through posts to this main-thread handler.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * With a single thread, requests run one at a time in the order they are submitted.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Non-null only while the Search tab is shown; the scroll listener calls it to fetch the next
     * page, and tab() clears it.
     */
    private Runnable appendSearch;
    /**
     * Stops the scroll listener and the search button from starting a second page load while one
     * is pending; it is cleared by the reply, or by the error path when that reply is still
     * current.
     */
    private boolean searchLoading;
    /**
     * Last loaded search page and the total page count reported by the server, both 1-based;
     * appending stops once searchPage reaches searchPages.
     */
    private int searchPage = 1;
    private int searchPages = 1;
    /**
     * Insertion order keeps the tab buttons in the order they were created, so tab() restyles them
     * in that order.
     */
    private final Map<String, Button> tabsByName = new LinkedHashMap<>();
    private Dialog dialog;
    private LinearLayout body;
    private TextView status;
    private final String profile;
    private final boolean owner;
    /**
     * Incremented on each tab switch, each new search and on close; request compares it with the
     * value it captured, to discard stale replies.
     */
    private int generation;
    private boolean closed;

    PremiumLoungeTools(Activity activity, NovaApi api, String profile, boolean owner, Actions actions) {
        this.activity = activity;
        this.api = api;
        this.profile = profile;
        this.owner = owner;
        this.actions = actions;
    }

    /**
     * Converts dp to pixels and rounds; at density 2.0, dp(650) is 1300 px.
     */
    private int dp(int value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }

    private LinearLayout col() {
        LinearLayout view = new LinearLayout(activity);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private TextView text(String value) {
        TextView view = NovaStyle.text(activity, value, 15, NovaStyle.LIGHT, false);
        view.setPadding(dp(10), dp(10), dp(10), dp(10));
        return view;
    }

    /**
     * Single-line input capped at 120 characters, whose border turns gold while focused.
     */
    private EditText field(String hint) {
        EditText edit = new EditText(activity);
        edit.setHint(hint);
        edit.setTextColor(Color.WHITE);
        edit.setHintTextColor(NovaStyle.MUTED);
        edit.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF665536, 5));
        edit.setPadding(dp(14), dp(12), dp(14), dp(12));
        edit.setOnFocusChangeListener((view, focused) -> view.setBackground(NovaStyle.panel(activity, 0xFF000000, focused ? NovaStyle.GOLD : 0xFF665536, 5)));
        edit.setSingleLine();
        edit.setContentDescription(hint);
        edit.setFilters(new InputFilter[] {new InputFilter.LengthFilter(120)});
        return edit;
    }

    private Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, false, NovaStyle.reduced(activity));
        button.setOnClickListener(view -> action.run());
        return button;
    }

    void show() {
        LinearLayout root = col();
        root.setPadding(dp(20), dp(12), dp(20), dp(15));
        root.setBackgroundColor(0xFF000000);
        root.addView(NovaStyle.text(activity, "NOVA · YOUR EVENING", 10, NovaStyle.GOLD, true));
        TextView title = NovaStyle.text(activity, "Settle in.", 32, NovaStyle.LIGHT, false);
        NovaStyle.display(title);
        root.addView(title);
        LinearLayout tabs = new LinearLayout(activity);
        // The Health tab exists only for owners.
        String[] names = owner
                ? new String[] {"Queue", "Search", "Matches", "Listening", "Household", "Charts", "Health"}
                : new String[] {"Queue", "Search", "Matches", "Listening", "Household", "Charts"};
        for (String name : names) {
            Button button = button(name, () -> tab(name));
            tabsByName.put(name, button);
            tabs.addView(button);
        }
        HorizontalScrollView tabScroll = new HorizontalScrollView(activity);
        tabScroll.addView(tabs);
        root.addView(tabScroll);
        status = text("");
        status.setTextColor(NovaStyle.MUTED);
        root.addView(status);
        ScrollView scroll = new ScrollView(activity);
        body = col();
        scroll.addView(body);
        // Loads the next search page when scrolled close to the bottom.
        scroll.setOnScrollChangeListener((view, x, y, oldX, oldY) -> {
            // Loads more when the visible bottom comes within 650 dp of the content end. For
            // example, at density 1 with y 1000, a viewport height of 800 and a body height of
            // 2400, 1800 > 1750 triggers the next page.
            if (appendSearch != null && !searchLoading && searchPage < searchPages
                    && y + scroll.getHeight() > body.getHeight() - dp(650)) appendSearch.run();
        });
        // Height 0 with weight 1 lets the scroll area take all the space left between the status
        // line and the close button.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        root.addView(button("Close Lounge", () -> dialog.dismiss()));

        dialog = new Dialog(activity);
        dialog.setContentView(root);
        // Every dismissal, whether by the close button, the back key or a tab that leaves the
        // lounge, runs close().
        dialog.setOnDismissListener(unused -> close());
        // The key is consumed only when a Button has focus and NovaStyle.confirm accepts the
        // event; otherwise the dialog handles it normally.
        dialog.setOnKeyListener((unused, keyCode, event) -> {
            View focused = dialog.getCurrentFocus();
            return focused instanceof Button && NovaStyle.confirm(focused, keyCode, event);
        });
        dialog.show();
        DialogPolish.apply(dialog, root, activity.getCurrentFocus());
        // Set after show(); -1 is MATCH_PARENT in both directions, which makes the window
        // full-screen.
        dialog.getWindow().setLayout(-1, -1);
        tab("Queue");
    }

    /**
     * Marks the chosen tab as selected, resets all search paging state and bumps the generation,
     * so a reply still pending for the previous tab is dropped before the body is rebuilt.
     */
    private void tab(String name) {
        for (Map.Entry<String, Button> tabEntry : tabsByName.entrySet()) {
            Button tabButton = tabEntry.getValue();
            boolean selected = tabEntry.getKey().equals(name);
            tabButton.setSelected(selected);
            NovaStyle.button(tabButton, selected, NovaStyle.reduced(activity));
        }
        appendSearch = null;
        searchLoading = false;
        searchPage = 1;
        searchPages = 1;
        generation++;
        body.removeAllViews();
        status.setText("");
        // Dismissing first runs close(), so the lounge is torn down before the household callback
        // takes over.
        if (name.equals("Household")) {
            dialog.dismiss();
            actions.household();
            return;
        }
        if (name.equals("Queue")) {
            body.addView(text("Movies and episodes in your order. Add from title details. Leaving playback stops the queue."));
            request("/api/lounge?profile=" + NovaApi.encode(profile), null, result -> {
                JSONArray items = result.optJSONArray("items");
                // A missing array and an empty array both show the empty-queue message.
                if (items == null || items.length() == 0) {
                    body.addView(text("Your evening queue is empty."));
                    return;
                }
                // Starts playback from the first item in queue mode; the per-item buttons below
                // play a single item with fromQueue false.
                body.addView(button("Play queue", () -> {
                    dialog.dismiss();
                    actions.play(items.optJSONObject(0), true);
                }));
                for (int i = 0; i < items.length(); i++) {
                    JSONObject item = items.optJSONObject(i);
                    body.addView(text((i + 1) + ". " + item.optString("title")));
                    LinearLayout row = new LinearLayout(activity);
                    row.addView(button("Play item", () -> {
                        dialog.dismiss();
                        actions.play(item, false);
                    }));
                    // Each move or removal goes through sendQueue, which reloads this tab once the
                    // server replies.
                    row.addView(button("Up", () -> sendQueue("up", item)));
                    row.addView(button("Down", () -> sendQueue("down", item)));
                    row.addView(button("Remove", () -> sendQueue("remove", item)));
                    body.addView(row);
                }
            });
        } else if (name.equals("Search")) {
            EditText search = field("Title, actor, director or keyword");
            body.addView(search);
            Spinner kind = new Spinner(activity);
            Spinner mood = new Spinner(activity);
            Spinner language = new Spinner(activity);
            for (Spinner spinner : new Spinner[] {kind, mood, language}) {
                spinner.setFocusable(true);
                spinner.setFocusableInTouchMode(true);
            }
            kind.setAdapter(new ArrayAdapter<>(activity, R.layout.nova_spinner_dropdown_item, new String[] {"All content", "Movies", "Series", "Live TV"}));
            mood.setAdapter(new ArrayAdapter<>(activity, R.layout.nova_spinner_dropdown_item,
                    new String[] {"Any mood", "Something light", "On the edge", "Learn something", "Comfort watching"}));
            language.setAdapter(new ArrayAdapter<>(activity, R.layout.nova_spinner_dropdown_item,
                    new String[] {"All languages", "English", "Afrikaans", "French", "Arabic", "Hindi"}));
            kind.setContentDescription("Search content type");
            mood.setContentDescription("Search mood");
            language.setContentDescription("Search language");
            body.addView(kind);
            body.addView(mood);
            body.addView(language);
            LinearLayout results = col();
            // A one-element array lets runSearch read a path that the Search button replaces
            // later. It stays empty until the first press, but searchPages is 1 by then, so the
            // scroll listener cannot fetch a page before a search.
            String[] pathRef = {""};
            // With append true it requests searchPage + 1 and keeps existing rows; otherwise it
            // requests page 1 and replaces them. For example, after page 2 of 5 an append asks for
            // page=3.
            Consumer<Boolean> runSearch = append -> {
                if (searchLoading) return;
                searchLoading = true;
                int nextPage = append ? searchPage + 1 : 1;
                request(pathRef[0] + "&page=" + nextPage, null, result -> {
                    searchLoading = false;
                    if (!append) results.removeAllViews();
                    // The page number reported by the server wins; the requested page is used only
                    // when the reply omits it.
                    searchPage = result.optInt("page", nextPage);
                    searchPages = result.optInt("pages", 1);
                    JSONArray items = result.optJSONArray("items");
                    for (int i = 0; items != null && i < items.length(); i++) {
                        JSONObject item = items.optJSONObject(i);
                        results.addView(button(item.optString("title") + " · " + item.optString("year"), () -> {
                            dialog.dismiss();
                            actions.play(item, false);
                        }));
                    }
                    // An empty page sets searchPages to searchPage, which ends further appends
                    // from scrolling.
                    if (items == null || items.length() == 0) {
                        searchPages = searchPage;
                        if (!append) results.addView(text("No matching available titles. Credits and mood depend on supplied metadata."));
                    }
                });
            };
            appendSearch = () -> runSearch.accept(true);
            body.addView(button("Search library", () -> {
                // Bumping the generation drops any pending reply from an earlier search. Clearing
                // searchLoading keeps that reply from blocking this new search.
                generation++;
                searchLoading = false;
                // Index-aligned with the spinner entries. For example, position 1 in the mood
                // spinner ("Something light") sends mood=light, and an empty value stands for the
                // "any" choice.
                String[] kinds = {"all", "movies", "series", "live"};
                String[] moods = {"", "light", "edge", "learn", "comfort"};
                String[] languages = {"", "en", "af", "fr", "ar", "hi"};
                pathRef[0] = "/api/discover?profile=" + NovaApi.encode(profile)
                        + "&kind=" + kinds[kind.getSelectedItemPosition()]
                        + "&mood=" + moods[mood.getSelectedItemPosition()]
                        + "&language=" + languages[language.getSelectedItemPosition()]
                        + "&search=" + NovaApi.encode(search.getText().toString());
                runSearch.accept(false);
            }));
            body.addView(results);
        } else if (name.equals("Matches")) {
            EditText team = field("Team or competition");
            body.addView(team);
            LinearLayout results = col();
            body.addView(button("Find matches", () -> request("/api/lounge?view=matches&profile=" + NovaApi.encode(profile)
                    + "&team=" + NovaApi.encode(team.getText().toString()), null, result -> {
                results.removeAllViews();
                results.addView(text(result.optString("notice")));
                JSONArray events = result.optJSONArray("events");
                // Start times are epoch milliseconds, formatted in the Africa/Johannesburg zone to
                // match the " SAST" suffix.
                SimpleDateFormat time = new SimpleDateFormat("dd MMM HH:mm", Locale.ROOT);
                time.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
                for (int i = 0; events != null && i < events.length(); i++) {
                    JSONObject event = events.optJSONObject(i);
                    JSONObject channel = event.optJSONObject("channel");
                    results.addView(text(event.optString("status") + " · " + time.format(new Date(event.optLong("start")))
                            + " SAST\n" + event.optString("title") + "\n" + channel.optString("title")));
                    // The label reads "Watch live" only when the event is both on air and live;
                    // either way the channel object is played.
                    results.addView(button(event.optBoolean("onAir") && event.optBoolean("live") ? "Watch live" : "Watch channel", () -> {
                        dialog.dismiss();
                        actions.play(channel, false);
                    }));
                    // Reminders are offered only for events not yet on air, and the channel's
                    // listId is sent as titleId along with the event's start and end.
                    if (!event.optBoolean("onAir")) results.addView(button("Remind me", () -> request("/api/viewing", NovaApi.json(
                            "profileId", profile, "action", "remind", "titleId", channel.optString("listId"),
                            "channel", channel.optString("title"), "title", event.optString("title"),
                            "start", event.optLong("start"), "end", event.optLong("end")),
                            done -> status.setText("Reminder saved. It appears while NOVA is open."))));
                }
                if (events == null || events.length() == 0) results.addView(text("No matching non-replay listings supplied."));
            })));
            body.addView(results);
            body.addView(text("Your existing favourite teams are used when the search field is empty. Change them under Personalise home."));
        } else if (name.equals("Listening")) {
            body.addView(text("Listening mode · supported NOVA playback"));
            String[] modes = {"normal", "dialogue", "night"};
            for (String mode : modes) {
                body.addView(button(mode.equals("normal") ? "Normal audio" : mode.equals("dialogue") ? "Dialogue boost" : "Night listening", () -> {
                    actions.preferences(NovaApi.json("audioMode", mode));
                    status.setText("Listening mode saved.");
                }));
            }
            body.addView(text("Screensaver · only when browsing"));
            ArrayList<Button> screenSaverButtons = new ArrayList<>();
            // Screensaver timeouts in minutes, where 0 means off. The tick marks the stored value,
            // which counts as 5 when unset.
            int[] values = {0, 2, 5, 10};
            for (int minutes : values) {
                String labelBase = minutes == 0 ? "Screensaver off" : minutes + " minutes idle";
                Button button = button((actions.preferences()
                        .optInt("screensaverMinutes", 5) == minutes ? "✓ " : "") + labelBase, () -> {
                    actions.preferences(NovaApi.json("screensaverMinutes", minutes));
                    // The buttons were added in the same order as values, so index i pairs each
                    // button with values[i] when the tick is moved to the new choice.
                    for (int i = 0; i < screenSaverButtons.size(); i++) {
                        int value = values[i];
                        screenSaverButtons.get(i).setText((value == minutes ? "✓ " : "")
                                + (value == 0 ? "Screensaver off" : value + " minutes idle"));
                    }
                    status.setText(minutes == 0
                            ? "Screensaver is OFF"
                            : "✓ Screensaver set to " + minutes + " minutes. No extra confirmation needed.");
                });
                screenSaverButtons.add(button);
                body.addView(button);
            }
            body.addView(text("Press OK to apply a timeout. Choose Preview screensaver to open it now."));
            body.addView(button("Preview screensaver", () -> {
                dialog.dismiss();
                actions.idle();
            }));
            body.addView(button("Preview NOVA intro", () -> {
                dialog.dismiss();
                actions.intro();
            }));
            // The on/off state is read once, while the tab is built, so it changes only when the
            // tab is rebuilt after "Enable NOVA animations".
            body.addView(text("App 4.70 · NOVA animations "
                    + (actions.preferences().optBoolean("reducedMotion", false) ? "off" : "on")));
            body.addView(button("Enable NOVA animations", () -> {
                actions.preferences(NovaApi.json("reducedMotion", false));
                status.setText("NOVA animations enabled. Select Preview NOVA intro.");
            }));
        } else if (name.equals("Charts")) {
            body.addView(text("Netflix updates from its official weekly English-language feed in the cloud. Your Mac is not needed. Other services keep dated snapshots."));
            request("/api/lounge?view=charts&profile=" + NovaApi.encode(profile), null, result -> {
                JSONObject netflix = result.optJSONObject("netflix");
                body.addView(text(netflix == null ? "First Netflix update pending." : "Netflix week ending " + netflix.optString("asOf")));
            });
            // The chart refresh action is offered only to owners; a reply without ok reports that
            // the previous chart was kept.
            if (owner) body.addView(button("Check Netflix now", () -> request("/api/lounge", NovaApi.json("profileId", profile, "action", "refresh-charts"),
                    result -> status.setText(result.optBoolean("ok") ? "Netflix chart refreshed." : "Previous chart retained; refresh skipped or unavailable."))));
        } else if (name.equals("Health") && owner) {
            request("/api/playback-health", null, result -> {
                JSONObject summary = result.optJSONObject("summary");
                body.addView(text("Last 24 hours · latest 200 sessions\n" + summary.optInt("sessions") + " sessions · "
                        + summary.optInt("errors") + " errors"));
                JSONArray channels = result.optJSONArray("channels");
                for (int i = 0; channels != null && i < channels.length(); i++) {
                    JSONObject channel = channels.optJSONObject(i);
                    body.addView(text(channel.optString("title") + "\n" + channel.optInt("errors") + " errors · "
                            + channel.optInt("bufferCount") + " stalls · " + (channel.optLong("bufferMs") / 1000) + "s buffering"));
                }
            });
        }
    }

    /**
     * After the server replies, the Queue tab is rebuilt, which bumps the generation and fetches
     * the queue again.
     */
    private void sendQueue(String action, JSONObject item) {
        request("/api/lounge", NovaApi.json("profileId", profile, "action", action, "titleId", item.optString("listId")), result -> tab("Queue"));
    }

    /**
     * Captures the generation and shows "Loading…", then runs the API call on the worker thread. A
     * success is delivered only if the lounge is still open and no tab switch or new search has
     * happened since. On failure, a NovaApi.Failure shows its own message; any other exception
     * shows a generic retry text.
     */
    private void request(String path, JSONObject body, Consumer<JSONObject> consumer) {
        int expected = generation;
        status.setText("Loading…");
        work.execute(() -> {
            try {
                JSONObject result = api.call(path, body);
                ui.post(() -> { if (!closed && expected == generation) { status.setText(""); consumer.accept(result); } });
            } catch (Exception error) {
                ui.post(() -> {
                    // Only a current request may reset searchLoading, so a stale failure cannot
                    // unblock a newer search.
                    if (!closed && expected == generation) searchLoading = false;
                    status.setText(error instanceof NovaApi.Failure ? error.getMessage() : "Could not load. Please retry.");
                });
            }
        });
    }

    boolean showing() { return dialog != null && dialog.isShowing(); }

    /**
     * Can run more than once, but acts only the first time. The dismiss below calls close() again
     * through the dismiss listener, which returns early because closed is already set. Clearing
     * the handler drops queued UI posts, and shutdownNow interrupts the worker.
     */
    void close() {
        if (closed) return;
        closed = true; generation++; ui.removeCallbacksAndMessages(null); work.shutdownNow();
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Returns the dialog only while it is showing, otherwise null.
     */
    Dialog remoteDialog() { return dialog != null && dialog.isShowing() ? dialog : null; }
}
