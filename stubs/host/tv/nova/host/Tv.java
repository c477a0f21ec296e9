/*
 * Stand-in for the TV that hosts NOVA (the host's part, not the app): it launches MainActivity
 * under Robolectric as the launcher does, delivers remote keys and typed text to the focused
 * window as the system does (moving focus with the D-pad when no view takes the key), and reads
 * the screen back as text and as a PNG. It calls no app method that the system would not call.
 * Its device parts: decoders, the keystore (DeviceKeyStore), a wired network and NOVA installed
 * signed (TvPackages); the window manager gives focus to the top window.
 */
package tv.nova.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.text.method.PasswordTransformationMethod;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import tv.nova.privateapp.MainActivity;

public final class Tv {
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    private int shots;
    private Bitmap display;

    private Tv(Intent intent) {
        decoders();
        DeviceKeyStore.install();
        wired();
        // A TV reports the leanback and live TV features and has the system's channel provider.
        PackageManager packages = RuntimeEnvironment.getApplication().getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LEANBACK, true);
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_LIVE_TV, true);
        TvProvider.install();
        TvPackages.signed();
        // A TV has no touch screen: its windows start out of touch mode, so views take focus.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false);
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        settle(1500);
    }

    /**
     * The TV's decoders as it reports them to apps: H.264 video and AAC audio. This stand-in's
     * video decoding hands the bytes on unchanged and its audio decoding gives each AAC frame's
     * 1024 mono 16-bit samples (the stand-in's media is mono) as silence, which is all a host with
     * no screen or speaker can show. Robolectric finds a decoder by its type or, when the app asks
     * for it by name as media3 does, by its name: each is registered under both.
     */
    static void decoders() {
        for (String mime : new String[] {MediaFormat.MIMETYPE_VIDEO_AVC, MediaFormat.MIMETYPE_AUDIO_AAC}) {
            MediaFormat format = new MediaFormat();
            format.setString(MediaFormat.KEY_MIME, mime);
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder capabilities = MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder()
                    .setMediaFormat(format).setProfileLevels(new MediaCodecInfo.CodecProfileLevel[0]);
            if (mime.startsWith("video/")) capabilities.setColorFormats(new int[] {MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible});
            String name = "tv.decoder." + mime.substring(6);
            ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setCapabilities(capabilities.build()).build());
            boolean audio = mime.startsWith("audio/");
            ShadowMediaCodec.CodecConfig decoder = new ShadowMediaCodec.CodecConfig(256 * 1024, 256 * 1024, (in, out) -> {
                int count = Math.min(audio ? 2048 : in.remaining(), out.remaining());
                for (int i = 0; i < count; i++) out.put(audio ? 0 : in.get());
                in.position(in.limit());
            });
            ShadowMediaCodec.addDecoder(mime, decoder);
            ShadowMediaCodec.addDecoder(name, decoder);
        }
    }

    /**
     * The TV is wired: the network it reports to apps is Ethernet. Its addresses are this
     * machine's own, which apps read through java.net.
     */
    static void wired() {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Ethernet is the active network too, so it is not metered (Robolectric's default is mobile data).
        shadowOf(manager).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_ETHERNET, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities ethernet = ShadowNetworkCapabilities.newInstance();
        shadowOf(ethernet).addTransportType(NetworkCapabilities.TRANSPORT_ETHERNET);
        shadowOf(ethernet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), ethernet);
    }

    /** Opens NOVA from the TV's launcher. */
    public static Tv launch() {
        return open(new Intent(Intent.ACTION_MAIN).addCategory("android.intent.category.LEANBACK_LAUNCHER"));
    }

    /** Opens NOVA with an intent, as the system starts it for a link or a search. */
    public static Tv open(Intent intent) {
        return new Tv(intent.setClassName("tv.nova.privateapp", "tv.nova.privateapp.MainActivity"));
    }

    /**
     * Lets real time pass in small steps, so the app's background work finishes and what it posts
     * to the main thread runs on a clock that moves with it.
     */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            ShadowLooper.idleMainLooper(40, TimeUnit.MILLISECONDS);
            toasts();
            windowFocus();
            draw();
            try { Thread.sleep(40); } catch (InterruptedException e) { return; }
        } while (System.currentTimeMillis() < end);
    }

    /** The window manager gives focus to the top focusable window: the activity's has it unless a dialog is over it. */
    private void windowFocus() {
        boolean top = top() == activity.getWindow().getDecorView();
        if (top != activity.hasWindowFocus()) controller.windowFocusChanged(top);
    }

    /** One press of a remote key by its name, such as DPAD_DOWN, ENTER, BACK or MEDIA_PLAY_PAUSE. */
    public void press(String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        if (code == KeyEvent.KEYCODE_UNKNOWN) throw new IllegalArgumentException("No such key: " + key);
        long now = SystemClock.uptimeMillis();
        deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        deliver(new KeyEvent(now, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
        settle(600);
    }

    /** Moves focus straight to the control showing text, topmost window first, where the D-pad would take a viewer. */
    public void focus(String text) {
        List<Map.Entry<View, WindowManager.LayoutParams>> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--) {
            ArrayList<View> found = new ArrayList<>();
            windows.get(i).getKey().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
            for (View view : found) if (view.isFocusable()) { view.requestFocusFromTouch(); settle(300); return; }
        }
        throw new IllegalStateException("Nothing on screen shows " + text);
    }

    /** A key held down until the remote repeats it as a long press, then let go. */
    public void hold(String key) {
        int code = KeyEvent.keyCodeFromString("KEYCODE_" + key);
        long now = SystemClock.uptimeMillis();
        deliver(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        deliver(new KeyEvent(now, now + 500, KeyEvent.ACTION_DOWN, code, 1, 0, 0, 0, KeyEvent.FLAG_LONG_PRESS));
        deliver(new KeyEvent(now, now + 600, KeyEvent.ACTION_UP, code, 0));
        settle(600);
    }

    /** Typed text, one character's key events at a time, as a remote's keyboard sends it. */
    public void type(String text) {
        for (KeyEvent event : KeyCharacterMap.load(KeyCharacterMap.VIRTUAL_KEYBOARD).getEvents(text.toCharArray()))
            deliver(event);
        settle(600);
    }

    private void deliver(KeyEvent event) {
        View root = top();
        if (root == null || root.dispatchKeyEvent(event) || event.getAction() != KeyEvent.ACTION_DOWN) return;
        // What ViewRootImpl does with a D-pad key that no view took: move focus that way.
        int direction = switch (event.getKeyCode()) {
            case KeyEvent.KEYCODE_DPAD_UP -> View.FOCUS_UP;
            case KeyEvent.KEYCODE_DPAD_DOWN -> View.FOCUS_DOWN;
            case KeyEvent.KEYCODE_DPAD_LEFT -> View.FOCUS_LEFT;
            case KeyEvent.KEYCODE_DPAD_RIGHT -> View.FOCUS_RIGHT;
            case KeyEvent.KEYCODE_TAB -> View.FOCUS_FORWARD;
            default -> 0;
        };
        if (direction == 0) return;
        View focused = root.findFocus();
        View next = focused == null ? root.focusSearch(direction) : focused.focusSearch(direction);
        if (next == null && focused == null && root instanceof ViewGroup group) group.requestFocus(direction);
        else if (next != null) next.requestFocus(direction);
    }

    /** The windows on screen, bottom first (the activity, then dialogs and pop-ups), with their layout. */
    @SuppressWarnings("unchecked")
    static List<Map.Entry<View, WindowManager.LayoutParams>> windows() {
        try {
            Field views = WindowManagerGlobal.class.getDeclaredField("mViews"), params = WindowManagerGlobal.class.getDeclaredField("mParams");
            views.setAccessible(true); params.setAccessible(true);
            List<View> all = (List<View>) views.get(WindowManagerGlobal.getInstance());
            List<WindowManager.LayoutParams> layout = (List<WindowManager.LayoutParams>) params.get(WindowManagerGlobal.getInstance());
            List<Map.Entry<View, WindowManager.LayoutParams>> shown = new ArrayList<>();
            for (int i = 0; i < all.size(); i++) if (all.get(i).isShown()) shown.add(Map.entry(all.get(i), layout.get(i)));
            return shown;
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** Keys go to the top window that can take focus, as the window manager sends them. */
    private static View top() {
        List<Map.Entry<View, WindowManager.LayoutParams>> windows = windows();
        for (int i = windows.size() - 1; i >= 0; i--)
            if ((windows.get(i).getValue().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) return windows.get(i).getKey();
        return null;
    }

    private int toastsSeen;
    private long toastUntil;
    private String toast = "";

    /** A toast stays on screen for its length (2 s short, 3.5 s long), as the system shows it. */
    private void toasts() {
        if (ShadowToast.shownToastCount() == toastsSeen) return;
        toastsSeen = ShadowToast.shownToastCount();
        toast = ShadowToast.getTextOfLatestToast();
        toastUntil = SystemClock.uptimeMillis() + (ShadowToast.getLatestToast().getDuration() == Toast.LENGTH_LONG ? 3500 : 2000);
    }

    /** The visible text of every window, a line a view; the focused view is marked with '>'; a toast showing comes last in « ». */
    public String screen() {
        StringBuilder out = new StringBuilder();
        for (Map.Entry<View, WindowManager.LayoutParams> window : windows()) read(window.getKey(), out);
        toasts();
        if (SystemClock.uptimeMillis() < toastUntil) out.append("  « ").append(toast).append(" »\n");
        return out.toString();
    }

    private static void read(View view, StringBuilder out) {
        if (!view.isShown()) return;
        String mark = view.isFocused() ? "> " : "  ";
        if (view instanceof TextView text) {
            CharSequence value = text.getText();
            if (view instanceof EditText) out.append(mark).append('[').append(value.length() == 0 ? (text.getHint() == null ? "" : text.getHint())
                    : text.getTransformationMethod() instanceof PasswordTransformationMethod ? "•".repeat(value.length()) : value).append("]\n");
            else if (value.length() > 0) out.append(mark).append(view instanceof Button ? "(" + value + ")" : value).append('\n');
            else if (view.isFocused()) out.append(mark).append("<").append(describe(view)).append(">\n");
        } else if (view.isFocused()) out.append(mark).append("<").append(describe(view)).append(">\n");
        if (view instanceof ViewGroup group)
            for (int i = 0; i < group.getChildCount(); i++) read(group.getChildAt(i), out);
    }

    private static String describe(View view) {
        if (view.getContentDescription() != null) return view.getContentDescription().toString();
        return view.getTag() instanceof String tag ? tag : view.getClass().getSimpleName();
    }

    /** The display composing every window, bottom first, where the system places it. */
    private Bitmap draw() {
        View screen = activity.getWindow().getDecorView();
        if (display == null || display.getWidth() != screen.getWidth() || display.getHeight() != screen.getHeight())
            display = Bitmap.createBitmap(Math.max(1, screen.getWidth()), Math.max(1, screen.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(display);
        canvas.drawColor(0xff000000);
        for (Map.Entry<View, WindowManager.LayoutParams> entry : windows()) {
            View window = entry.getKey(); WindowManager.LayoutParams p = entry.getValue();
            scrolled(window);
            if ((p.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor((int) (p.dimAmount * 255) << 24);
            Rect place = new Rect();
            Gravity.apply(p.gravity == 0 ? Gravity.CENTER : p.gravity, window.getWidth(), window.getHeight(),
                    new Rect(0, 0, display.getWidth(), display.getHeight()), p.x, p.y, place);
            canvas.save(); canvas.translate(place.left, place.top); window.draw(canvas); canvas.restore();
        }
        return display;
    }

    /** As the frame does before it draws a window: once a view in it has scrolled, its tree observer's scroll listeners run. */
    private static void scrolled(View window) {
        Object attached = ReflectionHelpers.getField(window, "mAttachInfo");
        if (attached == null || !(boolean) ReflectionHelpers.getField(attached, "mViewScrollChanged")) return;
        ReflectionHelpers.setField(attached, "mViewScrollChanged", false);
        ReflectionHelpers.callInstanceMethod(window.getViewTreeObserver(), "dispatchOnScrollChanged");
    }

    /** Saves what the screen shows as target/screens/<process>/NNN.png. */
    public File screenshot() throws Exception {
        Bitmap picture = draw();
        File file = new File("target/screens/" + ProcessHandle.current().pid(), String.format("%03d.png", ++shots));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        return file;
    }
}
