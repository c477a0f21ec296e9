/*
 * Runs the whole app in one Activity: it loads the signed-in state, lets the viewer pick a
 * profile, then swaps full-window screens (sections, title details, the player) through show(),
 * which closes the previous screen's parts and keeps a catalogue grid for a quick return. Network
 * work goes through call(), which runs NovaApi on a cached thread pool and hands the answer back
 * to the main thread only while the Activity lives. Playback runs from play() through the curtain,
 * prepare() and start(), which builds an ExoPlayer over either a direct provider address or NOVA's
 * own origin; closePlayer() saves progress and hands the grant back. Profile settings are one
 * JSONObject kept in SharedPreferences and merged by saveSettings(), and watch parties, the phone
 * remote, live surfing and heartbeats run as Runnables posted on root.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.speech.RecognizerIntent;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MediaItem;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionOverride;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.common.Tracks;
import androidx.media3.common.audio.AudioProcessor;
import androidx.media3.datasource.DataSource;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.LoadControl;
import androidx.media3.exoplayer.Renderer;
import androidx.media3.exoplayer.audio.AudioSink;
import androidx.media3.exoplayer.audio.DefaultAudioSink;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.exoplayer.source.ProgressiveMediaSource;
import androidx.media3.exoplayer.text.TextOutput;
import androidx.media3.exoplayer.video.VideoRendererEventListener;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.PlayerView;
import androidx.media3.ui.SubtitleView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.function.Supplier;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's one Activity. It owns the NOVA client, the signed-in state and the chosen profile's
 * settings, and shows each screen in one full-window frame, built in code with NovaStyle.
 */
public final class MainActivity extends Activity {
    /**
     * The client behind every NOVA request. Besides calling it, this class reads its cookie for
     * player and download requests and sets its diskScope and partyToken directly, so those fields
     * change with the profile and the party.
     */
    NovaApi api;
    /**
     * The single container set as the content view. Every screen becomes its only child through
     * show(), it carries the safe-area padding from safeArea(), and it is the Handler-like host
     * for every posted timer here (idle, heartbeats, live ticks, party and remote polls), so
     * removeCallbacks on root cancels them.
     */
    FrameLayout root;
    /** The chosen profile and its local settings (uiScale, density, strongFocus, ...). */
    String profileId = "";
    /**
     * Parsed from the preference "settings:<profileId>" and replaced whenever the profile changes.
     * Code here only changes it through saveSettings, so a key that was never saved simply takes
     * each reader's own default, for example 5 minutes for screensaverMinutes.
     */
    JSONObject settings = new JSONObject();
    /** The account behind the session, from /api/state; empty while signed out. */
    String account = "";
    /** The last /api/state answer: the account, its membership and its profiles. */
    JSONObject state = new JSONObject();
    /** A link or search that waits until a profile is chosen. */
    Intent pending;
    /**
     * True from playerScreen until closePlayer. canOfferAppUpdate reads it so an update offer
     * never opens over the player.
     */
    boolean playing;
    /**
     * Runs blocking NOVA calls, disk writes and party setup off the main thread. onDestroy shuts
     * it down, and call() drops any answer that arrives once the Activity is destroyed.
     */
    final ExecutorService work = Executors.newCachedThreadPool();
    /** What the screen on show runs (panels, timers), closed when another screen replaces it. */
    final List<AutoCloseable> parts = new ArrayList<>();
    /**
     * Kept so onActivityResult can offer each result to the cartoon portrait flow before treating
     * it as a voice search result.
     */
    PortraitTools portrait;
    /** Open in another player and cast: the grant stays alive while it plays elsewhere. */
    DirectHandoff handoff;
    /** The TV & phone tools whose phone remote is paired, polled while it is active. */
    TvPremiumTools remoteTools;
    /**
     * Clock, evening dim and other overlays; its Host reads the live player, controls and settings
     * each time it asks, so it follows changes without being rebuilt.
     */
    ScreenOverlays overlays;
    WatchNextRows watchNext;
    /**
     * One Runnable instance, so rearmIdle, idle and dispatchKeyEvent remove exactly the callback
     * that was posted instead of stacking several screensaver timers.
     */
    final Runnable idleTimer = this::idle;
    RemoteHints hints;
    RemoteWalkthrough walkthrough;
    /** The section on screen, as SideNavigation names it; empty outside the sections. */
    String section = "";
    SideNavigation nav;
    TvHome home;
    HomeCharts charts;
    LinearLayout rails;
    /** What Home shows now, for Play something. */
    JSONObject homePayload;
    RefreshIndicator refresh;
    DrawerArtwork art;
    CinematicArtwork cinematic;
    LivingRoomTools living;
    CurationTools curation;
    PremiumLoungeTools loungeTools;
    TvExperience tvGuide;
    /** The profile's My List, by listId. */
    final Set<String> myList = new HashSet<>();
    final RetainedCatalogue retained = new RetainedCatalogue();
    final BrowseFrames frames = new BrowseFrames();
    /**
     * Set only once a catalogue grid has content. show() calls retainedScreen to snapshot that
     * grid into retained under retainedKey before the next screen replaces it, then clears the
     * supplier so a screen is kept at most once.
     */
    String retainedKey;
    Supplier<RetainedCatalogue.Screen> retainedScreen;
    CatalogueWarmup warmup;
    RenewalTools renewal;
    RemoteLock remoteLock;
    UiPerformance performance;
    /** Set when frames run slow on this TV, so browsing scrolls without animation. */
    boolean slowFrames;
    /** Where Back goes from a screen outside the sections, such as the title details. */
    Runnable back;
    /**
     * Request code for the speech recognizer started from search; onActivityResult matches it
     * before writing words into the field.
     */
    static final int VOICE = 7;
    /**
     * The search field that waits for the recognizer; the first recognized phrase is written into
     * it when the result comes back.
     */
    EditText spoken;
    PlaybackCurtain curtain;
    PlaybackIntro intro;
    PlayerView playerView;
    ExoPlayer player;
    JSONObject playingItem = new JSONObject();
    PauseScreen pause;
    RecoveryBadge recovery;
    AmbientBackdrop ambient;
    LiveRecorder rewind;
    /** The play grant on screen, and the watch party around it: room, shared media, peers, timeline, lobby, badge. */
    JSONObject grant = new JSONObject(), partyRoom;
    String partyCode = "";
    DevicePartyMedia partyMedia;
    DevicePartyPeers partyPeers;
    PartyPlayback partyPlayback;
    PartyLobby lobby;
    PlaybackBadge badge;
    /**
     * Set only while guestPlayer rebuilds the player screen, so the closePlayer call inside that
     * rebuild keeps the party instead of leaving it.
     */
    boolean rebuilding;
    /** The rest of the Lounge's evening queue while it plays. */
    List<JSONObject> queue = new ArrayList<>();
    /**
     * Programmes of the channel last shown in the banner. programmeAt and recordFromGuide read
     * each entry's start and end in epoch milliseconds from it.
     */
    JSONArray liveGuide = new JSONArray();
    TvMediaSession session;
    DialogueProcessor dialogue;
    /**
     * Holds the video renderer made during start(), so an audio-sync change from the premium tools
     * can set the new offset on the stream already playing.
     */
    SyncVideoRenderer[] syncRenderer;
    /**
     * The live load control; the first rendered frame promotes it.
     */
    WarmLoadControl warm;
    /**
     * ticket is the playing grant's session ticket and previewTicket the hero preview's. heartbeat
     * keeps beating a ticket only while it still matches one of these, and an empty value means
     * there is nothing to hand back.
     */
    String ticket = "", previewTicket = "";
    ExoPlayer previewPlayer;
    Runnable previewTask;
    final PlaybackListeners listeners = new PlaybackListeners();
    final StartupBytes startup = new StartupBytes();
    StillWatching still;
    SoundOnly soundOnly;
    final FrameRateMatcher frameRate = new FrameRateMatcher();
    UpNextCard upNext;
    Runnable countdown;
    /**
     * Live channels for surfing and multiview. loadChannels fills it with page 1 and the surf
     * lookup appends later pages as the viewer steps past the end.
     */
    JSONArray channels = new JSONArray();
    ChannelBanner channelBanner;
    /**
     * Tracks how long a live channel has been buffering; liveTick asks it each second whether the
     * stall has lasted long enough to reconnect.
     */
    final LiveStallWatch stall = new LiveStallWatch();
    /**
     * Elapsed-realtime start of the current live viewing, used for the still-watching prompt; an
     * answer to that prompt resets it to now.
     */
    long liveSince;

    /**
     * The order of setup matters: the handoff and helpers exist before any intent is handled,
     * settings load before root is built so safeArea can pad it, and overlays start before take()
     * and loadState() put up the first screen.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        CrashReports.install(this);
        api = new NovaApi(this);
        // The first callback sends the grant's ticket with the heartbeat action and runs
        // unavailable when that call fails; the second hands the grant back by sending the ticket
        // with no action, the same release request used elsewhere here.
        handoff = new DirectHandoff(this,
                (g, unavailable) -> call("/api/provider-playback", NovaApi.json("ticket", g.optString("sessionTicket"), "action", "heartbeat"), a -> {}, m -> unavailable.run()),
                g -> call("/api/provider-playback", NovaApi.json("ticket", g.optString("sessionTicket")), a -> {}, m -> {}));
        hints = new RemoteHints(this);
        still = new StillWatching(this);
        remoteLock = new RemoteLock(this);
        soundOnly = new SoundOnly(this);
        // The profile last chosen on this TV, so the state request and the settings start from it
        // before the picker is shown.
        profileId = prefs().getString("profile", "");
        settings = settings(profileId);
        // Every artwork fetch made through the drawer passes through poster(), which also writes
        // the bytes to the screensaver's disk cache and returns them unchanged.
        art = new DrawerArtwork(path -> poster(path, api.artwork(path)));
        cinematic = new CinematicArtwork(this, api, art::bind);
        // Warmup keys are "kind|category" exactly as catalogue() builds them; the key is split at
        // its first bar and page 1 of that feed is fetched. For example "live|12" fetches page 1
        // of live category 12, and "movies|" fetches all movies.
        warmup = new CatalogueWarmup(key -> api.call(feed(key.substring(0, key.indexOf('|')), key.substring(key.indexOf('|') + 1), 1), null));
        // A 90th-percentile frame time above 34 ms marks this TV as slow, which makes
        // reducedScrollMotion true so browsing scrolls without animation.
        performance = new UiPerformance(p90 -> slowFrames = p90 > 34);
        root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        setContentView(root);
        // safeArea returns early while root is null, so it runs again here once root exists and is
        // in the window.
        safeArea();
        performance.start(getWindow());
        watchNext = new WatchNextRows(this);
        overlays = new ScreenOverlays(this, new ScreenOverlays.Host() {
            @Override public boolean playbackActive() { return player != null; }
            @Override public boolean controlsVisible() { return playerView != null && playerView.isControllerFullyVisible(); }
            @Override public boolean clockEnabled() { return settings.optBoolean("showClock"); }
            @Override public String eveningDim() { return settings.optString("eveningDim", "off"); }
            @Override public int safeTop() { return NovaStyle.dp(MainActivity.this, 16) + root.getPaddingTop(); }
            @Override public int safeEnd() { return NovaStyle.dp(MainActivity.this, 24) + root.getPaddingEnd(); }
        });
        overlays.start();
        // A launch intent goes through the same path as a later one; with no profile chosen yet it
        // waits in pending until enterProfile opens it.
        take(getIntent());
        loadState();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        take(intent);
    }

    /**
     * Update notices and returns from renewal are handled at once. Only VIEW and SEARCH intents
     * are kept, and they open immediately only when Home exists and an account is signed in;
     * otherwise enterProfile opens them after the profile is chosen.
     */
    void take(Intent intent) {
        if (intent.getBooleanExtra("nova_update", false)) { AppUpdates.show(this); return; }
        if (RenewalTools.returnIntent(intent)) { if (renewal != null) renewal.resume(); return; }
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) && !Intent.ACTION_SEARCH.equals(intent.getAction())) return;
        pending = intent;
        if (home != null && !account.isEmpty()) openPending();
    }

    @Override protected void onStart() { super.onStart(); AppUpdates.visible(this, true); }

    @Override protected void onStop() { AppUpdates.visible(this, false); super.onStop(); }

    @Override protected void onResume() {
        super.onResume();
        // Runs on every return to the app, for example after an external player or a cast handoff
        // brings the viewer back.
        handoff.returned();
        AppUpdates.resume(this);
        if (renewal != null) renewal.resume();
    }

    @Override protected void onPause() {
        // Renewal polling and the walkthrough pause while the app is hidden, and remote hints
        // close so none is left on screen.
        if (renewal != null) renewal.pause();
        if (walkthrough != null) walkthrough.pause();
        hints.close();
        super.onPause();
    }

    @Override protected void onDestroy() {
        // closePlayer runs first, while the player and its ticket still exist, so the progress and
        // grant-release requests are queued before the pool shuts down.
        closePlayer();
        // Showing an empty view closes the current screen's parts, its closable view and snapshots
        // a catalogue grid, before the longer-lived helpers close below.
        show(new View(this));
        if (home != null) home.close();
        if (charts != null) charts.close();
        if (living != null) living.close();
        if (curation != null) curation.close();
        art.close();
        overlays.stop();
        handoff.end("");
        remoteTools = null;
        // remoteTools is cleared first, so a remote poll that is already running returns without
        // posting another.
        root.removeCallbacks(remotePoll);
        cinematic.close();
        warmup.close();
        performance.close();
        work.shutdownNow();
        super.onDestroy();
    }

    /** Replaces the whole window's content with one screen, closing the one it replaces. */
    void show(View screen) {
        // Back belongs to the screen being replaced, so it is cleared first; screens that need one
        // set it again after calling show().
        back = null;
        stopPreview();
        performance.browsing(false);
        // The catalogue grid is snapshotted while its views still exist, under the key it was
        // shown with, so returning to that section can reuse them.
        if (retainedScreen != null) retained.put(retainedKey, retainedScreen.get());
        retainedScreen = null;
        section = "";
        // A failing close is ignored so one broken part cannot keep the others open; the list is
        // then emptied for the next screen's parts.
        for (AutoCloseable part : parts) try { part.close(); } catch (Exception ignored) {}
        parts.clear();
        View old = root.getChildAt(0);
        // Besides its registered parts, the old screen view is closed too when it implements
        // AutoCloseable.
        if (old instanceof AutoCloseable) try { ((AutoCloseable) old).close(); } catch (Exception ignored) {}
        root.removeAllViews();
        root.addView(screen, new FrameLayout.LayoutParams(-1, -1));
    }

    /** Runs a NOVA call off the main thread and hands its answer, or its error text, back to it. */
    void call(String path, JSONObject body, Consumer<JSONObject> done, Consumer<String> failed) {
        // Both outcomes are posted to the main thread and dropped if the Activity is destroyed by
        // then, so callbacks never touch released views. A failure passes only the exception's
        // message text.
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
        // The splash replaces whatever was on screen, so a retry from the error screen starts from
        // a clean state.
        show(new BrandLoadingView(this, reducedMotionEnabled()));
        call("/api/state?profile=" + NovaApi.encode(profileId), null, answer -> {
            state = answer;
            JSONObject owner = answer.optJSONObject("account");
            account = owner == null ? "" : owner.optString("username");
            // The account name is kept on the device so accountScope can still name the downloads'
            // owner when the state later cannot be loaded.
            prefs().edit().putString("account", account).apply();
            // Crash reports are sent only for a signed-in session, on the pool; a signed-out
            // answer shows the public library instead of the profile picker.
            if (answer.optBoolean("signedIn")) { work.execute(() -> CrashReports.send(api)); chooseProfile(); } else signedOut();
        }, message -> problem(message, this::loadState));
    }

    /**
     * A full-screen error with one Retry button; the button takes focus so OK on a remote retries
     * at once.
     */
    void problem(String message, Runnable retry) {
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, message, 18, NovaStyle.LIGHT, false));
        Button again = button("Retry", retry, true);
        box.addView(again);
        show(box);
        again.requestFocus();
    }

    void signedOut() {
        // The public library offers joining, phone sign-in and password sign-in; phone sign-in
        // reloads the whole state when it completes.
        PublicLibraryScreen screen = new PublicLibraryScreen(this, api, this::join,
                () -> TvPremiumTools.phoneSignIn(this, api, this::loadState), this::passwordSignIn);
        show(screen);
        // The screen shows first and fills in when page 1 of all kinds arrives; a missing items
        // array shows as an empty list rather than as a failure.
        call("/api/public-library?kind=all&page=1", null, page -> screen.titles(page.optJSONArray("items") == null
                ? new JSONArray() : page.optJSONArray("items")), screen::failed);
    }

    void join() {
        // The one-element array lets the completion callback close the very signup it was passed
        // to. On completion the state reloads and renewal opens with the status the signup
        // returned.
        NativeSignup[] signup = new NativeSignup[1];
        signup[0] = new NativeSignup(this, televisionMode(), api::call, status -> { signup[0].close(); loadState(); renew(status); });
        signup[0].show();
    }

    /** Username and password, or the owner's password alone; the server's message shows on failure. */
    void passwordSignIn() {
        Dialog dialog = new Dialog(this);
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, "Sign in to NOVA", 22, NovaStyle.LIGHT, true));
        EditText username = field("Username", false), password = field("Password", true);
        box.addView(username);
        box.addView(password);
        TextView message = NovaStyle.text(this, "", 13, 0xffe0a0a0, false);
        box.addView(message);
        // The username is trimmed but the password is sent exactly as typed, since spaces may
        // belong to it.
        box.addView(button("Sign in", () -> signIn(dialog, message, "/api/private-login", NovaApi.json(
                "username", username.getText().toString().trim(), "password", password.getText().toString())), true));
        // The owner sign-in sends only the password field; the username field is ignored for it.
        box.addView(button("Sign in as the owner", () -> signIn(dialog, message, "/api/owner-password",
                NovaApi.json("password", password.getText().toString())), false));
        dialog.setContentView(box);
        dialog.show();
        DialogPolish.apply(dialog, box, getCurrentFocus());
        username.requestFocus();
    }

    /**
     * On success the dialog closes and the whole state reloads; on failure the server's message
     * replaces the "Signing in…" text and the dialog stays open for another try.
     */
    void signIn(Dialog dialog, TextView message, String path, JSONObject body) {
        message.setText("Signing in…");
        call(path, body, answer -> { dialog.dismiss(); loadState(); }, message::setText);
    }

    void chooseProfile() {
        // The picker gets the profiles with their local avatars, the current id to mark, and
        // callbacks for opening, the account menu and adding a profile.
        show(new ProfilePicker(this, profiles(), profileId, reducedMotionEnabled(),
                this::unlockProfile, this::accountMenu, this::addProfile));
    }

    /** A locked profile opens with its PIN, which the server checks. */
    void unlockProfile(String id) {
        JSONArray profiles = state.optJSONArray("profiles");
        // A profile missing from the state, or without a locked flag, counts as unlocked and opens
        // directly without asking for a PIN.
        boolean locked = false;
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            if (profiles.optJSONObject(i).optString("id").equals(id)) locked = profiles.optJSONObject(i).optBoolean("locked");
        if (!locked) { enterProfile(id); return; }
        EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("Profile PIN");
        // The PIN is sent to the server with the unlock action; only a successful answer enters
        // the profile, and a failure shows the server's message as a toast.
        new AlertDialog.Builder(this).setTitle(profileName(id) + " is locked").setView(pin).setPositiveButton("Open", (d, w) ->
                call("/api/state", NovaApi.json("action", "unlock", "profile", id, "pin", pin.getText().toString()), answer -> enterProfile(id),
                        message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show())).setNegativeButton("Cancel", null).show();
    }

    /** Add profile: a name, then the profile list comes back from the server with it. */
    void addProfile() {
        EditText name = new EditText(this);
        name.setHint("Name");
        // After adding, loadState rebuilds from the server's answer, which returns to the profile
        // picker with the new profile listed.
        new AlertDialog.Builder(this).setTitle("Add profile").setView(name).setPositiveButton("Add", (d, w) ->
                call("/api/state", NovaApi.json("action", "add-profile", "name", name.getText().toString().trim()), answer -> loadState(),
                        message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show())).setNegativeButton("Cancel", null).show();
    }

    /**
     * Switching profile resets everything tied to the previous one before the first screen of the
     * new one is drawn; the order below keeps stale data off screen.
     */
    void enterProfile(String id) {
        profileId = id;
        prefs().edit().putString("profile", id).apply();
        settings = settings(id);
        safeArea();
        // Cached catalogue pages, retained grids and saved frames all belong to the previous
        // profile, so they are dropped before anything is fetched.
        api.invalidateCatalogue();
        retained.clear();
        frames.clear();
        // The living-room and curation tools hold the old profile id, so they are dropped and made
        // again on demand with the new one.
        living = null;
        curation = null;
        // The disk cache scope is built from the account, the profile and whether kids mode is on,
        // so switching kids mode or profile reads a different disk copy.
        api.diskScope = NovaApi.catalogueScope(account, id, kids() != null, false);
        HomeRefreshJob.remember(this, api.diskScope, id);
        HomeRefreshJob.schedule(this);
        loadMyList();
        NovaDreamService.selectProfile(this, api.cookie, id, true, reducedMotionEnabled());
        SearchSuggestions.selectProfile(this, id, true);
        watchNext.selectProfile(id);
        picks(id);
        work.execute(() -> NovaTvInputService.refreshIfSetUp(this));
        // The profile's chosen start screen opens first, Home unless one is set; an unknown name
        // leaves the current screen in place.
        open(settings.optString("startScreen", "home"));
        // With kids mode on and lockRemote set, the remote locks right after the first screen
        // shows.
        if (kids() != null && kids().optBoolean("lockRemote")) remoteLock.lock(root);
        // A waiting link or search opens instead of the walkthrough or the hint.
        if (pending != null) { openPending(); return; }
        // The walkthrough key includes the app version, so each new version shows it once per
        // profile; after that, only the Back hint appears.
        String seen = RemoteWalkthrough.key(id, BuildConfig.VERSION_NAME);
        if (prefs().getBoolean(seen, false)) {
            hints.once(id, "back", "Back takes one step · press it on Home for profiles and settings");
            return;
        }
        // Finishing the walkthrough marks it seen and puts focus on Home's play button.
        walkthrough = new RemoteWalkthrough(this, () -> {
            prefs().edit().putBoolean(seen, true).apply();
            if (home != null) home.focusPlay();
        });
        walkthrough.show();
    }

    /** The side navigation beside a section's content; the rail is rebuilt for each section. */
    void frame(String active, View content) {
        LinearLayout row = new LinearLayout(this);
        nav = new SideNavigation(this, active, new SideNavigation.Actions() {
            @Override public void select(String context) { open(context); }
            @Override public void content() { content.requestFocus(View.FOCUS_RIGHT); }
        }, reducedMotionEnabled());
        row.addView(nav, new LinearLayout.LayoutParams(NovaStyle.dp(this, 64), -1));
        // The side rail alone is used only on a television at least 700 dp wide; phones and
        // narrower screens get the member header stacked above the content.
        if (televisionMode() && getResources().getConfiguration().screenWidthDp >= 700) {
            row.addView(content, new LinearLayout.LayoutParams(0, -1, 1));
        } else {
            // Phones and narrow screens also get the top bar with its section links.
            LinearLayout column = vertical();
            column.addView(new MemberHeader(this, active, profileName(), settings.optBoolean("showClock"), this::open,
                    () -> nav.focusActive(), () -> open("search"), () -> open("profiles")));
            column.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
            row.addView(column, new LinearLayout.LayoutParams(0, -1, 1));
        }
        // show() clears section and turns browsing mode off, so both are set again after the row
        // is on screen.
        show(row);
        section = active;
        performance.browsing(true);
    }

    /** Opens a section of the side navigation. */
    void open(String context) {
        // Each case opens one section or tool; an unknown name does nothing, so a stale
        // startScreen value leaves the current screen in place.
        switch (context) {
            case "home": home(); break;
            case "movies": case "series": case "live": catalogue(context, ""); break;
            case "saved": case "history": catalogue(context, ""); break;
            case "tonight": new TonightHub(this, path -> api.call(path, null), profileId, profileName(), this::details,
                    art::bind, () -> {}).show(); break;
            case "collections": curation().home(); break;
            case "profiles": chooseProfile(); break;
            case "search": search("", ""); break;
            case "sports": sports(); break;
            case "creators": new CreatorNetwork(this, api, new CreatorNetwork.Host() {
                @Override public void play(JSONObject item) {
                    // Creator items marked for YouTube go to the YouTube player; any other goes
                    // through play() with its membership, kids and PIN checks.
                    if (item.optString("playback").equals("youtube")) CreatorYoutubePlayer.show(MainActivity.this, item); else MainActivity.this.play(item);
                }
                @Override public void artwork(ImageView image, JSONObject item) { art.bind(image, item); }
            }).show(); break;
            case "lounge": lounge(); break;
            case "quick": concierge(); break;
            default: break;
        }
    }

    /** NOVA picks on the TV's home: the profile's discover picks, their posters as absolute addresses the launcher can fetch. */
    void picks(String id) {
        // PicksChannel decides whether a refresh is due for this profile; the fetch runs on the
        // pool and any failure is dropped, leaving the old picks in place.
        PicksChannel picks = new PicksChannel(this);
        if (picks.due(id)) work.execute(() -> {
            try {
                JSONObject data = api.call("/api/discover?view=home&profile=" + NovaApi.encode(id), null);
                // Three buckets are rewritten in place so every row's image is an absolute address
                // before the channel reads the data.
                for (String bucket : new String[] {"recommended", "series", "recent"})
                    for (int i = 0; data.optJSONArray(bucket) != null && i < data.optJSONArray(bucket).length(); i++) {
                        JSONObject row = data.optJSONArray(bucket).optJSONObject(i);
                        if (row != null) absoluteImage(row);
                    }
                picks.refresh(this, id, data);
            } catch (Exception ignored) {}
        });
    }

    /** The TV's rows show only full addresses: NOVA's own artwork paths get NOVA's origin. */
    static JSONObject absoluteImage(JSONObject row) throws JSONException {
        // For example "/api/art/1" becomes ORIGIN followed by "/api/art/1"; any other address,
        // including an empty one, is left as it is.
        if (row.optString("image").startsWith("/api/")) row.put("image", NovaApi.ORIGIN + row.optString("image"));
        return row;
    }

    /**
     * True only when the state's account object exists and has owner set; false while signed out.
     */
    boolean owner() { return state.optJSONObject("account") != null && state.optJSONObject("account").optBoolean("owner"); }

    /** Sports: your team's matchday, the sports channels among the live categories, and the match centre. */
    void sports() {
        LinearLayout content = vertical();
        content.addView(new BrowseHeader(this, "Sports", "Your teams, sports channels and the match centre", 0));
        TeamSportsPanel teams = new TeamSportsPanel(this, api, profileId, this::play);
        content.addView(teams.view);
        LinearLayout chips = new LinearLayout(this);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(chips);
        content.addView(strip);
        // Only categories whose titles SportsDashboard recognises become chips, each opening that
        // live category in the catalogue grid.
        call("/api/private-iptv?view=categories&kind=live&profile=" + NovaApi.encode(profileId), null, answer -> {
            JSONArray list = answer.optJSONArray("categories");
            for (int i = 0; list != null && i < list.length(); i++) {
                JSONObject category = list.optJSONObject(i);
                if (SportsDashboard.isCategory(category.optString("title"))) chips.addView(chip(category.optString("title"), () -> catalogue("live", category.optString("id")), false));
            }
        }, message -> {});
        // living() makes a fresh LivingRoomTools and replaces the field, so this screen registers
        // its close itself.
        LivingRoomTools matches = living();
        content.addView(matches.inlineMatches());
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        // frame() calls show(), which closes and empties parts, so the two closers are added after
        // it; added before, they would be closed at once.
        frame("sports", scroll);
        parts.add(teams);
        parts.add(matches::close);
    }

    /** The NOVA Lounge: queue, search, matches, listening, household, charts and (for the owner) health. */
    void lounge() {
        // The lounge tools are kept in loungeTools so remoteCommand can route the phone remote's
        // keys to their dialog.
        PremiumLoungeTools lounge = loungeTools = new PremiumLoungeTools(this, api, profileId, owner(), new PremiumLoungeTools.Actions() {
            @Override public void play(JSONObject item, boolean fromQueue) {
                if (item.optString("kind").equals("series")) { details(item); return; }
                if (!fromQueue) { MainActivity.this.play(item); return; }
                // The evening queue plays in its order from this title; leaving playback ends it.
                call("/api/lounge?profile=" + NovaApi.encode(profileId), null, answer -> {
                    JSONArray items = answer.optJSONArray("items") == null ? new JSONArray() : answer.optJSONArray("items");
                    List<JSONObject> rest = new ArrayList<>();
                    // at marks where the chosen title sits, and only the items after it are kept.
                    // For example with items A, B, C, D and the chosen B, rest is C, D; if the
                    // title is not found, rest stays empty.
                    for (int i = 0, at = -1; i < items.length(); i++) {
                        if (items.optJSONObject(i).optString("listId").equals(item.optString("listId"))) at = i;
                        else if (at >= 0) rest.add(items.optJSONObject(i));
                    }
                    // queue is set after play(), because play calls closePlayer, which resets
                    // queue to an empty list; set before, the rest would be lost.
                    MainActivity.this.play(item);
                    queue = rest;
                }, message -> MainActivity.this.play(item));
            }
            @Override public void household() { MainActivity.this.household(); }
            // A stand-alone NOVA intro over the root with no media behind it; ready() starts it at
            // once and its end clears the field.
            @Override public void intro() { intro = new PlaybackIntro(MainActivity.this, root, "NOVA", reducedMotionEnabled(), false,
                    settings.optBoolean("interfaceSound", true), () -> {}, () -> intro = null); intro.ready(); }
            @Override public void idle() { MainActivity.this.idle(); }
            @Override public JSONObject preferences() { return settings; }
            @Override public void preferences(JSONObject patch) {
                saveSettings(patch);
                // The dialogue processor exists only once start() has built a player, so a mode
                // change reaches the sound only while something is playing; otherwise it is saved
                // for the next playback.
                if (dialogue != null) dialogue.setMode(settings.optString("audioMode", "normal"));
            }
        });
        lounge.show();
    }

    /** Household and comfort: quick tools, profile preferences, together picks, storage, announcements. */
    void household() {
        new HouseholdTools(this, api, profileId, owner(), new HouseholdTools.Actions() {
            @Override public void concierge() { MainActivity.this.concierge(); }
            @Override public void viewer() { new ViewerUpgrades(MainActivity.this, new ViewerUpgrades.Actions() {
                @Override public JSONObject preferences() { return settings; }
                @Override public void save(JSONObject patch) { saveSettings(patch); }
                @Override public void done() { home(); }
            }).show(); }
            // Clearing storage evicts the in-memory artwork cache and marks the catalogue stale.
            @Override public void storage() { StorageScreen.show(MainActivity.this, art.cache::evictAll, api::invalidateCatalogue); }
            @Override public void handoff() { premiumTools().show(); }
            @Override public void play(JSONObject item) { MainActivity.this.play(item); }
            @Override public void preferences(JSONObject patch) { saveSettings(patch); }
        }).show();
    }

    /** Quick tools: shortcuts, phone remote, leaving soon and collection covers. */
    void concierge() {
        new ConciergeTools(this, api, profileId, new ConciergeTools.Actions() {
            @Override public JSONObject preferences() { return settings; }
            @Override public void save(JSONObject values) { saveSettings(values); }
            @Override public void quick(String action) {
                // Three quick actions map to other names: "guide" opens the full guide,
                // "favourites" My List and "continue" History; any other is passed to open() as a
                // section name.
                if (action.equals("guide")) experience().guide();
                else if (action.equals("favourites")) open("saved");
                else if (action.equals("continue")) open("history");
                else open(action);
            }
            @Override public void pair() { premiumTools().remote(); }
            @Override public void security() { securityCentre(); }
            @Override public void play(JSONObject item) { browse(item); }
        }).show();
    }

    /** Home: the hero over the profile's rails, from the disk copy first and then the network. */
    void home() {
        // The disk copy under Home's path draws at once; when one exists, the refresh indicator
        // shows that the network version is on its way.
        String path = HomeRefreshJob.path(profileId);
        JSONObject cached = api.saved(path);
        homeScreen(cached);
        if (cached != null) refresh.start("Refreshing…");
        // Holds the cached payload so the failure path can tell a stale Home, which keeps showing,
        // from an empty one, which needs an error.
        JSONObject[] shown = {cached};
        // The household's service announcements, shown once each time Home loads.
        call("/api/household?view=announcements", null, answer -> {
            JSONArray notices = answer.optJSONArray("items");
            for (int i = 0; notices != null && i < notices.length(); i++) Toast.makeText(this, notices.optJSONObject(i).optString("message"), Toast.LENGTH_LONG).show();
        }, message -> {});
        work.execute(() -> {
            try {
                JSONObject payload = HomeCatalogue.read(api, path);
                // The fresh payload is drawn only if Home is still on screen, because homeScreen
                // would otherwise replace whatever screen the viewer moved to.
                runOnUiThread(() -> { if (home != null && "home".equals(section) && !isDestroyed()) { homeScreen(payload); refresh.complete(); } });
            } catch (Exception e) {
                // A 401 means the session ended, so the whole state reloads; any other failure
                // keeps a cached Home with the indicator marked failed, or, with nothing cached,
                // shows the error and the empty-library actions.
                int status = e instanceof NovaApi.Failure ? ((NovaApi.Failure) e).status : 0;
                runOnUiThread(() -> {
                    if (isDestroyed() || !"home".equals(section)) return;
                    if (status == 401) loadState();
                    else if (shown[0] != null) refresh.failed();
                    else {
                        rails.removeAllViews();
                        rails.addView(NovaStyle.text(this, e.getMessage(), 16, NovaStyle.LIGHT, false));
                        EmptyLibrary.add(this, rails, "home", false, emptyActions(this::home));
                    }
                });
            }
        });
    }

    void homeScreen(JSONObject payload) {
        // The focus position is snapshotted before the old Home closes, so a redraw from the
        // network keeps the viewer's place.
        JSONObject position = home == null ? null : home.snapshot();
        if (home != null) home.close();
        if (charts != null) charts.close();
        // The scroll view keeps poster cards steady as focus moves between them.
        SteadyScroll scroll = new SteadyScroll(this, v -> v instanceof PosterCard);
        LinearLayout body = vertical();
        refresh = new RefreshIndicator(this);
        body.addView(refresh.view);
        home = new TvHome(this, reducedMotionEnabled(), homeActions);
        home.density(interfaceDensity());
        home.profileLabel(profileName());
        home.previewsEnabled(BrowsePolicy.previews(BrowsePolicy.effective(settings)));
        body.addView(home.stage, new LinearLayout.LayoutParams(-1, NovaStyle.dp(this, 330)));
        rails = vertical();
        body.addView(rails);
        // From the charts, up returns to Home's last rail and down focuses the active item of the
        // side navigation.
        charts = new HomeCharts(this, api, profileId, new HomeCharts.Actions() {
            @Override public void details(JSONObject match) { MainActivity.this.details(match); }
            @Override public void artwork(ImageView view, JSONObject match) { art.bind(view, match); }
            @Override public void up() { home.lastRow(); }
            @Override public void down() { nav.focusActive(); }
        });
        body.addView(charts.view);
        charts.load();
        scroll.addView(body);
        // Every scroll change passes the vertical offset to the hero's parallax.
        scroll.setOnScrollChangeListener((v, x, y, oldX, oldY) -> home.parallax(y));
        frame("home", scroll);
        // Without a payload only a five-row skeleton shows and homePayload keeps its previous
        // value.
        if (payload == null) {
            rails.addView(new InterfaceRefinement.Skeleton(this, reducedMotionEnabled(), false, false, 5));
            return;
        }
        homePayload = payload;
        if (position != null) home.restorePosition(position);
        // Row order and hidden rows come from the profile's home settings; with no saved order the
        // default ViewerUpgrades.ROWS order applies.
        JSONObject prefs = settings.optJSONObject("home") == null ? new JSONObject() : settings.optJSONObject("home");
        List<String> order = new ArrayList<>();
        JSONArray stored = prefs.optJSONArray("rowOrder");
        for (int i = 0; stored != null && i < stored.length(); i++) order.add(stored.optString(i));
        if (order.isEmpty()) order.addAll(Arrays.asList(ViewerUpgrades.ROWS));
        JSONArray rows = payload.optJSONArray("rows") == null ? new JSONArray() : payload.optJSONArray("rows");
        List<JSONObject> shown = new ArrayList<>();
        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) continue;
            // A row without its own key takes one derived from its title, so hiding and ordering
            // still apply to it.
            String id = row.optString("key", HomeRows.key(row.optString("title")));
            if (HomeRows.hidden(prefs, id)) continue;
            JSONArray items = new JSONArray();
            JSONArray all = row.optJSONArray("items");
            // With unwatchedOnly on, completed items drop out; a row left with no items is still
            // added.
            for (int j = 0; all != null && j < all.length(); j++)
                if (!prefs.optBoolean("unwatchedOnly") || !InterfacePolish.completed(all.optJSONObject(j))) items.put(all.optJSONObject(j));
            // A row missing from the order ranks 100, after every ordered row. The sort is stable,
            // so for example two unordered rows keep the payload's order.
            int rank = order.indexOf(id);
            shown.add(NovaApi.json("id", id, "title", row.optString("title"), "items", items, "rank", rank < 0 ? 100 : rank));
        }
        shown.sort(Comparator.comparingInt(row -> row.optInt("rank")));
        for (JSONObject row : shown) {
            String id = row.optString("id");
            JSONArray items = row.optJSONArray("items");
            // Only the row with id "continue" gets continue-style cards.
            home.addRail(rails, row.optString("title"), items, 0, items.length(),
                    (item, index) -> card(item, id.equals("continue")), row.optInt("rank"));
        }
        // The hero starts on the first catalogue item, and the play button takes focus only on a
        // first draw, not on a redraw that restored a position.
        home.initial(CataloguePayload.items(payload).optJSONObject(0));
        if (position == null) home.focusPlay();
    }

    /** A poster card: OK opens the title, focus features it on the hero. */
    PosterCard card(JSONObject item, boolean continueCard) {
        PosterCard card = new PosterCard(this);
        card.bind(item, item.optString("title"), myList.contains(item.optString("listId")), false, continueCard,
                InterfacePolish.accent(settings));
        art.bind(card.art, item);
        card.setClickable(true);
        card.setOnClickListener(v -> details(item));
        // Focus features the title on the hero only while Home is the section, so cards reused in
        // other places never change the stage.
        card.setOnFocusChangeListener((v, focused) -> { if (focused && home != null && "home".equals(section)) home.select(item); });
        return card;
    }

    final TvHome.Actions homeActions = new TvHome.Actions() {
        @Override public void play(JSONObject item) { MainActivity.this.play(item); }
        @Override public void details(JSONObject item) { MainActivity.this.details(item); }
        @Override public void save(JSONObject item) { saveToList(item); }
        @Override public boolean saved(JSONObject item) { return myList.contains(item.optString("listId")); }
        @Override public String title(JSONObject item) { return item.optString("title"); }
        @Override public void focused(JSONObject item) { preview(item); }
        @Override public void previews() {
            // The toggle flips the profile's raw autoPreview setting, while the hero follows the
            // effective policy, which may still keep previews off.
            saveSettings(NovaApi.json("autoPreview", !BrowsePolicy.previews(settings)));
            home.previewsEnabled(BrowsePolicy.previews(BrowsePolicy.effective(settings)));
        }
        @Override public boolean spoilers() { return settings.optBoolean("spoilerFree"); }
        @Override public void charts() { new StreamingCharts(MainActivity.this, api, profileId, MainActivity.this::details).show(); }
        @Override public void lounge() {}
        @Override public void choose() { living().choose(); }
        @Override public void menu() { nav.focusActive(); }
        @Override public void playSomething() {
            JSONArray items = homePayload == null ? new JSONArray() : CataloguePayload.items(homePayload);
            // Picks a random title from all of Home's items; nothing happens when Home has none.
            if (items.length() > 0) play(items.optJSONObject((int) (Math.random() * items.length())));
        }
        @Override public void artwork(ImageView target, JSONObject item) { cinematic.bind(target, item); }
    };

    /**
     * The hero's muted preview of the focused title, after the profile's preview delay, unless
     * previews are off; a new focus or leaving Home stops it and hands its connection back.
     */
    void preview(JSONObject item) {
        // Any running preview stops first, so at most one preview player and one preview ticket
        // exist at a time.
        stopPreview();
        // Nothing previews when previews are off, when the viewer may not watch, or for a series.
        if (!BrowsePolicy.previews(BrowsePolicy.effective(settings)) || !mayWatch() || item.optString("kind").equals("series")) return;
        // stage pins the Home that asked, so a grant arriving after Home was rebuilt or left is
        // ignored.
        TvHome stage = home;
        previewTask = () -> call("/api/channel-session", NovaApi.json("id", item.optString("listId"), "nativeContainer", true,
                "profileId", profileId, "directPlayback", true, "additional", true), grant -> {
            // A grant that arrives after Home changed, the section changed or real playback began
            // is dropped without building a player.
            if (home != stage || !"home".equals(section) || player != null) return;
            previewTicket = grant.optString("sessionTicket");
            // The preview's ticket gets its own heartbeat, which continues only while
            // previewTicket still holds it.
            heartbeat(previewTicket);
            previewPlayer = new ExoPlayer.Builder(this, PlaybackDevice.renderers(this)).build();
            previewPlayer.setVolume(0);
            // A directUrl in the grant is used when present; otherwise the address is NOVA's
            // origin plus the grant's url.
            previewPlayer.setMediaItem(MediaItem.fromUri(grant.optString("directUrl", NovaApi.ORIGIN + grant.optString("url"))));
            previewPlayer.prepare();
            previewPlayer.play();
            stage.preview.setPlayer(previewPlayer);
            stage.preview.setVisibility(View.VISIBLE);
            stage.status("MUTED PREVIEW · press Play for sound");
        }, message -> {});
        // The grant request itself waits previewDelayMs, 1000 ms unless set, so moving focus
        // quickly across cards never requests a grant.
        root.postDelayed(previewTask, settings.optInt("previewDelayMs", 1000));
    }

    void stopPreview() {
        // Cancels a pending request, stops the stage, releases the preview player and hands its
        // ticket back; an empty ticket means nothing was granted.
        if (previewTask != null) root.removeCallbacks(previewTask);
        if (home != null) home.stopPreview();
        if (previewPlayer != null) { previewPlayer.release(); previewPlayer = null; }
        if (!previewTicket.isEmpty()) call("/api/provider-playback", NovaApi.json("ticket", previewTicket), answer -> {}, message -> {});
        previewTicket = "";
    }

    /** Adds a title to My List, or takes it off, and shows the change where it is listed. */
    void saveToList(JSONObject item) { saveToList(item, () -> {}); }

    void saveToList(JSONObject item, Runnable changed) {
        // The action follows local state: a title already listed sends unsave. The server's saved
        // flag then decides the local set, so a local copy out of step is corrected by the answer.
        String id = item.optString("listId");
        boolean saved = myList.contains(id);
        call("/api/private-iptv", NovaApi.json("profileId", profileId, "action", saved ? "unsave" : "save", "titleId", id), answer -> {
            if (answer.optBoolean("saved")) myList.add(id); else myList.remove(id);
            if (home != null) home.refreshSaved();
            changed.run();
        }, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    void loadMyList() {
        // The set is replaced only when the answer arrives; a failure keeps what was there.
        call("/api/private-iptv?view=saved&profile=" + NovaApi.encode(profileId), null, answer -> {
            JSONArray items = answer.optJSONArray("items");
            myList.clear();
            for (int i = 0; items != null && i < items.length(); i++) myList.add(items.optJSONObject(i).optString("listId"));
            if (home != null) home.refreshSaved();
        }, message -> {});
    }

    /**
     * A catalogue grid: Movies, TV Shows and Live TV with their category chips, My List and
     * History. Views stay retained for a quick return; pages load as focus nears the end.
     */
    void catalogue(String kind, String category) {
        // The key "kind|category" names both the retained views and the saved frame, for example
        // "movies|" for all movies or "live|12" for one live category.
        String key = kind + "|" + category;
        RetainedCatalogue.Screen kept = retained.take(key);
        boolean live = kind.equals("live");
        ScrollView scroll = live ? new LiveGridScroll(this, reducedMotionEnabled()) : new SteadyScroll(this, v -> v instanceof PosterCard);
        scroll.setTag(key);
        if (kept != null) {
            ((ViewGroup) kept.content.getParent()).removeView(kept.content);
            scroll.addView(kept.content);
            kept.grid.scroller(scroll);
            frame(kind, scroll);
            // The scroll position is restored after layout, then focus returns to the remembered
            // title, or to the first tile when the list is empty or the title is gone.
            scroll.post(() -> { BrowseMotion.restore(scroll, 0, kept.y); kept.grid.focusAt(Math.max(0, kept.items.length() > 0 ? indexOf(kept.items, kept.focus) : 0)); });
            return;
        }
        LinearLayout content = vertical();
        String title = kind.equals("movies") ? "Movies" : kind.equals("series") ? "TV Shows" : live ? "Live TV" : kind.equals("saved") ? "My List" : "History";
        content.addView(new BrowseHeader(this, title, category.isEmpty() ? "All " + title.toLowerCase(Locale.ROOT) : category, 0));
        LinearLayout chips = new LinearLayout(this);
        HorizontalScrollView strip = new HorizontalScrollView(this);
        strip.addView(chips);
        // My List and History show no category chips or category request.
        if (!kind.equals("saved") && !kind.equals("history")) {
            content.addView(strip);
            chips.addView(chip("All", () -> catalogue(kind, ""), category.isEmpty()));
            call("/api/private-iptv?view=categories&kind=" + kind + "&profile=" + NovaApi.encode(profileId), null, answer -> {
                JSONArray list = answer.optJSONArray("categories");
                for (int i = 0; list != null && i < list.length(); i++) {
                    String id = list.optJSONObject(i).optString("id");
                    // The page heads with its category's name.
                    if (id.equals(category)) { content.removeViewAt(0); content.addView(new BrowseHeader(this, title, list.optJSONObject(i).optString("title"), 0), 0); }
                    Button chip = chip(list.optJSONObject(i).optString("title"), () -> catalogue(kind, id), id.equals(category));
                    // Focusing a chip warms its category's first page; losing focus cancels that
                    // warmup.
                    chip.setOnFocusChangeListener((v, focused) -> { if (focused) warmup.schedule(kind + "|" + id); else warmup.cancel(); });
                    chips.addView(chip);
                }
            }, message -> {});
        }
        View skeleton = new InterfaceRefinement.Skeleton(this, reducedMotionEnabled(), live, false, 5);
        content.addView(skeleton);
        scroll.addView(content);
        frame(kind, scroll);
        JSONArray items = new JSONArray();
        // pages holds the server's total page count and the last page asked for; another page is
        // requested only while the asked count is below the total.
        int[] pages = {1, 0};
        ViewportGrid[] grid = new ViewportGrid[1];
        Runnable[] more = new Runnable[1];
        // Once the views are released, the pages already loaded come back from BrowseFrames.
        BrowseFrames.Frame frame = frames.get(key, feed(kind, category, 1));
        more[0] = () -> {
            // The asked count rises before the answer arrives, so this guard also blocks a second
            // request while one is in flight. For example with 3 pages, page 1 raises the count to
            // 1; later calls ask for 2 and 3, then nothing more.
            if (pages[1] >= pages[0]) return;
            int next = ++pages[1];
            Consumer<JSONObject> loaded = answer -> {
                JSONArray page = answer.optJSONArray("items") == null ? new JSONArray() : answer.optJSONArray("items");
                // Movie pages have their versions grouped into one tile before joining the list.
                if (kind.equals("movies")) page = TitleVersions.group(page);
                for (int i = 0; i < page.length(); i++) items.put(page.optJSONObject(i));
                // A missing or zero page count still counts as one page.
                pages[0] = Math.max(1, answer.optInt("pages", 1));
                // After the first page, a new page only grows the existing grid's count.
                if (grid[0] != null) { grid[0].count(items.length()); return; }
                content.removeView(skeleton);
                // An empty first page shows the empty-library help instead of a grid; with a
                // category chosen it offers the choice to clear it.
                if (items.length() == 0) {
                    EmptyLibrary.add(this, content, kind.equals("saved") || kind.equals("history") ? kind : "catalogue",
                            !category.isEmpty(), emptyActions(() -> catalogue(kind, category)));
                    return;
                }
                // The column count comes from the width left beside the 64 dp side rail and the
                // profile's density.
                int columns = CataloguePresentation.columns(getResources().getConfiguration().screenWidthDp - 64, interfaceDensity());
                // Tile width is the screen width less 64 dp for the rail and 48 dp of margin,
                // split between the columns. For example 1920 px at 2 px per dp with 6 columns
                // gives (1920 − 224) / 6 = 282 px.
                int width = (getResources().getDisplayMetrics().widthPixels - NovaStyle.dp(this, 64 + 48)) / columns;
                // Live tiles are 16:9 and others 2:3, each with 12 dp more for the label; the 282
                // px example gives 182 px for live (158 + 24) and 447 px otherwise (423 + 24).
                grid[0] = new ViewportGrid(this, scroll, columns, live ? width * 9 / 16 + NovaStyle.dp(this, 12) : width * 3 / 2 + NovaStyle.dp(this, 12),
                        items.length(), NovaStyle.dp(this, 24), index -> tile(items, index, more[0]), () -> nav.focusActive());
                content.addView(grid[0]);
                // The screen is registered for retention only once a grid exists, so a skeleton or
                // empty screen is never kept.
                retainedKey = key;
                retainedScreen = () -> {
                    // At snapshot time the items, the focused title, both page counts and the
                    // scroll offset are saved twice: as a frame that outlives the views, and as
                    // the retained views themselves.
                    frames.put(key, new BrowseFrames.Frame(items, null, feed(kind, category, 1), focusedId(scroll), pages[1], pages[0], scroll.getScrollY()));
                    return new RetainedCatalogue.Screen(content, grid[0], items, null, kind, key,
                            focusedId(scroll), pages[1], pages[0], scroll.getScrollY(), null);
                };
                // Focus returns to the frame's remembered title, else to the first tile.
                int focus = frame == null ? 0 : indexOf(items, frame.focus);
                grid[0].focusAt(focus);
                if (frame != null) scroll.post(() -> BrowseMotion.restore(scroll, 0, frame.y));
            };
            // A saved frame answers page 1 from memory, then the asked count jumps to the page
            // that visit had reached, so more loads continue after it.
            if (frame != null && next == 1) { loaded.accept(NovaApi.json("items", frame.items, "pages", frame.pages)); pages[1] = frame.page; return; }
            call(feed(kind, category, next), null, loaded,
                    message -> { content.removeView(skeleton); content.addView(NovaStyle.text(this, message, 15, NovaStyle.LIGHT, false)); });
        };
        more[0].run();
    }

    /**
     * For example kind "movies", category "12", page 2 gives
     * "/api/private-iptv?view=items&kind=movies&category=12&search=&unwatched=false&profile=<id>&page=2",
     * with category and profile encoded; My List and History use their own view with only profile
     * and page.
     */
    String feed(String kind, String category, int page) {
        String profile = "&profile=" + NovaApi.encode(profileId) + "&page=" + page;
        if (kind.equals("saved") || kind.equals("history")) return "/api/private-iptv?view=" + kind + profile;
        return "/api/private-iptv?view=items&kind=" + kind + "&category=" + NovaApi.encode(category) + "&search="
                + "&unwatched=false" + profile;
    }

    /** A grid tile; a recycled one is bound again by index. Near the end it asks for the next page. */
    View tile(JSONArray items, int index, Runnable more) {
        // The tile is bound by position, so the grid can reuse it for another index without making
        // a new one.
        RebindableTile tile = new RebindableTile(this) {
            @Override void bind(JSONObject ignored, int position) {
                JSONObject item = items.optJSONObject(position);
                if (item == null) return;
                // The poster card is added once per tile and rebound on later calls.
                if (getChildCount() == 0) addView(new PosterCard(getContext()), new LinearLayout.LayoutParams(-1, -1));
                PosterCard card = (PosterCard) getChildAt(0);
                card.bind(item, item.optString("title"), myList.contains(item.optString("listId")), false,
                        "history".equals(section), InterfacePolish.accent(settings));
                art.bind(card.art, item);
                card.setClickable(true);
                card.setOnClickListener(v -> details(item));
                // Binding any of the last 12 loaded items asks for more; the guard in more keeps
                // that to one request per page.
                if (position >= items.length() - 12) more.run();
            }
        };
        tile.bind(null, index);
        return tile;
    }

    /**
     * Falls back to 0 both when the title is missing and when it is first, so callers land on the
     * first tile either way.
     */
    static int indexOf(JSONArray items, String listId) {
        for (int i = 0; i < items.length(); i++) if (items.optJSONObject(i).optString("listId").equals(listId)) return i;
        return 0;
    }

    /**
     * The focused view's tag is taken as the title's listId when it is a String; anything else
     * gives an empty id.
     */
    static String focusedId(View root) {
        View focus = root.findFocus();
        return focus != null && focus.getTag() instanceof String ? (String) focus.getTag() : "";
    }

    /**
     * Chips are wrap-width buttons 40 dp tall, with 8 dp of space after each.
     */
    Button chip(String label, Runnable action, boolean active) {
        Button chip = button(label, action, active);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, NovaStyle.dp(this, 40));
        params.rightMargin = NovaStyle.dp(this, 8);
        chip.setLayoutParams(params);
        return chip;
    }

    EmptyLibrary.Actions emptyActions(Runnable retry) {
        return new EmptyLibrary.Actions() {
            @Override public void movies() { catalogue("movies", ""); }
            @Override public void series() { catalogue("series", ""); }
            @Override public void home() { MainActivity.this.home(); }
            @Override public void retry() { retry.run(); }
            // Clear reopens the current section without its category.
            @Override public void clear() { catalogue(section, ""); }
        };
    }

    LivingRoomTools living() {
        // Each call makes a new instance and stores it, so a caller that keeps the returned one
        // owns its close.
        living = new LivingRoomTools(this, api, profileId, new LivingRoomTools.Actions() {
            @Override public void play(JSONObject item) { MainActivity.this.play(item); }
            @Override public void details(JSONObject item) { MainActivity.this.details(item); }
            @Override public JSONObject preferences() { return settings; }
            @Override public void save(JSONObject patch) { saveSettings(patch); }
        });
        return living;
    }

    CurationTools curation() {
        // The same curation tools are reused until they report closed, then made again.
        if (curation == null || curation.closed()) curation = new CurationTools(this, api, profileId, new CurationTools.Actions() {
            @Override public void play(JSONObject item) { MainActivity.this.play(item); }
            // Hiding a title makes every cached catalogue page, retained grid and saved frame
            // stale.
            @Override public void hidden(String id, boolean hidden) { api.invalidateCatalogue(); retained.clear(); frames.clear(); }
            // Changing guest mode while on the guest profile leaves that profile before the state
            // reloads; the tools themselves are made again on the next use.
            @Override public void guestChanged() { if (profileId.equals("guest")) leaveProfile(); curation = null; api.invalidateCatalogue(); loadState(); }
        });
        return curation;
    }

    /** "Browse episodes" and "Browse series": a series opens its series page; anything else plays. */
    void browse(JSONObject item) {
        // A series opens its series page from the living-room tools; anything else goes through
        // play() and its checks.
        if (item.optString("kind").equals("series")) living().series(item); else play(item);
    }

    /** A title's quick look: Play, Full details, or More actions (collections, credits, not interested). */
    void details(JSONObject item) {
        new PeekDetails(this, path -> api.call(path, null), profileId, item, api::artwork, new PeekDetails.Actions() {
            @Override public void play() { browse(item); }
            @Override public void details() { titleDetails(item, getCurrentFocus()); }
            @Override public void more() { curation().title(item, null); }
            @Override public void done() {}
        }).show();
    }

    /**
     * The title details page: the backdrop, quality chips, languages, synopsis and progress, with
     * Play, My List, versions or episodes, collections and credits. Back returns to the section.
     */
    void titleDetails(JSONObject item, View source) {
        // Back returns to the section the page was opened from, or to Home when it came from
        // outside the sections.
        String from = section.isEmpty() ? "home" : section;
        FrameLayout page = new FrameLayout(this);
        page.setTag("nova-title-details");
        ImageView backdrop = new ImageView(this);
        backdrop.setScaleType(ImageView.ScaleType.CENTER_CROP);
        backdrop.setAlpha(.45f);
        page.addView(backdrop, new FrameLayout.LayoutParams(-1, -1));
        ScrollView scroll = new ScrollView(this);
        LinearLayout column = vertical();
        int pad = NovaStyle.dp(this, 36);
        // The right padding is six times the others, keeping the text off the right side of the
        // backdrop.
        column.setPadding(pad, pad, pad * 6, pad);
        column.addView(NovaStyle.text(this, item.optString("title"), 34, NovaStyle.LIGHT, true));
        DetailChips chips = new DetailChips(this, column, NovaStyle.GOLD, QualityBadges.remembered(this, item.optString("listId")));
        chips.setText(InterfaceRefinement.facts(item) + "\n" + item.optString("description"));
        TextView tracks = NovaStyle.text(this, "", 13, NovaStyle.MUTED, false);
        column.addView(tracks);
        TitlePresentation.progress(this, column, item);
        LinearLayout actions = new LinearLayout(this);
        // The button reads Resume when the item's progress text starts with "Resume".
        Button play = button(InterfacePolish.progress(item).startsWith("Resume") ? "▶ Resume" : "▶ Play", () -> play(item), true);
        actions.addView(play);
        String id = item.optString("listId");
        // The one-element array lets the button's own callback relabel it once the list change is
        // confirmed.
        Button[] mine = new Button[1];
        mine[0] = button(myList.contains(id) ? "✓ My List" : "＋ My List",
                () -> saveToList(item, () -> mine[0].setText(myList.contains(id) ? "✓ My List" : "＋ My List")), false);
        actions.addView(mine[0]);
        if (item.optString("kind").equals("series")) actions.addView(button("Episodes", () -> living().series(item), false));
        if (item.optString("kind").startsWith("movie"))
            actions.addView(button("Versions", () -> premium().versions(item), false));
        if (Downloads.allowed(item)) actions.addView(button(Downloads.has(this, item) ? "✓ Downloaded" : "↓ Download", () -> download(item), false));
        // The Lounge's evening queue takes movies and episodes "from title details".
        if (item.optString("kind").startsWith("movie") || item.optString("kind").equals("episode"))
            actions.addView(button("＋ Lounge queue", () -> call("/api/lounge", NovaApi.json("profileId", profileId, "action", "add", "titleId", id),
                    answer -> Toast.makeText(this, "Added to your Lounge queue", Toast.LENGTH_SHORT).show(),
                    message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()), false));
        column.addView(actions);
        // Holds the full details once they load, so More passes them when they have arrived and
        // null before.
        JSONObject[] detail = {null};
        actions.addView(button("More", () -> curation().title(item, detail[0]), false));
        scroll.addView(column);
        page.addView(scroll, new FrameLayout.LayoutParams(-1, -1));
        // show() clears section and back, so both are set after it; section stays empty so Back
        // runs the back step to the original section.
        show(page);
        section = "";
        back = () -> open(from);
        cinematic.bind(backdrop, item);
        PosterTransition.enter(page, source, reducedMotionEnabled(), backdrop);
        play.requestFocus();
        // When the details arrive, the chips gain the runtime and classification where present,
        // and the synopsis replaces the item's description; a failure shows its message in the
        // tracks line.
        call("/api/title-details?profile=" + NovaApi.encode(profileId) + "&titleId=" + NovaApi.encode(id), null, answer -> {
            detail[0] = answer;
            chips.setText(InterfaceRefinement.facts(item) + (answer.optString("runtime").isEmpty() ? "" : " · " + answer.optString("runtime"))
                    + (answer.optString("classification").isEmpty() ? "" : " · " + answer.optString("classification"))
                    + "\n" + answer.optString("synopsis", item.optString("description")));
            TitlePresentation.tracks(tracks, answer);
            TitlePresentation.synopsis(this, column, chips);
        }, message -> tracks.setText(message));
    }

    PremiumSetup premium() {
        return new PremiumSetup(this, api, profileId, new PremiumSetup.Actions() {
            @Override public JSONObject preferences() { return settings; }
            @Override public void saved(JSONObject prefs) { saveSettings(prefs); }
            @Override public void filter(String kind) { search("", kind); }
            @Override public void done() {}
            @Override public void select(JSONObject item) { titleDetails(item, null); }
        });
    }

    /** Search: typed or spoken, with the profile's recent searches; an accessibility filter may be preset. */
    void search(String query, String access) {
        JSONArray recent;
        // Recent searches are a JSON array under "recent:<profile>"; unreadable text reads as no
        // recent searches.
        try { recent = new JSONArray(prefs().getString("recent:" + profileId, "[]")); } catch (Exception e) { recent = new JSONArray(); }
        SearchHub hub = new SearchHub(this, path -> api.call(path, null), profileId, recent, api::artwork, new SearchHub.Actions() {
            @Override public void select(JSONObject item) { details(item); }
            @Override public void voice(EditText type) {
                Intent speech = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
                        .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                // When no app can handle speech recognition, a toast suggests typing instead.
                if (speech.resolveActivity(getPackageManager()) == null) {
                    Toast.makeText(MainActivity.this, "Voice search isn’t available on this TV. Type your search instead.", Toast.LENGTH_LONG).show();
                    return;
                }
                spoken = type;
                startActivityForResult(speech, VOICE);
            }
            @Override public void recent(String value) {
                // The new value goes first, then earlier ones without repeats, up to 8 in all. For
                // example with [b, a, c] and the value a, the list becomes [a, b, c].
                JSONArray list = new JSONArray().put(value);
                try {
                    JSONArray old = new JSONArray(prefs().getString("recent:" + profileId, "[]"));
                    for (int i = 0; i < old.length() && list.length() < 8; i++) if (!old.optString(i).equals(value)) list.put(old.optString(i));
                } catch (Exception ignored) {}
                prefs().edit().putString("recent:" + profileId, list.toString()).apply();
            }
            @Override public void clearRecent() { prefs().edit().remove("recent:" + profileId).apply(); }
            @Override public void done() {}
        });
        hub.access = access;
        hub.show(query == null ? "" : query);
    }

    @Override protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // The portrait tools take their own results first; only a result they do not take can be a
        // voice search.
        if (portrait != null && portrait.receive(request, result, data)) return;
        if (request == VOICE && result == RESULT_OK && data != null && spoken != null) {
            ArrayList<String> words = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            // Only the first recognized phrase is written into the field.
            if (words != null && !words.isEmpty()) spoken.setText(words.get(0));
        }
    }

    /** Opens what a link or a search asked for, once a profile is chosen: the key's own profile first. */
    void openPending() {
        // pending is cleared up front; it is set again only when a switch to another profile must
        // happen first.
        Intent intent = pending;
        pending = null;
        if (intent == null) return;
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) { search(intent.getStringExtra(SearchManager.QUERY), ""); return; }
        // An open key comes from the picks channel and a resume key from Watch Next; when both are
        // present the open key wins.
        String open = PicksChannel.openKey(intent), resume = WatchNextRows.resumeKey(intent);
        String key = open != null ? open : resume;
        if (key == null) return;
        String owner = open != null ? PicksChannel.profileOf(key) : WatchNextRows.profileOf(key);
        // A key for another profile of this account switches to it and keeps the intent, which
        // enterProfile then opens; an owner not among the profiles opens under the current one.
        if (!owner.isEmpty() && !owner.equals(profileId) && !profileName(owner).isEmpty()) {
            pending = intent;
            enterProfile(owner);
            return;
        }
        // The title is looked up on this TV first: the picks or Watch Next copy, then, for picks,
        // the search suggestions.
        JSONObject item = open != null ? new PicksChannel(this).item(key) : new WatchNextRows(this).item(key);
        if (item == null && open != null) item = SearchSuggestions.item(this, key);
        // A pick opens its details page, while a Watch Next entry plays straight away.
        Consumer<JSONObject> show = found -> { if (open != null) titleDetails(found, null); else play(found); };
        if (item != null) { show.accept(item); return; }
        // Not kept on this TV: the key's listId names it, so NOVA looks it up.
        call("/api/discover?view=channel-id&profile=" + NovaApi.encode(profileId) + "&id=" + NovaApi.encode(key.substring(key.indexOf('|') + 1)),
                null, answer -> {
                    if (answer.optJSONObject("item") != null) show.accept(answer.optJSONObject("item"));
                    else Toast.makeText(this, "That title is no longer available.", Toast.LENGTH_LONG).show();
                }, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** Pay or renew: plans, the payment QR or phone checkout, polling billing until the membership is active. */
    void renew(JSONObject status) {
        // Only one renewal runs at a time; when it ends the field clears and the state reloads so
        // a new membership takes effect.
        if (renewal != null) renewal.close();
        renewal = new RenewalTools(this, televisionMode(), api::call, url -> RenewalTools.browser(this, url),
                () -> { renewal = null; loadState(); });
        renewal.show(status);
    }

    void renew() { renew(null); }

    /** Members with an active membership, and the owner, may play; a lapsed member renews first. */
    boolean mayWatch() {
        // Either condition is enough; for example an owner whose membership has lapsed may still
        // play.
        JSONObject membership = state.optJSONObject("membership"), owner = state.optJSONObject("account");
        return membership != null && membership.optBoolean("active") || owner != null && owner.optBoolean("owner");
    }

    /**
     * Plays a title or channel: the curtain and intro cover the start while the grant loads, then
     * the player with the device's renderers starts at the saved position.
     */
    void play(JSONObject item) {
        // Checks run in order: membership, then kids rules, then a channel PIN, which runs play
        // again once the channel is opened.
        if (!mayWatch()) { renew(); return; }
        String refused = kidsRefusal(item);
        if (refused != null) { Toast.makeText(this, refused, Toast.LENGTH_LONG).show(); return; }
        if (ChannelLocks.needsPin(this, profileId, item)) { askPin(item.optString("title") + " is locked", () -> { ChannelLocks.opened(profileId); play(item); }); return; }
        // The old player closes before the curtain opens, so the old grant is released before a
        // new one is requested.
        closePlayer();
        String title = item.optString("title");
        // from is captured now, because playerScreen's show() clears section before prepare needs
        // it.
        String from = section.isEmpty() ? "home" : section;
        curtain = new PlaybackCurtain(this, reducedMotionEnabled(), title, () -> prepare(item, from));
    }

    void prepare(JSONObject item, String from) {
        boolean live = item.optString("kind").equals("live");
        FrameLayout screen = playerScreen(item, from);
        // The id falls back to listId when the item has none.
        JSONObject request = NovaApi.json("id", item.optString("id", item.optString("listId")), "nativeContainer", true,
                "profileId", profileId, "directPlayback", true);
        PlaybackStart.applyProgress(request, item);
        // The intro's start callback requests the grant. On failure, if the intro or player is
        // still up, playback closes and the explained error offers a retry that returns to the
        // section.
        intro = new PlaybackIntro(this, screen, item.optString("title"), reducedMotionEnabled(), false, settings.optBoolean("interfaceSound", true),
                () -> call("/api/channel-session", request, grant -> start(item, grant, live), message -> {
                    if (intro == null && playerView == null) return;
                    closePlayer();
                    problem(PlaybackHelp.explain(message), () -> open(from));
                    // back is set after problem(), since the show() inside problem clears it.
                    back = () -> open(from);
                }), () -> { intro = null; PlayerChrome.reveal(playerView, true); }, curtain.epoch);
        art.bind(intro.artwork(), item);
        // The curtain closes once the player screen and intro are in place.
        curtain.close();
    }

    /** The player's screen (picture, pause screen, party badge, glow, recovery badge); Back returns to where it began. */
    FrameLayout playerScreen(JSONObject item, String from) {
        FrameLayout screen = new FrameLayout(this);
        screen.setTag("nova-player");
        playerView = PlayerChrome.create(this);
        screen.addView(playerView, 0, new FrameLayout.LayoutParams(-1, -1));
        PlayerChrome.style(this, playerView);
        // Phone screens get gestures over the picture, plus a centred hint text that stays hidden
        // until a gesture uses it.
        if (!televisionMode()) {
            // Phones: double-tap seeks, swipes set brightness and volume, a pinch changes the fit.
            TextView hint = NovaStyle.text(this, "", 22, Color.WHITE, false);
            hint.setVisibility(View.GONE);
            screen.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // The gestures read the player through a supplier, because the player is built only
            // after the grant arrives.
            PhoneGestures.attach(this, playerView, () -> player, this::live, hint);
        }
        ViewingControls.applyFit(playerView, settings.optString("fit", "fit"));
        // Back to live jumps to the live edge and resumes playing.
        playerView.findViewById(R.id.nova_back_to_live).setOnClickListener(v -> { player.seekToDefaultPosition(); player.play(); });
        pause = new PauseScreen(this, screen);
        badge = new PlaybackBadge(this, screen);
        // The party badge shows the current room, if any.
        badge.update(partyRoom, true);
        ambient = AmbientBackdrop.attach(this, screen, BrowsePolicy.effective(settings).optBoolean("ambientGlow", true));
        recovery = new RecoveryBadge(this, screen, NovaStyle.dp(this, 24), NovaStyle.dp(this, 24));
        show(screen);
        // show() clears back, so it is set here to close the player and reopen the section.
        back = () -> { closePlayer(); open(from); };
        playing = true;
        playingItem = item;
        return screen;
    }

    void start(JSONObject item, JSONObject grant, boolean live) {
        // Playback was left while the grant loaded: it is handed back and builds nothing.
        if (intro == null && playerView == null) { call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket")), answer -> {}, message -> {}); return; }
        // The grant is kept for the playback options, which offer handoff, cast and parties from
        // it.
        this.grant = grant;
        // A new dialogue processor for each playback, set from the profile's audio mode and given
        // to the audio sink as its only processor.
        dialogue = new DialogueProcessor();
        dialogue.setMode(settings.optString("audioMode", "normal"));
        // sync is filled when the renderers factory builds its video renderers, which happens
        // while the player below is built.
        SyncVideoRenderer[] sync = new SyncVideoRenderer[1];
        DefaultRenderersFactory renderers = PlaybackDevice.configure(new DefaultRenderersFactory(this) {
            @Override protected void buildVideoRenderers(Context context, int mode, MediaCodecSelector selector, boolean fallback,
                    Handler handler, VideoRendererEventListener listener, long joining, ArrayList<Renderer> out) {
                // The first video renderer the default factory adds is replaced by a
                // SyncVideoRenderer carrying the profile's video offset.
                int first = out.size();
                super.buildVideoRenderers(context, mode, selector, fallback, handler, listener, joining, out);
                out.set(first, sync[0] = new SyncVideoRenderer(context, getCodecAdapterFactory(), selector, joining, fallback,
                        handler, listener, settings.optInt("videoOffsetMs")));
            }
            @Override protected void buildTextRenderers(Context context, TextOutput output, Looper looper, int mode, ArrayList<Renderer> out) {
                int first = out.size();
                // Every text renderer the default factory adds is wrapped in TimedText, so the
                // subtitle offset applies to each.
                super.buildTextRenderers(context, output, looper, mode, out);
                for (int i = first; i < out.size(); i++) out.set(i, new ViewingControls.TimedText(out.get(i)));
            }
            @Override protected AudioSink buildAudioSink(Context context, boolean floatOutput, boolean playbackParams) {
                return new DefaultAudioSink.Builder(context).setEnableFloatOutput(false)
                        .setEnableAudioTrackPlaybackParams(playbackParams).setAudioProcessors(new AudioProcessor[] {dialogue}).build();
            }
        });
        syncRenderer = sync;
        String direct = grant.optString("directUrl");
        // Direct delivery needs both the delivery flag and a non-empty directUrl; otherwise reads
        // go to NOVA's origin with the session cookie and Origin header.
        boolean isDirect = grant.optString("delivery").equals("direct") && !direct.isEmpty();
        DataSource.Factory source = isDirect
                ? () -> new StartupBytes.Reader(new DirectSource(), startup, address -> {
                    if (!address.toString().equals(direct)) throw new IOException("This provider address is not the current title's");
                })
                : new DefaultHttpDataSource.Factory().setDefaultRequestProperties(Map.of("Cookie", api.cookie, "Origin", NovaApi.ORIGIN));
        String url = isDirect ? direct : NovaApi.ORIGIN + grant.optString("url");
        // Live playback also starts a LiveRecorder in its own cache folder, named by the elapsed
        // time, reading the same address for pause and rewind.
        if (live) (rewind = new LiveRecorder(new File(getCacheDir(), "live-rewind/" + SystemClock.elapsedRealtime()), url, api.cookie, NovaApi.ORIGIN, isDirect)).start();
        LiveRecorder recorder = rewind;
        // For live, every reader is wrapped in a TeeDataSource given the recorder.
        DataSource.Factory reads = live ? () -> new TeeDataSource(source.createDataSource(), uri -> recorder) : source;
        // Live uses WarmLoadControl, kept in warm so the first frame can promote it; other titles
        // use the standard buffers.
        LoadControl load = live ? (warm = new WarmLoadControl()) : PlaybackBuffers.create(false);
        player = new ExoPlayer.Builder(this, renderers)
                .setTrackSelector(PlaybackDevice.tracks(this, settings.optBoolean("tunneling")))
                .setLoadControl(load)
                .setMediaSourceFactory(live ? new DefaultMediaSourceFactory(reads).setLoadErrorHandlingPolicy(LiveRecoveryPolicy.loading(isDirect))
                        : new DefaultMediaSourceFactory(reads))
                .setSeekBackIncrementMs(10_000).setSeekForwardIncrementMs(10_000).build();
        listeners.bind(player);
        listeners.add(playerEvents);
        // When PhoneGestures reports data saving for this kind of playback, video is capped at SD.
        if (PhoneGestures.savingData(this, live))
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setMaxVideoSizeSd().build());
        playerView.setPlayer(player);
        subtitleStyle();
        // "auto" leaves the audio language to the player. For subtitles, "off" disables text,
        // "auto" sets no language but leaves text on, and any other value is the preferred
        // language.
        String audio = settings.optString("audioLanguage", "auto"), text = settings.optString("subtitleLanguage", "off");
        player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon().setPreferredAudioLanguage(audio.equals("auto") ? null : audio)
                .setPreferredTextLanguage(text.matches("off|auto") ? null : text).setTrackTypeDisabled(C.TRACK_TYPE_TEXT, text.equals("off")).build());
        if (ambient != null) ambient.start(playerView);
        session = new TvMediaSession(this);
        session.attach(player, item);
        ViewingControls.subtitleOffsetMs(settings.optInt("subtitleOffsetMs"));
        if (intro != null) intro.mediaOpening();
        MediaItem media = new MediaItem.Builder().setUri(url).setMimeType(grant.optString("format").equals("hls")
                ? MimeTypes.APPLICATION_M3U8 : null).build();
        // Playback starts at the position PlaybackStart takes from the item and the grant.
        player.setMediaItem(media, PlaybackStart.position(item, grant));
        player.prepare();
        player.play();
        PlayerChrome.availability(playerView, player, live);
        overlays.refresh();
        // ticket is set before the first heartbeat, which beats only while it still matches.
        ticket = grant.optString("sessionTicket");
        heartbeat(ticket);
        AppUpdates.playback(this, true);
        // The kids tick first runs 10 s in; it stops itself when no daily limit applies.
        root.postDelayed(kidsTick, 10_000);
        if (live) {
            RecentChannels.remember(this, profileId, item);
            banner(item);
            stall.reset();
            liveSince = SystemClock.elapsedRealtime();
            root.postDelayed(liveTick, 1000);
            // The surf list loads once, on the first live playback; later channels reuse it.
            if (channels.length() == 0) loadChannels();
        }
    }

    /** The profile's subtitle style on the player's captions, as TrackDrawer's preview shows it. */
    void subtitleStyle() {
        SubtitleView view = playerView.getSubtitleView();
        // A solid background draws black behind the text, shadow adds a drop-shadow edge, and any
        // other value draws neither.
        String background = settings.optString("subtitleBackground", "shadow"), position = settings.optString("subtitlePosition", "bottom");
        view.setStyle(new CaptionStyleCompat(TrackDrawer.subtitleColour(settings.optString("subtitleColour", "white")),
                background.equals("solid") ? Color.BLACK : Color.TRANSPARENT, Color.TRANSPARENT,
                background.equals("shadow") ? CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW : CaptionStyleCompat.EDGE_TYPE_NONE, Color.BLACK,
                TrackDrawer.subtitleFont(settings.optString("subtitleFont", "sans"))));
        // The scale multiplies the default text size; for example 1.5 makes captions half again
        // larger.
        view.setFractionalTextSize(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * (float) settings.optDouble("subtitleScale", 1));
        // Top places captions 80% of the height up from the bottom, middle 45%, and anything else
        // uses the default padding.
        view.setBottomPaddingFraction(position.equals("top") ? .8f : position.equals("middle") ? .45f : SubtitleView.DEFAULT_BOTTOM_PADDING_FRACTION);
    }

    /**
     * Counts live reconnects per channel; it outlives each player, since every reconnect builds a
     * new one through play().
     */
    final LiveRecoveryPolicy liveRecovery = new LiveRecoveryPolicy();

    /**
     * One listener added to every player through listeners; handlers that touch the player return
     * early once it is gone.
     */
    final Player.Listener playerEvents = new Player.Listener() {
        // The first frame ends the intro, promotes the warm load control and matches the display
        // to the stream's frame rate, passing 0 when the format is unknown.
        @Override public void onRenderedFirstFrame() {
            if (intro != null) intro.ready();
            if (warm != null) warm.promote();
            frameRate.apply(playerView.getVideoSurfaceView(), player.getVideoFormat() == null ? 0 : player.getVideoFormat().frameRate,
                    settings.optBoolean("matchFrameRate", true), televisionMode());
        }
        @Override public void onPlaybackStateChanged(int state) {
            if (player == null) return;
            if (partyPlayback != null) partyPlayback.changed();
            // A guest tells the party it is ready when its player becomes ready.
            if (state == Player.STATE_READY && partyRoom != null && !partyRoom.optBoolean("host"))
                call("/api/device-party", NovaApi.json("action", "ready", "code", partyCode, "ready", true, "status", "watching"), answer -> {}, message -> {});
            if (state == Player.STATE_BUFFERING) recovery.buffering();
            if (state == Player.STATE_ENDED) ended();
            if (state == Player.STATE_READY) {
                recovery.ready();
                if (intro != null) intro.ready();
                // The quality reached is remembered per title for the chips on its details page.
                QualityBadges.remember(MainActivity.this, playingItem.optString("listId"), QualityBadges.current(player));
            }
            PlayerChrome.availability(playerView, player, playingItem.optString("kind").equals("live"));
        }
        @Override public void onPositionDiscontinuity(Player.PositionInfo old, Player.PositionInfo now, int reason) {
            if (partyPlayback != null) partyPlayback.changed();
        }
        @Override public void onPlayWhenReadyChanged(boolean playWhenReady, int reason) {
            if (player == null) return;
            if (partyPlayback != null) partyPlayback.changed();
            // Pausing shows the pause screen for the playing title; playing again hides it.
            if (!playWhenReady) pause.paused(playingItem, player, reducedMotionEnabled()); else pause.resumed();
        }
        @Override public void onPlayerError(PlaybackException error) {
            // A live channel reconnects twice within 3 minutes, except where the source refused it.
            if (live() && LiveRecoveryPolicy.retryable(error) && liveRecovery.reserve(playingItem.optString("listId"), SystemClock.elapsedRealtime()) > 0) {
                recovery.recovering();
                JSONObject channel = playingItem;
                root.post(() -> play(channel));
                return;
            }
            Toast.makeText(MainActivity.this, PlaybackHelp.explain(error.getMessage()), Toast.LENGTH_LONG).show();
        }
    };

    /** MENU while browsing: the Top 10 charts, Choose for me, the episode calendar, the premium tools and the TV & phone tools (catch-up). */
    boolean browseMenu(KeyEvent event) {
        // Only a MENU key-down while a section is open and nothing plays opens this; any other key
        // falls through.
        if (player != null || section.isEmpty() || event.getAction() != KeyEvent.ACTION_DOWN || event.getKeyCode() != KeyEvent.KEYCODE_MENU) return false;
        new AlertDialog.Builder(this).setTitle("More on NOVA").setItems(new String[] {"Top 10 charts", "Choose for me",
                "Episode calendar", "Premium tools", "TV & phone tools", "Join a watch party", "Downloads", "App updates"}, (d, which) -> {
            // Indexes follow the item list: 5 joins a party, 6 opens downloads and 7 updates; 0 to
            // 3 follow in order and 4 opens the TV & phone tools.
            if (which == 5) { joinParty(); return; }
            if (which == 6) { Downloads.show(this); return; }
            if (which == 7) { AppUpdates.show(this); return; }
            if (which == 0) homeActions.charts();
            else if (which == 1) living().choose();
            else if (which == 2) curation().calendar();
            else if (which == 3) premium().show();
            else premiumTools().show();
        }).show();
        return true;
    }

    /**
     * The remote during playback: the intro takes its keys first, any key tells StillWatching
     * someone is there, Back cancels Up next, OK resumes from the pause screen and MENU opens the
     * playback options; a D-pad key first reveals the controls.
     */
    boolean playerKey(KeyEvent event) {
        // The intro gets keys first, even before the player exists.
        if (intro != null && intro.handle(event)) return true;
        if (player == null || event.getAction() != KeyEvent.ACTION_DOWN) return false;
        int code = event.getKeyCode();
        still.interaction();
        // While Up next counts down, Back cancels it instead of leaving playback.
        if (upNext != null && code == KeyEvent.KEYCODE_BACK) { cancelUpNext(); return true; }
        if (pause.showing() && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER
                || code == KeyEvent.KEYCODE_MEDIA_PLAY || code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)) {
            player.play(); pause.resumed(); return true;
        }
        if (code == KeyEvent.KEYCODE_MENU) { playbackOptions(); return true; }
        // Holding OK on live TV opens the recordings menu on the first repeat of the key.
        if (live() && (code == KeyEvent.KEYCODE_DPAD_CENTER || code == KeyEvent.KEYCODE_ENTER) && event.getRepeatCount() == 1) { recordings(); return true; }
        if (live()) {
            // With the controls hidden the D-pad surfs channels and opens guides; with them shown
            // it moves within the controls.
            boolean hidden = !playerView.isControllerFullyVisible();
            if (code == KeyEvent.KEYCODE_CHANNEL_UP || hidden && code == KeyEvent.KEYCODE_DPAD_UP) { surf.step(1); return true; }
            if (code == KeyEvent.KEYCODE_CHANNEL_DOWN || hidden && code == KeyEvent.KEYCODE_DPAD_DOWN) { surf.step(-1); return true; }
            if (code == KeyEvent.KEYCODE_GUIDE || hidden && code == KeyEvent.KEYCODE_DPAD_RIGHT) { miniGuide(); return true; }
            if (code == KeyEvent.KEYCODE_LAST_CHANNEL || hidden && code == KeyEvent.KEYCODE_DPAD_LEFT) {
                RecentChannels.show(this, profileId, playingItem.optString("listId"), (channel, index) -> {
                    // The first tile takes focus when the list opens, in touch mode too.
                    PosterCard tile = card(channel, false);
                    tile.setFocusableInTouchMode(true);
                    return tile;
                }, this::play);
                return true;
            }
        }
        // The D-pad's up, down, left, right and centre keys have consecutive codes, so one range
        // check covers them.
        boolean dpad = code >= KeyEvent.KEYCODE_DPAD_UP && code <= KeyEvent.KEYCODE_DPAD_CENTER;
        if (dpad && !playerView.isControllerFullyVisible()) { PlayerChrome.reveal(playerView, true); return true; }
        return false;
    }

    boolean live() { return playingItem.optString("kind").equals("live"); }

    /** The channels to surf through: the live grid's first pages, as the server lists them. */
    void loadChannels() {
        // Channels come from page 1 of all live items; the page counts start the surf lookup, and
        // a failure leaves the list as it was.
        call("/api/private-iptv?view=items&kind=live&category=&search=&unwatched=false&profile=" + NovaApi.encode(profileId) + "&page=1",
                null, answer -> { channels = answer.optJSONArray("items") == null ? new JSONArray() : answer.optJSONArray("items");
                    channelPages = new int[] {1, answer.optInt("pages", 1)}; }, message -> {});
    }

    /** The surfing list's pages: loaded so far, and the server's total. */
    int[] channelPages = {1, 1};

    /** Channel up and down during live TV: the banner previews the neighbour, then it is tuned. */
    final LiveChannelSurf surf = new LiveChannelSurf(new LiveChannelSurf.Source() {
        @Override public JSONArray channels() { return channels; }
        @Override public JSONObject current() { return playingItem; }
        @Override public void selected(JSONObject channel) { banner(channel); }
        @Override public void lookup(JSONObject current, int direction, Consumer<JSONObject> next) {
            // Past the loaded channels: the next page, when the server has one.
            if (direction < 0 || channelPages[0] >= channelPages[1]) { next.accept(null); return; }
            call(feed("live", "", channelPages[0] + 1), null, answer -> {
                // The answer's own page number is used when present; for example counts {1, 3}
                // become {2, 3}.
                channelPages = new int[] {answer.optInt("page", channelPages[0] + 1), answer.optInt("pages", channelPages[1])};
                JSONArray items = answer.optJSONArray("items");
                for (int i = 0; items != null && i < items.length(); i++) channels.put(items.optJSONObject(i));
                // The neighbour is sought again over the grown list, skipping channels that need a
                // PIN.
                next.accept(LiveChannelSurf.adjacent(channels, current, direction, this::skip));
            }, message -> next.accept(null));
        }
        @Override public void tune(JSONObject channel) { play(channel); }
        @Override public boolean skip(JSONObject channel) { return ChannelLocks.needsPin(MainActivity.this, profileId, channel); }
    });

    /** The channel banner: name, number and Now/Next from the channel's guide. */
    void banner(JSONObject channel) {
        // Banners attach to the player's screen, so none shows once the player is gone; an earlier
        // banner closes first.
        if (playerView == null) return;
        if (channelBanner != null) channelBanner.close();
        ChannelBanner shown = channelBanner = new ChannelBanner(this, (FrameLayout) playerView.getParent(), channel,
                settings.optBoolean("spoilerFree"), api::artwork, NovaStyle.dp(this, 24), NovaStyle.dp(this, 24));
        shown.show();
        call("/api/private-iptv?view=guide&kind=live&streamId=" + NovaApi.encode(channel.optString("streamId")) + "&epgId="
                + NovaApi.encode(channel.optString("epgId")), null, answer -> {
                    // The guide is kept for recordings, and series recordings already booked are
                    // scheduled from it.
                    liveGuide = answer.optJSONArray("programmes") == null ? new JSONArray() : answer.optJSONArray("programmes");
                    shown.programmes(liveGuide);
                    GuideRecordings.scheduleSeriesFrom(this, channel, liveGuide);
                }, message -> {});
    }

    void miniGuide() {
        // Guide pages pass through ordered, so favourites follow My channel order.
        MiniGuide guide = new MiniGuide(this, api, profileId, settings.optBoolean("spoilerFree"), this::play, () -> {},
                target -> ordered(api.call(target, null), target));
        guide.arrange = this::channelOrder;
        guide.fullGuide = () -> experience().guide();
        guide.art = art::bind;
        guide.currentId = playingItem.optString("listId");
        guide.show();
    }

    /** A guide's favourites in My channel order: the pinned ones first, in their order, then the rest. */
    JSONObject ordered(JSONObject guide, String path) throws Exception {
        JSONArray rows = guide.optJSONArray("channels"), pins = channelOrderSaved();
        // Only favourites requests are reordered; any other guide returns unchanged.
        if (rows == null || !path.contains("favourites=true")) return guide;
        List<Object> order = new ArrayList<>(), sorted = new ArrayList<>();
        for (int i = 0; i < pins.length(); i++) order.add(pins.opt(i));
        for (int i = 0; i < rows.length(); i++) sorted.add(rows.opt(i));
        // A stable sort by pin position; unpinned rows keep their order after the pinned ones.
        sorted.sort(Comparator.comparingInt(row -> {
            // For example pins [b, a] and rows a, c, b sort to b, a, c.
            int at = order.indexOf(((JSONObject) row).optJSONObject("channel").optString("listId"));
            return at < 0 ? Integer.MAX_VALUE : at;
        }));
        return guide.put("channels", new JSONArray(sorted));
    }

    /** The full guide, channel order, locks and scheduled recordings around Live TV. */
    TvExperience experience() {
        // Kept in tvGuide so remoteCommand can route the phone remote's keys to its dialog.
        return tvGuide = new TvExperience(this, api, profileId, new TvExperience.Actions() {
            @Override public JSONObject preferences() { return settings; }
            @Override public void preference(JSONObject patch) { saveSettings(patch); }
            @Override public boolean spoilers() { return settings.optBoolean("spoilerFree"); }
            @Override public void watch(JSONObject channel) { play(channel); }
            @Override public void record(JSONObject channel, JSONObject programme, JSONArray guide) { recordProgramme(channel, programme, guide); }
        }, (path, body) -> ordered(api.call(path, body), path));
    }

    /** A live stall of 45 s reconnects the channel; checked each second while live TV plays. */
    final Runnable liveTick = new Runnable() {
        @Override public void run() {
            if (player == null || !live()) return;
            // A long enough stall reconnects by playing the same channel again, which closes this
            // player first.
            if (stall.expired(player.getPlaybackState() == Player.STATE_BUFFERING, SystemClock.elapsedRealtime())) {
                recovery.recovering();
                play(playingItem);
                return;
            }
            // After the live idle time one prompt asks if anyone is watching; an answer restarts
            // the clock and a refusal acts as Back.
            if (StillWatching.liveIdle(liveSince) && !still.asking()) still.ask(null, () -> liveSince = SystemClock.elapsedRealtime(), () -> onBackPressed());
            root.postDelayed(this, 1000);
        }
    };

    /** The playback options: tracks, episodes, speed, fit, subtitle timing, sound only, dialogue, skip markers. */
    void playbackOptions() {
        boolean episode = playingItem.optString("kind").equals("episode");
        // The first eight labels have fixed positions 0 to 7 and are handled by index; the labels
        // after them vary with the title and grant.
        List<String> labels = new ArrayList<>(Arrays.asList("Audio & subtitles", "Speed · " + ViewingControls.speedLabel(player.getPlaybackParameters().speed),
                "Picture · " + ViewingControls.fitLabel(settings.optString("fit", "fit")), "Subtitle timing",
                soundOnly.active() ? "Show the picture" : "Sound only", "Dialogue · " + settings.optString("audioMode", "normal"),
                "Audio sync", "Skip markers"));
        if (episode) labels.add("Episodes");
        labels.add(partyRoom == null ? "Watch together" : "Watch party");
        if (DirectHandoff.eligible(grant)) labels.add("Open in another player");
        if (DirectHandoff.castable(grant)) labels.add("Cast");
        if (!televisionMode()) labels.add("Mobile data · " + PhoneGestures.label(PhoneGestures.dataSaverMode(this)));
        if (live()) labels.addAll(Arrays.asList("Pause & rewind live", "Guide", "Channel order",
                (ChannelLocks.locked(this, profileId, playingItem) ? "Unlock" : "Lock") + " this channel", "Scheduled recordings",
                "Recordings", "Multiview"));
        AlertDialog options = new AlertDialog.Builder(this).setTitle("Playback options").setItems(labels.toArray(new String[0]), (d, which) -> {
            switch (which) {
                // Audio & subtitles opens the track drawer on audio tracks.
                case 0: new TrackDrawer(this, C.TRACK_TYPE_AUDIO, tracks).show(); break;
                case 1: ViewingControls.chooseSpeed(this, player); break;
                case 2: ViewingControls.chooseFit(this, settings.optString("fit", "fit"), fit -> {
                    ViewingControls.applyFit(playerView, fit); saveSettings(NovaApi.json("fit", fit)); }); break;
                case 3: ViewingControls.chooseSubtitleOffset(this, settings.optInt("subtitleOffsetMs"), ms -> {
                    ViewingControls.subtitleOffsetMs(ms); saveSettings(NovaApi.json("subtitleOffsetMs", ms)); }); break;
                case 4: if (soundOnly.active()) soundOnly.disable(); else soundOnly.enable(player, (ViewGroup) playerView.getParent(), playingItem); break;
                case 5: new AlertDialog.Builder(this).setTitle("Dialogue").setItems(new String[] {"Normal", "Dialogue boost", "Night mode"}, (m, mode) -> {
                    String value = new String[] {"normal", "dialogue", "night"}[mode];
                    dialogue.setMode(value); saveSettings(NovaApi.json("audioMode", value)); }).show(); break;
                case 6: premiumTools().audioSync(); break;
                case 7: premiumTools().markers(playingItem, player.getCurrentPosition(), player.getDuration()); break;
                default:
                    // Labels past the fixed eight are matched by their text, because which of them
                    // appear depends on the episode, grant, device and live state.
                    String label = labels.get(which);
                    if (label.equals("Episodes")) new EpisodeDrawer(this, path -> api.call(path, null), profileId, playingItem.optString("seriesId"),
                            playingItem.optString("listId"), this::play, art::bind, () -> {}).show();
                    else if (label.startsWith("Pause")) { if (!player.isCurrentMediaItemSeekable()) ownCopy(); LiveWindowControls.show(this, player); }
                    else if (label.equals("Guide")) experience().guide();
                    else if (label.equals("Channel order")) channelOrder();
                    else if (label.endsWith("ock this channel")) lockChannel();
                    else if (label.equals("Recordings")) recordings();
                    else if (label.equals("Multiview")) multiview();
                    else if (label.equals("Watch together")) watchTogether();
                    else if (label.equals("Open in another player")) handoff.openExternal(grant, playingItem.optString("title"), this::handedOff);
                    else if (label.equals("Cast")) handoff.cast(grant, playingItem.optString("title"), live(), player.getCurrentPosition(), this::handedOff);
                    else if (label.startsWith("Mobile data")) new AlertDialog.Builder(this).setTitle("Mobile data").setItems(Arrays.stream(new String[] {"auto", "save", "best"}).map(PhoneGestures::label).toArray(String[]::new), (m, mode) ->
                            getPreferences(MODE_PRIVATE).edit().putString(PhoneGestures.DATA_SAVER, new String[] {"auto", "save", "best"}[mode]).apply()).show();
                    else if (label.equals("Watch party")) (lobby = new PartyLobby(this, party)).show(partyRoom, false);
                    else GuideRecordings.show(this);
            }
        }).show();
        DialogPolish.apply(options, options.getListView(), getCurrentFocus());
    }

    /**
     * A live source that can't seek itself plays this TV's own copy of the channel (the last 30
     * minutes that LiveRecorder keeps), so pause and rewind work on it; the recorder reads the
     * channel by itself from then on.
     */
    void ownCopy() {
        // Nothing happens until the recorder has written a playlist.
        if (rewind == null || !rewind.playlist().exists()) return;
        rewind.useOwnReader(true);
        // The player switches to the local HLS playlist through a default data source, which can
        // read the local file.
        player.setMediaSource(new HlsMediaSource.Factory(new DefaultDataSource.Factory(this))
                .createMediaSource(MediaItem.fromUri(Uri.fromFile(rewind.playlist()))));
        player.prepare();
    }

    /** The profile's kids mode while it is on, else null. */
    JSONObject kids() {
        // Kids settings count only while their enabled flag is set.
        JSONObject kids = settings.optJSONObject("kids");
        return kids != null && kids.optBoolean("enabled") ? kids : null;
    }

    /** Why kids mode keeps a title from playing (its kind, its rating, or the day's time used up); null when it may play. */
    String kidsRefusal(JSONObject item) {
        JSONObject kids = kids();
        if (kids == null) return null;
        // Episodes count as series for the allowed kinds.
        String kind = item.optString("kind").equals("episode") ? "series" : item.optString("kind");
        JSONArray allowed = kids.optJSONArray("allowed");
        // Allowed kinds are matched as quoted strings within the array's JSON text.
        if (allowed != null && !allowed.toString().contains("\"" + kind + "\"")) return "Kids mode doesn't allow " + PublicLibraryScreen.name(kind) + " titles.";
        // For example a "13+" title is refused under a "10+" limit; with no maxRating the limit is
        // All ages (0), so any title whose rating names an age or PG is refused.
        if (age(item.optString("classification")) > age(kids.optString("maxRating", "All ages")))
            return item.optString("title") + " is rated " + item.optString("classification") + ", above kids mode's " + kids.optString("maxRating") + ".";
        // The limit is limitMinutes × 60 000 ms; for 30 minutes, playback is refused once 1 800
        // 000 ms are recorded for today.
        if (kids.optInt("limitMinutes") > 0 && kidsWatchedMs() >= kids.optInt("limitMinutes") * 60_000L) return "Today's kids viewing time is used up.";
        return null;
    }

    /** The age a rating names: "13" and "13+" are 13, PG is 7, All ages is 0. */
    static int age(String rating) {
        // The first run of digits wins, so "10+" gives 10 and "TV-14" gives 14; PG without digits
        // gives 7 and anything else 0.
        java.util.regex.Matcher digits = java.util.regex.Pattern.compile("\\d+").matcher(rating);
        return digits.find() ? Integer.parseInt(digits.group()) : rating.startsWith("PG") ? 7 : 0;
    }

    /** Today's kids viewing on this profile, kept on this TV. */
    String kidsDay() { return "kids-watched:" + profileId + ":" + android.text.format.DateFormat.format("yyyy-MM-dd", System.currentTimeMillis()); }

    /**
     * 0 when nothing was recorded today; each day uses a new key, so the count starts fresh.
     */
    long kidsWatchedMs() { return prefs().getLong(kidsDay(), 0); }

    /** Every 10 s of kids playback counts towards the daily limit; once it is reached, playback stops. */
    final Runnable kidsTick = new Runnable() { @Override public void run() {
        JSONObject kids = kids();
        // Stops when playback ended, kids mode is off or it has no limit.
        if (player == null || kids == null || kids.optInt("limitMinutes") == 0) return;
        // Only time spent actually playing counts, in 10-second steps.
        if (player.isPlaying()) prefs().edit().putLong(kidsDay(), kidsWatchedMs() + 10_000).apply();
        if (kidsWatchedMs() < kids.optInt("limitMinutes") * 60_000L) { root.postDelayed(this, 10_000); return; }
        Toast.makeText(MainActivity.this, "Today's kids viewing time is used up.", Toast.LENGTH_LONG).show();
        // Reaching the limit runs the screen's back step, which closes the player and returns to
        // the section.
        Runnable step = back;
        back = null;
        if (step != null) step.run();
    }};

    /** The profile's grown-up PIN, set in Kids mode. */
    String kidsPin() { return settings.optJSONObject("kids") == null ? "" : settings.optJSONObject("kids").optString("pin"); }

    /** Asks for the grown-up PIN, then runs opened. */
    void askPin(String title, Runnable opened) {
        EditText pin = new EditText(this);
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint("PIN");
        new AlertDialog.Builder(this).setTitle(title).setView(pin).setPositiveButton("Unlock", (d, w) -> {
            // An empty PIN never matches, so without a grown-up PIN set nothing unlocks.
            if (!kidsPin().isEmpty() && kidsPin().equals(pin.getText().toString())) opened.run();
            else Toast.makeText(this, "That PIN isn’t right.", Toast.LENGTH_LONG).show();
        }).setNegativeButton("Cancel", null).show();
    }

    /** The preference UpdateReceiver reads after the TV starts. */
    SharedPreferences openOnStart() { return getSharedPreferences("nova-start", MODE_PRIVATE); }

    /** Hold OK on a live channel: save what the live-rewind copy holds, My recordings, or record from the channel's guide. */
    void recordings() {
        new AlertDialog.Builder(this).setTitle("Recordings").setItems(new String[] {"Save this programme", "My recordings", "Record from this channel's guide"}, (d, which) -> {
            if (which == 1) Recordings.show(this);
            else if (which == 2) recordFromGuide();
            else if (rewind != null) {
                // The recorder is captured so saving continues even if playback closes;
                // closePlayer does not stop a recorder that is still saving.
                LiveRecorder saving = rewind;
                // The title joins the programme on now, or the channel's title when the guide has
                // none, with the channel's title.
                String title = programmeAt(System.currentTimeMillis()).optString("title", playingItem.optString("title")) + " · " + playingItem.optString("title");
                work.execute(() -> {
                    String done;
                    // keepAll and save run on the pool; on failure the IOException's message is
                    // shown instead.
                    try { saving.keepAll(); saving.save(new File(getFilesDir(), "recordings"), title); done = "Saved to My recordings: " + title; }
                    catch (IOException e) { done = e.getMessage(); }
                    String message = done;
                    runOnUiThread(() -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
                });
            }
        }).show();
    }

    /**
     * Start is inclusive and end exclusive, so at a boundary the new programme wins; an empty
     * object means none covers the time.
     */
    JSONObject programmeAt(long at) {
        for (int i = 0; i < liveGuide.length(); i++) {
            JSONObject p = liveGuide.optJSONObject(i);
            if (p != null && p.optLong("start") <= at && p.optLong("end") > at) return p;
        }
        return new JSONObject();
    }

    /** The playing channel's programmes from now on: record one, or every episode of it. */
    void recordFromGuide() {
        List<JSONObject> coming = new ArrayList<>();
        // Programmes that have not ended yet, including the one on now.
        for (int i = 0; i < liveGuide.length(); i++) if (liveGuide.optJSONObject(i).optLong("end") > System.currentTimeMillis()) coming.add(liveGuide.optJSONObject(i));
        String[] labels = new String[coming.size()];
        for (int i = 0; i < labels.length; i++) labels[i] = GuideRecordings.when(coming.get(i).optLong("start")) + "  " + coming.get(i).optString("title");
        JSONObject channel = playingItem;
        new AlertDialog.Builder(this).setTitle("Record from " + channel.optString("title")).setItems(labels,
                (d, which) -> recordProgramme(channel, coming.get(which), liveGuide)).show();
    }

    /** Records a channel's programme still to come, or every episode of it. */
    void recordProgramme(JSONObject channel, JSONObject p, JSONArray guide) {
        new AlertDialog.Builder(this).setTitle(p.optString("title")).setItems(new String[] {"Record", "Record every episode"}, (r, every) -> {
            // "Every episode" adds the series rule, books this airing, then schedules other
            // airings of it from the guide.
            if (every == 1) GuideRecordings.addSeries(this, profileId, channel, p.optString("title"));
            boolean booked = GuideRecordings.add(this, profileId, channel, p.optString("title"), p.optLong("start"), p.optLong("end"));
            if (every == 1) GuideRecordings.scheduleSeriesFrom(this, channel, guide);
            Toast.makeText(this, booked ? "Recording scheduled" : "That programme can’t be recorded", Toast.LENGTH_LONG).show();
        }).show();
    }

    /** A film downloads from a direct grant of its own connection, kept alive while it runs; a downloaded one opens the list. */
    void download(JSONObject item) {
        if (Downloads.has(this, item)) { Downloads.show(this); return; }
        if (!mayWatch()) { renew(); return; }
        // On Android 13 and later the notification permission is requested with request code 8
        // each time a download starts.
        if (Build.VERSION.SDK_INT >= 33) requestPermissions(new String[] {android.Manifest.permission.POST_NOTIFICATIONS}, 8);
        // These grant callbacks call NovaApi directly rather than through call(); release ignores
        // any failure.
        Downloads.start(this, item, api.cookie, new Downloads.Grant() {
            @Override public JSONObject get(JSONObject title) throws Exception {
                return api.call("/api/channel-session", NovaApi.json("id", title.optString("id", title.optString("listId")), "nativeContainer", true,
                        "profileId", profileId, "directPlayback", true, "additional", true));
            }
            @Override public void heartbeat(JSONObject grant) throws Exception {
                api.call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"), "action", "heartbeat"));
            }
            @Override public void release(JSONObject grant) {
                try { api.call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"))); } catch (Exception ignored) {}
            }
        });
    }

    /** Host a watch party for what plays: its direct source is shared from this TV, on this network or across homes. */
    void watchTogether() {
        new AlertDialog.Builder(this).setTitle("Watch together").setItems(new String[] {"With screens on this network", "With screens in other homes"}, (d, which) -> {
            boolean internet = which == 1, live = live();
            // The current grant is captured now, so the shared media uses the grant playing when
            // the party was made.
            JSONObject shared = grant;
            call("/api/device-party", NovaApi.json("action", "create", "profileId", profileId, "listId", playingItem.optString("listId"), "internet", internet,
                    "avatar", profileField(profileId, "avatar")), room -> {
                partyRoom = room;
                partyCode = room.optString("code");
                // Building the shared media, sharing its description and reading the room again
                // run on the pool.
                work.execute(() -> {
                    try {
                        DevicePartyMedia media = new DevicePartyMedia(this, shared, live);
                        api.call("/api/device-party", NovaApi.json("action", "share", "code", partyCode, "device", media.description(), "internet", internet));
                        JSONObject ready = api.call("/api/device-party?code=" + NovaApi.encode(partyCode), null);
                        runOnUiThread(() -> {
                            partyMedia = media;
                            partyRoom = ready;
                            media.update(ready);
                            // The host keeps its position across the switch to its own shared
                            // copy.
                            long at = player.getCurrentPosition();
                            player.stop();
                            media.allowOrigin();
                            partyPlayer(at);
                            partyStarted();
                        });
                    } catch (Exception e) {
                        // Any failure shows its message and leaves the party just created.
                        runOnUiThread(() -> { Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show(); leaveParty(); });
                    }
                });
            }, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
        }).show();
    }

    /** Join a party by its code, as a guest: the party's token opens only the party's paths. */
    void joinParty() {
        EditText code = new EditText(this);
        code.setHint("Party code");
        new AlertDialog.Builder(this).setTitle("Join a watch party").setView(code).setPositiveButton("Join", (d, w) -> work.execute(() -> {
            try {
                // Codes are trimmed and upper-cased before joining.
                JSONObject room = api.request("/api/device-party", NovaApi.json("action", "join", "code", code.getText().toString().trim().toUpperCase(Locale.ROOT),
                        "name", profileName(), "avatar", profileField(profileId, "avatar")));
                // getString throws when no token comes back, which lands in the failure toast.
                api.partyToken = room.getString("partyToken");
                runOnUiThread(() -> { partyRoom = room; partyCode = room.optString("code"); partyStarted(); });
            } catch (Exception e) { runOnUiThread(() -> Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show()); }
        })).setNegativeButton("Cancel", null).show();
    }

    /** The lobby opens, the timeline follows the room, and the room is read every 2 s. */
    void partyStarted() {
        // The adapter reads the player each time it is asked, so it follows player rebuilds and
        // returns defaults while none exists.
        partyPlayback = new PartyPlayback(new PartyPlayback.Playback() {
            @Override public boolean ready() { return player != null && (player.getPlaybackState() == Player.STATE_READY || player.getPlaybackState() == Player.STATE_BUFFERING); }
            @Override public boolean seekable() { return player != null && player.isCurrentMediaItemSeekable(); }
            @Override public long position() { return player == null ? 0 : player.getCurrentPosition(); }
            @Override public long duration() { return player == null ? 0 : player.getDuration(); }
            @Override public boolean paused() { return player == null || !player.getPlayWhenReady(); }
            @Override public boolean buffering() { return player != null && player.getPlaybackState() == Player.STATE_BUFFERING; }
            @Override public void seek(long value) { if (player != null) player.seekTo(value); }
            @Override public void pause(boolean value) { if (player != null) player.setPlayWhenReady(!value); }
        }, new PartyPlayback.Actions() {
            @Override public void publish(JSONObject snapshot) {
                // Each timeline snapshot is published with the room's current media version; a
                // failure is ignored.
                try { call("/api/device-party", snapshot.put("action", "publish").put("code", partyCode).put("mediaVersion", partyRoom.optInt("mediaVersion")), answer -> {}, message -> {}); }
                catch (Exception ignored) {}
            }
            @Override public void unavailable() { Toast.makeText(MainActivity.this, "This source can’t follow the party’s timeline.", Toast.LENGTH_LONG).show(); }
        });
        (lobby = new PartyLobby(this, party)).show(partyRoom, false);
        // The first poll runs at once; each answer schedules the next.
        root.post(partyPoll);
    }

    final Runnable partyPoll = new Runnable() {
        @Override public void run() {
            // Polling stops once the party ends; the round-trip time of each read goes to the
            // timeline.
            if (partyRoom == null) return;
            long sent = SystemClock.elapsedRealtime();
            work.execute(() -> {
                try {
                    JSONObject room = api.request("/api/device-party?code=" + NovaApi.encode(partyCode), null);
                    long rtt = SystemClock.elapsedRealtime() - sent;
                    runOnUiThread(() -> partyRoom(room, rtt));
                } catch (Exception e) {
                    // A failed read leaves the party, unless it already ended.
                    runOnUiThread(() -> { if (partyRoom == null) return; Toast.makeText(MainActivity.this, e.getMessage(), Toast.LENGTH_LONG).show(); leaveParty(); });
                }
            });
        }
    };

    void partyRoom(JSONObject room, long rtt) {
        if (partyRoom == null) return;
        JSONObject share = room.optJSONObject("deviceShare"), before = partyRoom.optJSONObject("deviceShare");
        // A guest rebuilds its player when a share first appears, when the media version changes,
        // or when it has no player.
        boolean fresh = !room.optBoolean("host") && share != null && (before == null || room.optInt("mediaVersion") != partyRoom.optInt("mediaVersion") || player == null);
        partyRoom = room;
        if (partyMedia != null) partyMedia.update(room);
        // Across homes, peers are rebuilt when they no longer match the room and media, off the
        // main thread; peers built after the party ended are closed at once.
        if (share != null && share.optBoolean("internet")) {
            if (partyPeers == null || !partyPeers.matches(room, partyMedia)) {
                if (partyPeers != null) partyPeers.close();
                DevicePartyMedia media = partyMedia;
                partyPeers = null;
                work.execute(() -> {
                    DevicePartyPeers peers = new DevicePartyPeers(this, room, profileId, media, body -> api.request("/api/device-party", body));
                    runOnUiThread(() -> { if (partyRoom != null) partyPeers = peers; else peers.close(); });
                });
            } else partyPeers.update(room);
        }
        if (fresh) guestPlayer(room);
        if (partyPlayback != null) partyPlayback.update(room, rtt);
        if (lobby != null) lobby.render(room, false);
        if (badge != null) badge.update(room, player != null);
        // Each answer schedules the next poll 2 s on.
        root.postDelayed(partyPoll, 2000);
    }

    /** The host plays its own shared copy, so every screen reads the same bytes. */
    void partyPlayer(long at) {
        JSONObject share = partyRoom.optJSONObject("deviceShare");
        // The host reads its own share through a Receiver that asks for the room's current share
        // on each read.
        player.setMediaSource(new ProgressiveMediaSource.Factory(() -> new DevicePartyMedia.Receiver(() -> partyRoom.optJSONObject("deviceShare")))
                .createMediaSource(MediaItem.fromUri("https://" + share.optString("host") + ":" + share.optInt("port") + "/media")), at);
        player.prepare();
    }

    /** A guest's player reads the host's copy: over the network, or through the peers across homes. */
    void guestPlayer(JSONObject room) {
        JSONObject share = room.optJSONObject("deviceShare");
        JSONObject item = NovaApi.json("listId", room.optString("listId"), "title", room.optString("title"), "kind", room.optString("kind"));
        boolean internet = share.optBoolean("internet");
        // rebuilding keeps the closePlayer inside this rebuild from leaving the party.
        rebuilding = true;
        closePlayer();
        playerScreen(item, section.isEmpty() ? "home" : section);
        rebuilding = false;
        player = new ExoPlayer.Builder(this, PlaybackDevice.renderers(this))
                .setTrackSelector(PlaybackDevice.tracks(this, false))
                .setMediaSourceFactory(new ProgressiveMediaSource.Factory(internet ? () -> new DevicePartyPeers.Receiver(() -> partyPeers, () -> partyRoom.optJSONObject("deviceShare"))
                        : () -> new DevicePartyMedia.Receiver(() -> partyRoom.optJSONObject("deviceShare")))).build();
        listeners.bind(player);
        listeners.add(playerEvents);
        playerView.setPlayer(player);
        subtitleStyle();
        session = new TvMediaSession(this);
        session.attach(player, item);
        // Across homes the player reads the peers' address; on the same network it reads the
        // host's share directly.
        player.setMediaItem(MediaItem.fromUri(internet ? DevicePartyPeers.address() : Uri.parse("https://" + share.optString("host") + ":" + share.optInt("port") + "/media")));
        player.prepare();
        player.play();
    }

    final PartyLobby.Actions party = new PartyLobby.Actions() {
        @Override public void ready(boolean value) { call("/api/device-party", NovaApi.json("action", "ready", "code", partyCode, "ready", value), answer -> {}, message -> {}); }
        @Override public void start() { call("/api/device-party", NovaApi.json("action", "start", "code", partyCode), answer -> {}, message -> {}); }
        @Override public void next() {}
        @Override public void end() {
            // Whether this TV was a guest is read before leaveParty clears the room.
            boolean guest = partyRoom != null && !partyRoom.optBoolean("host");
            leaveParty();
            if (guest) onBackPressed();
        }
    };

    /** The host ends the party, a guest leaves it, as playback closes or from the lobby. */
    void leaveParty() {
        // The code is captured before endParty clears it.
        String code = partyCode;
        // The party ends here before the request goes, so the request's thread sees it ended.
        endParty();
        // The guest's token goes only after its last request, so that request still speaks for the guest.
        work.execute(() -> {
            try { api.request("/api/device-party", NovaApi.json("action", "end", "code", code)); } catch (Exception ignored) {}
            // The token is cleared only if no new party started in the meantime.
            if (partyRoom == null) api.partyToken = "";
        });
    }

    void endParty() {
        // Stops polling first, then closes every party piece; the badge shows no party.
        root.removeCallbacks(partyPoll);
        partyRoom = null;
        partyCode = "";
        if (lobby != null) { lobby.close(); lobby = null; }
        if (partyPlayback != null) { partyPlayback.close(); partyPlayback = null; }
        if (partyPeers != null) { partyPeers.close(); partyPeers = null; }
        if (partyMedia != null) { partyMedia.close(); partyMedia = null; }
        if (badge != null) badge.update(null, false);
    }

    /** Multiview: the playing channel and up to three more, each on its own connection. */
    void multiview() {
        List<JSONObject> picks = new ArrayList<>();
        // Up to three other channels from the loaded list, in list order.
        for (int i = 0; i < channels.length() && picks.size() < 3; i++)
            if (!channels.optJSONObject(i).optString("listId").equals(playingItem.optString("listId"))) picks.add(channels.optJSONObject(i));
        new MultiviewScreen(this, player, playingItem, picks, new MultiviewScreen.Source() {
            @Override public JSONObject grant(JSONObject item) throws Exception {
                return api.call("/api/channel-session", NovaApi.json("id", item.optString("id", item.optString("listId")), "nativeContainer", true,
                        "profileId", profileId, "additional", true));
            }
            // These grants are read through NOVA's origin with the session cookie.
            @Override public MediaItem media(JSONObject grant) { return MediaItem.fromUri(NovaApi.ORIGIN + grant.optString("url")); }
            @Override public MediaSource.Factory factory(JSONObject grant) {
                return new DefaultMediaSourceFactory(new DefaultHttpDataSource.Factory().setDefaultRequestProperties(Map.of("Cookie", api.cookie, "Origin", NovaApi.ORIGIN)));
            }
            @Override public void heartbeat(JSONObject grant, Runnable failed) {
                call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"), "action", "heartbeat"), answer -> {}, message -> failed.run());
            }
            @Override public void release(JSONObject grant) { call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket")), answer -> {}, message -> {}); }
            @Override public void watch(JSONObject item) { play(item); }
            @Override public void closed() {}
            @Override public String title(JSONObject item) { return item.optString("title"); }
        });
    }

    /** Playback handed to another player or a cast device: NOVA's player closes without releasing the grant it keeps. */
    void handedOff() {
        // Emptying ticket first keeps closePlayer from releasing the grant the other player now
        // uses, and ends this ticket's heartbeat here.
        ticket = "";
        if (back != null) { Runnable step = back; back = null; step.run(); } else closePlayer();
    }

    /** While a phone remote is paired: its status, and its keys, text and "find my TV" as they arrive. */
    final Runnable remotePoll = new Runnable() {
        @Override public void run() {
            // Stops once pairing ended or the Activity is gone.
            if (remoteTools == null || isDestroyed()) return;
            call("/api/phone-remote", NovaApi.json("action", "poll", "profileId", profileId), status -> {
                if (remoteTools == null) return;
                remoteTools.remoteStatus(status);
                JSONArray commands = status.optJSONArray("commands");
                for (int i = 0; commands != null && i < commands.length(); i++) remoteCommand(commands.optJSONObject(i));
                // Polls every second while the pairing is active, every 5 s after a failure, and
                // stops when the pairing ends.
                if (status.optBoolean("active")) root.postDelayed(this, 1000); else remoteTools = null;
            }, message -> root.postDelayed(this, 5000));
        }
    };

    void remoteCommand(JSONObject command) {
        // The pairing dialog receives keys unless another tool's dialog is open, in which case the
        // last such dialog takes them.
        Dialog dialog = remoteTools.remoteDialog();
        // A tool opened over the pairing panel takes the phone's keys.
        for (Dialog open : new Dialog[] {curation == null ? null : curation.remoteDialog(), loungeTools == null ? null : loungeTools.remoteDialog(),
                tvGuide == null ? null : tvGuide.remoteDialog()}) if (open != null) dialog = open;
        android.view.Window window = dialog != null ? dialog.getWindow() : getWindow();
        View focus = window.getCurrentFocus();
        if (command.optString("type").equals("locate")) {
            Toast.makeText(this, "This is the TV your phone is looking for", Toast.LENGTH_LONG).show();
            android.media.ToneGenerator tone = new android.media.ToneGenerator(android.media.AudioManager.STREAM_NOTIFICATION, 80);
            // A 600 ms beep on the notification stream; the tone is released after 1 s.
            tone.startTone(android.media.ToneGenerator.TONE_PROP_BEEP2, 600);
            root.postDelayed(tone::release, 1000);
        } else if (command.optString("type").equals("text")) {
            // Typed text replaces the current selection, or is inserted at the cursor when nothing
            // is selected.
            if (focus instanceof EditText) ((EditText) focus).getText().replace(Math.max(0, ((EditText) focus).getSelectionStart()),
                    Math.max(0, ((EditText) focus).getSelectionEnd()), command.optString("text"));
        } else {
            // For example key "DPAD_UP" becomes KEYCODE_DPAD_UP; an unknown name gives 0.
            int code = KeyEvent.keyCodeFromString("KEYCODE_" + command.optString("key"));
            long now = SystemClock.uptimeMillis();
            // Down and up go through the window's callback, as a real key press would.
            boolean taken = window.getCallback().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
            window.getCallback().dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
            // What the system does with a D-pad key that no view took: focus moves that way.
            int direction = code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : code == KeyEvent.KEYCODE_DPAD_DOWN ? View.FOCUS_DOWN
                    : code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT ? View.FOCUS_RIGHT : 0;
            View next = taken || direction == 0 || focus == null ? null : focus.focusSearch(direction);
            if (next != null) next.requestFocus(direction);
        }
    }

    TvPremiumTools premiumTools() {
        // The array lets paired() hand over the very instance being built.
        TvPremiumTools[] made = new TvPremiumTools[1];
        return made[0] = new TvPremiumTools(this, api, profileId, new TvPremiumTools.Actions() {
            @Override public long position() { return player == null ? 0 : player.getCurrentPosition(); }
            @Override public int offset() { return settings.optInt("videoOffsetMs"); }
            @Override public void sync(int offset) {
                saveSettings(NovaApi.json("videoOffsetMs", offset));
                if (syncRenderer != null && syncRenderer[0] != null) syncRenderer[0].setOffset(offset);
            }
            @Override public boolean spoilerFree() { return settings.optBoolean("spoilerFree"); }
            @Override public void spoilers(boolean enabled) { saveSettings(NovaApi.json("spoilerFree", enabled)); }
            @Override public void open(JSONObject item) { play(item); }
            @Override public void savedMarkers(JSONArray markers) {}
            // Pairing restarts the poll at once, removing any poll already pending.
            @Override public void paired() { remoteTools = made[0]; root.removeCallbacks(remotePoll); root.post(remotePoll); }
        });
    }

    /** The player's tracks for TrackDrawer, and the choice made there; subtitle style goes to the profile. */
    final TrackDrawer.Actions tracks = new TrackDrawer.Actions() {
        @Override public JSONArray tracks(int type) {
            // Text tracks list an Off entry first, selected when text is disabled.
            JSONArray list = new JSONArray();
            if (type == C.TRACK_TYPE_TEXT) list.put(NovaApi.json("id", "off", "label", "Off",
                    "selected", player.getTrackSelectionParameters().disabledTrackTypes.contains(type)));
            for (Tracks.Group group : player.getCurrentTracks().getGroups()) {
                if (group.getType() != type) continue;
                for (int i = 0; i < group.length; i++) {
                    Format format = group.getTrackFormat(i);
                    // A track with no language reads "Main".
                    String language = format.language == null ? "Main" : new Locale(format.language).getDisplayLanguage(Locale.ENGLISH);
                    // Ids are "group id/index" and are matched again in select.
                    list.put(NovaApi.json("id", group.getMediaTrackGroup().id + "/" + i, "label", format.label == null ? language : format.label,
                            "selected", group.isTrackSelected(i)));
                }
            }
            return list;
        }
        @Override public void select(int type, String id) {
            // Choosing Off disables the type; any other id re-enables it and overrides the
            // matching track.
            TrackSelectionParameters.Builder choice = player.getTrackSelectionParameters().buildUpon().setTrackTypeDisabled(type, id.equals("off"));
            for (Tracks.Group group : player.getCurrentTracks().getGroups())
                for (int i = 0; i < group.length; i++)
                    if ((group.getMediaTrackGroup().id + "/" + i).equals(id))
                        choice.setOverrideForType(new TrackSelectionOverride(group.getMediaTrackGroup(), i));
            player.setTrackSelectionParameters(choice.build());
        }
        @Override public JSONObject preferences() { return settings; }
        @Override public void save(JSONObject patch) { saveSettings(patch); }
        @Override public void done() {}
    };

    /**
     * At an episode's end: the next one after a ten-second Up next countdown, or after asking
     * whether anyone is still watching.
     */
    void ended() {
        // The rest of the queue is kept across play(), whose closePlayer empties queue, and put
        // back after.
        if (!queue.isEmpty()) { JSONObject next = queue.remove(0); List<JSONObject> rest = queue; play(next); queue = rest; return; }
        if (!playingItem.optString("kind").equals("episode")) return;
        call("/api/living-room?view=series&profile=" + NovaApi.encode(profileId) + "&id=" + NovaApi.encode(playingItem.optString("seriesId"))
                + "&season=" + playingItem.optInt("season") + "&page=1", null, answer -> {
            JSONArray items = answer.optJSONArray("items");
            JSONObject next = null;
            // The next episode is the one after the current in page 1 of its season; the last item
            // on the page has none.
            for (int i = 0; items != null && i < items.length() - 1; i++)
                if (items.optJSONObject(i).optString("listId").equals(playingItem.optString("listId"))) next = items.optJSONObject(i + 1);
            if (next == null || player == null) return;
            JSONObject following = next;
            // When StillWatching wants to ask first, its answer plays the next episode or acts as
            // Back.
            if (still.shouldAskBeforeAutoplay()) { still.ask(following.optString("title"), () -> play(following), this::onBackPressed); return; }
            upNext = new UpNextCard(this, (FrameLayout) playerView.getParent(), playerView, following, 10, reducedMotionEnabled(),
                    art::bind, () -> { cancelUpNext(); play(following); }, this::cancelUpNext);
            // Counts down once a second from 10; at 0 the next episode plays.
            int[] left = {10};
            root.postDelayed(countdown = new Runnable() { @Override public void run() {
                if (upNext == null) return;
                if (--left[0] <= 0) { cancelUpNext(); play(following); } else { upNext.update(left[0]); root.postDelayed(this, 1000); }
            }}, 1000);
        }, message -> {});
    }

    void cancelUpNext() {
        if (countdown != null) root.removeCallbacks(countdown);
        if (upNext != null) upNext.close();
        upNext = null;
    }

    /** Keeps the grant's connection alive every 20 s while it plays, in the player or as the hero's preview. */
    void heartbeat(String held) {
        // Every 20 s a beat is sent, and the next is scheduled only after a success, so a failed
        // beat ends the chain. A playing ticket beats only while a player exists and the ticket is
        // still current.
        root.postDelayed(() -> {
            boolean previewing = held.equals(previewTicket);
            if (!previewing && (player == null || !held.equals(ticket))) return;
            if (!previewing) AppUpdates.playback(this, true);
            call("/api/provider-playback", NovaApi.json("ticket", held, "action", "heartbeat"), answer -> heartbeat(held), message -> {});
        }, 20_000);
    }

    /** My channel order: pinned favourites first, saved for the profile. */
    void channelOrder() {
        new ChannelOrder(this, new ChannelOrder.Gateway() {
            @Override public JSONObject get(String path) throws Exception { return api.call(path, null); }
            @Override public void save(JSONArray order) { prefs().edit().putString("channel-order:" + profileId, order.toString()).apply(); }
        }, profileId, channelOrderSaved(), new ChannelOrder.Actions() {
            @Override public void watch(JSONObject channel) { play(channel); }
            @Override public void saved(JSONArray order) {}
            @Override public void done() {}
        }).show();
    }

    /** The profile's saved My channel order (pinned listIds). */
    JSONArray channelOrderSaved() {
        // Unreadable saved order reads as no pins.
        try { return new JSONArray(prefs().getString("channel-order:" + profileId, "[]")); } catch (Exception e) { return new JSONArray(); }
    }

    /** Locks the playing channel behind the profile's PIN, or unlocks it. */
    void lockChannel() {
        // Locks use the kids PIN, so without one the kids settings open.
        if (kidsPin().isEmpty()) { Toast.makeText(this, "Choose a PIN in Kids mode first; it unlocks locked channels.", Toast.LENGTH_LONG).show(); kidsMode(); return; }
        boolean locked = ChannelLocks.toggle(this, profileId, playingItem);
        Toast.makeText(this, playingItem.optString("title") + (locked ? " is locked" : " is unlocked"), Toast.LENGTH_LONG).show();
    }

    /** Saves where the viewer stopped, then releases the player and everything over it. */
    void closePlayer() {
        // A guest's player rebuild keeps the party.
        if (partyRoom != null && !rebuilding) leaveParty();
        queue = new ArrayList<>();
        cancelUpNext();
        root.removeCallbacks(liveTick);
        root.removeCallbacks(kidsTick);
        surf.cancel();
        if (channelBanner != null) { channelBanner.close(); channelBanner = null; }
        still.close();
        soundOnly.reset();
        frameRate.reset();
        if (curtain != null) { curtain.close(); curtain = null; }
        if (intro != null) { intro.close(); intro = null; }
        if (pause != null) { pause.close(); pause = null; }
        if (recovery != null) { recovery.close(); recovery = null; }
        if (ambient != null) { ambient.stop(); ambient = null; }
        // A recorder still saving is left to finish.
        if (rewind != null) { if (!rewind.saving()) rewind.stop(); rewind = null; }
        if (player != null) {
            // Progress is sent in seconds; live playback and unknown durations send none.
            long position = player.getCurrentPosition() / 1000, duration = player.getDuration() / 1000;
            if (!playingItem.optString("kind").equals("live") && duration > 0)
                call("/api/viewing", NovaApi.json("profileId", profileId, "action", "progress", "titleId",
                        playingItem.optString("listId"), "position", position, "duration", duration), answer -> {}, message -> {});
            if (duration > 0) try {
                // Watch Next gets a copy with an absolute image, leaving playingItem unchanged.
                watchNext.update(profileId, absoluteImage(new JSONObject(playingItem.toString())), player.getCurrentPosition(), player.getDuration());
            } catch (JSONException ignored) {}
            // The grant is released unless handoff emptied ticket.
            if (!ticket.isEmpty()) call("/api/provider-playback", NovaApi.json("ticket", ticket), answer -> {}, message -> {});
            session.detach();
            listeners.clear();
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
        // playerView is cleared even without a player, since the screen exists before the grant
        // arrives.
        playerView = null;
        ticket = "";
        playing = false;
        AppUpdates.playback(this, false);
        if (overlays != null) overlays.refresh();
        rearmIdle();
    }

    @Override public void onBackPressed() {
        // Order: the top dialog, the screen's back step, then leaving the app outside sections; in
        // a section Back goes to Home, then the menu, then profiles.
        if (DialogStack.closeTop(this)) return;
        if (back != null) { Runnable step = back; back = null; step.run(); return; }
        if (section.isEmpty()) { super.onBackPressed(); return; }
        if (!section.equals("home")) home();
        else if (nav != null && !nav.hasFocus()) nav.focusActive();
        else chooseProfile();
    }

    LinearLayout vertical() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        return box;
    }

    String profileName() { return profileName(profileId); }

    String profileName(String id) { return profileField(id, "name"); }

    /** The account's profiles, each with the avatar chosen for it on this TV (a cartoon portrait still wins). */
    JSONArray profiles() {
        // Each profile is copied so the local avatar never changes the state; a copy that fails is
        // added empty.
        JSONArray profiles = state.optJSONArray("profiles"), out = new JSONArray();
        for (int i = 0; profiles != null && i < profiles.length(); i++) {
            JSONObject profile = new JSONObject();
            try {
                profile = new JSONObject(profiles.optJSONObject(i).toString());
                String chosen = settings(profile.optString("id")).optString("avatar");
                // A local avatar replaces the server's unless the server's is an /api/ portrait.
                if (!chosen.isEmpty() && !profile.optString("avatar").startsWith("/api/")) profile.put("avatar", chosen);
            } catch (Exception ignored) {}
            out.put(profile);
        }
        return out;
    }

    /** A field of the account's profile with that id ("" when there is none). */
    String profileField(String id, String key) {
        // Reads through profiles(), so the avatar field includes the local choice.
        JSONArray profiles = profiles();
        for (int i = 0; profiles != null && i < profiles.length(); i++)
            if (id.equals(profiles.optJSONObject(i).optString("id"))) return profiles.optJSONObject(i).optString(key);
        return "";
    }

    /** Profiles & settings: the look of NOVA for this profile, kids mode, and signing out. */
    void accountMenu() {
        new AlertDialog.Builder(this).setTitle("Profiles & settings")
                .setItems(new String[] {"Appearance", "Kids mode", "Sign out", "Household & comfort", "Accessibility presets", "Cartoon profile picture",
                        "Guest mode", "Connection check", "Viewing recap", "Open NOVA when the TV starts: " + (openOnStart().getBoolean("openOnStart", false) ? "On" : "Off"), "Downloads", "App updates",
                        "Pay / renew"}, (d, which) -> {
                    // Items are matched by index: 0 opens Appearance at the end, and the checks do
                    // not follow the list's order.
                    if (which == 12) { renew(); return; }
                    if (which == 10) { Downloads.show(this); return; }
                    if (which == 11) { AppUpdates.show(this); return; }
                    if (which == 9) { openOnStart().edit().putBoolean("openOnStart", !openOnStart().getBoolean("openOnStart", false)).apply(); return; }
                    if (which == 2) { signOut(); return; }
                    if (which == 3) { household(); return; }
                    if (which == 4) { experience().accessibility(); return; }
                    if (which == 5) { (portrait = new PortraitTools(this, api, this::loadState)).show(profileId); return; }
                    if (which == 6) { curation().guest(profileId.equals("guest")); return; }
                    if (which == 7) { experience().diagnostics(); return; }
                    if (which == 8) { new RewindScreen(this, path -> api.call(path, null), profileId, profileName()).show(); return; }
                    if (which == 1) { if (profileId.isEmpty()) Toast.makeText(this, "Choose a profile first.", Toast.LENGTH_LONG).show(); else kidsMode(); return; }
                    Dialog panel = new Dialog(this);
                    LinearLayout box = column();
                    ScrollView scroll = new ScrollView(this);
                    scroll.addView(box);
                    AppearanceControls.add(this, box, settings, this::saveSettings);
                    panel.setContentView(scroll);
                    panel.show();
                    DialogPolish.apply(panel, box, getCurrentFocus());
                })
                .setNegativeButton("Close", null).show();
    }

    /** The account security centre: the account's signed-in sessions, this TV marked; any other one can be revoked. */
    void securityCentre() {
        call("/api/account-sessions", null, answer -> {
            Dialog dialog = new Dialog(this);
            LinearLayout box = column();
            box.addView(NovaStyle.text(this, "Signed-in devices", 22, NovaStyle.LIGHT, true));
            JSONArray sessions = answer.optJSONArray("sessions");
            for (int i = 0; sessions != null && i < sessions.length(); i++) {
                JSONObject session = sessions.optJSONObject(i);
                box.addView(NovaStyle.text(this, session.optString("device") + " · signed in "
                        + android.text.format.DateFormat.format("dd MMM yyyy HH:mm", session.optLong("signedInAt"))
                        + (session.optBoolean("current") ? " · this TV" : ""), 15, NovaStyle.LIGHT, false));
                // After a revoke the centre closes and reopens with the fresh list.
                if (!session.optBoolean("current")) box.addView(button("Revoke", () -> call("/api/account-sessions",
                        NovaApi.json("action", "revoke", "id", session.optString("id")), done -> { dialog.dismiss(); securityCentre(); },
                        message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show()), false));
            }
            ScrollView scroll = new ScrollView(this);
            scroll.addView(box);
            dialog.setContentView(scroll);
            dialog.show();
            DialogPolish.apply(dialog, box, getCurrentFocus());
        }, message -> Toast.makeText(this, message, Toast.LENGTH_LONG).show());
    }

    /** A locked remote lets only volume and play or pause through until OK is held. */
    @Override public boolean dispatchKeyEvent(KeyEvent event) {
        // Any key while browsing restarts the screensaver timer; during playback the timer is held
        // off.
        if (player == null) rearmIdle(); else root.removeCallbacks(idleTimer);
        // The lock sees every key first, then playback keys, then the browse menu.
        return remoteLock.handle(event, root) || playerKey(event) || browseMenu(event) || super.dispatchKeyEvent(event);
    }

    /** Clears the session and everything kept for the account: caches, the TV's rows, suggestions and screensaver. */
    void signOut() {
        // Clears the session and every cache tied to the account before the public library shows.
        api.clear();
        QualityBadges.clear(this);
        NovaDreamService.selectProfile(this, "", "", false, false);
        watchNext.clear();
        new PicksChannel(this).clear();
        SearchSuggestions.selectProfile(this, "", false);
        account = "";
        state = new JSONObject();
        leaveProfile();
        api.diskScope = "";
        retained.clear();
        frames.clear();
        signedOut();
    }

    /** No profile is chosen: its id and its look (clock, dimming) go. */
    void leaveProfile() {
        profileId = "";
        prefs().edit().remove("profile").apply();
        settings = new JSONObject();
        // Overlays refresh so the clock and dimming follow the empty settings.
        overlays.refresh();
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
        // Clicks run the action; every button shares the NOVA style.
        button.setOnClickListener(v -> action.run());
        return button;
    }

    EditText field(String hint, boolean secret) {
        EditText field = new EditText(this);
        field.setHint(hint);
        field.setSingleLine(true);
        field.setTextColor(NovaStyle.LIGHT);
        field.setHintTextColor(0xff8a8a8a);
        field.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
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
        // A key that fails to copy stops the merge; keys copied before it stay in memory, but
        // nothing is written.
        try {
            for (java.util.Iterator<String> keys = changes.keys(); keys.hasNext(); ) {
                String key = keys.next(); settings.put(key, changes.get(key));
            }
        } catch (Exception ignored) { return; }
        prefs().edit().putString("settings:" + profileId, settings.toString()).apply();
        // The team panel reads the profile's spoiler choice from NOVA's team-sports answer.
        if (changes.has("spoilerFree"))
            call("/api/team-sports", NovaApi.json("profileId", profileId, "spoilerFree", settings.optBoolean("spoilerFree")), answer -> {}, message -> {});
        // Padding, overlays, subtitles and the screensaver timer follow the new settings at once.
        safeArea();
        if (overlays != null) overlays.refresh();
        if (playerView != null) subtitleStyle();
        rearmIdle();
    }

    /** The TV calibration's safe area: tvMargin percent of the screen kept clear on every side of NOVA. */
    void safeArea() {
        if (root == null) return;
        // For example a 1920×1080 screen with tvMargin 5 gets 96 px side and 54 px top and bottom
        // padding.
        int margin = settings.optInt("tvMargin"), x = getResources().getDisplayMetrics().widthPixels * margin / 100,
                y = getResources().getDisplayMetrics().heightPixels * margin / 100;
        root.setPadding(x, y, x, y);
    }

    /** Browse posters also go to the screensaver's disk copy (posters-v1), listed for this profile's screensaver. */
    byte[] poster(String path, byte[] bytes) {
        try {
            // File names come from a digest of the path; any write failure still returns the
            // bytes.
            File folder = new File(getCacheDir(), "posters-v1");
            folder.mkdirs();
            java.nio.file.Files.write(new File(folder, NovaDreamService.digest(path) + ".jpg").toPath(), bytes);
            NovaDreamService.rememberPoster(this, api.cookie, profileId, path);
        } catch (IOException ignored) {}
        return bytes;
    }

    /** The in-app screensaver comes after screensaverMinutes (5 unless set; 0 is off) without a key, only while browsing. */
    void rearmIdle() {
        root.removeCallbacks(idleTimer);
        int minutes = settings.optInt("screensaverMinutes", 5);
        // No profile, no timer; 0 minutes turns it off.
        if (minutes > 0 && !profileId.isEmpty()) root.postDelayed(idleTimer, minutes * 60_000L);
    }

    /** The idle screen: posters with the logo and clock; any key returns, OK plays (or subscribes, past the membership gate). */
    void idle() {
        root.removeCallbacks(idleTimer);
        // Never over playback or without a profile.
        if (player != null || profileId.isEmpty() || isDestroyed()) return;
        IdleScreen.show(this, () -> api.call("/api/discover?view=screensaver-home&profile=" + NovaApi.encode(profileId), null),
                api.saved(HomeRefreshJob.path(profileId)), reducedMotionEnabled(), IdleScreen.fullScreen(this, api, art::bind),
                key -> rearmIdle(), 12_000, this::play, mayWatch() ? "▶ Play" : "Subscribe");
    }

    float interfaceScale() { return (float) settings.optDouble("uiScale", 1); }
    boolean highContrastEnabled() { return settings.optBoolean("highContrast"); }
    boolean strongFocusEnabled() { return settings.optBoolean("strongFocus"); }
    boolean reducedMotionEnabled() { return BrowsePolicy.reduced(settings); }
    String interfaceDensity() { return settings.optString("density", "balanced"); }
    /**
     * Scroll motion is reduced by the setting or by slow frames.
     */
    boolean reducedScrollMotion() { return reducedMotionEnabled() || slowFrames; }

    /**
     * A TV UI mode or the leanback feature counts as a television.
     */
    boolean televisionMode() {
        return (getResources().getConfiguration().uiMode & Configuration.UI_MODE_TYPE_MASK)
                == Configuration.UI_MODE_TYPE_TELEVISION
                || getPackageManager().hasSystemFeature("android.software.leanback");
    }

    /** Names the signed-in account's own storage; empty while signed out. */
    /** Downloads belong to the signed-in account; offline, the account last seen with this session. */
    String accountScope() { return api.cookie.isEmpty() ? "" : account.isEmpty() ? prefs().getString("account", "") : account; }

    /** An update is offered only on a visible, idle screen: not over playback or a dialog. */
    boolean canOfferAppUpdate() { return !playing && hasWindowFocus(); }

    /**
     * A generated portrait is kept as the avatar's artwork path; the built-in avatar stays until
     * it loads, and a view that was rebound meanwhile keeps its new picture.
     */
    void portraitPicture(ImageView view, String avatar) {
        // Only /api/ artwork paths are fetched; the tag check drops a picture whose view has been
        // rebound.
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

    /**
     * Kids mode for this profile: on or off, the highest age rating, the allowed kinds, the remote
     * lock, a PIN with its confirmation and a daily limit. Changing a set-up kids mode needs its PIN.
     */
    void kidsMode() {
        JSONObject config = settings.optJSONObject("kids") == null ? new JSONObject() : settings.optJSONObject("kids");
        Dialog dialog = new Dialog(this);
        LinearLayout box = column();
        box.addView(NovaStyle.text(this, "Kids mode", 22, NovaStyle.LIGHT, true));
        Switch on = new Switch(this);
        on.setText("Kids mode on");
        on.setChecked(config.optBoolean("enabled"));
        box.addView(on);
        EditText pin = field("New PIN (4 digits)", true), confirm = field("Confirm the new PIN", true);
        box.addView(pin);
        box.addView(confirm);
        // Ids are generated so the switch and the limit spinner can name their next focus.
        pin.setId(View.generateViewId());
        on.setNextFocusDownId(pin.getId());
        String[] ratings = {"All ages", "7+", "10+", "13+"};
        Spinner rating = new Spinner(this);
        rating.setAdapter(new ArrayAdapter<>(this, R.layout.nova_spinner_item, ratings));
        // An unknown stored rating selects All ages.
        rating.setSelection(Math.max(0, Arrays.asList(ratings).indexOf(config.optString("maxRating", "All ages"))));
        box.addView(rating);
        ArrayList<String> kinds = new ArrayList<>(Arrays.asList("movies", "series", "live"));
        HashSet<String> allowed = new HashSet<>();
        JSONArray stored = config.optJSONArray("allowed");
        for (String kind : kinds) {
            CheckBox check = new CheckBox(this);
            check.setText(PublicLibraryScreen.name(kind));
            // With no stored list every kind starts allowed.
            check.setChecked(stored == null || stored.toString().contains("\"" + kind + "\""));
            if (check.isChecked()) allowed.add(kind);
            check.setOnCheckedChangeListener((v, checked) -> { if (checked) allowed.add(kind); else allowed.remove(kind); });
            box.addView(check);
        }
        Switch lock = new Switch(this);
        lock.setText("Lock the remote when kids mode starts");
        lock.setChecked(config.optBoolean("lockRemote"));
        box.addView(lock);
        int[] minutes = {0, 30, 60, 90, 120, 180};
        Spinner limit = new Spinner(this);
        limit.setAdapter(new ArrayAdapter<>(this, R.layout.nova_spinner_item, new String[] {"No daily limit", "30 minutes a day",
                "1 hour a day", "1½ hours a day", "2 hours a day", "3 hours a day"}));
        // A stored limit not in the list leaves No daily limit selected.
        for (int i = 0; i < minutes.length; i++) if (minutes[i] == config.optInt("limitMinutes")) limit.setSelection(i);
        box.addView(limit);
        EditText current = field("Current PIN", true);
        current.setId(View.generateViewId());
        limit.setNextFocusDownId(current.getId());
        // Current PIN appears only when one is set.
        if (!config.optString("pin").isEmpty()) box.addView(current);
        TextView message = NovaStyle.text(this, "", 13, 0xffe0a0a0, false);
        box.addView(message);
        box.addView(button("Save", new KidsModeRunnable(this, allowed, rating, on, kinds, lock, pin, confirm, minutes, limit, config,
                current, dialog, message), true));
        dialog.setContentView(box);
        dialog.show();
        DialogPolish.apply(dialog, box, getCurrentFocus());
    }

    void saveKidsMode(HashSet<String> selection, Spinner rating,
            Switch enabled, ArrayList<?> items, Switch lock, EditText newPin, EditText confirmPin,
            int[] values, Spinner limit, JSONObject config, EditText currentPin, Dialog dialog, TextView message) {
        JSONArray allowed = new JSONArray();
        // Kinds keep the checkbox order.
        for (Object kind : items) if (selection.contains(kind)) allowed.put(kind);
        String pin = newPin.getText().toString(), again = confirmPin.getText().toString();
        // An empty new PIN keeps the stored one.
        JSONObject kids = NovaApi.json("enabled", enabled.isChecked(), "maxRating", rating.getSelectedItem().toString(),
                "allowed", allowed, "lockRemote", lock.isChecked(), "pin", pin.isEmpty() ? config.optString("pin") : pin,
                "limitMinutes", values[limit.getSelectedItemPosition()]);
        // Checks in order: current PIN, new PIN format and match, a PIN when enabling, at least
        // one kind.
        if (!config.optString("pin").isEmpty() && !config.optString("pin").equals(currentPin.getText().toString()))
            message.setText("That isn’t the kids mode PIN.");
        else if (!pin.isEmpty() && (!pin.matches("[0-9]{4}") || !pin.equals(again)))
            message.setText("Choose a four-digit PIN and enter it twice.");
        else if (kids.optBoolean("enabled") && kids.optString("pin").isEmpty())
            message.setText("Choose a PIN so only a grown-up can end kids mode.");
        else if (allowed.length() == 0)
            message.setText("Allow at least one kind of title.");
        else {
            saveSettings(NovaApi.json("kids", kids));
            api.invalidateCatalogue();
            api.diskScope = NovaApi.catalogueScope(account, profileId, kids.optBoolean("enabled"), false);
            dialog.dismiss();
            // Playback closes, so the new kids rules apply from the next title.
            if (player != null) closePlayer();
            home();
            if (kids.optBoolean("enabled") && kids.optBoolean("lockRemote")) remoteLock.lock(root);
        }
    }
}
