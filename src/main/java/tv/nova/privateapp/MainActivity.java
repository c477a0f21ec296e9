package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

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
    boolean playing;
    final ExecutorService work = Executors.newCachedThreadPool();

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new NovaApi(this);
        profileId = prefs().getString("profile", "");
        settings = settings(profileId);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        show(new BrandLoadingView(this, reducedMotionEnabled()));
    }

    @Override protected void onDestroy() {
        work.shutdownNow();
        super.onDestroy();
    }

    /** Replaces the whole window's content with one screen. */
    void show(View screen) {
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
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
