package tv.nova.privateapp;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

/** Area 9 as far as it is joined: kids mode with its PIN rules. */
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
        reach(tv, "DPAD_DOWN", "Profiles & settings");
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
}
