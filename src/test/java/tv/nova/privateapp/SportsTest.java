package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

/** Area 6: the Sports section and the Lounge's matches, against the stand-in's fixtures. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SportsTest {
    @After
    public void unpaid() throws Exception { new LiveTest().unpaid(); }

    static Tv sports() {
        Tv tv = member();
        tv.press("DPAD_LEFT");
        BrowseTest.navigate(tv, "Sports");
        tv.press("ENTER");
        tv.settle(3000);
        tv.press("DPAD_RIGHT");
        return tv;
    }

    @Test
    public void theMatchCentreListsTheMatchOnNowAndWatchTunesItsChannel() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = sports();
        assertTrue(tv.screen(), tv.screen().contains("LISTED LIVE") && tv.screen().contains("Springboks v All Blacks") && tv.screen().contains("(Sport)"));
        reach(tv, "DPAD_DOWN", "▶ Watch · Arena Sport 1");
        tv.press("ENTER");
        tv.settle(3000);
        assertEquals("live:3", tv.activity.playingItem.optString("listId"));
    }

    @Test
    public void followingATeamBringsItsMatchdayAndSpoilerFreeHidesTitles() {
        Tv tv = sports();
        tv.focus("Choose favourite teams");
        tv.press("ENTER");
        tv.type("Springboks");
        press(tv, "DPAD_DOWN", "ENTER");
        reach(tv, "DPAD_DOWN", "Save teams");
        tv.press("ENTER");
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("Springboks") && !tv.screen().contains("Choose your teams to find their coverage."));
        tv.focus("Spoiler-free: Off");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Spoiler-free: On") && tv.screen().contains("Match details hidden"));
    }

    @Test
    public void theLoungeFindsATeamsMatchesAndRemindsAboutOne() throws Exception {
        Tv tv = member();
        tv.activity.lounge();
        tv.settle(1500);
        press(tv, "DPAD_DOWN", "DPAD_RIGHT", "DPAD_RIGHT", "ENTER", "DPAD_DOWN");
        tv.type("Bulls");
        press(tv, "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("Bulls v Stormers"));
        reach(tv, "DPAD_DOWN", "Remind me");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.activity.api.call("/api/personal-calendar?profile=sam", null).toString().contains("Bulls v Stormers"));
    }
}
