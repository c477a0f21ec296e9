/*
 * Covers the Sports section's match centre, following a team with spoiler-free mode, the coverage
 * panel's expand after a timed refresh, team-name parsing, and the Lounge's team search and
 * reminders. Every test runs on a demo member's TV. sports() opens the section with focus in its
 * content, and springboks() builds on it to follow one team before each test that needs one. After
 * each test LiveTest.unpaid() resets the account, so a payment set by one test does not carry into
 * the next.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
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
    /**
     * Runs after every test in this class, whether or not that test changed the account's payment.
     */
    @After
    public void unpaid() throws Exception { new LiveTest().unpaid(); }

    /**
     * Opens Sports from the signed-in home and moves focus right into the section's content. The
     * 3000 ms settle lets the section's fixtures load first.
     */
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
        // Pays 86,400,000 ms ahead, which is one day, so the channel behind the match can be
        // watched.
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = sports();
        assertTrue(tv.screen(), tv.screen().contains("LISTED LIVE") && tv.screen().contains("Springboks v All Blacks") && tv.screen().contains("(Sport)"));
        reach(tv, "DPAD_DOWN", "▶ Watch · Arena Sport 1");
        tv.press("ENTER");
        tv.settle(3000);
        // The Watch button must tune the match's channel, whose list id is live:3.
        assertEquals("live:3", tv.activity.playingItem.optString("listId"));
    }

    static Tv springboks() {
        Tv tv = sports();
        tv.focus("Choose favourite teams");
        tv.press("ENTER");
        tv.type("Springboks");
        if (!tv.screen().contains("✓ Springboks")) press(tv, "DPAD_DOWN", "ENTER"); // followed already by another case
        // The team search and tick leave Save teams further down, so focus is walked down to it.
        reach(tv, "DPAD_DOWN", "Save teams");
        tv.press("ENTER");
        tv.settle(2000);
        return tv;
    }

    @Test
    public void followingATeamBringsItsMatchdayAndSpoilerFreeHidesTitles() {
        Tv tv = springboks();
        // Once a team is followed, the prompt to choose teams is gone.
        assertTrue(tv.screen(), tv.screen().contains("Springboks") && !tv.screen().contains("Choose your teams to find their coverage."));
        tv.focus("Spoiler-free: Off");
        tv.press("ENTER");
        tv.settle(1000);
        assertTrue(tv.screen(), tv.screen().contains("Spoiler-free: On") && tv.screen().contains("Match details hidden"));
    }

    @Test
    public void expandAfterARefreshFoundTheLastPageKeepsTheHubOpen() {
        Tv tv = springboks();
        // The stand-in's two sport channels fit one check, so the panel starts as a longer guide leaves it: a page to go.
        for (int i = 0; i < 20 && !tv.screen().contains("channel guides checked"); i++) tv.settle(500);
        TeamSportsPanel panel = (TeamSportsPanel) tv.activity.parts.get(0);
        // next = 1 makes the panel behave as if a further page of guides were still to be checked,
        // and drawCoverage() redraws it so the Expand button shows.
        panel.next = 1;
        panel.drawCoverage();
        tv.focus("Expand channel check");
        // A TV reports the focused view as the activity's; Robolectric's activity has to be told.
        shadowOf(tv.activity).setCurrentFocus(tv.activity.getWindow().getDecorView().findFocus());
        panel.load(0, true); // the timed refresh, which finds no further page
        tv.settle(2000);
        tv.press("ENTER");
        // The hub stays open and reports its checked guides after the refresh that found no
        // further page.
        assertTrue(tv.screen(), tv.screen().contains("channel guides checked"));
    }

    @Test
    public void aClubNamedLikeTheLiveMarkerKeepsItsName() {
        // A leading "Live" in a club's name must not be cut off as a marker, so the first team
        // stays "Liverpool".
        assertEquals("Liverpool", MatchBadges.teams("Liverpool vs Chelsea")[0]);
    }

    @Test
    public void theLoungeFindsATeamsMatchesAndRemindsAboutOne() throws Exception {
        Tv tv = member();
        // Opens the Lounge directly instead of reaching it by keys.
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
        // Asks the server's calendar for the Sam profile, to confirm that the reminder was stored
        // for that match.
        assertTrue(tv.activity.api.call("/api/personal-calendar?profile=sam", null).toString().contains("Bulls v Stormers"));
    }
}
