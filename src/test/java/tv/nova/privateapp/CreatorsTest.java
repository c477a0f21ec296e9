/*
 * Robolectric tests that drive the creator screen with D-pad keys on a TV-sized landscape
 * configuration, and judge the result by the rendered text that Tv.screen returns. creators signs
 * in a member and opens the screen. programmeWith and detailsWith walk programme details until a
 * wanted action or text appears. web digs the WebView out of a dialog's view tree. The ticket test
 * reaches into server state through the system class loader to give the demo account a ticket and
 * then take it away. The After hook reuses LiveTest's teardown, so paid access set by one test is
 * cleared before the next.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import tv.nova.host.Tv;

/** Area 7: the Creator Network, event tickets and the YouTube browser and player. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class CreatorsTest {
    @After
    public void unpaid() throws Exception { new LiveTest().unpaid(); }

    /**
     * Signs in through SignInTest.member and lets 2.5 s of work settle, so the programme list is
     * drawn before any test reads the screen.
     */
    static Tv creators() {
        Tv tv = member();
        tv.activity.open("creators");
        tv.settle(2500);
        return tv;
    }

    /**
     * Depth-first search that returns the first WebView found, or null when there is none. The
     * loop condition checks instanceof before each cast, so a leaf view ends the search after zero
     * iterations.
     */
    static WebView web(View view) {
        if (view instanceof WebView) return (WebView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            WebView found = web(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
    }

    /** Opens programmes from the top of the list until one's details offer the action. */
    static void programmeWith(Tv tv, String action) {
        // Two Down presses come before the first programme is opened.
        press(tv, "DPAD_DOWN", "DPAD_DOWN");
        // At most eight programmes are tried. If none offers the action, the method returns
        // quietly and the caller's following reach or assert is what fails.
        for (int i = 0; i < 8; i++) {
            tv.press("ENTER");
            String screen = tv.screen();
            // Matching the action in parentheses targets the button label as the screen text
            // renders it, not prose that happens to contain the same words.
            if (screen.contains("(" + action + ")")) return;
            // Details showing included access or a ticket price are closed with Back before moving
            // down. Any other screen is left open, and the next Down moves within it.
            if (screen.contains("Included with active access") || screen.contains(" event ticket\n")) tv.press("BACK");
            tv.press("DPAD_DOWN");
        }
    }

    @Test
    public void aLiveCreatorProgrammePlaysInNovasPlayer() throws Exception {
        // One day of paid access makes Watch now appear; the After hook sets it back to zero.
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = creators();
        assertTrue(tv.screen(), tv.screen().contains("NOVA CREATOR NETWORK") && tv.screen().contains("Sunset Set from Muizenberg"));
        programmeWith(tv, "Watch now");
        reach(tv, "DPAD_RIGHT", "Watch now");
        tv.press("ENTER");
        tv.settle(4000);
        // Playback must have started in the app's own player, with a live item whose list id
        // begins with creator:.
        assertEquals("live", tv.activity.playingItem.optString("kind"));
        assertTrue(tv.activity.player != null && tv.activity.playingItem.optString("listId").startsWith("creator:"));
    }

    /** Opens programmes from the top of a fresh list until one's details show the text. */
    static void detailsWith(Tv tv, String text) {
        // Reopening gives a fresh list, so each search starts from the top whatever the previous
        // screen was.
        tv.activity.open("creators");
        tv.settle(2500);
        press(tv, "DPAD_DOWN", "DPAD_DOWN");
        // The text is checked before each Enter, so the loop stops on the details that show it.
        // From the second pass on, Back and Down leave the previous details and move to the next
        // programme. The loop is capped at eight tries.
        for (int i = 0; i < 8 && !tv.screen().contains(text); i++) {
            if (i > 0) press(tv, "BACK", "DPAD_DOWN");
            tv.press("ENTER");
        }
    }

    @Test
    public void aTicketedEventShowsItsTicketQrAndStaysLockedUntilBought() throws Exception {
        Tv tv = creators();
        programmeWith(tv, "Get event ticket");
        // Captures the whole price label, for example "R49.00 event ticket". Its matched text is
        // reused below to find the same programme again.
        Matcher price = Pattern.compile("R\\d+\\.\\d\\d event ticket").matcher(tv.screen());
        assertTrue(tv.screen(), price.find());
        reach(tv, "DPAD_RIGHT", "Get event ticket");
        tv.press("ENTER");
        tv.settle(1500);
        // Group 1 is the event id taken from the ticket page's address; it keys the purchase given
        // to the demo account below.
        Matcher event = Pattern.compile("creators\\?event=([\\w-]+)").matcher(tv.screen());
        assertTrue(tv.screen(), event.find() && tv.screen().contains("(Refresh ticket status)"));
        // Refreshing before anything is bought must still leave the details offering Get event
        // ticket.
        reach(tv, "DPAD_RIGHT", "Refresh ticket status");
        tv.press("ENTER");
        tv.settle(2500);
        detailsWith(tv, price.group());
        assertTrue(tv.screen(), tv.screen().contains(price.group()) && tv.screen().contains("(Get event ticket)"));
        tv.press("BACK");
        // Bought on the phone: the ticket page isn't part of this stand-in, so the test gives it.
        Class<?> creators = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.Creators");
        // The field is static, so it is read with a null instance. Its methods are called by name
        // because its type belongs to the system class loader rather than the test's loader.
        java.lang.reflect.Field tickets = creators.getDeclaredField("tickets");
        tickets.setAccessible(true);
        Object owned = tickets.get(null);
        // append("demo", eventId) records the ticket for the demo account, as a purchase on the
        // phone would.
        owned.getClass().getMethod("append", String.class, Object.class).invoke(owned, "demo", event.group(1));
        // With the ticket recorded, the same priced programme's details must drop the Get event
        // ticket action.
        detailsWith(tv, price.group());
        assertTrue(tv.screen(), tv.screen().contains(price.group()) && !tv.screen().contains("(Get event ticket)"));
        // Removes the demo account's entry so later tests start without the ticket.
        owned.getClass().getMethod("remove", String.class).invoke(owned, "demo");
    }

    @Test
    public void theYoutubeBrowserFindsAVideoAndItsEmbedLoadsThenBackReturns() {
        Tv tv = creators();
        reach(tv, "DPAD_RIGHT", "YouTube");
        tv.press("ENTER");
        tv.settle(2000);
        assertTrue(tv.screen(), tv.screen().contains("Search YouTube"));
        // Two Downs and Enter open a search result, whose player shows in a dialog.
        press(tv, "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        // The most recent dialog holds the player; its WebView is found by searching the decor
        // view.
        WebView web = web(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        // The HTML handed to loadDataWithBaseURL must reference YouTube's no-cookie embed page.
        assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("youtube-nocookie.com/embed/"));
        // Back closes the player dialog and must leave the search screen showing.
        tv.press("BACK");
        assertTrue(tv.screen(), tv.screen().contains("Search YouTube"));
    }
}
