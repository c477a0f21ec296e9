/*
 * Manages per-account film downloads in app storage. start checks eligibility, earlier downloads,
 * running downloads and free space, then runs fetch on a worker thread. fetch pulls a single-file
 * source through DirectSource or an HTTP connection into film.part, resuming and retrying, then
 * renames it and writes download.json. The shared running set allows one download per id across
 * threads. show lists finished folders through all and info, and play opens one in a fullscreen
 * player that remembers its position.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.widget.Toast;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/** Film downloads: a 2GB free-space floor, a download.json record per film, and a
 *  downloads-only playback screen. Only sources that come as one file can be downloaded;
 *  the others say so instead of silently failing. */
final class Downloads {
  private Downloads() {
  }

  static File folder(Activity activity) {
    String account =
        activity instanceof MainActivity ? ((MainActivity) activity).accountScope() : "";
    return new File(new File(activity.getFilesDir(), "downloads"), account.isEmpty() ? "signed-out" : account.replaceAll("[^A-Za-z0-9_-]", "_"));
  }

  /**
   * Uses listId when present, else id, with the same character replacement, one folder per film.
   */
  static File dirFor(Activity activity, JSONObject item) {
    return new File(folder(activity), item.optString("listId", item.optString("id")).replaceAll("[^A-Za-z0-9_-]", "_"));
  }

  /**
   * Only the record counts, so a folder holding just film.part reads as not downloaded.
   */
  static boolean has(Activity activity, JSONObject item) {
    return new File(dirFor(activity, item), "download.json").isFile();
  }

  // Ids of the films that are downloading right now.
  private static final java.util.Set<String> running =
      java.util.Collections.synchronizedSet(new java.util.HashSet<>());

  /**
   * Matches on id, the same key start adds to running.
   */
  static boolean active(JSONObject item) {
    return running.contains(item.optString("id"));
  }

  /** Only films with an id can be downloaded. */
  static boolean allowed(JSONObject item) {
    // A null item, another kind or an empty id all give false.
    return item != null
        && (item.optString("kind").equals("movies")
            || item.optString("kind").equals("movie"))
        && !item.optString("id").isEmpty();
  }

  /**
   * Only a native format or a matroska container arrives as one file.
   */
  private static boolean downloadable(JSONObject source) {
    return source.optString("format").equals("native")
        || source.optString("container").equals("matroska");
  }

  /**
   * Keeps only entries holding download.json. listFiles gives null when the folder does not exist
   * yet, which becomes an empty array. Sorted newest first by lastModified.
   */
  static java.io.File[] all(Activity activity) {
    java.io.File[] files =
        folder(activity).listFiles(file -> new File(file, "download.json").isFile());
    if (files == null) {
      return new java.io.File[0];
    }
    java.util.Arrays.sort(
        files,
        (left, right) ->
            Long.compare(right.lastModified(), left.lastModified()));
    return files;
  }

  /**
   * Any read or parse failure yields an empty object, so callers fall back to their optString
   * defaults.
   */
  static JSONObject info(File folder) {
    try {
      return new JSONObject(
          new String(
              java.nio.file.Files.readAllBytes(new File(folder, "download.json").toPath()),
              java.nio.charset.StandardCharsets.UTF_8));
    } catch (Exception error) {
      return new JSONObject();
    }
  }

  /** Supplies the source a download reads from, keeps it alive and releases it. */
  interface Grant {
    /**
     * fetch calls get once per attempt; exceptions thrown here leave fetch at once, without retry.
     * fetch passes the source from get to heartbeat and release, and calls release in a finally
     * after each attempt.
     */
    JSONObject get(JSONObject item) throws Exception;

    default void heartbeat(JSONObject item) throws Exception {
    }

    void release(JSONObject item);
  }

  /**
   * The checks run in a fixed order. running.add both tests and claims the id in one call, so two
   * quick taps cannot both start a download. Every later early return must remove the id again.
   */
  static void start(Activity activity, JSONObject item, String cookie, Grant grant) {
    if (!allowed(item)) {
      Toast.makeText(activity, "Only films can be downloaded.", Toast.LENGTH_LONG).show();
      return;
    }
    if (has(activity, item)) {
      Toast.makeText(
              activity, "Already downloaded · see Downloads", Toast.LENGTH_SHORT)
          .show();
      return;
    }
    if (!running.add(item.optString("id"))) {
      Toast.makeText(activity, "Already downloading", Toast.LENGTH_SHORT).show();
      return;
    }
    // 2048L * 1024 * 1024 = 2,147,483,648 bytes. The long literal avoids the int overflow that
    // 2048 * 1024 * 1024 would cause.
    if (activity.getFilesDir().getUsableSpace() < 2048L * 1024 * 1024) {
      running.remove(item.optString("id"));
      Toast.makeText(activity, "Not enough free space (2 GB needed).", Toast.LENGTH_LONG)
          .show();
      return;
    }
    Toast.makeText(
            activity,
            "Downloading " + item.optString("title") + " · keep NOVA open",
            Toast.LENGTH_LONG)
        .show();
    new Thread(
            () -> {
              String message;
              try {
                message = fetch(activity, item, cookie, grant);
              } catch (Exception error) {
                // The user only learns that it stopped, not why.
                message = "Download stopped: " + item.optString("title") + ". Try again later.";
              } finally {
                // Freed before the toast, so a new start for the same film is accepted as soon as
                // this one ends.
                running.remove(item.optString("id"));
              }
              final String done = message;
              activity.runOnUiThread(() -> Toast.makeText(activity, done, Toast.LENGTH_LONG).show());
              // A percent of -1 is ignored because done is set; this replaces the progress
              // notification with the final message.
              notice(activity, item, done, -1);
            },
            "NOVA-download")
        .start();
  }

  private static String fetch(
      Activity activity, JSONObject item, String cookie, Grant grant) throws Exception {
    File folder = dirFor(activity, item);
    // film.part stays between attempts and runs, so a later attempt resumes from its length.
    folder.mkdirs();
    File part = new File(folder, "film.part");
    // failures counts IOExceptions across the whole fetch. The waits are 3, 6, 9, 12 and 15 s, and
    // the sixth failure is rethrown.
    int failures = 0;
    long total = -1;
    String extension;
    while (true) {
      JSONObject source = grant.get(item);
      HttpURLConnection connection = null;
      DirectSource direct = null;
      try {
        // Deletes the folder, partial data included, before returning the message; the finally
        // still releases the source.
        if (!downloadable(source)) {
          delete(folder);
          return item.optString("title")
              + " can't be downloaded: this source streams in pieces. You can still watch it online.";
        }
        extension = source.optString("container").equals("matroska") ? "mkv" : "mp4";
        // length() is 0 when film.part does not exist, so a first attempt starts at byte 0.
        long existing = part.length();
        InputStream in;
        long length;
        if (source.optString("delivery").equals("direct")
            && !source.optString("directUrl").isEmpty()) {
          direct = new DirectSource();
          // Opens the direct source at the resume position; the value returned serves as the
          // remaining length.
          length = direct.open(
              new androidx.media3.datasource.DataSpec.Builder()
                  .setUri(source.optString("directUrl")).setPosition(existing).build());
          final DirectSource transport = direct;
          in =
              new java.io.InputStream() {
                @Override
                public int read() throws java.io.IOException {
                  byte[] one = new byte[1];
                  // Masking keeps the byte in the range 0 to 255, so a 0xFF byte is not mistaken
                  // for end of stream.
                  return read(one, 0, 1) < 0 ? -1 : one[0] & 0xff;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws java.io.IOException {
                  return transport.read(buffer, offset, length);
                }
              };
        } else {
        connection = (HttpURLConnection) new URL("https://media.example" + source.optString("url")).openConnection();
        connection.setRequestProperty("Cookie", cookie);
        connection.setRequestProperty("Origin", "https://media.example");
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        if (existing > 0) {
          // Asks only for the bytes not yet on disk.
          connection.setRequestProperty("Range", "bytes=" + existing + "-");
        }
        int status = connection.getResponseCode();
        // Any other status throws an IOException, which counts as a failure and is retried.
        if (status != 200 && status != 206) {
          throw new java.io.IOException("Download unavailable");
        }
        // A 200 reply to a range request carries the whole file, so the part is dropped and
        // writing restarts at zero. Appending would repeat the beginning.
        if (status == 200 && existing > 0) {
          part.delete();
          existing = 0;
        }
        length = connection.getContentLengthLong();
        in = connection.getInputStream();
        }
        // An unknown length keeps the total from an earlier attempt.
        if (length >= 0) {
          // Example: 300 MB on disk and a 206 reply with 700 MB remaining gives a total of 1,000
          // MB.
          total = existing + length;
        }
        // Without append, FileOutputStream truncates film.part.
        boolean append = existing > 0;
        try (java.io.InputStream input = new java.io.BufferedInputStream(in, 256 * 1024);
            java.io.FileOutputStream output = new java.io.FileOutputStream(part, append)) {
          byte[] buffer = new byte[256 * 1024];
          int read;
          long lastNotify = 0;
          long started = android.os.SystemClock.elapsedRealtime();
          while ((read = input.read(buffer)) > 0) {
            output.write(buffer, 0, read);
            existing += read;
            // Checked only after a chunk arrives; roughly every 20 s of transfer the grant is kept
            // alive.
            if (android.os.SystemClock.elapsedRealtime() - started > 20_000) {
              grant.heartbeat(source);
              started = android.os.SystemClock.elapsedRealtime();
            }
            // Reports progress about every 8 MiB. 450 MB of a 1,000 MB total gives 45. An unknown
            // total gives 0, which notice shows as indeterminate.
            if (existing - lastNotify > 8L * 1024 * 1024) {
              lastNotify = existing;
              notice(
                  activity,
                  item,
                  null,
                  total > 0 ? (int) (existing * 100 / total) : 0);
            }
          }
        }
        // A file shorter than expected is resumed with a fresh source.
        if (total >= 0 && part.length() < total) {
          // Goes through the finally, then fetches a new source. A short end does not increase
          // failures.
          continue;
        }
        // Leaves when the total is unknown or reached.
        break;
      } catch (java.io.IOException error) {
        failures++;
        if (failures > 5) {
          throw error;
        }
        Thread.sleep(3000 * failures);
      } finally {
        // Runs after every attempt, including early returns and continue, so each source is closed
        // and released before the next get.
        if (connection != null) {
          connection.disconnect();
        }
        if (direct != null) {
          direct.close();
        }
        grant.release(source);
      }
    }
    File output = new File(folder, "film." + extension);
    // A failed rename throws, and start turns it into the "Download stopped" message.
    if (!part.renameTo(output)) {
      throw new java.io.IOException("Could not finish the file");
    }
    // The record that marks the folder as a finished download.
    try (java.io.FileOutputStream ledger = new java.io.FileOutputStream(new File(folder, "download.json"))) {
      // Written after the rename, so has and all only see folders with a complete film. play reads
      // "file" and show reads "bytes".
      ledger.write(
          new org.json.JSONObject()
              .put("id", item.optString("id"))
              .put("title", item.optString("title"))
              .put("image", item.optString("image"))
              .put("file", output.getName())
              .put("at", System.currentTimeMillis())
              .put("bytes", output.length())
              .toString()
              .getBytes(java.nio.charset.StandardCharsets.UTF_8));
    }
    return "Downloaded: "
        + item.optString("title")
        + " · watch it in Downloads, even offline";
  }

  /** A quiet progress notification, or the final message when done is set. */
  private static void notice(Activity activity, JSONObject item, String done, int percent) {
    // From Android 13 posting needs POST_NOTIFICATIONS; without the grant the method returns and
    // only toasts remain.
    if (android.os.Build.VERSION.SDK_INT >= 33
        && activity.checkSelfPermission(android.Manifest.permission.POST_NOTIFICATIONS)
            != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      return;
    }
    try {
      android.app.NotificationManager manager =
          activity.getSystemService(android.app.NotificationManager.class);
      // Creating an existing channel again with the same values changes nothing, so this is
      // repeated on each call. Low importance keeps it silent.
      manager.createNotificationChannel(
          new android.app.NotificationChannel(
              CHANNEL, "NOVA downloads", android.app.NotificationManager.IMPORTANCE_LOW));
      android.app.Notification.Builder builder =
          new android.app.Notification.Builder(activity, CHANNEL)
              .setSmallIcon(R.drawable.nova_icon)
              .setContentTitle(item.optString("title"))
              .setOnlyAlertOnce(true);
      if (done == null) {
        builder.setContentText("Downloading · " + percent + "%")
            .setProgress(100, percent, percent <= 0)
            .setOngoing(true);
      } else {
        builder.setContentText(done).setAutoCancel(true);
      }
      // The id derives from the film id, so progress updates and the final message replace one
      // entry per film.
      manager.notify(("dl" + item.optString("id")).hashCode(), builder.build());
    } catch (Exception ignored) {
      // Notifications are best effort; the toasts still carry the news.
    }
  }

  private static final String CHANNEL = "nova-downloads";

  /** Wipes the folder through the Storage screen, then removes it. */
  static void delete(File folder) {
    tv.nova.privateapp.StorageScreen.wipe(folder);
    // File.delete fails on a non-empty directory, so the contents are wiped first.
    folder.delete();
  }

  /** Lists the downloaded films, each with Play and Delete actions. */
  static void show(Activity activity) {
    java.io.File[] films = all(activity);
    if (films.length == 0) {
      new android.app.AlertDialog.Builder(activity)
          .setTitle("Downloads")
          .setMessage(
              "No films downloaded yet. Open a film and choose Download to watch it later"
                  + " without internet.\n\nOnly films that come as one file can be downloaded."
                  + " Keep NOVA open while it downloads.")
          .setPositiveButton("OK", null)
          .show();
      return;
    }
    java.util.ArrayList<String> rows = new java.util.ArrayList<>();
    for (java.io.File folder : films) {
      JSONObject info = info(folder);
      // Missing fields show as "Film" and a size from bytes 0.
      rows.add(info.optString("title", "Film") + " · " + tv.nova.privateapp.StorageScreen.mb(info.optLong("bytes")));
    }
    new android.app.AlertDialog.Builder(activity)
        .setTitle("Downloads")
        .setItems(
            rows.toArray(new String[0]),
            (picker, picked) -> {
              // rows and films come from the same array in the same order, so the picked index
              // selects the matching folder.
              java.io.File folder = films[picked];
              JSONObject info = info(folder);
              new android.app.AlertDialog.Builder(activity)
                  .setTitle(info.optString("title", "Film"))
                  .setItems(
                      new String[] {"Play", "Delete download"},
                      (inner, action) -> {
                        if (action == 0) {
                          play(activity, folder);
                        } else {
                          delete(folder);
                          // Reopens the list, which reads the disk again without the deleted
                          // folder.
                          show(activity);
                        }
                      })
                  .show();
            })
        .setNegativeButton("Close", null)
        .show();
  }

  /** Offline playback of a downloaded film in a fullscreen dialog. */
  static void play(Activity activity, File folder) {
    JSONObject info = info(folder);
    // Falls back to film.mp4 when the record has no file name or could not be read.
    File file = new File(folder, info.optString("file", "film.mp4"));
    if (!file.isFile()) {
      Toast.makeText(activity, "This download is missing.", Toast.LENGTH_LONG).show();
      return;
    }
    android.app.Dialog dialog =
        new android.app.Dialog(activity, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
    androidx.media3.ui.PlayerView view = new androidx.media3.ui.PlayerView(activity);
    view.setBackgroundColor(android.graphics.Color.BLACK);
    androidx.media3.exoplayer.ExoPlayer player =
        new androidx.media3.exoplayer.ExoPlayer.Builder(
                activity, PlaybackDevice.renderers(activity))
            .setTrackSelector(PlaybackDevice.tracks(activity, false))
            .build();
    view.setPlayer(player);
    // Remember and resume the playback position per download.
    android.content.SharedPreferences positions =
        activity.getSharedPreferences("nova-download-positions", 0);
    // The position key is the folder name, which is the cleaned listId or id.
    String key = folder.getName();
    androidx.media3.common.MediaItem media =
        androidx.media3.common.MediaItem.fromUri(android.net.Uri.fromFile(file));
    // Starts at the saved position, or 0 on first play.
    player.setMediaItem(media, positions.getLong(key, 0));
    player.prepare();
    player.play();
    dialog.setContentView(view, new android.view.ViewGroup.LayoutParams(-1, -1));
    dialog.setOnDismissListener(
        d -> {
          // Dismissal is the only place the player is released and the position saved, so every
          // close path must dismiss the dialog.
          positions.edit().putLong(key, player.getCurrentPosition()).apply();
          player.release();
        });
    dialog.setOnKeyListener(
        (d, code, event) -> {
          // Handles Back on key up only and consumes it; other keys go on to the player view.
          if (code == android.view.KeyEvent.KEYCODE_BACK
              && event.getAction() == android.view.KeyEvent.ACTION_UP) {
            dialog.dismiss();
            return true;
          }
          return false;
        });
    dialog.show();
    // Gives the player view key focus so remote and D-pad input reach its controls.
    view.requestFocus();
  }
}
