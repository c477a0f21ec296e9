package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Mounts the playback ident as the first painted frame over every other view.
 */
final class PlaybackCurtain extends FrameLayout implements AutoCloseable {
  /**
   * Captured at construction and handed to the ident, so its animation clock starts when the
   * curtain is mounted, not when it first draws.
   */
  final long epoch = SystemClock.uptimeMillis();
  private final Runnable prepare;
  private final ViewGroup host;
  private boolean painted;
  private boolean closed;

  PlaybackCurtain(Activity activity, boolean immediate, String title, Runnable prepare) {
    super(activity);
    this.prepare = prepare;
    host = (ViewGroup) activity.getWindow().getDecorView();
    setBackgroundColor(0xFF000000);
    setContentDescription("Opening " + title);
    // Clickable so touches stop here instead of reaching the views underneath.
    setClickable(true);
    setFocusableInTouchMode(true);
    addView(new CinemaIdentView(activity, immediate, epoch), new LayoutParams(-1, -1));
    host.addView(this, new ViewGroup.LayoutParams(-1, -1));
    requestFocus();
  }

  @Override
  protected void dispatchDraw(Canvas canvas) {
    super.dispatchDraw(canvas);
    // Only the first drawn frame schedules preparation; later redraws and a closed curtain do
    // nothing.
    if (painted || closed) return;
    painted = true;
    // The ident becomes the first painted pixels of this Activity. Run the
    // preparation only after this frame has been drawn.
    post(() -> {
      // Rechecked because close() can run between posting and running; prepare is then skipped.
      if (!closed && isAttachedToWindow()) prepare.run();
    });
  }

  boolean painted() {
    return painted;
  }

  @Override
  public void close() {
    // Idempotent; the view is removed only once.
    if (closed) return;
    closed = true;
    host.removeView(this);
  }
}
