/*
 * Runs the flow for making a cartoon profile picture from a selfie: a dialog asks the server to
 * create an upload link for one profile, shows the returned QR image and a button for picking a
 * photo on this device, then polls the server until the portrait is completed or failed. Network
 * calls run on short-lived threads, and their results come back through the main-thread Handler.
 * Once the dialog is dismissed, `closed` makes later results be ignored. The hosting activity must
 * pass its activity results to `receive`, so that a picked photo can be confirmed, downscaled to
 * JPEG and sent with the link's token. The `link` JSON from the create call is the state shared by
 * polling and upload.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.json.JSONObject;

final class PortraitTools {
  /**
   * Request code for the document picker; `receive` treats any other code as not its own.
   */
  static final int PICK = 6781;
  /**
   * Runs on a background thread started by `work`.
   */
  interface Work { JSONObject run() throws Exception; }
  /**
   * Runs on the main thread with the JSON that `Work` returned.
   */
  interface Done { void run(final JSONObject result); }
  final MainActivity activity;
  final NovaApi api;
  final Runnable saved;
  final Handler main = new Handler(Looper.getMainLooper());
  Dialog dialog;
  TextView message;
  JSONObject link;
  /**
   * `picking` is true from the picker launch until its result arrives or the launch fails;
   * `closed` is true from dismissal until the next `show`.
   */
  boolean picking, closed;
  /**
   * One stored Runnable instance, so `removeCallbacks(poll)` cancels the same object that was
   * posted; a fresh method reference would not match.
   */
  Runnable poll;
  PortraitTools(final MainActivity activity, final NovaApi api, final Runnable saved) {
    this.activity = activity;
    this.api = api;
    this.saved = saved;
  }
  void show(final String id) {
    // Reset so that results for a dialog shown again are not dropped by the closed checks.
    closed = false;
    final LinearLayout box = new LinearLayout(activity);
    box.setOrientation(LinearLayout.VERTICAL);
    box.setPadding(28, 24, 28, 24);
    box.setBackgroundColor(Color.BLACK);
    message = new TextView(activity);
    message.setTextColor(Color.WHITE);
    message.setText("Connecting to CreatorKing…");
    box.addView(message);
    dialog = new AlertDialog.Builder(activity)
        .setTitle("Your cartoon picture")
        .setView(box)
        .setNegativeButton("Close", null)
        .create();
    // Dismissing stops the poll loop by clearing every pending callback on `main`; threads already
    // running still post, but the closed checks drop their results.
    dialog.setOnDismissListener(x -> {
      closed = true;
      main.removeCallbacksAndMessages(null);
    });
    dialog.show();
    // The create response is stored in `link` as a side effect on the worker thread, so it is set
    // before the callback runs and before any poll or upload reads it.
    work(() -> link = api.call("/api/profile-portrait", NovaApi.json(
        "action", "create", "profileId", id)), data -> {
      message.setText("Scan this private code on your phone to upload a selfie. It expires in 15 minutes and only changes this profile picture.");
      try {
        // `qr` is treated as a data URI: the text after the first comma is decoded as Base64; a
        // missing or malformed value skips the image, but the button and polling are still set up.
        final byte[] qr = Base64.decode(data.getString("qr").split(",", 2)[1], Base64.DEFAULT);
        final ImageView view = new ImageView(activity);
        view.setImageBitmap(BitmapFactory.decodeByteArray(qr, 0, qr.length));
        box.addView(view, new LinearLayout.LayoutParams(280, 280));
      } catch (final Exception ignored) {}
      final Button choose = new Button(activity);
      choose.setText("Choose selfie on this device");
      choose.setOnClickListener(x -> {
        try {
          picking = true;
          activity.startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT)
              .setType("image/*")
              .addCategory(Intent.CATEGORY_OPENABLE), PICK);
        } catch (final Exception e) {
          // Launching can fail when no activity handles the intent; the QR code is then the only
          // way to upload.
          picking = false;
          message.setText("Use your phone camera to scan the code above.");
        }
      });
      box.addView(choose);
      poll = this::pollStatus;
      // The first status check runs 2.5 s after the link is shown.
      main.postDelayed(poll, 2500);
    });
  }
  void pollStatus() {
    new Thread(() -> {
      try {
        // Asks for the status of this link's id, with no request body.
        final JSONObject status = api.call("/api/profile-portrait?id=" + link.optString("id"), null);
        main.post(() -> {
          if (!closed) status(status);
        });
      } catch (final Exception e) {
        main.post(() -> {
          // Network errors retry every 5 s only while `now` is before the link's `expires` value
          // in milliseconds; after that, polling stops and the last message stays.
          if (!closed && System.currentTimeMillis() < link.optLong("expires")) {
            message.setText("Checking your portrait…");
            // Removing before re-posting keeps at most one poll pending, even when `status` has
            // also scheduled one.
            main.removeCallbacks(poll);
            main.postDelayed(poll, 5000);
          }
        });
      }
    }, "NOVA-portrait-status").start();
  }
  /**
   * "completed" dismisses the dialog, which sets `closed` and clears callbacks, then runs `saved`.
   * "failed" shows the server's error or a default and stops polling. Any other value, including
   * an empty one, polls again in 2.5 s, and only "processing" changes the text.
   */
  void status(final JSONObject status) {
    final String value = status.optString("status");
    if (value.equals("completed")) {
      dialog.dismiss();
      saved.run();
    } else if (value.equals("failed")) {
      message.setText(status.optString("error", "The portrait could not be created. Close this window and try later."));
    } else {
      if (value.equals("processing")) {
        message.setText("CreatorKing is making your cartoon. It will be saved automatically.");
      }
      if (!closed) {
        main.removeCallbacks(poll);
        main.postDelayed(poll, 2500);
      }
    }
  }
  /**
   * Returns true for every PICK result, so the caller knows it was consumed; the consent dialog
   * appears only for an OK result with data after the link exists.
   */
  boolean receive(final int request, final int result, final Intent data) {
    if (request != PICK) return false;
    picking = false;
    if (result == Activity.RESULT_OK && data != null && link != null) {
      new AlertDialog.Builder(activity)
          .setTitle("Create your cartoon?")
          .setMessage("Confirm you have permission to use this photo and send it to CreatorKing and OpenAI to make a black-background cartoon for this profile.")
          .setPositiveButton("Create & save", (x, y) -> upload(data))
          .setNegativeButton("Cancel", null)
          .show();
    }
    return true;
  }
  void upload(final Intent data) {
    message.setText("Preparing your selfie…");
    work(() -> {
      final byte[] source;
      try (InputStream in = activity.getContentResolver().openInputStream(data.getData())) {
        // The photo is read through `NovaApi.bytes` with a 10 MiB argument.
        source = NovaApi.bytes(in, 10 * 1024 * 1024);
      }
      final BitmapFactory.Options bounds = new BitmapFactory.Options();
      // With `inJustDecodeBounds`, only the dimensions are read and no pixels are allocated; zero
      // or negative sizes mean the bytes are not a decodable image.
      bounds.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(source, 0, source.length, bounds);
      if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new IOException("Choose a valid photo.");
      final BitmapFactory.Options sample = new BitmapFactory.Options();
      // Doubles the sample size until the longest side over it is at most 1600; the default of 0
      // counts as 1. For 4000×3000, 4000 and then 2000 are too big, so the size stops at 4 (1000).
      while (Math.max(bounds.outWidth, bounds.outHeight) / Math.max(1, sample.inSampleSize) > 1_600) {
        sample.inSampleSize = Math.max(1, sample.inSampleSize) * 2;
      }
      final Bitmap decoded = BitmapFactory.decodeByteArray(source, 0, source.length, sample);
      if (decoded == null) throw new IOException("This photo could not be opened.");
      // Shrinks so the longest side is at most 1024 and never enlarges: a 1600×1200 decode gets a
      // scale of 0.64 and becomes 1024×768.
      final float scale = Math.min(1f, 1_024f / Math.max(decoded.getWidth(), decoded.getHeight()));
      final Bitmap bitmap = Bitmap.createScaledBitmap(decoded,
          Math.round(decoded.getWidth() * scale), Math.round(decoded.getHeight() * scale), true);
      final ByteArrayOutputStream output = new ByteArrayOutputStream();
      bitmap.compress(Bitmap.CompressFormat.JPEG, 85, output);
      // `createScaledBitmap` can return the same bitmap when the size is unchanged, so only a
      // distinct copy is recycled before the decoded one.
      if (bitmap != decoded) bitmap.recycle();
      decoded.recycle();
      // The JPEG must be at most 1 MiB; the exception message is shown to the user by `work`.
      if (output.size() > 1_024 * 1_024) throw new IOException("Choose a smaller photo.");
      // The generate response goes to `status`, which updates the text and restarts polling unless
      // it is already final.
      return api.call("/api/profile-portrait", NovaApi.json(
          "action", "generate",
          "token", link.optString("token"),
          "photo", Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP),
          "mime", "image/jpeg",
          "consent", true));
    }, this::status);
  }
  /**
   * Failures show the exception's message or a generic line. Success calls `done` only while the
   * dialog is open and the activity is not finishing.
   */
  void work(final Work work, final Done done) {
    new Thread(() -> {
      try {
        final JSONObject data = work.run();
        main.post(() -> {
          if (!closed && !activity.isFinishing()) done.run(data);
        });
      } catch (final Exception e) {
        main.post(() -> {
          if (!closed) message.setText(e.getMessage() == null ? "Please try again later." : e.getMessage());
        });
      }
    }, "NOVA-portrait").start();
  }
}
