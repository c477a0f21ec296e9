package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tv.nova.host.Tv;

/** Area 9: kids mode with its PIN rules, the profile tools of Profiles & settings, guest mode, the cartoon picture. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SettingsTest {
    static void field(Tv tv, String hint, String text) {
        for (int i = 0; i < 12 && !tv.screen().contains("> [" + hint); i++) tv.press("DPAD_DOWN");
        tv.type(text);
    }

    @Test
    public void kidsModeNeedsMatchingPinsBeforeItIsSaved() {
        Tv tv = member();
        press(tv, "BACK", "BACK");
        tv.focus("Profiles & settings");
        press(tv, "ENTER", "DPAD_DOWN", "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Kids mode on"));
        reach(tv, "DPAD_DOWN", "Kids mode on");
        press(tv, "ENTER");
        field(tv, "New PIN", "1234");
        field(tv, "Confirm the new PIN", "4321");
        reach(tv, "DPAD_DOWN", "Save");
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Choose a four-digit PIN and enter it twice."));
        assertFalse(tv.activity.settings.has("kids"));
        reach(tv, "DPAD_UP", "Kids mode on");
        press(tv, "DPAD_DOWN", "DPAD_DOWN");
        for (int i = 0; i < 4; i++) tv.press("DEL");
        tv.type("1234");
        reach(tv, "DPAD_DOWN", "Save");
        press(tv, "ENTER");
        assertTrue(tv.activity.settings.optJSONObject("kids").optBoolean("enabled"));
        assertTrue(tv.screen(), tv.screen().contains("FEATURED"));
    }

    /** Opens the nth entry of Profiles & settings. */
    static void account(Tv tv, int entry) {
        tv.activity.accountMenu();
        tv.settle(300);
        for (int i = 0; i < entry; i++) tv.press("DPAD_DOWN");
        tv.press("ENTER");
        tv.settle(1500);
    }

    @Test
    public void presetsTheClockTheConnectionCheckAndTheRecapWorkFromProfilesAndSettings() {
        Tv tv = member();
        account(tv, 4);
        tv.focus("Large & clear");
        tv.press("ENTER");
        assertEquals(1.3, tv.activity.settings.optDouble("uiScale"), 0.001);
        tv.press("BACK");
        tv.activity.saveSettings(NovaApi.json("showClock", true));
        tv.settle(500);
        assertTrue(tv.screen(), tv.screen().matches("(?s).*\\n  [0-9]{1,2}:[0-5][0-9].*"));
        account(tv, 7);
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("NOVA is reachable") && tv.screen().contains("Mbps sample"));
        tv.press("BACK");
        account(tv, 8);
        assertTrue(tv.screen(), tv.screen().contains("REWIND"));
    }

    @Test
    public void guestModeStartsAGuestProfileAndEndsOnlyWithTheAccountPin() throws Exception {
        Tv tv = member();
        account(tv, 6);
        reach(tv, "DPAD_DOWN", "Start guest mode");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Guest"));
        tv.activity.profileId = "guest";
        account(tv, 6);
        field(tv, "Viewing PIN", "9999");
        tv.focus("End guest mode");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.activity.api.call("/api/state", null).toString().contains("\"guest\""));
        tv.press("BACK");
        account(tv, 6);
        field(tv, "Viewing PIN", "1234");
        tv.focus("End guest mode");
        tv.press("ENTER");
        tv.settle(1500);
        assertFalse(tv.activity.api.call("/api/state", null).toString().contains("\"guest\""));
    }

    @Test
    public void aPhotoChosenOnTheTvBecomesTheProfilesCartoon() throws Exception {
        Tv tv = member();
        account(tv, 5);
        assertTrue(tv.screen(), tv.screen().contains("Scan this private code"));
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(200, 120, 60));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://tv.photos/selfie.jpg");
        shadowOf(tv.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        tv.focus("Choose selfie on this device");
        tv.press("ENTER");
        Intent pick = shadowOf(tv.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(tv.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        tv.settle(500);
        reach(tv, "DPAD_RIGHT", "Create & save");
        tv.press("ENTER");
        tv.settle(3000);
        ShadowLooper.idleMainLooper(2_600, TimeUnit.MILLISECONDS);
        tv.settle(2000);
        assertTrue(tv.activity.api.call("/api/state", null).toString().contains("profile-portrait?view=picture"));
    }

    @Test
    public void theTvCalibrationKeepsItsSafeAreaClearAcrossNova() throws Exception {
        Tv tv = member();
        tv.activity.premium().show();
        tv.settle(500);
        tv.focus("TV picture & layout calibration");
        tv.press("ENTER");
        tv.focus("4% safe area");
        tv.press("ENTER");
        for (int step = 0; step < 3; step++) { tv.focus(step < 2 ? "Next" : "Save calibration"); tv.press("ENTER"); }
        tv.settle(1000);
        assertEquals(4, tv.activity.settings.getInt("tvMargin"));
        assertEquals(tv.activity.getResources().getDisplayMetrics().widthPixels * 4 / 100, tv.activity.root.getPaddingLeft());
    }

    @Test
    public void aLockedProfileOpensOnlyWithItsPinAndAProfileCanBeAdded() throws Exception {
        Tv tv = member();
        press(tv, "BACK", "BACK");
        assertTrue(tv.screen(), tv.screen().contains("Kids · PIN"));
        tv.activity.unlockProfile("kids");
        field(tv, "Profile PIN", "4321");
        tv.focus("Open");
        tv.press("ENTER");
        tv.settle(1000);
        assertEquals("sam", tv.activity.profileId);
        tv.activity.unlockProfile("kids");
        field(tv, "Profile PIN", "1234");
        tv.focus("Open");
        tv.press("ENTER");
        tv.settle(1500);
        assertEquals("kids", tv.activity.profileId);
        if (tv.screen().contains("Skip guide")) tv.press("BACK");
        tv.activity.chooseProfile();
        tv.settle(500);
        tv.focus("Add profile");
        tv.press("ENTER");
        field(tv, "Name", "Gran");
        tv.focus("Add");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Gran"));
    }
}
