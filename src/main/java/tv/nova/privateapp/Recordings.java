/*
 * Lists, labels, deletes and plays recordings kept under the app's files directory, one folder per
 * recording with a live.m3u8 playlist and a recording.json metadata file. all collects qualifying
 * folders newest-first. show builds a list dialog from them, with a Play/Delete choice per item.
 * play opens a full-screen ExoPlayer on the local HLS playlist and releases the player when the
 * dialog closes.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.ViewGroup;

import androidx.media3.common.MediaItem;
import androidx.media3.datasource.DefaultDataSource;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.hls.HlsMediaSource;
import androidx.media3.ui.PlayerView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;

import org.json.JSONObject;

/** Device-local live recordings stored as ordinary HLS playlists and segments. */
final class Recordings {
    static File folder(Activity activity) { return new File(activity.getFilesDir(), "recordings"); }

    static File[] all(Activity activity) {
        // Only folders holding both the playlist and the metadata file count; folders missing
        // either are ignored.
        File[] folders = folder(activity).listFiles(file -> new File(file, "live.m3u8").isFile() && new File(file, "recording.json").isFile());
        // listFiles returns null when the recordings folder does not exist, which is reported as
        // no recordings.
        if (folders == null) return new File[0];
        // Orders by last-modified time, newest first.
        Arrays.sort(folders, (a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        return folders;
    }

    /**
     * Missing or unparsable metadata yields an empty object, so label falls back to its defaults.
     */
    static JSONObject info(File folder) {
        try { return new JSONObject(new String(Files.readAllBytes(new File(folder, "recording.json").toPath()), StandardCharsets.UTF_8)); }
        catch (Exception ignored) { return new JSONObject(); }
    }

    /**
     * Sums the sizes of direct children only; it does not descend into subfolders.
     */
    static long bytes(File folder) {
        long total = 0; File[] parts = folder.listFiles(); if (parts != null) for (File part : parts) total += part.length(); return total;
    }

    static void delete(File folder) {
        File[] parts = folder.listFiles(); if (parts != null) for (File part : parts) part.delete(); folder.delete();
    }

    static String label(File folder) {
        // Integer division truncates, so 179,999 ms reads as 2 min.
        JSONObject record = info(folder); long minutes = record.optLong("durationMs") / 60000;
        // If "at" is absent, the folder's modification time is used instead.
        String date = new SimpleDateFormat("d MMM HH:mm", Locale.ROOT).format(new Date(record.optLong("at", folder.lastModified())));
        // Size is shown in 1,048,576-byte units with no decimals, so 3,145,728 bytes prints as "3
        // MB".
        return record.optString("title", "Recording") + " · " + minutes + " min · " + date + String.format(Locale.ROOT, " · %.0f MB", bytes(folder) / 1048576.0);
    }

    static void show(Activity activity) {
        File[] folders = all(activity);
        // With nothing saved, only an explanatory message is shown.
        if (folders.length == 0) { new AlertDialog.Builder(activity).setTitle("My recordings").setMessage("Nothing saved yet. While watching a live channel, hold OK and choose Save this programme.").setPositiveButton("OK", null).show(); return; }
        ArrayList<String> labels = new ArrayList<>(); for (File folder : folders) labels.add(label(folder));
        new AlertDialog.Builder(activity).setTitle("My recordings").setItems(labels.toArray(new String[0]), (dialog, item) ->
                new AlertDialog.Builder(activity).setTitle(info(folders[item]).optString("title", "Recording")).setItems(new String[] {"Play", "Delete"}, (options, option) -> {
                    // After a delete, show runs again to rebuild the list from disk; if that was
                    // the last recording, the empty message appears.
                    if (option == 0) play(activity, folders[item]); else { delete(folders[item]); show(activity); }
                }).show()).setNegativeButton("Close", null).show();
    }

    static void play(Activity activity, File folder) {
        Dialog dialog = new Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        PlayerView view = new PlayerView(activity); view.setBackgroundColor(0xff000000);
        // Renderers and the track selector come from PlaybackDevice, the same helpers used
        // elsewhere.
        ExoPlayer player = new ExoPlayer.Builder(activity, PlaybackDevice.renderers(activity)).setTrackSelector(PlaybackDevice.tracks(activity, false)).build();
        view.setPlayer(player);
        MediaItem item = new MediaItem.Builder().setUri(Uri.fromFile(new File(folder, "live.m3u8"))).setMimeType("application/x-mpegURL").build();
        player.setMediaSource(new HlsMediaSource.Factory(new DefaultDataSource.Factory(activity)).createMediaSource(item));
        player.prepare(); player.play(); dialog.setContentView(view, new ViewGroup.LayoutParams(-1, -1));
        // The player is released on every dismissal, including back and programmatic dismiss.
        dialog.setOnDismissListener(d -> player.release());
        // Back is acted on at key-up; other keys fall through to default handling.
        dialog.setOnKeyListener((d, key, event) -> { if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) { dialog.dismiss(); return true; } return false; });
        dialog.show(); view.requestFocus();
    }
}
