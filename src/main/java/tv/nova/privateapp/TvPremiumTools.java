/*
 * Builds the TV tool dialogs for phone-remote pairing, audio offset calibration, a spoiler toggle,
 * catch-up browsing and owner editing of skip ranges, plus a standalone phone sign-in flow.
 * Network calls go through run, which executes them one at a time on a single background thread.
 * It posts results or an error toast back to the main thread unless close has been called or the
 * activity is destroyed. Every dialog is recorded in panels so close can dismiss them all, while
 * panel tracks the latest one opened through show. Player state and stored settings are read and
 * changed only through the Actions callbacks.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvPremiumTools {
    private final Activity activity; private final NovaApi api; private final String profile;
    private final Actions actions; private final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * closed is set only by close and never cleared, so an instance cannot be reused after
     * closing.
     */
    private final Handler main = new Handler(Looper.getMainLooper()); private Dialog panel; private boolean closed;
    /**
     * Grows with every dialog shown and is emptied only by close; remoteDialog scans it
     * newest-first.
     */
    private final ArrayList<Dialog> panels = new ArrayList<>();
    /**
     * Points at the status line of the most recent pairing dialog so remoteStatus(JSONObject) can
     * update it later.
     */
    private TextView remoteStatus;

    /**
     * Host callbacks: position is in milliseconds, offset is the audio adjustment in milliseconds,
     * and paired is called once a pairing dialog is on screen.
     */
    interface Actions {
        long position(); int offset(); void sync(int offset); boolean spoilerFree(); void spoilers(boolean enabled);
        void open(JSONObject item); void savedMarkers(JSONArray markers); void paired();
    }

    TvPremiumTools(Activity a, NovaApi api, String profile, Actions actions) {
        this.activity = a; this.api = api; this.profile = profile; this.actions = actions;
    }

    /**
     * Runs on the worker thread and may block; a thrown exception's message becomes the toast
     * text.
     */
    private interface Request { JSONObject run() throws Exception; }

    private LinearLayout body() {
        LinearLayout l = new LinearLayout(activity); l.setOrientation(LinearLayout.VERTICAL);
        l.setPadding(dp(20), dp(16), dp(20), dp(18)); l.setBackgroundColor(0xFF000000); return l;
    }

    /**
     * D-pad up and down are handled here so focus steps through the vertical list of siblings.
     * Other keys, and key-up events, return false and get default handling.
     */
    private Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label); button.setAllCaps(false); button.setMinHeight(dp(48));
        button.setTextColor(0xFFFFFFFF); NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
        button.setOnKeyListener((v, key, event) -> {
            if (key != KeyEvent.KEYCODE_DPAD_UP && key != KeyEvent.KEYCODE_DPAD_DOWN) return false;
            if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
            return moveFocus(v, key == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1);
        });
        button.setOnClickListener(v -> action.run()); return button;
    }
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Width is the smaller of 780 dp and the screen width, applied after the dialog is shown. The
     * dialog also becomes panel, the one closed by opening a catch-up item.
     */
    private Dialog show(String title, LinearLayout content) {
        ScrollView scroll = new ScrollView(activity); scroll.addView(content);
        Dialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(scroll).setPositiveButton("Close", null).create();
        dialog.show(); dialog.getWindow().setLayout(Math.min(dp(780), activity.getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
        panels.add(dialog); this.panel = dialog; return dialog;
    }
    private TextView text(String value, int size) {
        TextView text = new NovaStyle.AccentText(activity); text.setText(value); text.setTextSize(size);
        text.setTextColor(0xFFE8E1D3); text.setPadding(dp(8), dp(8), dp(8), dp(8)); return text;
    }
    // Moves D-pad focus to the previous or next visible, focusable sibling.
    private boolean moveFocus(View start, int direction) {
        if (!(start.getParent() instanceof ViewGroup)) return false;
        ViewGroup parent = (ViewGroup) start.getParent();
        ArrayList<View> focusable = new ArrayList<>();
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() == View.VISIBLE && child.isFocusable() && child.isEnabled()) focusable.add(child);
        }
        // Returns false when start is not itself in the list or the target falls off either end.
        // For example, in five buttons, pressing down on index 4 gives target 5, so the default
        // focus search takes over.
        int index = focusable.indexOf(start), target = index + direction;
        if (index < 0 || target < 0 || target >= focusable.size()) return false;
        View next = focusable.get(target);
        if (!next.requestFocus()) return false;
        // Asks the enclosing ScrollView to scroll the newly focused view fully into sight.
        next.requestRectangleOnScreen(new Rect(0, 0, next.getWidth(), next.getHeight()), false);
        return true;
    }

    /**
     * A request made after close is dropped without running. The check is repeated on the main
     * thread because close can happen while a call is in flight. A null exception message falls
     * back to a generic failure text.
     */
    private void run(Request request, Consumer<JSONObject> ok) {
        if (closed) return;
        work.execute(() -> {
            try { JSONObject response = request.run(); main.post(() -> { if (!closed && !activity.isDestroyed()) ok.accept(response); }); }
            catch (Exception e) { main.post(() -> { if (!closed && !activity.isDestroyed()) Toast.makeText(activity, e.getMessage() == null ? "NOVA request failed" : e.getMessage(), Toast.LENGTH_LONG).show(); }); }
        });
    }

    void show() {
        LinearLayout l = body(); Dialog[] tools = new Dialog[1];
        l.addView(text("Connect your phone, calibrate sound and browse supported catch-up broadcasts.", 16));
        l.addView(button("Pair phone remote", this::remote));
        l.addView(button("Audio sync · " + actions.offset() + " ms", this::audioSync));
        // The toggle flips the setting, dismisses this tools panel and rebuilds it so the label
        // shows the new state.
        l.addView(button("Sports spoilers: " + (actions.spoilerFree() ? "Hidden" : "Shown"), () -> { actions.spoilers(!actions.spoilerFree()); tools[0].dismiss(); show(); }));
        l.addView(button("Catch-up TV", this::catchup));
        l.addView(text("Skip recap/intro/credits controls appear where the owner has saved exact ranges. Open Options → Episode skip markers during a movie or episode.", 14));
        tools[0] = show("TV & phone tools", l);
    }

    /**
     * Expects a data URI in qr and base64-decodes everything after the first comma as the image.
     * Any failure, such as a missing qr field, adds a fallback hint instead of the code and
     * address lines.
     */
    private void qr(LinearLayout l, JSONObject created) {
        try {
            String uri = created.getString("qr"); byte[] png = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
            ImageView image = new ImageView(activity); image.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length));
            image.setBackgroundColor(0xFFFFFFFF); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(245), dp(245));
            p.gravity = Gravity.CENTER_HORIZONTAL; l.addView(image, p);
            TextView code = text(created.optString("code"), 30); code.setGravity(Gravity.CENTER); l.addView(code);
            l.addView(text(created.optString("url") + "\nCode expires in five minutes.", 14));
        } catch (Exception e) { l.addView(text("Enter the code shown above on your phone.", 14)); }
    }

    void remote() {
        // The pairing code is created for this profile, labelled with the device maker and model.
        // The returned id is kept by the disconnect button's closure.
        run(() -> api.call("/api/phone-remote", NovaApi.json("action", "create", "profileId", profile, "label", "NOVA · " + Build.MANUFACTURER + " " + Build.MODEL)), created -> {
            LinearLayout l = body();
            l.addView(text("Scan with a phone signed in to the same NOVA account. The phone will control this profile on this TV.", 16));
            qr(l, created); l.addView(remoteStatus = text("Waiting for phone approval…", 15));
            Dialog dialog = show("Connect phone remote", l);
            // Added after the dialog is shown, so it sits below the status line. On success it
            // updates the status text and dismisses this dialog.
            l.addView(button("Disconnect phone", () -> run(() -> api.call("/api/phone-remote", NovaApi.json("action", "disconnect", "id", created.optString("id"))), response -> { remoteStatus.setText("Phone disconnected."); dialog.dismiss(); })));
            actions.paired();
        });
    }
    void remoteStatus(JSONObject s) {
        // Inactive takes precedence, so {active:false, paired:true} shows the disconnected text.
        // Nothing happens before a pairing dialog has been opened.
        if (remoteStatus != null) remoteStatus.setText(!s.optBoolean("active") ? "Phone remote disconnected." : s.optBoolean("paired") ? "Phone connected. You can close this window and use the remote." : "Waiting for phone approval…");
    }

    void audioSync() {
        LinearLayout l = body(); TextView value = text("Current adjustment: " + actions.offset() + " ms", 19); l.addView(value);
        l.addView(text("If sound is late, choose Earlier sound. If sound is early, choose Later sound. Calibration follows this NOVA profile.", 15));
        // Steps are 25 ms and clamped to −500..500; at 490, Later gives min(500, 515) = 500. The
        // label rereads actions.offset() after sync, so it shows whatever the host stored.
        l.addView(button("Earlier sound · −25 ms", () -> { actions.sync(Math.max(-500, actions.offset() - 25)); value.setText("Current adjustment: " + actions.offset() + " ms"); }));
        l.addView(button("Reset · 0 ms", () -> { actions.sync(0); value.setText("Current adjustment: 0 ms"); }));
        l.addView(button("Later sound · +25 ms", () -> { actions.sync(Math.min(500, actions.offset() + 25)); value.setText("Current adjustment: " + actions.offset() + " ms"); }));
        show("Audio sync", l);
    }

    void catchup() {
        // Each channel label is its spoiler-filtered title plus its number of archive days, and
        // picking one opens archive. This list dialog is added to panels but does not become
        // panel.
        run(() -> api.call("/api/catchup?profile=" + NovaApi.encode(profile), null), response -> {
            JSONArray channels = response.optJSONArray("channels");
            if (channels == null || channels.length() == 0) { show("Catch-up TV", textBody("This source currently advertises no catch-up channels.")); return; }
            String[] names = new String[channels.length()];
            for (int i = 0; i < names.length; i++) { JSONObject c = channels.optJSONObject(i); names[i] = safeSports(c.optString("title")) + " · " + c.optInt("days") + " days"; }
            AlertDialog d = new AlertDialog.Builder(activity).setTitle("Catch-up channel").setItems(names, (dg, which) -> archive(channels.optJSONObject(which))).setNegativeButton("Cancel", null).show();
            panels.add(d);
        });
    }
    private LinearLayout textBody(String value) { LinearLayout l = body(); l.addView(text(value, 16)); return l; }
    private void archive(JSONObject channel) {
        run(() -> api.call("/api/catchup?profile=" + NovaApi.encode(profile) + "&id=" + NovaApi.encode(channel.optString("id")), null), response -> {
            JSONArray programmes = response.optJSONArray("programmes");
            // An empty list shows the server's notice when one is present, otherwise a default
            // text.
            if (programmes == null || programmes.length() == 0) { show("Catch-up TV", textBody(response.optString("notice", "No archived programmes were supplied."))); return; }
            String[] labels = new String[programmes.length()]; SimpleDateFormat format = new SimpleDateFormat("dd MMM HH:mm", Locale.UK); format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
            // Start values are epoch milliseconds shown in a fixed South African time zone. With
            // spoilers hidden, the programme title is replaced by a neutral label.
            for (int i = 0; i < labels.length; i++) { JSONObject p = programmes.optJSONObject(i); labels[i] = format.format(new Date(p.optLong("start"))) + " SAST · " + (actions.spoilerFree() ? "Programme details hidden" : p.optString("title")); }
            // Choosing a programme asks the server for a playable item for that channel and start
            // time. On success it dismisses the latest panel and hands the returned item to the
            // host.
            AlertDialog d = new AlertDialog.Builder(activity).setTitle(safeSports(channel.optString("title")) + " · South African time").setItems(labels, (dg, which) -> run(() -> api.call("/api/catchup", NovaApi.json("profileId", profile, "channelId", channel.optString("id"), "start", programmes.optJSONObject(which).optLong("start"))), item -> { if (panel != null) panel.dismiss(); actions.open(item.optJSONObject("item")); })).setNegativeButton("Cancel", null).show(); panels.add(d);
        });
    }
    /**
     * Applies only while spoilers are hidden. A title is hidden, case-insensitively, if it
     * contains a score of one to three digits on each side of a dash or colon, or a word such as
     * win, beats, result or full time. For example, "Final: 2-1" is hidden while "Derby preview"
     * is kept.
     */
    String safeSports(String title) { return actions.spoilerFree() && title.matches("(?is).*(\\b\\d{1,3}\\s*[-:]\\s*\\d{1,3}\\b|\\b(highlights?|wins?|won|beats?|defeats?|results?|full[ -]?time)\\b).*") ? "Match details hidden · spoiler-free" : title; }

    /**
     * Only list ids of the form provider, a 36-character hex-and-dash id, movies or episode, then
     * a number, can carry markers. Anything else gets a toast and no request.
     */
    void markers(JSONObject item, long position, long duration) {
        String titleId = item.optString("listId");
        if (!titleId.matches("provider:[a-f0-9-]{36}:(movies|episode):[0-9]+")) { Toast.makeText(activity, "Skip markers are available for movies and episodes.", Toast.LENGTH_LONG).show(); return; }
        run(() -> api.call("/api/chapters?profile=" + NovaApi.encode(profile) + "&titleId=" + NovaApi.encode(titleId), null), response -> {
            JSONArray markers = response.optJSONArray("markers");
            // Viewers who cannot edit see only the saved markers as raw JSON text, or a hint when
            // there are none.
            if (!response.optBoolean("canEdit")) { show("Episode skip markers", textBody(markers != null && markers.length() != 0 ? markers.toString() : "No skip ranges were added for this episode. The owner can add exact times.")); return; }
            LinearLayout l = body(); l.addView(text("Enter exact start/end times in seconds. Leave both blank to remove a range. These ranges are shared with viewers.", 15));
            // fields[i][0] is the start and fields[i][1] the end for kinds[i].
            String[] kinds = { "recap", "intro", "credits" }; EditText[][] fields = new EditText[3][2];
            for (int i = 0; i < kinds.length; i++) {
                l.addView(text(kinds[i], 20)); JSONObject saved = null;
                // When several saved markers share a kind, the last one in the array fills the
                // fields.
                if (markers != null) for (int s = 0; s < markers.length(); s++) if (markers.optJSONObject(s).optString("kind").equals(kinds[i])) saved = markers.optJSONObject(s);
                for (int e = 0; e < 2; e++) {
                    EditText f = new EditText(activity); f.setHint(e == 0 ? "Start seconds" : "End seconds"); f.setInputType(android.text.InputType.TYPE_CLASS_NUMBER | android.text.InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    f.setSingleLine(); f.setTextColor(0xFFFFFFFF); f.setHintTextColor(0xFFAAAAAA);
                    if (saved != null) f.setText(String.valueOf(saved.optDouble(e == 0 ? "start" : "end")));
                    // Each field gets its own button that writes the playback position in seconds;
                    // 83500 ms becomes 83.5.
                    fields[i][e] = f; l.addView(f); l.addView(button("Use current playback time", () -> f.setText(String.valueOf(actions.position() / 1000.0))));
                }
            }
            Dialog d = show("Owner · skip markers", l);
            l.addView(button("Save markers", () -> {
                JSONArray out = new JSONArray();
                // A pair with both fields blank is skipped, which removes that range. A
                // half-filled pair or non-numeric text stops the save with a toast, and nothing is
                // sent.
                try { for (int i = 0; i < 3; i++) { String start = fields[i][0].getText().toString(), end = fields[i][1].getText().toString(); if (start.isEmpty() && end.isEmpty()) continue; if (start.isEmpty() || end.isEmpty()) throw new Exception("Enter both times for " + kinds[i]); out.put(NovaApi.json("kind", kinds[i], "start", Double.parseDouble(start), "end", Double.parseDouble(end))); } }
                catch (Exception e) { Toast.makeText(activity, e.getMessage(), Toast.LENGTH_LONG).show(); return; }
                // On success, the markers the server returns go to the host and the editor closes.
                run(() -> api.call("/api/chapters", NovaApi.json("profileId", profile, "titleId", titleId, "markers", out)), saved -> { actions.savedMarkers(saved.optJSONArray("markers")); d.dismiss(); Toast.makeText(activity, "Skip markers saved.", Toast.LENGTH_LONG).show(); });
            }));
        });
    }
    /**
     * Afterwards run ignores new requests, queued main-thread posts are removed and the worker
     * accepts no more tasks. A call already running finishes, but its result is discarded by the
     * closed check.
     */
    void close() { closed = true; for (Dialog dialog : panels) if (dialog.isShowing()) dialog.dismiss(); panels.clear(); main.removeCallbacksAndMessages(null); work.shutdown(); }
    /**
     * Uses its own thread and handler, independent of any instance. It creates a link code, shows
     * it with a QR image, then polls 1.5 s later and every 2 s after that until the server reports
     * signedIn. Then it accepts the login, dismisses the dialog and runs signedIn.
     */
    static void phoneSignIn(Activity activity, NovaApi api, Runnable signedIn) {
        ExecutorService network = Executors.newSingleThreadExecutor(); Handler main = new Handler(Looper.getMainLooper());
        LinearLayout content = new LinearLayout(activity); content.setOrientation(LinearLayout.VERTICAL); content.setPadding(36, 20, 36, 20);
        TextView status = new NovaStyle.AccentText(activity); status.setText("Preparing your TV code…"); status.setTextColor(0xFFFFFFFF); content.addView(status);
        Dialog dialog = new AlertDialog.Builder(activity).setTitle("Sign in with your phone").setView(content).setNegativeButton("Cancel", null).create();
        // Holds the created link while it is outstanding. It is cleared on successful sign-in so a
        // later dismissal sends no cancel.
        final JSONObject[] active = new JSONObject[1];
        dialog.setOnDismissListener(d -> {
            // Every way of closing the dialog ends here: it discards a pending login, removes
            // scheduled polls and cancels any outstanding code on the server.
            api.discardPhoneLogin(); main.removeCallbacksAndMessages(null);
            // The cancel is queued before shutdown, and shutdown still lets queued tasks run, so
            // the cancel is sent.
            JSONObject pending = active[0]; if (pending != null && !network.isShutdown()) network.execute(() -> { try { api.call("/api/tv-link", NovaApi.json("action", "cancel", "id", pending.optString("id"), "pollSecret", pending.optString("pollSecret"))); } catch (Exception ignored) { } });
            network.shutdown();
        }); dialog.show(); dialog.getWindow().setLayout(Math.min((int)(660 * activity.getResources().getDisplayMetrics().density), activity.getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
        network.execute(() -> {
            try {
                JSONObject created = api.call("/api/tv-link", NovaApi.json("action", "create", "label", "NOVA · " + Build.MANUFACTURER + " " + Build.MODEL));
                main.post(() -> {
                    // A code created after the dialog has closed is ignored and never stored as
                    // active.
                    if (!dialog.isShowing()) return; active[0] = created;
                    status.setText("Scan with your phone, sign in to NOVA, then approve this TV.\nCode: " + created.optString("code") + "\n" + created.optString("url") + "\nExpires in five minutes."); try { String uri = created.optString("qr"); byte[] png = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT); ImageView qr = new ImageView(activity); qr.setImageBitmap(BitmapFactory.decodeByteArray(png, 0, png.length)); int size = (int)(230 * activity.getResources().getDisplayMetrics().density); LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(size, size); p.gravity = Gravity.CENTER_HORIZONTAL; content.addView(qr, p); } catch (Exception ignored) { }
                    // Poll until the phone approves this TV or the dialog is closed.
                    main.postDelayed(new Runnable() { @Override public void run() {
                        // Stops the poll loop once the dialog has gone or the thread was shut down
                        // by the dismiss listener.
                        if (!dialog.isShowing() || network.isShutdown()) return;
                        network.execute(() -> {
                            try {
                                // A failed poll only shows the error and schedules no further
                                // poll, so polling stops there.
                                JSONObject link = api.call("/api/tv-link", NovaApi.json("action", "poll", "id", created.optString("id"), "pollSecret", created.optString("pollSecret")));
                                main.post(() -> {
                                    // A reply that arrives after dismissal discards the pending
                                    // login again instead of accepting it.
                                    if (!dialog.isShowing()) { api.discardPhoneLogin(); return; }
                                    if (link.optBoolean("signedIn")) { try { api.acceptPhoneLogin(); active[0] = null; dialog.dismiss(); signedIn.run(); } catch (Exception e) { status.setText(e.getMessage()); } }
                                    else main.postDelayed(this, 2000);
                                });
                            } catch (Exception e) { main.post(() -> { if (dialog.isShowing()) status.setText(e.getMessage()); }); }
                        });
                    }}, 1500);
                });
            } catch (Exception e) { main.post(() -> status.setText(e.getMessage())); }
        });
    }

    /**
     * Returns the newest dialog in panels that is still showing, of any kind, or null.
     */
    Dialog remoteDialog() { for (int i = panels.size() - 1; i >= 0; i--) if (panels.get(i).isShowing()) return panels.get(i); return null; }
}
