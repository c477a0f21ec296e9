package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's one Activity. It owns the NOVA client, the signed-in state and the chosen profile's
 * settings, and shows each screen in one full-window frame, built in code with NovaStyle.
 */
public final class MainActivity extends Activity {
    NovaApi api;
    FrameLayout root;
    /** The chosen profile and its local settings (uiScale, density, strongFocus, ...). */
    String profileId = "";
    JSONObject settings = new JSONObject();
    /** The account behind the session, from /api/state; empty while signed out. */
    String account = "";
    /** The last /api/state answer: the account, its membership and its profiles. */
    JSONObject state = new JSONObject();
    /** A link or search that waits until a profile is chosen. */
    Intent pending;
    boolean playing;
    final ExecutorService work = Executors.newCachedThreadPool();
    RemoteHints hints;
    RemoteWalkthrough walkthrough;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new NovaApi(this);
        hints = new RemoteHints(this);
        profileId = prefs().getString("profile", "");
        settings = settings(profileId);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        take(getIntent());
        loadState();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        take(intent);
    }

    void take(Intent intent) {
        if (Intent.ACTION_VIEW.equals(intent.getAction()) || Intent.ACTION_SEARCH.equals(intent.getAction())) pending = intent;
    }

    @Override protected void onPause() {
        if (walkthrough != null) walkthrough.pause();
        hints.close();
        super.onPause();
    }

    @Override protected void onDestroy() {
        show(new View(this));
        work.shutdownNow();
        super.onDestroy();
    }

    /** Replaces the whole window's content with one screen, closing the one it replaces. */
    void show(View screen) {
        View old = root.getChildAt(0);
        if (old instanceof AutoCloseable) try { ((AutoCloseable) old).close(); } catch (Exception ignored) {}
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Runs a NOVA call off the main thread and hands its answer, or its error text, back to it. */
    void call(String path, JSONObject body, Consumer<JSONObject> done, Consumer<String> failed) {
        work.execute(() -> {
            try {
                JSONObject answer = api.call(path, body);
                runOnUiThread(() -> { if (!isDestroyed()) done.accept(answer); });
            } catch (Exception e) {
                runOnUiThread(() -> { if (!isDestroyed()) failed.accept(e.getMessage()); });
            }
        });
    }

    /** The splash shows while the signed-in state loads; then the profile choice or the public library. */
    void loadState() {
        show(new BrandLoadingView(this, reducedMotionEnabled()));
        call("/api/state?profile=" + NovaApi.encode(profileId), null, answer -> {
            state = answer;
            JSONObject owner = answer.optJSONObject("account");
            account = owner == null ? "" : owner.optString("username");
            if (answer.optBoolean("signedIn")) chooseProfile(); else signedOut();
        }, message -> problem(message, this::loadState));
    }

    void problem(String message, Runnable retry) {
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, message, 18, 0xfff4f5f7, false));
        Button again = button("Retry", retry, true);
        box.addView(again);
        show(box);
        again.requestFocus();
    }

    void signedOut() {
        PublicLibraryScreen screen = new PublicLibraryScreen(this, api, this::join,
                () -> TvPremiumTools.phoneSignIn(this, api, this::loadState), this::passwordSignIn);
        show(screen);
        call("/api/public-library?kind=all&page=1", null, page -> screen.titles(page.optJSONArray("items") == null
                ? new JSONArray() : page.optJSONArray("items")), screen::failed);
    }

    void join() {
        NativeSignup[] signup = new NativeSignup[1];
        signup[0] = new NativeSignup(this, televisionMode(), api::call, status -> { signup[0].close(); loadState(); });
        signup[0].show();
    }

    /** Username and password, or the owner's password alone; the server's message shows on failure. */
    void passwordSignIn() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, "Sign in to NOVA", 22, 0xfff4f5f7, true));
        EditText username = field("Username", false), password = field("Password", true);
        box.addView(username);
        box.addView(password);
        TextView message = NovaStyle.text(this, "", 13, 0xffe0a0a0, false);
        box.addView(message);
        box.addView(button("Sign in", () -> signIn(dialog, message, "/api/private-login", NovaApi.json(
                "username", username.getText().toString().trim(), "password", password.getText().toString())), true));
        box.addView(button("Sign in as the owner", () -> signIn(dialog, message, "/api/owner-password",
                NovaApi.json("password", password.getText().toString())), false));
        dialog.setContentView(box);
        dialog.show();
        DialogPolish.apply(dialog, box, getCurrentFocus());
        username.requestFocus();
    }

    void signIn(Dialog dialog, TextView message, String path, JSONObject body) {
        message.setText("Signing in…");
        call(path, body, answer -> { dialog.dismiss(); loadState(); }, message::setText);
    }

    void chooseProfile() {
        show(new ProfilePicker(this, state.optJSONArray("profiles"), profileId, reducedMotionEnabled(),
                this::enterProfile, this::accountMenu));
    }

    void enterProfile(String id) {
        profileId = id;
        prefs().edit().putString("profile", id).apply();
        settings = settings(id);
        NovaDreamService.selectProfile(this, api.cookie, id, true, reducedMotionEnabled());
        SearchSuggestions.selectProfile(this, id, true);
        new WatchNextRows(this).selectProfile(id);
        home();
        String seen = RemoteWalkthrough.key(id, BuildConfig.VERSION_NAME);
        if (prefs().getBoolean(seen, false)) {
            hints.once(id, "back", "Back takes one step · press it on Home for profiles and settings");
            return;
        }
        walkthrough = new RemoteWalkthrough(this, () -> prefs().edit().putBoolean(seen, true).apply());
        walkthrough.show();
    }

    void home() {
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, "Welcome, " + profileName(), 26, 0xfff4f5f7, true));
        Button profiles = button("Switch profile", this::chooseProfile, true);
        box.addView(profiles);
        box.addView(button("Sign out", this::signOut, false));
        show(box);
        profiles.requestFocus();
    }

    String profileName() {
        JSONArray profiles = state.optJSONArray("profiles");
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            if (profileId.equals(profiles.optJSONObject(i).optString("id"))) return profiles.optJSONObject(i).optString("name");
        return "";
    }

    void accountMenu() {
        new AlertDialog.Builder(this).setTitle("Profiles & settings")
                .setPositiveButton("Sign out", (d, which) -> signOut()).setNegativeButton("Close", null).show();
    }

    /** Clears the session and everything kept for the account: caches, the TV's rows, suggestions and screensaver. */
    void signOut() {
        api.clear();
        QualityBadges.clear(this);
        NovaDreamService.selectProfile(this, "", "", false, false);
        new WatchNextRows(this).clear();
        new PicksChannel(this).clear();
        SearchSuggestions.selectProfile(this, "", false);
        account = "";
        state = new JSONObject();
        signedOut();
    }

    LinearLayout column() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setBackgroundColor(Color.BLACK);
        int pad = NovaStyle.dp(this, 28);
        box.setPadding(pad, pad, pad, pad);
        return box;
    }

    Button button(String label, Runnable action, boolean primary) {
        Button button = new NovaStyle.AccentButton(this);
        button.setText(label);
        button.setAllCaps(false);
        NovaStyle.button(button, primary, reducedMotionEnabled());
        button.setOnClickListener(v -> action.run());
        return button;
    }

    EditText field(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(0xfff4f5f7);
        field.setHintTextColor(0xff8a8a8a);
        if (secret) field.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        return field;
    }

    SharedPreferences prefs() { return getSharedPreferences("nova-main", MODE_PRIVATE); }

    /** A profile's settings; unreadable settings read as empty, so every default applies. */
    JSONObject settings(String profile) {
        try { return new JSONObject(prefs().getString("settings:" + profile, "{}")); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /** Merges the changed keys into the chosen profile's settings and keeps them. */
    void saveSettings(JSONObject changes) {
        try {
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next(); settings.put(key, changes.get(key));
            }
        } catch (Exception ignored) { return; }
        prefs().edit().putString("settings:" + profileId, settings.toString()).apply();
    }

    float interfaceScale() { return (float) settings.optDouble("uiScale", 1); }
    boolean highContrastEnabled() { return settings.optBoolean("highContrast"); }
    boolean strongFocusEnabled() { return settings.optBoolean("strongFocus"); }
    boolean reducedMotionEnabled() { return BrowsePolicy.reduced(settings); }
    String interfaceDensity() { return settings.optString("density", "balanced"); }
    boolean reducedScrollMotion() { return reducedMotionEnabled(); }

    boolean televisionMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /** Names the signed-in account's own storage; empty while signed out. */
    String accountScope() { return api.cookie.isEmpty() ? "" : account; }

    /** An update is offered only on a visible, idle screen: not over playback or a dialog. */
    boolean canOfferAppUpdate() { return !playing && hasWindowFocus(); }

    /**
     * A generated portrait is kept as the avatar's artwork path; the built-in avatar stays until
     * it loads, and a view that was rebound meanwhile keeps its new picture.
     */
    void portraitPicture(ImageView view, String avatar) {
        if (!avatar.startsWith("/api/")) return;
        view.setTag(avatar);
        work.execute(() -> {
            try {
                byte[] bytes = api.artwork(avatar);
                runOnUiThread(() -> {
                    if (avatar.equals(view.getTag()))
                        view.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                });
            } catch (Exception ignored) {}
        });
    }

    void _lambda$kidsMode$581$tv_nova_privateapp_MainActivity(HashSet<String> selection, Spinner firstSpinner,
            Switch firstSwitch, ArrayList<?> items, Switch secondSwitch, EditText firstText, EditText secondText,
            int[] values, Spinner secondSpinner, JSONObject config, EditText thirdText, Dialog dialog, TextView message) {
    }
}
