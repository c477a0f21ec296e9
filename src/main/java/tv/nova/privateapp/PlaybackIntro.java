/*
 * Builds a full-screen black intro stage over the parent: cover artwork, a dark gradient, the
 * animated ident, a hidden progress bar, title and status text, and a hidden row of Sound, Skip
 * and Close buttons, with an optional ident sound. The stage finishes only when two flags are both
 * set. release() sets elapsed when the intro timer fires or the user skips, and the caller's
 * ready() sets prepared. Whichever comes second triggers finish(), which removes the stage and
 * runs complete. The constructor runs start as soon as the stage is attached, so preparation
 * happens underneath it. close() can be called more than once and cancels every pending timer
 * callback.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/** Intro stage shown while playback is being prepared. */
final class PlaybackIntro {
  private final Activity activity;
  private final FrameLayout parent;
  private final FrameLayout stage;
  private final LinearLayout actions;
  private final Button mute;
  private final Button skip;
  private final Runnable start;
  private final Runnable complete;
  /**
   * Main-looper handler that owns both the release delay and the controls auto-hide; close()
   * clears everything posted on it.
   */
  private final Handler timer = new Handler(Looper.getMainLooper());
  private final Runnable hideControls = this::hideControlsNow;
  private MediaPlayer sound;
  private ImageView artwork;
  private TextView progressStatus;
  /**
   * Set once the intro time has passed or the user skipped; completion also needs prepared.
   */
  private boolean elapsed;
  private boolean prepared;
  /**
   * Becomes true before start runs, so it reads true even while start is still executing.
   */
  private boolean started;
  private boolean closed;

  /**
   * Uses progress=false and a no-op start, so the intro plays the ambient sound and lasts 1600 ms,
   * or 150 ms when compact.
   */
  PlaybackIntro(Activity activity, FrameLayout parent, String title, boolean compact, Runnable complete) {
    this(activity, parent, title, compact, false, () -> {}, complete);
  }

  PlaybackIntro(
      Activity activity, FrameLayout parent, String title, boolean compact,
      boolean progress, Runnable start, Runnable complete) {
    this(activity, parent, title, compact, progress, true, start, complete);
  }

  PlaybackIntro(
      Activity activity, FrameLayout parent, String title, boolean compact,
      boolean progress, boolean ambient, Runnable start, Runnable complete) {
    // Takes the current uptime as the ident's time origin. Callers can instead pass an existing
    // epoch, such as PlaybackCurtain's, through the last constructor.
    this(activity, parent, title, compact, progress, ambient, start, complete, SystemClock.uptimeMillis());
  }

  PlaybackIntro(
      Activity activity, FrameLayout parent, String title, boolean compact,
      boolean progress, boolean ambient, Runnable start, Runnable complete, long epoch) {
    this.activity = activity; this.parent = parent; this.complete = complete; this.start = start;
    stage = new FrameLayout(activity);
    stage.setBackgroundColor(0xFF000000);

    artwork = new ImageView(activity);
    artwork.setTag("nova-playback-cover");
    artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
    stage.addView(artwork, new FrameLayout.LayoutParams(-1, -1));
    View cinema = new View(activity);
    cinema.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
        new int[] {0xDD000000, 0xB5000000, 0xF5000000}));
    stage.addView(cinema, new FrameLayout.LayoutParams(-1, -1));

    // compact is passed as the ident's immediate flag.
    stage.addView(new CinemaIdentView(activity, compact, epoch), new FrameLayout.LayoutParams(-1, -1));
    ProgressBar bar = new ProgressBar(
        activity, null, android.R.attr.progressBarStyleHorizontal);
    bar.setTag("nova-first-frame-progress");
    bar.setVisibility(View.GONE);
    // The bar stays GONE here. Its tag lets other code find it with findViewWithTag and show it.
    bar.setIndeterminate(!compact);
    bar.setContentDescription("Waiting for the first video frame");
    bar.setIndeterminateTintList(
        ColorStateList.valueOf(0xFFD6B36A));
    FrameLayout.LayoutParams progressLayout = new FrameLayout.LayoutParams(
        dp(180), dp(3), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    // The stacked bottom offsets keep the title (96 dp), the bar (74 dp) and the status line (65
    // dp) from overlapping above the buttons at 24 dp.
    progressLayout.bottomMargin = dp(74);
    stage.addView(bar, progressLayout);

    TextView label = new NovaStyle.AccentText(activity);
    label.setText(title); label.setTextColor(0xFFA7987B); label.setTextSize(14);
    label.setGravity(Gravity.CENTER); label.setSingleLine();
    label.setEllipsize(TextUtils.TruncateAt.END);
    FrameLayout.LayoutParams labelLayout = new FrameLayout.LayoutParams(
        -1, dp(40), Gravity.BOTTOM);
    labelLayout.setMargins(dp(30), 0, dp(30), dp(96)); stage.addView(label, labelLayout);
    progressStatus = new NovaStyle.AccentText(activity);
    progressStatus.setTextColor(0xFFBCAE90);
    progressStatus.setTextSize(13); progressStatus.setGravity(Gravity.CENTER);
    FrameLayout.LayoutParams statusLayout = new FrameLayout.LayoutParams(
        -1, dp(38), Gravity.BOTTOM);
    statusLayout.bottomMargin = dp(65);
    stage.addView(progressStatus, statusLayout);

    actions = new LinearLayout(activity); actions.setGravity(Gravity.RIGHT);
    mute = button("Sound on");
    mute.setOnClickListener(v -> {
      // Muting only releases the player; no control restarts it, so the label just changes to
      // "Sound off".
      if (sound != null) { releaseSound(); mute.setText("Sound off"); }
    });
    actions.addView(mute);
    skip = button("Skip intro ›");
    // Skip only marks the intro as elapsed. If ready() has not been called yet, the stage stays up
    // until it is.
    skip.setOnClickListener(v -> release());
    actions.addView(skip);
    Button close = button("Close");
    close.setOnClickListener(v -> activity.onBackPressed());
    actions.addView(close);
    FrameLayout.LayoutParams actionsLayout = new FrameLayout.LayoutParams(
        -2, dp(54), Gravity.BOTTOM | Gravity.RIGHT);
    actionsLayout.setMargins(0, 0, dp(26), dp(24));
    stage.addView(actions, actionsLayout);
    // Keep focus on the loading stage; one press reveals actions, the next one
    // moves between them. This prevents OK from skipping before it is visible.
    parent.addView(stage, new FrameLayout.LayoutParams(-1, -1));
    // Hidden after attaching, so the first key press or tap reveals the row instead of activating
    // a button.
    actions.setVisibility(View.GONE);
    stage.setFocusableInTouchMode(true); stage.requestFocus();
    stage.setOnTouchListener((v, event) -> {
      // Every touch is consumed, so taps never reach views under the stage; lifting a finger
      // reveals the controls.
      if (event.getAction() == MotionEvent.ACTION_UP) revealControls();
      return true;
    });
    // Sound plays only without the progress mode and with ambient on.
    boolean playSound = !progress && ambient;
    if (playSound) try {
      sound = new MediaPlayer();
      AssetFileDescriptor file =
          activity.getResources().openRawResourceFd(R.raw.nova_ident);
      // MediaPlayer's setDataSource allows the caller to close the descriptor once the call
      // returns, which is why the file is closed right after.
      sound.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
      file.close();
      sound.setVolume(0.65f, 0.65f);
      sound.setOnPreparedListener(player -> {
        // sound != player drops a prepared callback for a player that has already been released or
        // muted.
        if (closed || sound != player) return;
        // The user may have skipped before asynchronous decoding finished.
        try { player.start(); } catch (Exception ignored) { releaseSound(); }
      });
      // Returning true marks the error as handled, so no completion callback follows it.
      sound.setOnErrorListener((player, what, extra) -> { releaseSound(); return true; });
      sound.prepareAsync();
    } catch (Exception ignored) { releaseSound(); mute.setText("Sound off"); }
    // If sound setup threw, playSound is still true, so the button stays visible reading "Sound
    // off".
    if (progress || !playSound) mute.setVisibility(View.GONE);
    started = true;
    start.run();
    // Delay choice: progress gives 0 ms (release on the next loop), compact gives 150 ms,
    // otherwise 1600 ms.
    timer.postDelayed(this::release, progress ? 0 : compact ? 150 : 1600);
  }

  ImageView artwork() { return artwork; }

  private int dp(int value) {
    // Converts dp to pixels, e.g. 180 dp at density 2.0 gives 360 px.
    return Math.round(value * activity.getResources().getDisplayMetrics().density);
  }

  private Button button(String text) {
    Button button = new NovaStyle.AccentButton(activity);
    button.setText(text);
    button.setAllCaps(false);
    button.setMinHeight(dp(48));
    button.setTextColor(0xFFEAD09A);
    button.setBackgroundColor(0xFF000000);
    button.setPadding(dp(18), 0, dp(18), 0);
    NovaStyle.button(button, false, NovaStyle.reduced(button.getContext()));
    return button;
  }

  private void hideControlsNow() {
    actions.setVisibility(View.GONE);
    stage.requestFocus();
  }

  private void revealControls() {
    // Focus moves only when the row was hidden, so repeated presses don't pull focus away from the
    // button the user chose.
    boolean opened = actions.getVisibility() != View.VISIBLE;
    actions.setVisibility(View.VISIBLE);
    // Once the intro has elapsed, Skip has nothing left to do and stays hidden.
    skip.setVisibility(elapsed ? View.GONE : View.VISIBLE);
    if (opened) {
      if (mute.getVisibility() == View.VISIBLE) mute.requestFocus();
      else actions.getChildAt(actions.getChildCount() - 1).requestFocus();
    }
    timer.removeCallbacks(hideControls);
    // Restarts the countdown, so the row hides 2500 ms after the most recent reveal.
    timer.postDelayed(hideControls, 2500);
  }

  /** Returns true when the key event was consumed by the intro. */
  boolean handle(KeyEvent event) {
    int code = event.getKeyCode();
    // Key-up and repeat-free handling: only ACTION_DOWN is examined; everything else passes
    // through unconsumed.
    if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
    if (code == KeyEvent.KEYCODE_DPAD_UP
        || code == KeyEvent.KEYCODE_DPAD_DOWN
        || code == KeyEvent.KEYCODE_DPAD_LEFT
        || code == KeyEvent.KEYCODE_DPAD_RIGHT
        || code == KeyEvent.KEYCODE_MENU) {
      boolean opened = actions.getVisibility() != View.VISIBLE;
      revealControls();
      // Consumes only the press that opened the row; later presses fall through to normal focus
      // navigation among the buttons.
      return opened;
    }
    if (code == KeyEvent.KEYCODE_DPAD_CENTER
        || code == KeyEvent.KEYCODE_ENTER) {
      // With controls visible, let OK activate the focused button. Otherwise
      // it first reveals them.
      if (actions.getVisibility() == View.VISIBLE) return false;
      revealControls();
      return true;
    }
    // Play/pause acts as a skip.
    if (code == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) { release(); return true; }
    return false;
  }

  private void releaseSound() {
    if (sound != null) { sound.release(); sound = null; }
  }

  /**
   * Called when real media starts opening, so the ident sound never overlaps it.
   */
  void mediaOpening() { releaseSound(); mute.setVisibility(View.GONE); }

  boolean started() { return started; }

  /**
   * A no-op: progressStatus never receives text from this class.
   */
  void status(String status) {}

  /**
   * If the intro timer has not fired yet, finishing waits for release().
   */
  void ready() { prepared = true; finishIfReady(); }

  private void release() {
    // Ignored after close or a second time, so a skip and the timer cannot both complete the
    // intro.
    if (closed || elapsed) return;
    elapsed = true;
    releaseSound(); mute.setVisibility(View.GONE);
    skip.setVisibility(View.GONE);
    finishIfReady();
  }

  private void finishIfReady() { if (prepared && elapsed) finish(); }

  private void finish() {
    // Closing first removes the stage and cancels timers before complete runs; the closed flag
    // limits complete to one run.
    if (closed) return; close(); complete.run();
  }

  void close() {
    // Passing null removes every pending release and hide-controls callback.
    if (closed) return; closed = true; timer.removeCallbacksAndMessages(null);
    releaseSound(); parent.removeView(stage);
  }
}
