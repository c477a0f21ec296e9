/*
 * Stand-in for the TV and its remote (the host's part): `stubs/start` runs this. It launches NOVA
 * as the launcher does, then reads the remote from standard input, one command a line:
 *   a key name (DPAD_UP, DPAD_DOWN, DPAD_LEFT, DPAD_RIGHT, ENTER, BACK, MENU, MEDIA_PLAY_PAUSE, ...),
 *   "text <words>" to type, "hold <key>" to hold a key down, "wait <ms>" to let time pass, "open <uri>" for a VIEW link,
 *   "cast" for the TV's control of the Cast device in use (TvCast), "job <id>" to run a scheduled job now, as the TV's developer shell does.
 * After each it prints the screen's text, the focused view marked '>', then the notifications
 * showing, and saves a screenshot. Between commands the TV's time runs on, as a TV's does. As a TV
 * after power-on, it delivers BOOT_COMPLETED first. The system's screens NOVA opens (the install
 * confirmation, the setting that lets NOVA install apps, the notification permission) show over
 * NOVA and take the remote.
 */
package tv.nova.host;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobService;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import tv.nova.stub.NovaServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class TvRemote {
    /** Starts the stand-in server first (before Robolectric, see NovaServer.start), then the TV. */
    public static void main(String[] args) throws Exception {
        NovaServer.start();
        Result result = JUnitCore.runClasses(TvRemote.class);
        result.getFailures().forEach(failure -> failure.getException().printStackTrace());
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void remote() throws Exception {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage("tv.nova.privateapp"));
        Tv tv = Tv.launch();
        print(tv, "launch");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try { for (String read; (read = in.readLine()) != null; ) lines.add(read); } catch (Exception ignored) {}
        }, "remote");
        reader.setDaemon(true);
        reader.start();
        for (String line; (line = lines.poll()) != null || reader.isAlive() || !lines.isEmpty(); ) {
            if (line == null) { tv.settle(100); if (system(tv)) print(tv, "the system's screen"); continue; }
            line = line.trim();
            if (line.isEmpty()) continue;
            try {
                if (line.startsWith("text ")) tv.type(line.substring(5));
                else if (line.startsWith("hold ")) tv.hold(line.substring(5).trim().toUpperCase());
                else if (line.startsWith("wait ")) tv.settle(Long.parseLong(line.substring(5).trim()));
                else if (line.startsWith("open ")) tv.controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(line.substring(5).trim())));
                else if (line.startsWith("job ")) job(tv, Integer.parseInt(line.substring(4).trim()));
                else if (line.equals("cast")) { TvCast.controls(tv.activity); tv.settle(600); }
                else tv.press(line.toUpperCase());
                system(tv);
            } catch (IllegalArgumentException | IllegalStateException e) {
                System.out.println("? " + e.getMessage());
                continue;
            }
            print(tv, line);
        }
    }

    /** Runs the scheduled job now and lets it finish (20 s at most), as `cmd jobscheduler run -f` does. */
    private static void job(Tv tv, int id) throws Exception {
        JobService job = Jobs.run(tv.activity, id);
        for (long end = System.currentTimeMillis() + 20_000; !shadowOf(job).getIsJobFinished() && System.currentTimeMillis() < end; ) tv.settle(100);
    }

    private static ShadowActivity.PermissionsRequest answered;

    /** Shows the system's screens NOVA started or asked for since the last look; true when one opened. */
    private static boolean system(Tv tv) {
        boolean opened = false;
        for (Intent next; (next = shadowOf(tv.activity).getNextStartedActivity()) != null; ) {
            if (PackageInstaller.ACTION_CONFIRM_INSTALL.equals(next.getAction())) {
                int session = next.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, -1);
                opened = ask(tv, false, "NOVA", "Do you want to install this update to this existing app? Your existing data will not be lost.",
                        "Install", "Cancel", () -> TvInstaller.approve(session), () -> TvInstaller.cancel(session));
            } else if (Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES.equals(next.getAction()))
                opened = ask(tv, true, "Install unknown apps", "NOVA: allow from this source?", "Allow", "Cancel",
                        () -> shadowOf(tv.activity.getPackageManager()).setCanRequestPackageInstalls(true), () -> {});
        }
        ShadowActivity.PermissionsRequest asked = shadowOf(tv.activity).getLastRequestedPermission();
        if (asked == null || asked == answered) return opened;
        answered = asked;
        String[] notify = {Manifest.permission.POST_NOTIFICATIONS};
        if (!Arrays.asList(asked.requestedPermissions).contains(notify[0]) || tv.activity.checkSelfPermission(notify[0]) == PackageManager.PERMISSION_GRANTED) return opened;
        return ask(tv, false, "NOVA", "Allow NOVA to send you notifications?", "Allow", "Don’t allow", () -> {
            shadowOf(tv.activity.getApplication()).grantPermissions(notify[0]);
            tv.activity.onRequestPermissionsResult(asked.requestCode, notify, new int[] {PackageManager.PERMISSION_GRANTED});
        }, () -> tv.activity.onRequestPermissionsResult(asked.requestCode, notify, new int[] {PackageManager.PERMISSION_DENIED}));
    }

    /** A system screen over NOVA: NOVA pauses under it (and stops under a full screen one) and resumes when it closes. */
    private static boolean ask(Tv tv, boolean full, String title, String message, String yes, String no, Runnable chosen, Runnable cancelled) {
        tv.controller.pause();
        if (full) tv.controller.stop();
        new AlertDialog.Builder(tv.activity, android.R.style.Theme_DeviceDefault_Dialog_Alert).setTitle(title).setMessage(message)
                .setPositiveButton(yes, (d, which) -> chosen.run()).setNegativeButton(no, (d, which) -> cancelled.run())
                .setOnCancelListener(d -> cancelled.run())
                .setOnDismissListener(d -> { if (full) tv.controller.restart().start(); tv.controller.resume(); }).show();
        tv.settle(300);
        return true;
    }

    private static void print(Tv tv, String after) throws Exception {
        System.out.println("==== after " + after + " · screenshot " + tv.screenshot());
        System.out.print(tv.screen());
        // The notifications showing, after the screen as the toast is.
        for (Notification n : shadowOf(tv.activity.getSystemService(NotificationManager.class)).getAllNotifications())
            System.out.println("  ‹ " + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " · " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " ›");
        System.out.flush();
    }
}
