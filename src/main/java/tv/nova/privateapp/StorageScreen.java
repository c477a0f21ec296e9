/*
 * Builds a dialog listing the app's storage folders with their sizes and the free space, and lets
 * the user clear one. Each row pairs a label, a folder under the cache (c:) or files (f:)
 * directory, and a description; sizes are summed by size and formatted by mb. Picking a row opens
 * a confirmation, and clearing runs wipe on a background thread. Back on the UI thread it runs the
 * matching callback, shows a toast and reopens the list so sizes are fresh; Keep also reopens it.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

/** Storage seen clearly: what fills the box and what clearing each item costs. */
final class StorageScreen {
    private StorageScreen() {}

    /**
     * Recursive total of file lengths; a missing path, or a directory whose listFiles returns
     * null, counts as 0.
     */
    static long size(File f) {
        if (f == null || !f.exists()) return 0;
        if (f.isFile()) return f.length();
        long total = 0;
        File[] kids = f.listFiles();
        if (kids != null) for (File kid : kids) total += size(kid);
        return total;
    }

    /**
     * Deletes the contents but leaves root itself; each subdirectory is emptied first because
     * File.delete removes only empty directories.
     */
    static void wipe(File root) {
        if (root == null || !root.exists()) return;
        File[] kids = root.listFiles();
        if (kids != null) for (File kid : kids) {
            if (kid.isDirectory()) wipe(kid);
            kid.delete();
        }
    }

    static String mb(long bytes) {
        // At 1 GiB and above one decimal of GB, below that whole MB: 1610612736 gives "1.5 GB" and
        // 5242880 gives "5 MB".
        return bytes >= 1024L * 1024 * 1024
                ? String.format(Locale.ROOT, "%.1f GB", bytes / 1073741824.0)
                : String.format(Locale.ROOT, "%.0f MB", bytes / 1048576.0);
    }

    static void show(Activity activity, Runnable afterPosterClear, Runnable afterCacheClear) {
        File cache = activity.getCacheDir();
        File files = activity.getFilesDir();
        String[][] rows = {
                {"Posters", "c:posters-v1", "Downloaded again as you browse."},
                {"Screensaver posters", "c:posters-large-v1", "Downloaded again for the screensaver."},
                {"Saved catalogue", "c:catalogue-v1", "Lets NOVA open instantly. Rebuilt the next time you open it."},
                {"Live rewind", "c:live-rewind", "The last 30 minutes of the channel you watch."},
                {"Recordings in progress", "c:guide-recordings", "Parts of a recording that is running now."},
                {"My recordings", "f:recordings", "Programmes you saved. Clearing deletes them."},
                {"Downloads", "f:downloads", "Films downloaded to watch offline. Clearing deletes them."}};
        // Parallel lists indexed by the dialog item position, so a picked row maps to its folder
        // and text.
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<File> folders = new ArrayList<>();
        ArrayList<String[]> shown = new ArrayList<>();
        long used = 0;
        for (String[] row : rows) {
            // The prefix picks the base directory and substring(2) removes it to get the folder
            // name.
            File folder = new File(row[1].startsWith("c:") ? cache : files, row[1].substring(2));
            long size = size(folder);
            // Empty live rewind and recording-in-progress folders are left out.
            if (size == 0 && (row[1].endsWith("guide-recordings") || row[1].endsWith("live-rewind"))) continue;
            used += size;
            labels.add(row[0] + " \u00b7 " + mb(size));
            folders.add(folder);
            shown.add(row);
        }
        long free = 0;
        try {
            // Available — not total — bytes mean what the box can still use.
            android.os.StatFs fs = new android.os.StatFs(files.getAbsolutePath());
            free = fs.getAvailableBytes();
        } catch (Exception ignored) {}
        new AlertDialog.Builder(activity)
                .setTitle("Storage \u00b7 NOVA uses " + mb(used) + " \u00b7 " + mb(free) + " free")
                .setItems(labels.toArray(new String[0]), (dialog, item) -> {
                    String[] row = shown.get(item);
                    File folder = folders.get(item);
                    // f: folders hold the user's own content, so the message adds a warning and
                    // the button reads Delete.
                    boolean permanent = row[1].startsWith("f:");
                    new AlertDialog.Builder(activity)
                            .setTitle("Clear " + row[0].toLowerCase(Locale.ROOT) + "?")
                            .setMessage(row[2] + (permanent ? "\n\nThis cannot be undone." : ""))
                            .setNegativeButton("Keep", (d, n) -> show(activity, afterPosterClear, afterCacheClear))
                            .setPositiveButton(permanent ? "Delete" : "Clear", (d, n) ->
                                    new Thread(() -> {
                                        wipe(folder);
                                        activity.runOnUiThread(() -> {
                                            // contains("posters") matches both poster rows, so
                                            // either one triggers the poster callback.
                                            if (row[1].contains("posters") && afterPosterClear != null)
                                                afterPosterClear.run();
                                            if (row[1].contains("catalogue") && afterCacheClear != null)
                                                afterCacheClear.run();
                                            android.widget.Toast.makeText(activity, row[0] + " cleared",
                                                    android.widget.Toast.LENGTH_SHORT).show();
                                            // Reopening recomputes every size, so the cleared row
                                            // now shows its new total.
                                            show(activity, afterPosterClear, afterCacheClear);
                                        });
                                    }, "NOVA-clear-storage").start())
                            .show();
                })
                .setPositiveButton("Close", null).show();
    }
}
