/*
 * Robolectric tests for film downloads, the downloads list, clearing storage, background app
 * updates and crash and freeze reports. They drive MainActivity with D-pad keys and use toasts,
 * notifications, files, shared preferences and install sessions as evidence. Server behaviour is
 * steered by writing static fields that server() reaches through the system class loader. reset
 * puts paid access, the media cut, the offered version and the update fault back after each test.
 * freshProcess first waits out, and then clears, AppUpdates' static busy flag and offer dialog.
 * download, pick, until and checkNow are helpers shared by several tests.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.Manifest;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.media3.common.Player;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowToast;

import tv.nova.host.Jobs;
import tv.nova.host.Tv;
import tv.nova.host.TvInstaller;

/** Area 12: film downloads, the downloads list, storage, app updates and problem reports. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class DownloadsTest {
    /** The stand-in server's state, outside Robolectric, reached through the system class loader (as PlayerTest.paidUntil does). */
    static Field server(String type, String name) throws Exception {
        // setAccessible lets tests read and write private fields. Callers pass null as the
        // instance, because the fields are static.
        Field field = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub." + type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    /**
     * On a TV each start is a new process; here earlier tests' update checks share AppUpdates'
     * static state, so a check an earlier test left running is waited for, then let go, and an offer
     * dialog left on an earlier test's screen is forgotten.
     */
    @Before
    public void freshProcess() throws Exception {
        // Waits at most 150 × 100 ms = 15 s for a running check. The flag is then cleared either
        // way, so a stuck check cannot block this test.
        AtomicBoolean busy = ReflectionHelpers.getStaticField(AppUpdates.class, "busy");
        for (int i = 0; i < 150 && busy.get(); i++) Thread.sleep(100);
        busy.set(false);
        // An empty weak reference makes AppUpdates treat the offer dialog as gone.
        ReflectionHelpers.setStaticField(AppUpdates.class, "offerDialog", new WeakReference<AlertDialog>(null));
    }

    @After
    public void reset() throws Exception {
        PlayerTest.paidUntil("demo", 0);
        // The resume test sets cut to 40_000; it goes back to 0 here.
        server("Media", "cut").set(null, 0);
        // 189 matches the installed version the tests assert, so nothing newer is offered to the
        // next test.
        server("Updates", "version").set(null, 189L);
        server("Updates", "fault").set(null, "");
        // Robolectric keeps "install unknown apps" from test to test: the viewer's choice is undone here.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setCanRequestPackageInstalls(false);
    }

    /**
     * Settles in 250 ms steps until the condition holds or the time is up. It never fails on its
     * own, so callers assert afterwards. The condition is checked before each step, so one that
     * already holds costs no settling.
     */
    static void until(Tv tv, BooleanSupplier done, long millis) {
        for (long end = System.currentTimeMillis() + millis; !done.getAsBoolean() && System.currentTimeMillis() < end; ) tv.settle(250);
    }

    /** The source a download reads, as MainActivity hands it to Downloads: a direct play grant and its ticket. */
    static Downloads.Grant grant(MainActivity a) {
        // get asks channel-session for a direct, native-container grant with additional set.
        // heartbeat and release both post the grant's sessionTicket to provider-playback. release
        // swallows any failure, so a teardown cannot throw.
        return new Downloads.Grant() {
            @Override public JSONObject get(JSONObject item) throws Exception {
                return a.api.call("/api/channel-session", NovaApi.json("id", item.optString("id"), "nativeContainer", true,
                        "profileId", a.profileId, "directPlayback", true, "additional", true));
            }
            @Override public void heartbeat(JSONObject grant) throws Exception {
                a.api.call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"), "action", "heartbeat"));
            }
            @Override public void release(JSONObject grant) {
                try { a.api.call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"))); } catch (Exception ignored) {}
            }
        };
    }

    /** A paid member's first film, downloaded from its details. */
    static JSONObject download(Tv tv) throws Exception {
        // The first item of page 1 of the movies feed, read through the app's own API client.
        JSONObject film = tv.activity.api.call(tv.activity.feed("movies", "", 1), null).getJSONArray("items").getJSONObject(0);
        TitleTest.open(tv, film.getString("listId"));
        tv.focus("↓ Download");
        tv.press("ENTER");
        // Waits up to 25 s until the film is stored and no longer active, so the test reads a
        // finished download rather than one still in progress.
        until(tv, () -> Downloads.has(tv.activity, film) && !Downloads.active(film), 25_000);
        tv.settle(500);
        return film;
    }

    @Test
    public void aFilmDownloadsIntoTheAccountsFolderAndResumesAfterTheConnectionDrops() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        // The notification permission is granted so that the completion notice checked below gets
        // posted.
        Shadows.shadowOf(tv.activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // With cut at 40_000 the transfer is broken off, as the test's name says. The
        // byte-for-byte comparison below therefore shows the resumed transfer produced the whole
        // file.
        server("Media", "cut").set(null, 40_000);
        JSONObject film = download(tv);
        File saved = new File(Downloads.dirFor(tv.activity, film), "film.mp4");
        // dirFor gives a per-film folder, so the file's grandparent is the account folder
        // downloads/demo inside the app's files directory.
        assertEquals(new File(tv.activity.getFilesDir(), "downloads/demo"), saved.getParentFile().getParentFile());
        assertArrayEquals(Files.readAllBytes(new File("stubs/server/media/title.mp4").toPath()), Files.readAllBytes(saved.toPath()));
        String done = "Downloaded: " + film.optString("title") + " · watch it in Downloads, even offline";
        assertEquals(done, ShadowToast.getTextOfLatestToast());
        NotificationManager notices = tv.activity.getSystemService(NotificationManager.class);
        // The notification id is the hashCode of "dl" plus the film id, and its text matches the
        // toast.
        assertEquals(done, Shadows.shadowOf(notices).getNotification(("dl" + film.optString("id")).hashCode()).extras.getString("android.text"));
        // Starting a download for a film that is already stored only shows a toast.
        Downloads.start(tv.activity, film, tv.activity.api.cookie, grant(tv.activity));
        assertEquals("Already downloaded · see Downloads", ShadowToast.getTextOfLatestToast());
        tv.activity.signOut();
        tv.settle(500);
        // Signing out must leave no downloads behind for the account.
        assertEquals(0, Downloads.all(tv.activity).length);
    }

    @Test
    public void theDownloadsListPlaysAFilmOfflineAndDeletesIt() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        JSONObject film = download(tv);
        Downloads.show(tv.activity); // the Downloads entry
        tv.settle(500);
        // The row label is the title followed by the size; the small test file shows as 0 MB.
        String row = film.optString("title") + " · 0 MB";
        pick(tv, row);
        pick(tv, "Play");
        tv.settle(2500);
        PlayerView view = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), PlayerView.class);
        assertNotNull(view);
        Player player = view.getPlayer();
        // A file: URI shows the film plays from local storage rather than the network.
        assertEquals("file", player.getCurrentMediaItem().localConfiguration.uri.getScheme());
        int state = player.getPlaybackState();
        // Ready and ended are both accepted, because the short file may already have finished
        // during the 2.5 s settle.
        assertTrue("state " + state, state == Player.STATE_READY || state == Player.STATE_ENDED);
        press(tv, "BACK");
        // Leaving the player stores a position under the name of the download's folder.
        assertTrue(tv.activity.getSharedPreferences("nova-download-positions", 0).contains(Downloads.dirFor(tv.activity, film).getName()));
        Downloads.show(tv.activity);
        tv.settle(500);
        pick(tv, row);
        pick(tv, "Delete download");
        assertTrue(tv.screen(), tv.screen().contains("No films downloaded yet"));
        assertFalse(Downloads.dirFor(tv.activity, film).exists());
    }

    /** Moves through the top dialog's list with the D-pad until the row is selected, then picks it with OK. */
    static void pick(Tv tv, String row) {
        // Takes the first ListView in the latest dialog. If several rows match, target is the last
        // matching index.
        ListView list = find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class);
        int target = -1;
        for (int i = 0; i < list.getCount(); i++) if (list.getItemAtPosition(i).toString().equals(row)) target = i;
        assertTrue(tv.screen(), target >= 0);
        // Up to 12 presses. Up is pressed while the list lacks focus or its selection lies below
        // the target, and Down otherwise. For example, a selection at 0 with target 2 takes two
        // Downs.
        for (int i = 0; i < 12 && !(list.hasFocus() && list.getSelectedItemPosition() == target); i++)
            tv.press(!list.hasFocus() || list.getSelectedItemPosition() > target ? "DPAD_UP" : "DPAD_DOWN");
        tv.press("ENTER");
    }

    /**
     * Pre-order depth-first search that returns the first view of the type, or null when there is
     * none.
     */
    static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) { T found = find(group.getChildAt(i), type); if (found != null) return found; }
        return null;
    }

    @Test
    public void storageShowsTheDownloadsAndDeletesThemForGood() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        download(tv);
        // Path through the account menu: Household & comfort, then the Device artwork storage row.
        tv.activity.accountMenu();
        tv.settle(300);
        pick(tv, "Household & comfort");
        reach(tv, "DPAD_DOWN", "Device artwork storage");
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Storage · NOVA uses") && tv.screen().contains("Downloads · 0 MB"));
        // Picking the downloads row asks for confirmation before anything is deleted.
        pick(tv, "Downloads · 0 MB");
        assertTrue(tv.screen(), tv.screen().contains("Clear downloads?") && tv.screen().contains("This cannot be undone."));
        reach(tv, "DPAD_RIGHT", "Delete");
        press(tv, "ENTER");
        tv.settle(1000);
        assertEquals("Downloads cleared", ShadowToast.getTextOfLatestToast());
        assertEquals(0, Downloads.all(tv.activity).length);
    }

    static int installed(Context c) throws Exception {
        // Narrows the installed version so assertEquals can compare it with int literals such as
        // 189.
        return (int) AppUpdates.installed(c);
    }

    @Test
    public void theUpdateJobWaitsForPlaybackThenInstallsAVerifiedUpdateWhileNovaIsClosed() throws Exception {
        // The server now offers 190, one above the installed 189.
        server("Updates", "version").set(null, 190L);
        Tv tv = Tv.launch();
        Context c = tv.activity.getApplicationContext();
        // The check that the launch starts ends first, so it is not the one that installs.
        Field busy = AppUpdates.class.getDeclaredField("busy");
        busy.setAccessible(true);
        java.util.concurrent.atomic.AtomicBoolean checking = (java.util.concurrent.atomic.AtomicBoolean) busy.get(null);
        // Waits up to 60 s for the launch's own check to release the busy flag.
        until(tv, () -> !checking.get(), 60_000);
        // Pausing and stopping the activity leaves NOVA closed, as the test's name requires.
        tv.controller.pause().stop();
        Shadows.shadowOf(c.getPackageManager()).setCanRequestPackageInstalls(true);
        // The boot broadcast must schedule the periodic update job, which is inspected next.
        c.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        tv.settle(300);
        JobInfo job = c.getSystemService(JobScheduler.class).getPendingJob(AppUpdates.PERIODIC);
        assertEquals(UpdateJob.class.getName(), job.getService().getClassName());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        // While playback is flagged, running the job must leave 189 installed.
        AppUpdates.playback(c, true); // MainActivity while it plays
        Jobs.run(c, AppUpdates.PERIODIC);
        tv.settle(1500);
        assertEquals(189, installed(c));
        AppUpdates.playback(c, false);
        // Up to five runs, each waiting up to 8 s for the status to read Up to date. The loop
        // stops as soon as the installed version is no longer 189.
        for (int i = 0; i < 5 && installed(c) == 189; i++) {
            Jobs.run(c, AppUpdates.PERIODIC);
            until(tv, () -> AppUpdates.prefs(c).getString("status", "").equals("Up to date"), 8_000);
        }
        assertEquals(190, installed(c));
        assertEquals("Up to date", AppUpdates.prefs(c).getString("status", ""));
        // The downloaded package file is gone once the install completes.
        assertFalse(AppUpdates.apk(c).isFile());
    }

    @Test
    public void anUpdateOfferedOnScreenInstallsOnceTheViewerAllowsAndApprovesIt() throws Exception {
        server("Updates", "version").set(null, 190L);
        Tv tv = Tv.launch();
        // The first check at start downloads the update; the next minute's pulse offers it.
        until(tv, () -> AppUpdates.apk(tv.activity).isFile(), 20_000);
        // Idling 61 s of main-looper time lets the minute pulse fire and offer the update.
        ShadowLooper.idleMainLooper(61, TimeUnit.SECONDS);
        until(tv, () -> tv.screen().contains("NOVA update ready"), 20_000);
        reach(tv, "DPAD_RIGHT", "Install update");
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Allow NOVA updates"));
        reach(tv, "DPAD_RIGHT", "Open settings");
        press(tv, "ENTER");
        // Without permission to install packages, Open settings must send the viewer to the
        // unknown-app-sources settings screen.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Shadows.shadowOf(tv.activity).getNextStartedActivity().getAction());
        Shadows.shadowOf(tv.activity.getPackageManager()).setCanRequestPackageInstalls(true);
        // Stopping and restarting after the grant lets the resumed activity carry on. It records
        // pending and starts the system's install confirmation.
        tv.controller.pause().stop();
        tv.controller.restart().start().resume();
        until(tv, () -> AppUpdates.prefs(tv.activity).getBoolean("pending", false), 8_000);
        Intent confirm = Shadows.shadowOf(tv.activity).getNextStartedActivity();
        assertEquals(PackageInstaller.ACTION_CONFIRM_INSTALL, confirm.getAction());
        // Approving the session stands in for the viewer's confirmation; afterwards 190 is
        // installed.
        TvInstaller.approve(confirm.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1));
        tv.settle(500);
        assertEquals(190, installed(tv.activity));
        assertEquals("Up to date", AppUpdates.prefs(tv.activity).getString("status", ""));
    }

    /** Checks now from the App updates panel and reads the status it shows when it reopens. */
    static String checkNow(Tv tv) {
        // The panel is opened, then focus goes down to Close and right to Check now. until waits
        // for the reopened panel, whose text is captured before Back closes it.
        AppUpdates.show(tv.activity); // the App updates entry
        tv.settle(300);
        reach(tv, "DPAD_DOWN", "Close");
        reach(tv, "DPAD_RIGHT", "Check now");
        press(tv, "ENTER");
        until(tv, () -> tv.screen().contains("App updates"), 15_000);
        String screen = tv.screen();
        press(tv, "BACK");
        return screen;
    }

    @Test
    public void aDamagedOrForeignlySignedUpdateIsRefusedAndAnOlderOneIsNotOffered() throws Exception {
        server("Updates", "version").set(null, 190L);
        // With the damaged fault the check must fail and leave no package file; the signer fault
        // below must do the same.
        server("Updates", "fault").set(null, "damaged");
        Tv tv = Tv.launch();
        String panel = checkNow(tv);
        assertTrue(panel, panel.contains("Update check could not finish. NOVA will retry."));
        assertFalse(AppUpdates.apk(tv.activity).isFile());
        server("Updates", "fault").set(null, "signer");
        assertTrue(checkNow(tv).contains("Update check could not finish. NOVA will retry."));
        assertFalse(AppUpdates.apk(tv.activity).isFile());
        server("Updates", "fault").set(null, "");
        // An older 188 reports Up to date, opens no install session and keeps 189.
        server("Updates", "version").set(null, 188L);
        assertTrue(checkNow(tv).contains("Up to date"));
        assertTrue(tv.activity.getPackageManager().getPackageInstaller().getAllSessions().isEmpty());
        assertEquals(189, installed(tv.activity));
    }

    @Test
    public void aCrashAndAFreezeAreSavedThenSentOnceSignedIn() throws Exception {
        Tv tv = member();
        // An uncaught exception on a background thread. Its message holds an address, which the
        // report must show as [link].
        Thread crash = new Thread(() -> { throw new IllegalStateException("Lost https://media.example/direct/x.mp4"); });
        crash.start();
        crash.join();
        Thread.sleep(12_500); // the main thread does not answer for two of the watcher's 6 s rounds
        tv.settle(300);
        Thread send = new Thread(() -> CrashReports.send(tv.activity.api)); // MainActivity once signed in, off the main thread
        send.start();
        send.join();
        // The server's received reports are read as one string and searched for both kinds.
        String reports = server("Reports", "received").get(null).toString();
        assertTrue(reports, reports.contains("\"kind\":\"crash\"") && reports.contains("java.lang.IllegalStateException")
                && reports.contains("Lost [link]") && reports.contains("\"account\":\"demo\""));
        assertTrue(reports, reports.contains("\"kind\":\"freeze\"") && reports.contains("MainThreadBlocked"));
    }
}
