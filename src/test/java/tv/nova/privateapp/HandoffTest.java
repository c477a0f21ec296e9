/*
 * Robolectric tests for handing a playback grant to another app or device, and for input on
 * phones. They cover an external player reached through a chooser, casting, the paired phone
 * remote, touch gestures on the player and the mobile data saver. grant and held call the server
 * API as MainActivity does. held treats any failed heartbeat as a released ticket, which is how
 * the tests see when DirectHandoff lets a grant go. The touch helpers build MotionEvents by hand
 * and advance the main looper after each one. The phone tests combine the PHONE qualifiers with
 * clearing the leanback feature.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.privateapp.PlayerTest.paidUntil;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import androidx.media3.ui.AspectRatioFrameLayout;
import androidx.media3.ui.PlayerView;

import com.google.android.gms.cast.framework.CastContext;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import tv.nova.host.Tv;
import tv.nova.host.TvCast;

/**
 * Area 14: open in another player, cast, the phone remote, touch gestures on phones and the
 * mobile data saver, as MainActivity joins them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class HandoffTest {
    static final String PHONE = "w411dp-h731dp-land-xhdpi";

    @After
    public void unpaid() throws Exception { paidUntil("demo", 0); }

    /** The item's grant, asked for as MainActivity.prepare asks for it. */
    static JSONObject grant(MainActivity a, JSONObject item) throws Exception {
        // Asks by the item's listId for a direct, native-container grant for the current profile.
        return a.api.call("/api/channel-session", NovaApi.json("id", item.optString("listId"), "nativeContainer", true,
                "profileId", a.profileId, "directPlayback", true));
    }

    /** Whether the stand-in still holds the grant's ticket (asking beats it). */
    static boolean held(MainActivity a, JSONObject grant) {
        // Any exception counts as released, including a failed connection.
        try { a.api.call("/api/provider-playback", NovaApi.json("ticket", grant.optString("sessionTicket"), "action", "heartbeat")); return true; }
        catch (Exception e) { return false; }
    }

    /** The stand-in drops a ticket 60 s after its last beat: 100 s pass there, with the TV's 20 s pulse between. */
    static void pastTicketLife(Tv tv) throws Exception {
        // Each 50 s step is under the 60 s ticket life, so the ticket survives both steps only if
        // the pulse in the 20 s between them beats it.
        Phone.advanceClock(50_000);
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        tv.settle(1000);
        Phone.advanceClock(50_000);
    }

    @Test
    public void anotherPlayerGetsTheAddressAfterTheWarningAndTheGrantIsKeptUntilNovaIsBack() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        JSONObject item = tv.activity.home.selected(), grant = grant(tv.activity, item);
        DirectHandoff handoff = tv.activity.handoff;
        // Drains every activity start recorded so far, so the later checks see only what the
        // handoff starts.
        while (shadowOf(tv.activity).getNextStartedActivity() != null) { } // what NOVA started before, such as its TV channel request
        boolean[] opened = {false};
        // The one-element array lets the callback set a flag from inside the lambda.
        handoff.openExternal(grant, item.optString("title"), () -> opened[0] = true);
        tv.settle(300);
        assertTrue(tv.screen(), tv.screen().contains("Open in another player?") && tv.screen().contains("can include your provider login"));
        press(tv, "DPAD_DOWN");
        reach(tv, "DPAD_RIGHT", "Stay in NOVA");
        press(tv, "ENTER");
        // Choosing Stay in NOVA must start no activity and leave the handoff inactive.
        assertNull(shadowOf(tv.activity).getNextStartedActivity());
        assertFalse(handoff.active());

        handoff.openExternal(grant, item.optString("title"), () -> opened[0] = true);
        tv.settle(300);
        press(tv, "DPAD_DOWN");
        reach(tv, "DPAD_LEFT", "Open");
        press(tv, "ENTER");
        // The chooser wraps a view intent carrying the grant's directUrl and the title.
        Intent chooser = shadowOf(tv.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Play with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(grant.getString("directUrl"), view.getDataString());
        assertEquals(item.optString("title"), view.getStringExtra(Intent.EXTRA_TITLE));
        assertTrue(opened[0] && handoff.active() && handoff.mode().equals("external"));

        // The handoff's 20 s pulse keeps it.
        pastTicketLife(tv);
        assertTrue(held(tv.activity, grant));
        // returned() marks NOVA as back in front. After a settle the handoff is inactive and the
        // ticket no longer answers a heartbeat.
        handoff.returned();
        tv.settle(1000);
        assertFalse(handoff.active());
        assertFalse(held(tv.activity, grant));
    }

    @Test
    public void castPlaysOnTheChosenReceiverHoldingTheGrantUntilStoppedFromTheRemote() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        JSONObject item = tv.activity.home.selected(), grant = grant(tv.activity, item);
        DirectHandoff handoff = tv.activity.handoff;
        assertTrue(DirectHandoff.castSupported(tv.activity));
        boolean[] started = {false};
        handoff.cast(grant, item.optString("title"), false, 0, () -> started[0] = true);
        tv.settle(1000);
        // The cast picker lists the Living room receiver, and Enter picks it.
        assertTrue(tv.screen(), tv.screen().contains("Cast to") && tv.screen().contains("Living room"));
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("« Casting " + item.optString("title") + ". Stop casting"));
        assertTrue(started[0] && handoff.mode().equals("cast") && held(tv.activity, grant));
        // A second title cast while connected takes the first one's place until casting stops.
        JSONObject next = grant(tv.activity, item);
        handoff.cast(next, item.optString("title"), false, 0, () -> {});
        tv.settle(1000);
        // The new ticket is held and the replaced one has been released.
        assertTrue(held(tv.activity, next) && !held(tv.activity, grant));
        // Opens the cast controls as the remote would, with Stop casting focused.
        TvCast.controls(tv.activity);
        tv.settle(500);
        assertTrue(tv.screen(), tv.screen().contains("> (Stop casting)"));
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("« Casting stopped. The provider connection was released. »"));
        // Stopping releases every grant, and the handoff is no longer active.
        assertFalse(handoff.active() || held(tv.activity, grant) || held(tv.activity, next));

        // The receiver can't open a released grant's address.
        handoff.cast(grant, item.optString("title"), false, 0, () -> {});
        tv.settle(1000);
        press(tv, "ENTER");
        // Casting a released grant fails on the receiver and shows a toast, leaving the handoff
        // inactive.
        assertEquals("The Chromecast couldn't play this channel.", ShadowToast.getTextOfLatestToast());
        assertFalse(handoff.active());
        // Ends the current cast session before the live channel is tried.
        CastContext.getSharedInstance(tv.activity).getSessionManager().endCurrentSession(true);
        JSONObject channel = NovaApi.json("listId", "live:1", "kind", "live"), stream = grant(tv.activity, channel);
        // The live channel is refused at once: the toast is checked without any settle.
        handoff.cast(stream, "NOVA News 24", true, 0, () -> {});
        assertEquals("This channel can't be cast. Chromecast needs an HTTPS HLS or MP4 stream.", ShadowToast.getTextOfLatestToast());
        // Releases the live channel's ticket directly, so it does not outlast the test.
        tv.activity.api.call("/api/provider-playback", NovaApi.json("ticket", stream.optString("sessionTicket")));
    }

    /**
     * MainActivity's part of the phone remote: once the pairing dialog shows (Actions.paired), it
     * polls the stand-in every second, shows the status in the pairing dialog and plays the phone's
     * commands into the open tool's dialog, or into NOVA itself.
     */
    static String send(String phone, String field) throws Exception {
        // Posts one command for the paired phone id, such as key=BACK or locate=1.
        return Phone.send("POST", "/remote/send", "application/x-www-form-urlencoded", "remote=" + phone + "&" + field);
    }

    @Test
    public void aPairedPhoneDrivesTheOpenDialogUntilTheTvDisconnectsIt() throws Exception {
        Tv tv = member();
        // Opens the pairing dialog; the code is then read from the address shown on screen.
        tv.activity.premiumTools().remote();
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Connect phone remote") && tv.screen().contains("Waiting for phone approval…"));
        Matcher code = Pattern.compile("remote\\?code=(\\w+)").matcher(tv.screen());
        assertTrue(tv.screen(), code.find());
        String form = "code=" + code.group(1) + "&username=";
        // The phone signs in on the pairing page with the code and the demo login. The reply must
        // start with 200 and carry the remote id in a form field.
        String pad = Phone.send("POST", "/remote", "application/x-www-form-urlencoded", form + "demo&password=nova-demo");
        Matcher phone = Pattern.compile("name=\"remote\" value=\"(\\w+)\"").matcher(pad);
        assertTrue(pad, pad.startsWith("200") && phone.find());
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Phone connected. You can close this window and use the remote."));

        // locate=1 makes the TV identify itself with a toast.
        send(phone.group(1), "locate=1");
        tv.settle(1500);
        assertEquals("This is the TV your phone is looking for", ShadowToast.getTextOfLatestToast());
        // A tool opened over the pairing panel takes the phone's keys: Back closes it, not the panel.
        tv.activity.curation().home();
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Your NOVA library"));
        send(phone.group(1), "key=BACK");
        tv.settle(1500);
        assertTrue(tv.screen(), !tv.screen().contains("Your NOVA library") && tv.screen().contains("Phone connected"));
        // Up to four Downs, 1.5 s apart, until the screen shows "> (Disconnect phone)".
        for (int i = 0; i < 4 && !tv.screen().contains("> (Disconnect phone)"); i++) {
            send(phone.group(1), "key=DPAD_DOWN");
            tv.settle(1500);
        }
        assertTrue(tv.screen(), tv.screen().contains("> (Disconnect phone)"));
        // Centre presses Disconnect, which closes the pairing dialog and clears remoteTools.
        send(phone.group(1), "key=DPAD_CENTER");
        tv.settle(3000);
        assertFalse(tv.screen(), tv.screen().contains("Connect phone remote"));
        assertNull(tv.activity.remoteTools);
    }

    /** The host as a phone: a touch screen and no leanback, so NOVA is not in television mode. */
    static void phone(Tv tv) {
        // Clearing FEATURE_LEANBACK takes the activity out of television mode, as the assert
        // confirms.
        shadowOf(tv.activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LEANBACK, false);
        assertFalse(tv.activity.televisionMode());
    }

    /**
     * One pointer for each {x, y} pair, numbered from 0, with finger tool type and pressure and
     * size of 1. down is the gesture's start time and at is this event's time.
     */
    static MotionEvent touch(long down, long at, int action, float[]... fingers) {
        MotionEvent.PointerProperties[] ids = new MotionEvent.PointerProperties[fingers.length];
        MotionEvent.PointerCoords[] where = new MotionEvent.PointerCoords[fingers.length];
        for (int i = 0; i < fingers.length; i++) {
            ids[i] = new MotionEvent.PointerProperties(); ids[i].id = i; ids[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            where[i] = new MotionEvent.PointerCoords(); where[i].x = fingers[i][0]; where[i].y = fingers[i][1];
            where[i].pressure = 1; where[i].size = 1;
        }
        return MotionEvent.obtain(down, at, action, fingers.length, ids, where, 0, 0, 1, 1, 0, 0, 0x1002, 0);
    }

    /** Sends a touch event now, then lets `after` ms of the clock pass. */
    static void send(View view, long down, int action, long after, float[]... fingers) {
        // Stamps the event with the current uptime, then advances the main looper by after ms so
        // gesture timers can fire.
        view.dispatchTouchEvent(touch(down, SystemClock.uptimeMillis(), action, fingers));
        ShadowLooper.idleMainLooper(after, TimeUnit.MILLISECONDS);
    }

    /** One finger from (x, y) to (x, y + dy), in the player view's own pixels. */
    static void swipe(View view, float x, float y, float dy) {
        // Down, ten moves of a tenth of dy each, then up, spaced 16 ms apart. The final 500 ms
        // lets end-of-gesture handling run; for example dy = -100 moves by -10 per step.
        long t = SystemClock.uptimeMillis();
        send(view, t, MotionEvent.ACTION_DOWN, 16, new float[] {x, y});
        for (int i = 1; i <= 10; i++) send(view, t, MotionEvent.ACTION_MOVE, 16, new float[] {x, y + dy * i / 10});
        send(view, t, MotionEvent.ACTION_UP, 500, new float[] {x, y + dy});
    }

    static void doubleTap(View view, float x, float y) {
        // Each tap gets its own down time. Presses last 50 ms with a 100 ms gap, and the final 500
        // ms lets the double tap be handled.
        long t = SystemClock.uptimeMillis();
        send(view, t, MotionEvent.ACTION_DOWN, 50, new float[] {x, y});
        send(view, t, MotionEvent.ACTION_UP, 100, new float[] {x, y});
        t = SystemClock.uptimeMillis();
        send(view, t, MotionEvent.ACTION_DOWN, 50, new float[] {x, y});
        send(view, t, MotionEvent.ACTION_UP, 500, new float[] {x, y});
    }

    /** Two fingers about the middle, from span `from` to span `to` (pixels). */
    static void pinch(View view, float from, float to) {
        long t = SystemClock.uptimeMillis();
        float cx = view.getWidth() / 2f, cy = view.getHeight() / 2f, span = from;
        // Places pointer index 1 in the action bits, so POINTER_DOWN and POINTER_UP refer to the
        // second finger.
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        send(view, t, MotionEvent.ACTION_DOWN, 10, new float[] {cx - from / 2, cy});
        send(view, t, MotionEvent.ACTION_POINTER_DOWN | second, 16, new float[] {cx - from / 2, cy}, new float[] {cx + from / 2, cy});
        for (int i = 1; i <= 10; i++) {
            // The span grows linearly in ten steps, with both fingers symmetric about the centre.
            // For example 200 to 700 moves by 50 per step; the last span is reused for the lifts.
            span = from + (to - from) * i / 10;
            send(view, t, MotionEvent.ACTION_MOVE, 16, new float[] {cx - span / 2, cy}, new float[] {cx + span / 2, cy});
        }
        send(view, t, MotionEvent.ACTION_POINTER_UP | second, 10, new float[] {cx - span / 2, cy}, new float[] {cx + span / 2, cy});
        send(view, t, MotionEvent.ACTION_UP, 500, new float[] {cx - span / 2, cy});
    }

    @Test
    @Config(qualifiers = PHONE)
    public void onAPhoneDoubleTapSeeksSwipesSetBrightnessAndVolumeAndPinchFillsTheScreen() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        phone(tv);
        tv.activity.play(tv.activity.home.selected());
        tv.settle(3000);
        assertNotNull(tv.activity.player);
        PlayerView view = tv.activity.playerView;
        float w = view.getWidth(), h = view.getHeight();
        // Each gesture starts with the controls hidden, as they are after their timeout.
        tv.activity.player.pause();
        tv.activity.player.seekTo(500);
        tv.settle(300);
        view.hideController();
        // A double tap on the right quarter moves 500 to 10 500; one on the left quarter brings it
        // back to 500.
        doubleTap(view, w * .75f, h / 2);
        assertEquals(10_500, tv.activity.player.getCurrentPosition());
        view.hideController();
        doubleTap(view, w * .25f, h / 2);
        assertEquals(500, tv.activity.player.getCurrentPosition());

        // Starting from 102 on the system's 0–255 scale (0.4), an upward swipe of a fifth of the
        // height on the left leaves window brightness at 0.65.
        Settings.System.putInt(tv.activity.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 102);
        view.hideController();
        swipe(view, w * .25f, h * .8f, -h * .2f);
        assertEquals(.65f, tv.activity.getWindow().getAttributes().screenBrightness, .01f);

        AudioManager audio = (AudioManager) tv.activity.getSystemService(Context.AUDIO_SERVICE);
        // From zero volume, an upward swipe of 40% of the height on the right must reach half the
        // maximum, rounded.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0);
        view.hideController();
        swipe(view, w * .75f, h * .8f, -h * .4f);
        int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        assertEquals(Math.round(max * .5f), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        view.hideController();
        // Spreading the fingers from 20% to 70% of the width switches to zoom; pinching back
        // returns to fit.
        pinch(view, w * .2f, w * .7f);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, view.getResizeMode());
        view.hideController();
        pinch(view, w * .7f, w * .2f);
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_FIT, view.getResizeMode());

        // The data saver's chooser names its modes as its label does.
        LiveTest.option(tv, "Mobile data · Automatic");
        assertTrue(tv.screen(), tv.screen().contains("Save data") && tv.screen().contains("Best quality"));
    }

    @Test
    @Config(qualifiers = PHONE)
    public void theDataSaverSavesOnMobileDataInAutomaticButNeverForLive() throws Exception {
        Tv tv = Tv.launch();
        phone(tv);
        MainActivity a = tv.activity;
        // A mode kept by an older version as text under "dataSaver" carries over.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString("dataSaver", "best").commit();
        assertEquals("best", PhoneGestures.dataSaverMode(a));
        assertFalse(a.getPreferences(Context.MODE_PRIVATE).contains("dataSaver"));
        assertEquals("Best quality", PhoneGestures.label(PhoneGestures.dataSaverMode(a)));

        ConnectivityManager connectivity = (ConnectivityManager) a.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A connected mobile network makes onMobileData true; the migrated best mode still saves
        // nothing.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(PhoneGestures.onMobileData(a));
        assertFalse(PhoneGestures.savingData(a, false));
        // In automatic mode, mobile data saves for on-demand playback, but the live flag set to
        // true turns saving off.
        a.getPreferences(Context.MODE_PRIVATE).edit().putString(PhoneGestures.DATA_SAVER, "auto").commit();
        assertEquals("Automatic", PhoneGestures.label(PhoneGestures.dataSaverMode(a)));
        assertTrue(PhoneGestures.savingData(a, false));
        assertFalse(PhoneGestures.savingData(a, true));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        // On Wi-Fi automatic mode does not save, while the save mode saves regardless of the
        // network.
        assertFalse(PhoneGestures.savingData(a, false));
        a.getPreferences(Context.MODE_PRIVATE).edit().putString(PhoneGestures.DATA_SAVER, "save").commit();
        assertTrue(PhoneGestures.savingData(a, false));
    }
}
