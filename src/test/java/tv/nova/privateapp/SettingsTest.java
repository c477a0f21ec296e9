/*
 * Exercises profile settings on a Robolectric TV: kids mode and its PIN checks, entries of
 * Profiles & settings, guest mode, the cartoon picture made from a picked photo, screen
 * calibration, start screen and avatar, the security centre and profile locks. Navigation relies
 * on two helpers. account opens an entry of Profiles & settings by its position, and field moves
 * down until the named text field has focus and then types into it. Results are read back from the
 * activity's settings JSON, its views, Robolectric toasts and shadows, or the server's /api/state
 * answer.
 */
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
    /**
     * Focus shows as "> [" before a field's hint, so this presses down until that marker precedes
     * the hint, at most 12 times. If the marker never appears, the text goes to whatever has
     * focus. An empty text only moves focus.
     */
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
        // The kids mode entry must be listed before the test moves focus onto it.
        assertTrue(tv.screen(), tv.screen().contains("Kids mode on"));
        reach(tv, "DPAD_DOWN", "Kids mode on");
        press(tv, "ENTER");
        // Mismatched PINs, 1234 and 4321, must be refused with a message and leave no kids entry
        // in settings.
        field(tv, "New PIN", "1234");
        field(tv, "Confirm the new PIN", "4321");
        reach(tv, "DPAD_DOWN", "Save");
        press(tv, "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Choose a four-digit PIN and enter it twice."));
        assertFalse(tv.activity.settings.has("kids"));
        reach(tv, "DPAD_UP", "Kids mode on");
        // Two downs from Kids mode on reach the confirm field. Four DEL presses clear the 4321
        // typed there, so the retyped 1234 matches.
        press(tv, "DPAD_DOWN", "DPAD_DOWN");
        for (int i = 0; i < 4; i++) tv.press("DEL");
        tv.type("1234");
        reach(tv, "DPAD_DOWN", "Save");
        press(tv, "ENTER");
        assertTrue(tv.activity.settings.optJSONObject("kids").optBoolean("enabled"));
        assertTrue(tv.screen(), tv.screen().contains("FEATURED"));
        tv.activity.kidsMode();
        // Opening kids mode again must ask for the current PIN, shown by focus landing on that
        // field.
        field(tv, "Current PIN", "");
        assertTrue(tv.screen(), tv.screen().contains("> [Current PIN"));
    }

    /** Opens the nth entry of Profiles & settings. */
    static void account(Tv tv, int entry) {
        // Entries are chosen by counting DPAD_DOWN presses: 4 is presets, 5 the cartoon picture, 6
        // guest mode, 7 the connection check, 8 the recap and 12 pay or renew. Each index depends
        // on the menu's order, so adding an entry shifts every later one.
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
        // The Large & clear preset stores a uiScale of 1.3.
        assertEquals(1.3, tv.activity.settings.optDouble("uiScale"), 0.001);
        tv.press("BACK");
        tv.activity.saveSettings(NovaApi.json("showClock", true));
        tv.settle(500);
        // The clock shows as a line that starts with two spaces followed by h:mm or hh:mm.
        // [0-5][0-9] keeps the minutes between 00 and 59.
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
        // profileId is set by hand so the menu opened next treats this TV as being on the guest
        // profile.
        tv.activity.profileId = "guest";
        account(tv, 6);
        // A wrong account PIN, 9999, must leave the guest profile in place on the server.
        field(tv, "Viewing PIN", "9999");
        tv.press("DPAD_DOWN");
        assertTrue(tv.screen(), tv.screen().contains("> (End guest mode)"));
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.activity.api.call("/api/state", null).toString().contains("\"guest\""));
        tv.press("BACK");
        account(tv, 6);
        // The account PIN 1234 ends guest mode, after which the server's state no longer names a
        // guest.
        field(tv, "Viewing PIN", "1234");
        press(tv, "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        assertFalse(tv.activity.api.call("/api/state", null).toString().contains("\"guest\""));
        // The connection check must open normally once guest mode has ended.
        account(tv, 7);
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("NOVA is reachable"));
    }

    @Test
    public void aPhotoChosenOnTheTvBecomesTheProfilesCartoon() throws Exception {
        Tv tv = member();
        account(tv, 5);
        assertTrue(tv.screen(), tv.screen().contains("Scan this private code"));
        // A 400 by 400 bitmap filled with one colour and compressed to JPEG at quality 90 serves
        // as the photo. Registering it on the shadow content resolver lets the app read it from
        // the content URI.
        Bitmap photo = Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888);
        new Canvas(photo).drawColor(Color.rgb(200, 120, 60));
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        Uri picked = Uri.parse("content://tv.photos/selfie.jpg");
        shadowOf(tv.activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(jpeg.toByteArray()));
        tv.focus("Choose selfie on this device");
        tv.press("ENTER");
        // Robolectric records the picker launch without showing anything. The test checks it is an
        // open-document request and answers it with RESULT_OK and the registered URI.
        Intent pick = shadowOf(tv.activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
        shadowOf(tv.activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        tv.settle(500);
        reach(tv, "DPAD_RIGHT", "Create & save");
        tv.press("ENTER");
        tv.settle(3000);
        // Idling for 2.6 s runs the delayed steps after the cartoon is made, before its picture
        // URL appears in the server's state.
        ShadowLooper.idleMainLooper(2_600, TimeUnit.MILLISECONDS);
        tv.settle(2000);
        assertTrue(tv.activity.api.call("/api/state", null).toString().contains("profile-portrait?view=picture"));
    }

    @Test
    public void theCartoonPictureShowsItsCodeAgainWhenReopened() {
        Tv tv = member();
        account(tv, 5);
        tv.press("BACK");
        // Reopening the portrait directly must show the scan code again.
        tv.activity.portrait.show(tv.activity.profileId);
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Scan this private code"));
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
        // Steps 0 and 1 press Next, and step 2 presses Save calibration.
        for (int step = 0; step < 3; step++) { tv.focus(step < 2 ? "Next" : "Save calibration"); tv.press("ENTER"); }
        tv.settle(1000);
        assertEquals(4, tv.activity.settings.getInt("tvMargin"));
        // The left padding is 4 percent of the display width in integer arithmetic. At 960 px wide
        // that is 3840 / 100, or 38 px.
        assertEquals(tv.activity.getResources().getDisplayMetrics().widthPixels * 4 / 100, tv.activity.root.getPaddingLeft());
        // The clock keeps inside the calibrated area too.
        tv.activity.saveSettings(NovaApi.json("showClock", true));
        tv.settle(500);
        android.widget.FrameLayout.LayoutParams clock = (android.widget.FrameLayout.LayoutParams)
                ((android.view.View) PlayerTest.field(tv.activity.overlays, "clock")).getLayoutParams();
        // The clock's top margin adds the root's top padding to its two fixed offsets, so it moves
        // down with the calibrated safe area.
        assertEquals(NovaStyle.dp(tv.activity, 18f) + NovaStyle.dp(tv.activity, 16) + tv.activity.root.getPaddingTop(), clock.topMargin);
    }

    @Test
    public void aProfileOpensOnItsStartScreenWithItsChosenAvatar() throws Exception {
        Tv tv = member();
        tv.activity.saveSettings(NovaApi.json("startScreen", "live", "avatar", "owl"));
        tv.activity.enterProfile("sam");
        tv.settle(1500);
        assertEquals("live", tv.activity.section);
        tv.activity.chooseProfile();
        tv.settle(500);
        android.widget.ImageView sam = (android.widget.ImageView) ((android.view.ViewGroup) tv.activity.root.findViewWithTag("profile:sam")).getChildAt(0);
        // The profile tile's first child shows the avatar. Robolectric's shadow reports which
        // resource the drawable was created from, and it must be the one ViewerUpgrades gives for
        // owl.
        assertEquals(ViewerUpgrades.avatar(tv.activity, "owl"), shadowOf(sam.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void kidsModeKeepsItsScopeAndStopsTitlesItDoesNotAllow() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        try {
            Tv tv = member();
            // The kids settings allow only movies and series rated up to 10+, with a daily limit
            // of 30 minutes.
            tv.activity.saveSettings(NovaApi.json("kids", NovaApi.json("enabled", true, "maxRating", "10+", "allowed", new org.json.JSONArray().put("movies").put("series"),
                    "lockRemote", false, "pin", "1234", "limitMinutes", 30)));
            tv.activity.enterProfile("sam");
            tv.settle(1500);
            // Entering the profile must narrow the API's disk scope to the kids catalogue scope
            // for sam.
            assertEquals(NovaApi.catalogueScope(tv.activity.account, "sam", true, false), tv.activity.api.diskScope);
            // A Live TV item and a title rated 16 are both refused with a toast. The movie fetched
            // next is expected to pass both checks.
            tv.activity.play(NovaApi.json("listId", "live:1", "title", "NOVA News 24", "kind", "live"));
            assertEquals("Kids mode doesn't allow Live TV titles.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            tv.activity.play(NovaApi.json("listId", "x", "title", "Ghost Signal", "kind", "movies", "classification", "16"));
            assertEquals("Ghost Signal is rated 16, above kids mode's 10+.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            tv.activity.play(tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:7", null)
                    .getJSONArray("items").getJSONObject(0));
            tv.settle(3000);
            assertTrue(tv.activity.player != null);
            // The day's 30 minutes run out while it plays.
            tv.activity.prefs().edit().putLong(tv.activity.kidsDay(), 30 * 60_000L - 5_000).commit();
            ShadowLooper.idleMainLooper(10, TimeUnit.SECONDS);
            tv.settle(1000);
            assertTrue(tv.activity.player == null);
            assertEquals("Today's kids viewing time is used up.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        } finally {
            // The paid state is reset here because this class has no after-test hook.
            PlayerTest.paidUntil("demo", 0);
        }
    }

    @Test
    public void payOrRenewOpensFromProfilesAndSettings() {
        Tv tv = member();
        account(tv, 12);
        assertTrue(tv.activity.renewal != null);
    }

    @Test
    public void theSecurityCentreRevokesAnotherSignedInDevice() throws Exception {
        Tv tv = member();
        // A second NovaApi signs in to the same account, which gives this TV another session to
        // revoke.
        NovaApi other = new NovaApi(tv.activity.getApplicationContext());
        other.request("/api/private-login", NovaApi.json("username", "demo", "password", "nova-demo"));
        tv.activity.securityCentre();
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains(" · this TV") && tv.screen().contains("(Revoke)"));
        tv.focus("Revoke");
        tv.press("ENTER");
        tv.settle(1500);
        try {
            other.call("/api/account-sessions", null);
            org.junit.Assert.fail("a revoked session still opened NOVA");
        } catch (NovaApi.Failure e) {
            // The revoked session gets 401, while this TV's own session still reads the account.
            assertEquals(401, e.status);
        }
        assertEquals("demo", tv.activity.api.call("/api/state", null).getJSONObject("account").getString("username"));
    }

    @Test
    public void aLockedProfileOpensOnlyWithItsPinAndAProfileCanBeAdded() throws Exception {
        Tv tv = member();
        press(tv, "BACK", "BACK");
        assertTrue(tv.screen(), tv.screen().contains("Kids · PIN"));
        tv.activity.unlockProfile("kids");
        // A wrong PIN must leave the current profile, sam, in place.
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
        // A refusal shows on screen.
        tv.focus("Add profile");
        tv.press("ENTER");
        // Pressing Add with the name left empty must be refused, with the message shown on screen.
        tv.focus("Add");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("« Choose a name of up to 20 characters. »"));
    }
}
