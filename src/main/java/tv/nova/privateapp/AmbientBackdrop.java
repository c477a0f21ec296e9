/*
 * Builds an ambient light effect behind a video. attach inserts a full-size ImageView as the
 * bottom child of a stage, and start points it at a PlayerView and begins a main-thread loop.
 * Every 250 ms, sample asks PixelCopy to copy the video SurfaceView into a 32×18 bitmap, which the
 * ImageView stretches and, on API 31 and later, blurs. The first successful copy fades the view in
 * once, and stop ends the loop and detaches the view.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.RenderEffect;
import android.graphics.Shader;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.media3.ui.PlayerView;

/**
 * Periodically copies the playing video surface into a tiny bitmap and shows it, blurred and
 * faded in, behind the other views of its parent.
 */
final class AmbientBackdrop {
    private static final int W = 32;
    private static final int H = 18;

    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The two buffers take turns, so a copy never writes into the bitmap the ImageView is showing;
     * next flips only after a successful copy.
     */
    private final Bitmap[] frames = {
            Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888)
    };
    private final Runnable tick = this::sample;
    final ImageView view;
    private PlayerView source;
    private int next;
    private boolean running;
    /**
     * Set while a PixelCopy request is outstanding, so a slow copy never overlaps the next tick.
     */
    private boolean copying;
    private boolean shown;

    private AmbientBackdrop(Context context) {
        view = new ImageView(context);
        view.setTag("nova-ambient");
        view.setScaleType(ImageView.ScaleType.FIT_XY);
        view.setAlpha(0f);
        view.setFocusable(false);
        view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        if (Build.VERSION.SDK_INT >= 31)
            view.setRenderEffect(RenderEffect.createBlurEffect(48f, 48f, Shader.TileMode.CLAMP));
    }

    static AmbientBackdrop attach(Context context, ViewGroup stage, boolean enabled) {
        // Returns null when disabled, so callers must check for null before calling start or stop.
        if (!enabled) return null;
        AmbientBackdrop backdrop = new AmbientBackdrop(context);
        // Index 0 places the backdrop behind every existing child of the stage.
        stage.addView(backdrop.view, 0,
                new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.MATCH_PARENT));
        return backdrop;
    }

    void start(PlayerView view) {
        source = view;
        // Both backgrounds are cleared so the backdrop shows through wherever the video does not
        // cover the player.
        view.setShutterBackgroundColor(Color.TRANSPARENT);
        view.setBackgroundColor(Color.TRANSPARENT);
        running = true;
        handler.post(tick);
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) parent.removeView(view);
    }

    private void sample() {
        // Returning here without posting again is what ends the loop after stop.
        if (!running || source == null) return;
        View video = source.getVideoSurfaceView();
        if (!copying && video instanceof SurfaceView && video.getWidth() > 0
                && video.isShown() && ((SurfaceView) video).getHolder().getSurface().isValid()) {
            Bitmap bitmap = frames[next];
            copying = true;
            try {
                PixelCopy.request((SurfaceView) video, bitmap, result -> {
                    copying = false;
                    // A callback that arrives after stop is dropped, and a failed copy keeps the
                    // same buffer for the next try.
                    if (!running || result != PixelCopy.SUCCESS) return;
                    next = 1 - next;
                    view.setImageBitmap(bitmap);
                    view.invalidate();
                    if (!shown) {
                        shown = true;
                        view.animate().alpha(.60f).setDuration(900).start();
                    }
                }, handler);
            } catch (IllegalArgumentException ignored) {
                // PixelCopy.request can throw for a surface that is no longer usable; clearing the
                // flag lets the next tick retry.
                copying = false;
            }
        }
        handler.postDelayed(tick, 250);
    }
}
