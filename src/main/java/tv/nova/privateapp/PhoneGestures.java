/*
 * Adds touch controls to a phone player view and resolves the stored data-saver choice. attach()
 * installs one touch listener that feeds a pinch detector and a tap-and-swipe detector. A
 * double-tap seeks 10 s, a vertical swipe changes window brightness or music volume, and a pinch
 * switches between fit and zoom, each echoed on a hint label that fades out. onDown records the
 * starting levels in shared arrays, and the first qualifying scroll fixes a swipe mode until the
 * next touch. The preference helpers migrate an older "dataSaver" entry and combine the mode with
 * whether the network is metered.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

final class PhoneGestures {
    static final String DATA_SAVER = "mobileDataMode";

    static void attach(
            Activity activity,
            PlayerView view,
            Supplier<Player> player,
            BooleanSupplier live,
            TextView hint
    ) {
        AudioManager audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        // Indexes 1 and 2 hold brightness and volume at touch-down. Swipes offset these starting
        // values, so the result follows total finger travel.
        float[] start = new float[3];
        // 0 means no swipe direction chosen yet, 1 brightness, 2 volume.
        int[] mode = new int[1];
        GestureDetector gestures = new GestureDetector(activity, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent event) {
                mode[0] = 0;
                start[0] = event.getY();
                start[1] = brightness(activity);
                start[2] = audio == null ? 0 : audio.getStreamVolume(AudioManager.STREAM_MUSIC);
                return false;
            }

            @Override
            public boolean onDoubleTap(MotionEvent event) {
                Player controller = player.get();
                if (controller == null || live.getAsBoolean() || !controller.isCurrentMediaItemSeekable()) {
                    return false;
                }
                boolean right = event.getX() > view.getWidth() / 2f;
                // Example: at 5 s, a left double-tap gives max(0, -5 s) = 0. At 118 s of a 120 s
                // item, a right double-tap is capped at 119 s. The cap is skipped when the
                // duration is unknown, which the player reports as a negative value.
                long target = Math.max(0, controller.getCurrentPosition() + (right ? 10_000 : -10_000));
                if (controller.getDuration() > 0) target = Math.min(controller.getDuration() - 1_000, target);
                controller.seekTo(target);
                show(hint, right ? "10 s  ⏩" : "⏪  10 s");
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent first, MotionEvent end, float distanceX, float distanceY) {
                if (first == null) return false;
                float deltaY = first.getY() - end.getY();
                float deltaX = Math.abs(end.getX() - first.getX());
                if (mode[0] == 0) {
                    // A mode is chosen only after 18 dp of vertical travel that outweighs
                    // horizontal travel, so taps and sideways drags change nothing.
                    if (Math.abs(deltaY) < dp(activity, 18) || deltaX > Math.abs(deltaY)) return false;
                    // Left half adjusts brightness, right half adjusts volume.
                    mode[0] = first.getX() < view.getWidth() / 2f ? 1 : 2;
                }
                // Travel across 80% of the view height spans the whole range, and upward movement
                // is positive. Example: on a 1000 px view, a 400 px upward swipe gives 0.5, taking
                // brightness from 0.30 to 0.80.
                float fraction = deltaY / Math.max(1, view.getHeight() * .8f);
                if (mode[0] == 1) {
                    float value = Math.max(.02f, Math.min(1f, start[1] + fraction));
                    WindowManager.LayoutParams params = activity.getWindow().getAttributes();
                    params.screenBrightness = value;
                    activity.getWindow().setAttributes(params);
                    show(hint, "☀  " + Math.round(value * 100) + "%");
                } else if (audio != null) {
                    int maximum = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                    // Example: starting at 5 of a maximum of 15 with fraction 0.5 gives
                    // round(12.5) = 13, shown as round(86.7) = 87%.
                    int value = Math.max(0, Math.min(maximum, Math.round(start[2] + fraction * maximum)));
                    audio.setStreamVolume(AudioManager.STREAM_MUSIC, value, 0);
                    show(hint, (value == 0 ? "🔇  " : "🔊  ") + Math.round(value * 100f / Math.max(1, maximum)) + "%");
                }
                return true;
            }
        });
        ScaleGestureDetector scaling = new ScaleGestureDetector(activity, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                // getScaleFactor reports the change since the previous scale event, so the choice
                // follows the last step: spreading selects zoom, anything else fits the whole
                // picture.
                boolean fill = detector.getScaleFactor() > 1f;
                view.setResizeMode(fill ? AspectRatioFrameLayout.RESIZE_MODE_ZOOM : AspectRatioFrameLayout.RESIZE_MODE_FIT);
                show(hint, fill ? "Filling the screen" : "Whole picture");
            }
        });
        view.setOnTouchListener((target, event) -> {
            scaling.onTouchEvent(event);
            boolean scale = scaling.isInProgress();
            boolean gesture = !scale && gestures.onTouchEvent(event);
            if (event.getPointerCount() > 1) return true;
            // onDown has already reset the mode for a new touch. This therefore swallows only the
            // rest of a swipe, keeping the player view from reacting to it.
            if (mode[0] != 0) return true;
            // On this path ACTION_UP is never consumed, so the release always reaches the player
            // view.
            if (!gesture || mode[0] == 0) return gesture && event.getAction() != MotionEvent.ACTION_UP;
            return true;
        });
    }

    private static float brightness(Activity activity) {
        float value = activity.getWindow().getAttributes().screenBrightness;
        // A negative window value means no override is set. In that case the system setting on its
        // 0–255 scale is used, so 128 gives about 0.50, with 0.5 as the fallback when it can't be
        // read.
        if (value >= 0) return value;
        try {
            return Settings.System.getInt(activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS) / 255f;
        } catch (Exception ignored) {
            return .5f;
        }
    }

    private static void show(TextView label, String value) {
        if (label == null) return;
        label.setText(value);
        label.setVisibility(View.VISIBLE);
        label.setAlpha(1f);
        // Cancelling a running fade keeps the label fully visible across rapid updates. The new
        // fade waits 700 ms, lasts 300 ms and then hides the label.
        label.animate().cancel();
        label.animate().alpha(0f).setStartDelay(700).setDuration(300).withEndAction(() -> label.setVisibility(View.GONE)).start();
    }

    private static int dp(Context context, int value) {
        return NovaStyle.dp(context, value);
    }

    static String dataSaverMode(Activity activity) {
        SharedPreferences settings = activity.getPreferences(Context.MODE_PRIVATE);
        String value = settings.getString(DATA_SAVER, "");
        if (value.equals("auto") || value.equals("save") || value.equals("best")) return value;
        // Migrate a mode previously stored as a string under "dataSaver".
        Object legacy = settings.getAll().get("dataSaver");
        boolean textValue = legacy instanceof String;
        String migrated = textValue && Arrays.asList("auto", "save", "best").contains(legacy)
                ? (String) legacy
                : "auto";
        SharedPreferences.Editor editor = settings.edit().putString(DATA_SAVER, migrated);
        // A non-string "dataSaver", such as the boolean flag read by backgroundSaver(), is kept;
        // only a string value is removed.
        if (textValue) editor.remove("dataSaver");
        editor.apply();
        return migrated;
    }

    /** Reads the boolean "dataSaver" flag; a value of another type is migrated and removed. */
    static boolean backgroundSaver(Activity activity) {
        try {
            return activity.getPreferences(Context.MODE_PRIVATE).getBoolean("dataSaver", false);
        } catch (ClassCastException stale) {
            dataSaverMode(activity);
            activity.getPreferences(Context.MODE_PRIVATE).edit().remove("dataSaver").apply();
            return false;
        }
    }

    static boolean onMobileData(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return manager != null && manager.isActiveNetworkMetered();
    }

    static boolean savingData(Activity activity, boolean liveOrDownload) {
        // Live and download playback never save data. Otherwise "save" always does, "auto" only on
        // a metered network, and "best" never.
        if (liveOrDownload) return false;
        String mode = dataSaverMode(activity);
        return mode.equals("save") || (mode.equals("auto") && onMobileData(activity));
    }

    static String label(String mode) {
        if (mode.equals("save")) return "Save data";
        if (mode.equals("best")) return "Best quality";
        return "Automatic";
    }
}
