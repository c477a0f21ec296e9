/*
 * Keeps the app updated from its own release server. It fetches a JSON manifest over HTTPS,
 * downloads a newer APK into private storage only on an unmetered network, and checks the APK's
 * SHA-256, package, version and signing certificates against the running app before handing it to
 * PackageInstaller. Work starts from scheduled jobs, from a once-a-minute main-thread pulse while
 * an activity is visible, and from the settings dialog. Checks and installs run on one
 * single-thread executor. The steps share their state through the "nova-updates" preferences and
 * the shared APK file, and playback defers both downloads and installs.
 */
package tv.nova.privateapp;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Holds only static state and methods; every caller goes through the shared executor, handler and
 * preferences below.
 */
final class AppUpdates {
    /**
     * PERIODIC and IDLE are JobScheduler job ids; NOTICE is both the notification id and the
     * request code of the notification's PendingIntent.
     */
    static final int PERIODIC = 26_001;
    static final int IDLE = 26_002;
    static final int NOTICE = 26_003;
    /**
     * One hour: the period of the repeating job and also the minimum gap between unattended
     * install attempts.
     */
    static final long JOB_INTERVAL = 60 * 60 * 1000;
    /**
     * Fifteen minutes: the minimum gap between automatic manifest fetches, and the deadline of the
     * one-shot idle job.
     */
    static final long CHECK_INTERVAL = 15 * 60 * 1000;
    /**
     * How long the same version waits before its install dialog is offered again.
     */
    static final long SIX_HOURS = 6 * 60 * 60 * 1000;

    /**
     * When transport is set, connect() uses it instead of URL.openConnection, but still applies
     * the same timeouts, redirect rule and status check.
     */
    interface Transport {
        HttpURLConnection connect(String path) throws Exception;
    }

    static Transport transport;

    /**
     * A single thread, so check work and explicit installs never run at the same time.
     */
    private static final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Set by check() before queueing and cleared in its finally block; a check requested while one
     * is queued or running returns at once and just runs its callback.
     */
    private static final AtomicBoolean busy = new AtomicBoolean();
    private static final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * Runs while an activity is visible: it offers a ready update and asks for a non-manual check,
     * then reposts itself every 60 s. The 15-minute gate inside check() keeps most pulses off the
     * network, and the chain stops once the activity is gone or finishing.
     */
    private static final Runnable foregroundPulse = new Runnable() {
        @Override
        public void run() {
            MainActivity a = foreground.get();
            if (a == null || a.isFinishing() || a.isDestroyed()) return;
            if (enabled(a)) {
                offer(a);
                check(a, false, null);
            }
            // Reposts even when updates are disabled, so switching them back on takes effect
            // without leaving the screen.
            ui.postDelayed(this, 60_000);
        }
    };

    /**
     * Weak references keep a closed activity or dialog from being held here; a non-null foreground
     * also means an activity is visible, which blocks unattended installs.
     */
    private static WeakReference<AlertDialog> offerDialog = new WeakReference<>(null);
    private static WeakReference<MainActivity> foreground = new WeakReference<>(null);

    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("nova-updates", Context.MODE_PRIVATE);
    }

    static boolean enabled(Context c) {
        return prefs(c).getBoolean("enabled", true);
    }

    static void status(Context c, String text) {
        prefs(c).edit().putString("status", text).apply();
    }

    /**
     * Playback counts as active only until the stored deadline: playback(true) at t=0 keeps
     * playing() true until t=60,000 ms, so it must be called again within each minute to keep
     * downloads and installs waiting.
     */
    static boolean playing(Context c) {
        return prefs(c).getLong("playingUntil", 0) > System.currentTimeMillis();
    }

    static void playback(Context c, boolean active) {
        prefs(c).edit().putLong("playingUntil", active ? System.currentTimeMillis() + 60_000 : 0).apply();
    }

    /**
     * An inactive call from an activity that is no longer the foreground one is ignored, so a late
     * pause from an old screen cannot stop the newer screen's pulse. Going active makes sure the
     * repeating job exists and starts the pulse at once; going inactive queues the one-shot idle
     * job.
     */
    static void visible(MainActivity a, boolean active) {
        if (!active && foreground.get() != a) return;
        // Removing any pending pulse first keeps exactly one pulse chain running.
        ui.removeCallbacks(foregroundPulse);
        foreground = new WeakReference<>(active ? a : null);
        if (active) {
            schedule(a);
            ui.post(foregroundPulse);
        } else {
            scheduleIdle(a);
        }
    }

    @SuppressWarnings("deprecation")
    static long version(PackageInfo info) {
        // Uses the long version code on API 28 and later, and the int versionCode before that.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? info.getLongVersionCode() : info.versionCode;
    }

    static long installed(Context c) throws Exception {
        return version(c.getPackageManager().getPackageInfo(c.getPackageName(), 0));
    }

    /**
     * Creates the folder on every call. The final APK path only receives a file by rename after
     * verify() passes in download().
     */
    static File apk(Context c) {
        File dir = new File(c.getFilesDir(), "updates");
        //noinspection ResultOfMethodCallIgnored
        dir.mkdirs();
        return new File(dir, "NOVA.apk");
    }

    /**
     * Turning updates off cancels both jobs. Otherwise the repeating job is registered to run
     * hourly on an unmetered network and to persist across reboots.
     */
    static void schedule(Context c) {
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        if (!enabled(c)) {
            scheduler.cancel(PERIODIC);
            scheduler.cancel(IDLE);
            return;
        }
        JobInfo existing = scheduler.getPendingJob(PERIODIC);
        // Keeps an existing job with the same interval, so calling this on every resume does not
        // restart its period.
        if (existing != null && existing.getIntervalMillis() == JOB_INTERVAL) return;
        JobInfo job = new JobInfo.Builder(PERIODIC, new ComponentName(c, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setPersisted(true)
                .setPeriodic(JOB_INTERVAL)
                .build();
        scheduler.schedule(job);
    }

    /**
     * A one-shot job on an unmetered network that runs no sooner than 5 s and no later than 15 min
     * from now; scheduling the same id again replaces the pending one.
     */
    static void scheduleIdle(Context c) {
        if (!enabled(c)) return;
        JobScheduler scheduler = c.getSystemService(JobScheduler.class);
        scheduler.schedule(new JobInfo.Builder(IDLE, new ComponentName(c, UpdateJob.class))
                .setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED)
                .setMinimumLatency(5_000)
                .setOverrideDeadline(CHECK_INTERVAL)
                .build());
    }

    /**
     * A manual check bypasses both the enabled switch and the 15-minute gate. The done callback
     * runs on every path: at once when the check is skipped, otherwise in the worker's finally
     * block on the worker thread. The application context keeps the queued task from holding an
     * activity.
     */
    static void check(Context context, boolean manual, Runnable done) {
        Context c = context.getApplicationContext();
        if (!enabled(c) && !manual) {
            if (done != null) done.run();
            return;
        }
        if (!busy.compareAndSet(false, true)) {
            if (done != null) done.run();
            return;
        }
        work.execute(() -> {
            try {
                // Leaving here still runs the finally block, but "checked" is not updated, so the
                // next check tries again.
                if (playing(c)) {
                    return;
                }
                long now = System.currentTimeMillis();
                // hasReady is worked out before the cleanup below. A file left over after its
                // version was installed (available 5, installed 5) is deleted and its state
                // cleared; in that case hasReady is already false because it needs available to be
                // greater.
                boolean hasReady = apk(c).isFile()
                        && prefs(c).getLong("available", 0) > installed(c);
                if (apk(c).isFile()
                        && prefs(c).getLong("available", 0) <= installed(c)) {
                    //noinspection ResultOfMethodCallIgnored
                    apk(c).delete();
                    prefs(c).edit().putLong("available", 0).remove("pending").apply();
                }
                // Automatic throttle: checked at 10:00 and pulsed at 10:05 means 5 min is under
                // 15, so the manifest is skipped and only a ready file is passed on for an
                // unattended install.
                if (!manual
                        && now - prefs(c).getLong("checked", 0) < CHECK_INTERVAL) {
                    if (hasReady) applyWhenIdle(c);
                    return;
                }
                JSONObject m = manifest();
                long remote = m.getLong("versionCode");
                long local = installed(c);
                // The manifest must name this package and a version between 1 and 1,000,000;
                // anything else becomes an IOException and ends with the retry status.
                if (!m.getString("package").equals(c.getPackageName())
                        || remote <= 0 || remote > 1_000_000) throw new IOException();
                if (remote <= local) {
                    prefs(c).edit().putLong("checked", now).putLong("available", 0).remove("pending").apply();
                    apk(c).delete();
                    status(c, "Up to date");
                    return;
                }
                String digest = m.getString("sha256");
                // Requires 64 lowercase hex characters, the same form sha() produces, so a plain
                // string comparison works later.
                if (!digest.matches("[a-f0-9]{64}")) throw new IOException();
                // The target version and digest are stored before any download, so offer() and
                // install() know the target even when the download waits for Wi-Fi.
                prefs(c).edit().putLong("available", remote).putString("version", m.optString("version"))
                        .putString("digest", digest).apply();
                ConnectivityManager connectivity = c.getSystemService(ConnectivityManager.class);
                // "checked" is not written here, so the next automatic check fetches the manifest
                // again instead of waiting 15 minutes.
                if (connectivity == null || connectivity.isActiveNetworkMetered()) {
                    status(c, "Update available — downloads automatically on Wi-Fi");
                    return;
                }
                // A file that is ready and already matches the new digest is reused; otherwise it
                // is downloaded again. verify() runs in both cases, so a reused file is still
                // checked against the current signers.
                if (!hasReady || !digest.equals(sha(apk(c)))) download(c, remote, digest);
                verify(c, apk(c), remote, digest);
                prefs(c).edit().putLong("checked", now).apply();
                status(c, "Update ready");
                applyWhenIdle(c);
            } catch (Deferred e) {
                status(c, "Update waits until playback has stopped");
            } catch (Exception e) {
                status(c, "Update check could not finish. NOVA will retry.");
            } finally {
                busy.set(false);
                if (done != null) done.run();
                // After every check, a visible activity is asked on its UI thread to offer any
                // update that is now ready.
                MainActivity a = foreground.get();
                if (a != null) a.runOnUiThread(() -> offer(a));
            }
        });
    }

    /**
     * The path is appended to a fixed base, and the parsed protocol and host must still match, so
     * a path that would move the request to another host is rejected. Redirects are turned off and
     * any status other than 200 disconnects and throws, so only a direct answer from this host is
     * accepted.
     */
    private static HttpURLConnection connect(String path) throws Exception {
        URL url = new URL("https://updates.example" + path);
        if (!url.getProtocol().equals("https")
                || !url.getHost().equals(new URL("https://updates.example").getHost())) {
            throw new IOException();
        }
        HttpURLConnection c = transport == null
                ? (HttpURLConnection) url.openConnection()
                : transport.connect(path);
        c.setInstanceFollowRedirects(false);
        c.setConnectTimeout(15_000);
        c.setReadTimeout(30_000);
        c.setRequestProperty("Cache-Control", "no-cache");
        if (c.getResponseCode() != HttpURLConnection.HTTP_OK) {
            c.disconnect();
            throw new IOException();
        }
        return c;
    }

    private static JSONObject manifest() throws Exception {
        // The timestamp query together with the no-cache header keeps caches from returning an old
        // manifest.
        HttpURLConnection c = connect("/downloads/NOVA-Android.json?check=" + System.currentTimeMillis());
        try {
            return new JSONObject(new String(NovaApi.bytes(c.getInputStream(), 16_384), StandardCharsets.UTF_8));
        } finally {
            c.disconnect();
        }
    }

    /**
     * Streams into a separate partial file and caps the size at 64 MiB, first by Content-Length
     * and then by the bytes actually read; an unknown length of -1 passes the first test. The file
     * is verified and then renamed over the final path. The finally block removes the partial file
     * on every path; after a successful rename there is nothing left to delete.
     */
    private static void download(Context c, long remote, String digest) throws Exception {
        File destination = apk(c);
        File partial = new File(destination.getParentFile(), "NOVA-download.apk");
        HttpURLConnection connection = connect("/downloads/NOVA-Android.apk?v=" + remote);
        try {
            if (connection.getContentLengthLong() > 64L * 1024 * 1024) throw new IOException();
            status(c, "Downloading app update");
            try (InputStream input = connection.getInputStream();
                 FileOutputStream output = new FileOutputStream(partial)) {
                byte[] block = new byte[32 * 1024];
                long copied = 0;
                // Playback is checked once per 32 KiB block, so a download stops within one block
                // after playback starts.
                for (int read; (read = input.read(block)) != -1; ) {
                    if (playing(c)) throw new Deferred();
                    copied += read;
                    if (copied > 64L * 1024 * 1024) throw new IOException();
                    output.write(block, 0, read);
                }
                // The data is forced to disk before it is verified and renamed, so the file at the
                // final path is complete.
                output.getFD().sync();
            }
            verify(c, partial, remote, digest);
            if (destination.exists() && !destination.delete()) throw new IOException();
            if (!partial.renameTo(destination)) throw new IOException();
        } finally {
            connection.disconnect();
            //noinspection ResultOfMethodCallIgnored
            partial.delete();
        }
    }

    /**
     * Hashes in 32 KiB blocks and returns lowercase hex; the & 255 mask avoids sign extension, so
     * a byte of -1 becomes 255 and prints as "ff".
     */
    static String sha(File file) throws Exception {
        MessageDigest sha = MessageDigest.getInstance("SHA-256");
        try (InputStream input = new FileInputStream(file)) {
            byte[] buffer = new byte[32 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) sha.update(buffer, 0, read);
        }
        StringBuilder text = new StringBuilder();
        for (byte value : sha.digest()) {
            text.append(String.format(Locale.ROOT, "%02x", value & 255));
        }
        return text.toString();
    }

    @SuppressWarnings("deprecation")
    private static Set<String> signers(PackageInfo info) throws Exception {
        Signature[] values = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? info.signingInfo.getApkContentsSigners()
                : info.signatures;
        Set<String> result = new HashSet<>();
        if (values != null) {
            for (Signature value : values) {
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                result.add(Base64.encodeToString(digest.digest(value.toByteArray()), Base64.NO_WRAP));
            }
        }
        return result;
    }


    /**
     * Accepts only a file between 1 KiB and 64 MiB whose hash equals the digest. Its parsed
     * archive must name this package, carry exactly the expected version, be newer than the
     * installed app, support this API level and have the same signer set as the running app. A
     * failure throws SecurityException, which callers see as a general Exception.
     */
    static void verify(Context c, File file, long remote, String digest) throws Exception {
        if (file.length() < 1024 || file.length() > 64L * 1024 * 1024 || !digest.equals(sha(file))) {
            throw new SecurityException("Update digest mismatch");
        }
        @SuppressWarnings("deprecation")
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = c.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), flags);
        PackageInfo current = c.getPackageManager().getPackageInfo(c.getPackageName(), flags);
        // A non-empty current signer set is required, because two empty sets would compare equal.
        if (candidate == null
                || !c.getPackageName().equals(candidate.packageName)
                || version(candidate) != remote
                || remote <= version(current)
                || candidate.applicationInfo.minSdkVersion > Build.VERSION.SDK_INT
                || signers(current).isEmpty()
                || !signers(current).equals(signers(candidate))) {
            throw new SecurityException("Update identity mismatch");
        }
    }

    /**
     * Reports whether this package may install packages, the permission that requestInstall()
     * sends the user to grant.
     */
    static boolean mayInstall(Context c) {
        return c.getPackageManager().canRequestPackageInstalls();
    }

    /**
     * Unattended installs need updates enabled, no playback, no visible activity, API 31 or later,
     * install permission and no approval still pending. The attempt time is stored before
     * installing, so a failed attempt also counts: an attempt at 12:00 blocks the next one until
     * 13:00.
     */
    static void applyWhenIdle(Context c) throws Exception {
        if (!enabled(c) || playing(c) || foreground.get() != null || Build.VERSION.SDK_INT < 31 || !mayInstall(c)
                || prefs(c).getBoolean("pending", false)) return;
        // At most one unattended install attempt per hour.
        if (System.currentTimeMillis() - prefs(c).getLong("installAttemptAt", 0) < JOB_INTERVAL) return;
        prefs(c).edit().putLong("installAttemptAt", System.currentTimeMillis()).apply();
        install(c, false);
    }

    /**
     * Checks the stored file again against the stored version and digest before installing, and
     * stops with a status when permission is missing. A session left by an earlier call is
     * abandoned first. The APK is written as base.apk, synced and committed, and the outcome is
     * broadcast to UpdateReceiver.
     */
    static void install(Context c, boolean explicit) throws Exception {
        if (playing(c)) throw new Deferred();
        long remote = prefs(c).getLong("available", 0);
        File file = apk(c);
        verify(c, file, remote, prefs(c).getString("digest", ""));
        if (!mayInstall(c)) {
            status(c, "Allow NOVA to install its updates");
            return;
        }
        PackageInstaller installer = c.getPackageManager().getPackageInstaller();
        int previous = prefs(c).getInt("session", -1);
        if (previous >= 0) {
            try { installer.abandonSession(previous); } catch (Exception ignored) {}
        }
        PackageInstaller.SessionParams params = new PackageInstaller.SessionParams(
                PackageInstaller.SessionParams.MODE_FULL_INSTALL);
        params.setAppPackageName(c.getPackageName());
        params.setSize(file.length());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Unattended installs ask Android to skip the confirmation prompt.
            params.setRequireUserAction(explicit
                    ? PackageInstaller.SessionParams.USER_ACTION_REQUIRED
                    : PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED);
        }
        int session = installer.createSession(params);
        // The stored flag tells result() whether to open Android's confirm screen directly or post
        // a notification.
        prefs(c).edit().putInt("session", session).putBoolean("manual", explicit).apply();
        try (PackageInstaller.Session active = installer.openSession(session)) {
            try (InputStream input = new FileInputStream(file);
                 OutputStream output = active.openWrite("base.apk", 0, file.length())) {
                byte[] block = new byte[32 * 1024];
                for (int read; (read = input.read(block)) != -1; ) output.write(block, 0, read);
                active.fsync(output);
            }
            // Using the session id as the request code gives each session its own PendingIntent.
            // It must be mutable on API 31 and later because the installer adds the status extras
            // to it.
            PendingIntent callback = PendingIntent.getBroadcast(c, session,
                    new Intent(c, UpdateReceiver.class).setAction("tv.nova.UPDATE_RESULT"),
                    PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= 31
                            ? PendingIntent.FLAG_MUTABLE : 0));
            active.commit(callback.getIntentSender());
        }
        status(c, "Installing app update");
    }

    /**
     * Handles the install outcome; a missing status extra counts as failure. Success clears all
     * update state and deletes the APK.
     */
    static void result(Context c, Intent intent) {
        int code = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        if (code == PackageInstaller.STATUS_SUCCESS) {
            prefs(c).edit().remove("pending").putLong("available", 0).remove("session").remove("prompted")
                    .remove("promptedAt").remove("installAttemptAt").apply();
            //noinspection ResultOfMethodCallIgnored
            apk(c).delete();
            status(c, "Up to date");
            return;
        }
        // Marks the approval as pending, which stops applyWhenIdle(). The confirm screen opens
        // directly only for an explicit install while an activity is visible and nothing is
        // playing; otherwise a notification is posted.
        if (code == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            prefs(c).edit().putBoolean("pending", true).apply();
            status(c, "Update ready — Android approval required");
            MainActivity a = foreground.get();
            Intent confirm = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            if (a != null && prefs(c).getBoolean("manual", false)
                    && !playing(c) && confirm != null) {
                a.runOnUiThread(() -> a.startActivity(confirm));
            } else {
                notifyReady(c);
            }
            return;
        }
        // A failure clears only the pending flag and session, keeping the file and "available" so
        // a later check or idle run can try again.
        prefs(c).edit().remove("pending").remove("session").apply();
        status(c, "Update not installed. NOVA will retry automatically, or you can open App updates.");
    }

    /**
     * Does nothing on API 33 and later without notification permission. Tapping the notification
     * opens MainActivity with the nova_update extra; the PendingIntent is immutable because
     * nothing needs to fill it in.
     */
    private static void notifyReady(Context c) {
        if (Build.VERSION.SDK_INT >= 33 && c.checkSelfPermission("android.permission.POST_NOTIFICATIONS")
                != PackageManager.PERMISSION_GRANTED) return;
        NotificationManager manager = c.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(new NotificationChannel(
                "nova-updates", "NOVA app updates", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("nova_update", true);
        PendingIntent tap = PendingIntent.getActivity(c, NOTICE, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTICE, new Notification.Builder(c, "nova-updates")
                .setSmallIcon(R.drawable.nova_icon)
                .setContentTitle("NOVA update ready")
                .setContentText("Open NOVA to approve the app update.")
                .setContentIntent(tap).setAutoCancel(true).build());
    }

    /**
     * Shows at most one dialog at a time, and only for a downloaded file newer than the installed
     * app. The same version is offered at most once per six hours: version 42 offered at 09:00
     * returns after 15:00, while version 43 is offered at once. The prompt is recorded before the
     * dialog shows.
     */
    static void offer(MainActivity a) {
        AlertDialog open = offerDialog.get();
        if (!enabled(a) || !a.canOfferAppUpdate() || (open != null && open.isShowing()) || !apk(a).isFile()) return;
        long remote = prefs(a).getLong("available", 0);
        long local;
        try { local = installed(a); } catch (Exception e) { return; }
        if (remote <= local || remote <= 0) return;
        if (prefs(a).getLong("prompted", 0) == remote
                && System.currentTimeMillis() - prefs(a).getLong("promptedAt", 0) < SIX_HOURS) return;
        prefs(a).edit().putLong("prompted", remote).putLong("promptedAt", System.currentTimeMillis()).apply();
        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("NOVA update ready")
                .setMessage("The latest app has downloaded. Install it now, or keep watching and install later from App updates.")
                .setPositiveButton("Install update", (d, ignored) -> requestInstall(a))
                .setNegativeButton("Later", null)
                .create();
        dialog.show();
        offerDialog = new WeakReference<>(dialog);
        DialogPolish.apply(dialog, dialog.getWindow().getDecorView(), a.getCurrentFocus());
    }

    /**
     * Without install permission, this stores permissionFlow and opens Android's settings page for
     * this package, and resume() continues once it is granted. With permission, an explicit
     * install runs on the worker; any failure, including playback deferral, leaves one general
     * status.
     */
    static void requestInstall(MainActivity a) {
        if (!mayInstall(a)) {
            prefs(a).edit().putBoolean("permissionFlow", true).apply();
            new AlertDialog.Builder(a)
                    .setTitle("Allow NOVA updates")
                    .setMessage("Android needs you to allow NOVA to install its own signed updates. You can turn this off in Android settings.")
                    .setPositiveButton("Open settings", (d, ignored) -> a.startActivity(new Intent(
                            android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                            Uri.parse("package:" + a.getPackageName()))))
                    .setNegativeButton("Later", null)
                    .show();
            return;
        }
        work.execute(() -> {
            try { install(a, true); }
            catch (Exception e) { status(a, "No verified update is ready. Check for updates first."); }
        });
    }

    /**
     * One-shot: the flag is cleared before the install is requested again, so a later resume does
     * not repeat it.
     */
    static void resume(MainActivity a) {
        if (prefs(a).getBoolean("permissionFlow", false) && mayInstall(a)) {
            prefs(a).edit().putBoolean("permissionFlow", false).apply();
            requestInstall(a);
        }
    }

    /**
     * The switch stores the choice and reschedules, which cancels both jobs when it is turned off.
     * The positive button's label is chosen when the dialog is built, but a click checks for the
     * file again. Check now reopens the dialog on the UI thread once the check's callback runs, so
     * it shows the fresh status.
     */
    static void show(MainActivity a) {
        if (a.isFinishing() || a.isDestroyed()) return;
        String version = "";
        try { version = a.getPackageManager().getPackageInfo(a.getPackageName(), 0).versionName; }
        catch (Exception ignored) {}
        String message = "Installed: " + version + "\n" + prefs(a).getString("status",
                "Checks automatically while open and in the background")
                + "\n\nUpdates work before sign-in and after subscription expiry. Downloads use Wi-Fi/unmetered internet and wait during playback. Supported Android devices install while NOVA is closed; other devices ask for approval.";
        LinearLayout layout = new LinearLayout(a);
        layout.setTag("app-updates-panel");
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 16, 32, 16);
        TextView text = new TextView(a);
        text.setText(message);
        text.setTextColor(0xffffffff);
        text.setTextSize(16);
        layout.addView(text);
        Switch autoUpdate = new Switch(a);
        autoUpdate.setText("Automatic app updates");
        autoUpdate.setTextColor(0xffffffff);
        autoUpdate.setChecked(enabled(a));
        autoUpdate.setPadding(0, 24, 0, 0);
        autoUpdate.setOnCheckedChangeListener((button, checked) -> {
            prefs(a).edit().putBoolean("enabled", checked).apply();
            schedule(a);
        });
        layout.addView(autoUpdate);

        AlertDialog dialog = new AlertDialog.Builder(a)
                .setTitle("App updates")
                .setView(layout)
                .setPositiveButton(apk(a).isFile() ? "Install update" : "Check now", (d, which) -> {
                    if (apk(a).isFile()) requestInstall(a);
                    else check(a, true, () -> a.runOnUiThread(() -> show(a)));
                })
                .setNeutralButton("Check now", (d, which) -> check(a, true, () -> a.runOnUiThread(() -> show(a))))
                .setNegativeButton("Close", null)
                .create();
        dialog.show();
        DialogPolish.apply(dialog, layout, a.getCurrentFocus());
    }

    /**
     * Signals that work stopped because playback started, so check() shows the waiting status
     * instead of the retry one.
     */
    private static final class Deferred extends IOException {}
}
