/*
 * Drives a TV activity in Robolectric with remote-key presses and checks its screen text and
 * activity fields for membership renewal, the premium tools and the owner's Lounge. Each test
 * signs in through SignInTest's helpers, moves focus with press and reach, and waits with settle
 * or by advancing the main looper so posted work runs. Paid status is set on the server through
 * PlayerTest.paidUntil, and LiveTest's unpaid runs after every test.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tv.nova.host.Tv;

/** Area 8: renewal past the membership gate, the premium tools and the owner's Lounge. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class MembershipTest {
    /**
     * Group 1 is the session count and group 2 the error count, so a panel reading 12 sessions and
     * 0 errors under that heading gives 12 and 0. The literal \n means both lines must be next to
     * each other in the screen text.
     */
    static final Pattern HEALTH = Pattern.compile("Last 24 hours · latest 200 sessions\\n(\\d+) sessions · (\\d+) errors");

    @After
    public void unpaid() throws Exception { new LiveTest().unpaid(); }

    @Test
    public void renewalShowsThePlanAndPollsUntilTheMembershipIsActive() throws Exception {
        Tv tv = member();
        tv.press("ENTER");
        tv.settle(1500);
        // An unpaid member pressing ENTER on home gets the renewal screen naming the account, and
        // no player is created.
        assertTrue(tv.screen(), tv.activity.renewal != null && tv.screen().contains("demo"));
        assertNull(tv.activity.player);
        // 86,400,000 ms is one day, so this makes the account paid for 30 days from now. Idling
        // the looper for 10.5 s then runs the renewal's delayed checks due in that window, and one
        // of them must see the paid account and close the renewal.
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 30L * 86_400_000L);
        ShadowLooper.idleMainLooper(10_500, TimeUnit.MILLISECONDS);
        tv.settle(2000);
        assertNull(tv.activity.renewal);
        assertTrue(tv.activity.mayWatch());
    }

    @Test
    public void thePremiumToolsGiveASupportCodeAndTheDevicesReadiness() {
        Tv tv = member();
        tv.activity.open("movies");
        tv.settle(1500);
        // MENU and three downs open the premium tools. After BACK the test reopens the same panel
        // directly with premium().show().
        press(tv, "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        reach(tv, "DPAD_DOWN", "Generate a support code");
        tv.press("ENTER");
        reach(tv, "DPAD_DOWN", "Generate support code");
        tv.press("ENTER");
        tv.settle(1000);
        // (?s) lets .* cross line breaks, so the XXXX-XXXX code may sit anywhere in the multi-line
        // screen text.
        assertTrue(tv.screen(), tv.screen().matches("(?s).*[A-Z0-9]{4}-[A-Z0-9]{4}.*") && tv.screen().contains("Expires "));
        tv.press("BACK");
        tv.activity.premium().show();
        tv.settle(500);
        reach(tv, "DPAD_DOWN", "Device readiness");
        tv.press("ENTER");
        reach(tv, "DPAD_DOWN", "Check connection & latest version");
        tv.press("ENTER");
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("Published APK: "));
    }

    @Test
    public void theOwnersLoungeShowsPlaybackHealth() throws Exception {
        Tv tv = SignInTest.owner();
        tv.activity.lounge();
        tv.settle(1500);
        tv.press("DPAD_DOWN");
        reach(tv, "DPAD_RIGHT", "Health");
        tv.press("ENTER");
        tv.settle(1500);
        Matcher before = HEALTH.matcher(tv.screen());
        assertTrue(tv.screen(), before.find());
        // Another screen of the account tunes Discover Africa: the next look counts its session.
        HandoffTest.grant(tv.activity, NovaApi.json("listId", "live:8", "kind", "live"));
        tv.press("ENTER");
        tv.settle(1500);
        Matcher after = HEALTH.matcher(tv.screen());
        // The second look must count exactly one session more than the first, the one the granted
        // live channel added.
        assertTrue(tv.screen(), after.find() && Integer.parseInt(after.group(1)) == Integer.parseInt(before.group(1)) + 1);
        assertTrue(tv.screen(), tv.screen().contains("Discover Africa\n0 errors · 0 stalls · 0s buffering"));
    }

    @Test
    public void aTitleAddedFromItsDetailsPlaysFromTheLoungeQueue() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        TitleTest.open(tv, "provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:3");
        tv.focus("＋ Lounge queue");
        tv.press("ENTER");
        tv.settle(1000);
        tv.activity.lounge();
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("(Play queue)"));
        tv.focus("Play queue");
        tv.press("ENTER");
        tv.settle(3000);
        assertTrue(tv.activity.player != null);
        // The playing item's listId must end with :movies:3, the title added from its details,
        // which shows the queue played what was queued.
        assertTrue(tv.activity.playingItem.optString("listId").endsWith(":movies:3"));
    }
}
