/*
 * Drives the app's signed-out start, its password, phone-code and join sign-ins, the first-visit
 * remote guide and sign-out on a simulated TV under Robolectric. Each test reads the rendered
 * screen back as text. A focused control shows there as "> (" and its label. Each test launches a
 * fresh TV, directly or through member(). The static helpers press, reach, passwordSignIn, member
 * and owner are also imported by other test classes. member() and owner() hand back a TV that is
 * already past sign-in, the profile choice and the guide. Session state is checked through the
 * cookie that NovaApi holds.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

/** Area 1: start, sign-in and sign-out, driven with the remote against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SignInTest {
    /**
     * Keys are sent in order, and each key acts on whatever focus or screen the keys before it
     * left.
     */
    static void press(Tv tv, String... keys) { for (String key : keys) tv.press(key); }

    /** Moves focus with the key until the named button has it, as a viewer scrolls to it. */
    static void reach(Tv tv, String key, String button) {
        // The check runs before every press, so nothing is pressed when the button already has
        // focus. After 24 presses the loop gives up without failing, and a button that never
        // appears surfaces only in the caller's next assertion.
        for (int i = 0; i < 24 && !tv.screen().contains("> (" + button + ")"); i++) tv.press(key);
    }

    /** Opens the password dialog from the focused button, or from the first one, and signs in with it. */
    static void passwordSignIn(Tv tv, String username, String password) {
        // On the signed-out screen the phone button takes first focus, and one step right reaches
        // the password button. When focus is anywhere else, the focused button is pressed as it
        // is.
        if (tv.screen().contains("> (Sign in with your phone)")) tv.press("DPAD_RIGHT");
        tv.press("ENTER");
        tv.type(username);
        // DPAD_DOWN moves from the username field to the password field. The later DPAD_DOWN
        // reaches the submit button, which ENTER presses.
        tv.press("DPAD_DOWN");
        tv.type(password);
        press(tv, "DPAD_DOWN", "ENTER");
        // Gives the server's answer 1500 ms to arrive before callers read the screen.
        tv.settle(1500);
    }

    /** Signs in as the demo member and enters the Sam profile, past the first-visit guide. */
    static Tv member() {
        Tv tv = Tv.launch();
        passwordSignIn(tv, "demo", "nova-demo");
        // After sign-in, focus rests on the Sam profile (see the "> <Watch as Sam>" check below),
        // so ENTER opens Sam.
        tv.press("ENTER");
        // The guide shows only on a profile's first visit, so BACK is pressed only when it is
        // there.
        if (tv.screen().contains("Skip guide")) tv.press("BACK");
        return tv;
    }

    /** Signs in as the service's owner with the owner password, into the first profile. */
    static Tv owner() {
        Tv tv = Tv.launch();
        // Opens the password dialog and steps down to the password field, leaving the username
        // empty. Only the password is typed.
        press(tv, "DPAD_RIGHT", "ENTER", "DPAD_DOWN");
        tv.type("nova-owner");
        reach(tv, "DPAD_DOWN", "Sign in as the owner");
        // The first ENTER signs in as the owner, and the second enters the first profile.
        press(tv, "ENTER", "ENTER");
        if (tv.screen().contains("Skip guide")) tv.press("BACK");
        return tv;
    }

    @Test
    public void launchShowsThePublicLibraryWhenSignedOut() throws Exception {
        Tv tv = Tv.launch();
        String screen = tv.screen();
        assertTrue(screen, screen.contains("DISCOVER NOVA"));
        assertTrue(screen, screen.contains("> (Sign in with your phone)"));
        assertTrue(screen, screen.contains("Harbour Lights"));
    }

    @Test
    public void passwordSignInOpensTheProfileChoiceAndShowsTheServersRefusals() {
        Tv tv = Tv.launch();
        // An empty username is refused with "Enter your username.", and BACK then closes the
        // dialog so the next attempt starts from the signed-out screen.
        passwordSignIn(tv, "", "whatever");
        assertTrue(tv.screen(), tv.screen().contains("Enter your username."));
        press(tv, "BACK");
        passwordSignIn(tv, "demo", "wrong-password");
        assertTrue(tv.screen(), tv.screen().contains("That username and password don't match."));
        // A refused password must leave no session cookie behind.
        assertEquals("", tv.activity.api.cookie);
        press(tv, "BACK");
        passwordSignIn(tv, "demo", "nova-demo");
        String screen = tv.screen();
        assertTrue(screen, screen.contains("Who’s watching?") && screen.contains("> <Watch as Sam>") && screen.contains("Kids · PIN"));
        // The cookie is read through a new NovaApi instance built from the activity, so the
        // session is visible beyond the activity's own api object.
        assertTrue(new NovaApi(tv.activity).cookie.startsWith("nova_private_session="));
    }

    @Test
    public void phoneSignInWaitsForTheApprovalOrTheCodesExpiry() throws Exception {
        Tv tv = Tv.launch();
        tv.press("ENTER");
        // The TV shows its sign-in code as "Code: " followed by word characters. Phone.approve
        // then answers as the phone would, and success is a reply starting with "200".
        Matcher code = Pattern.compile("Code: (\\w+)").matcher(tv.screen());
        assertTrue(tv.screen(), code.find());
        assertTrue(Phone.approve(code.group(1), "demo", "nova-demo").startsWith("200"));
        // The 2500 ms settle lets the waiting TV notice the approval and move on to the profile
        // choice.
        tv.settle(2500);
        assertTrue(tv.screen(), tv.screen().contains("Who’s watching?"));

        tv.activity.signOut();
        tv.settle(500);
        tv.press("ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Code: "));
        // Moves the clock 5 minutes plus 1 ms, which is just past the code's five-minute lifetime.
        Phone.advanceClock(5 * 60_000 + 1);
        tv.settle(2500);
        assertTrue(tv.screen(), tv.screen().contains("This TV code has expired."));
        // An expired code must not leave a session cookie.
        assertEquals("", tv.activity.api.cookie);
    }

    @Test
    public void joiningSendsACodeThatMustMatchBeforeTheAccountIsReady() throws Exception {
        // The username is built from nanoTime modulo 1,000,000 (at most six digits), so that
        // repeated runs against the same server register different users.
        String username = "viewer" + System.nanoTime() % 1_000_000, email = username + "@example.com";
        Tv tv = Tv.launch();
        // Two steps right from the phone button reach the join button.
        press(tv, "DPAD_RIGHT", "DPAD_RIGHT", "ENTER");
        tv.type("Lee");
        tv.press("DPAD_DOWN");
        tv.type(username);
        tv.press("DPAD_DOWN");
        tv.type(email);
        press(tv, "DPAD_DOWN", "ENTER", "DPAD_DOWN", "ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("We sent a six-digit code to " + email));
        String code = Phone.mailedCode(email);
        // Types a code that cannot match the mailed one. When the mailed code is "000000",
        // "111111" is typed; otherwise "000000" is typed.
        tv.type(code.equals("000000") ? "111111" : "000000");
        tv.press("DPAD_DOWN");
        tv.type("a long password");
        tv.press("DPAD_DOWN");
        tv.type("a long password");
        reach(tv, "DPAD_DOWN", "Verify & continue to payment");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("That code doesn't match."));
        // Two steps up return to the code field, and six DEL presses clear the six digits typed
        // there.
        press(tv, "DPAD_UP", "DPAD_UP");
        for (int i = 0; i < 6; i++) tv.press("DEL");
        tv.type(code);
        reach(tv, "DPAD_DOWN", "Verify & continue to payment");
        tv.press("ENTER");
        tv.settle(2000);
        String screen = tv.screen();
        // The verified account goes straight to the profile choice, and its new profile is named
        // Lee.
        assertTrue(screen, screen.contains("Who’s watching?") && screen.contains("Lee"));
    }

    @Test
    public void theRemoteGuideShowsOnceAProfileAndThenAHint() {
        Tv tv = Tv.launch();
        passwordSignIn(tv, "demo", "nova-demo");
        tv.press("ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Skip guide"));
        tv.press("BACK");
        assertFalse(tv.screen(), tv.screen().contains("Skip guide"));
        // Reopens the profile choice. Entering a profile a second time must skip the guide and
        // show the short hint instead.
        tv.activity.chooseProfile();
        tv.settle(500);
        tv.press("ENTER");
        assertFalse(tv.screen(), tv.screen().contains("Skip guide"));
        assertTrue(tv.screen(), tv.screen().contains("Back takes one step"));
    }

    @Test
    public void signingOutClearsTheSessionAndReturnsToThePublicLibrary() {
        Tv tv = member();
        // Turns the clock on, so that a clock line appears on the signed-in screens.
        tv.activity.saveSettings(NovaApi.json("showClock", true));
        press(tv, "BACK", "BACK");
        // The pattern looks for a line that starts with two spaces and then a time of one or two
        // hour digits, a colon and minutes from 00 to 59, such as "  9:05".
        assertTrue(tv.screen(), tv.screen().matches("(?s).*\\n  [0-9]{1,2}:[0-5][0-9].*"));
        tv.focus("Profiles & settings");
        // Opens the settings entry and steps down twice to the sign-out item.
        press(tv, "ENTER", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("DISCOVER NOVA"));
        // Signing out also drops the profile's clock from the public library.
        assertFalse(tv.screen(), tv.screen().matches("(?s).*\\n  [0-9]{1,2}:[0-5][0-9].*"));
        assertEquals("", new NovaApi(tv.activity).cookie);
    }
}
