/*
 * Records app crashes and main-thread freezes as small JSON files in a private folder, and later
 * uploads them in batches. install replaces the default uncaught-exception handler and starts a
 * freeze watcher. Both paths go through save, which writes one file per event and trims the folder
 * to the newest ten. send posts up to five of the oldest reports and deletes only the ones whose
 * upload returned without error. save and the directory listing in send lock on the class, so the
 * listing never overlaps a write or prune.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

final class CrashReports {
    /**
     * Upper bound on files kept in the folder; save deletes the oldest ones beyond it.
     */
    private static final int KEEP = 10;
    /**
     * Stays null until install runs; save and send both treat null as not installed and do
     * nothing.
     */
    private static File dir;
    private static volatile boolean installed;

    /**
     * The installed flag makes repeat calls no-ops, so the handler is never wrapped around itself
     * and each crash is written once.
     */
    static synchronized void install(Context context) {
        if (installed) return;
        installed = true;
        dir = new File(context.getFilesDir(), "problem-reports");
        dir.mkdirs();
        // The previous handler is captured before replacement so the crash is still passed on
        // after it is saved.
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Any failure while saving is swallowed so it cannot replace the original error handed
            // to the previous handler.
            try { save("crash", error.getClass().getName(), error.getMessage(), error.getStackTrace()); }
            catch (Throwable ignored) {}
            if (previous != null) previous.uncaughtException(thread, error);
        });
        watchForFreezes();
    }

    // Pings the main thread every 6 seconds and records one report per unresponsive stretch.
    private static void watchForFreezes() {
        Handler mainThread = new Handler(Looper.getMainLooper());
        Thread watcher = new Thread(() -> {
            // reported stays true while the main thread keeps missing pings, so a 20-second freeze
            // gives one report rather than three; the next answered ping clears it.
            boolean reported = false;
            while (!Thread.currentThread().isInterrupted()) {
                // A fresh flag each round keeps a late answer to an earlier ping from counting for
                // this round.
                AtomicBoolean answered = new AtomicBoolean();
                mainThread.post(() -> answered.set(true));
                // An interrupt during the sleep ends the watcher here; an interrupt at any other
                // time is caught by the loop condition.
                try { Thread.sleep(6000); } catch (InterruptedException stop) { return; }
                if (answered.get()) { reported = false; continue; }
                if (reported) continue;
                try {
                    // The main thread's stack is captured at the moment of detection, which shows
                    // where it is stuck.
                    save("freeze", "MainThreadBlocked",
                        "The screen stopped responding for over 6 seconds",
                        Looper.getMainLooper().getThread().getStackTrace());
                } catch (Throwable ignored) {}
                reported = true;
            }
        }, "NOVA-freeze-watch");
        // Daemon, so the watcher never keeps the process alive on its own.
        watcher.setDaemon(true);
        watcher.setPriority(Thread.MIN_PRIORITY);
        watcher.start();
    }

    // Strips links and long token-like values before anything is stored.
    private static String clean(String value) {
        // Null becomes empty. Each http or https URL, up to the next whitespace, becomes [link].
        // Any run of 32 or more letters, digits or +/=_- becomes [value]. Whitespace runs collapse
        // to single spaces.
        if (value == null) return "";
        return value.replaceAll("https?://\\S+", "[link]")
            .replaceAll("[A-Za-z0-9+/=_-]{32,}", "[value]")
            .replaceAll("\\s+", " ").trim();
    }

    private static synchronized void save(String kind, String error, String message,
            StackTraceElement[] frames) throws Exception {
        // Before install there is no folder, and the event is dropped.
        if (dir == null) return;
        dir.mkdirs();
        JSONArray stack = new JSONArray();
        for (StackTraceElement frame : frames) {
            // Keeps only the first 14 frames, each written as class.method:line.
            if (stack.length() >= 14) break;
            stack.put(frame.getClassName() + "." + frame.getMethodName() + ":" + frame.getLineNumber());
        }
        // The message is cut to 160 characters after cleaning; the device name and the error class
        // name are cleaned as well.
        JSONObject report = new JSONObject().put("kind", kind)
            .put("at", System.currentTimeMillis()).put("version", BuildConfig.VERSION_NAME)
            .put("device", clean(Build.MANUFACTURER + " " + Build.MODEL))
            .put("android", Build.VERSION.SDK_INT)
            .put("error", clean(error))
            .put("message", clean(message).length() > 160 ? clean(message).substring(0, 160) : clean(message))
            .put("frames", stack);
        // The file name is the current milliseconds plus the kind, for example
        // <millis>-freeze.json.
        Files.write(new File(dir, System.currentTimeMillis() + "-" + kind + ".json").toPath(),
            report.toString().getBytes(StandardCharsets.UTF_8));
        File[] files = dir.listFiles();
        if (files != null && files.length > KEEP) {
            // Sorted oldest first by modification time, so the first length minus KEEP entries are
            // removed; with 13 files, indices 0 to 2 are deleted.
            Arrays.sort(files, Comparator.comparingLong(File::lastModified));
            for (int i = 0; i < files.length - KEEP; i++) files[i].delete();
        }
    }

    static void send(NovaApi api) {
        File[] files;
        synchronized (CrashReports.class) {
            // Only the listing runs under the lock, and only .json files are listed; reading and
            // uploading happen outside the lock.
            files = dir == null ? null : dir.listFiles((folder, name) -> name.endsWith(".json"));
        }
        // With no session cookie nothing is uploaded, and the reports wait for a later call.
        if (files == null || files.length == 0 || api.cookie.isEmpty()) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        JSONArray reports = new JSONArray();
        ArrayList<File> sentFiles = new ArrayList<>();
        int sent = 0;
        for (File file : files) {
            // At most the five oldest reports go in one request.
            if (sent >= 5) break;
            try {
                reports.put(new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)));
                sentFiles.add(file);
                sent++;
            } catch (Exception invalid) { file.delete(); }
        }
        if (reports.length() == 0) return;
        try {
            api.request("/api/app-reports", NovaApi.json("reports", reports));
            // Files are deleted only after request returns without throwing; on failure they all
            // stay for the next send.
            for (File file : sentFiles) file.delete();
        } catch (Exception ignored) {}
    }
}
