/*
 * Plays titles against the stub server's streams in Robolectric and checks the membership gate,
 * the intro, subtitle and language settings, saved progress, owner previews, episode paging and
 * the still-watching prompt. Tests that need playback first mark the demo account paid with
 * paidUntil, and the after-test hook sets expiresAt back to 0. openTickets takes a snapshot of the
 * server's open play grants, so a test can compare before and after to prove a grant was handed
 * back. server() returns the lock that holds the server's answers back, which lets a test act
 * while a grant is still pending.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;

import android.graphics.Color;

import androidx.media3.common.Player;
import androidx.media3.ui.CaptionStyleCompat;
import androidx.media3.ui.SubtitleView;

import java.lang.reflect.Field;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import tv.nova.host.Tv;

/** Area 4 and the membership gate: playback behind it, against the stand-in's streams. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PlayerTest {
    /**
     * Only a test makes the stand-in's account paid: it reaches the server's state, which runs
     * outside Robolectric, through the system class loader.
     */
    static void paidUntil(String username, long expiresAt) throws Exception {
        // Robolectric loads classes through its own loader, so only the system loader yields the
        // same State class, and the same static accounts map, that the running server uses.
        Class<?> state = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.State");
        Object account = ((Map<?, ?>) state.getField("accounts").get(null)).get(username);
        // put is looked up with a primitive long parameter. An unknown username leaves account
        // null and fails here.
        account.getClass().getMethod("put", String.class, long.class).invoke(account, "expiresAt", expiresAt);
    }

    @After
    public void unpaid() throws Exception { paidUntil("demo", 0); }

    /** The play grants (not the muted previews' additional ones) that the stand-in holds open now. */
    static Set<String> openTickets() throws Exception {
        // tickets is a private static map, so it is made accessible and read with get(null).
        Field tickets = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.Playback").getDeclaredField("tickets");
        tickets.setAccessible(true);
        Set<String> open = new HashSet<>();
        // Values are filtered by their JSON text: any grant whose string form contains
        // "additional":true belongs to a muted preview and is left out, so previews running on
        // home don't disturb the comparison.
        for (Map.Entry<?, ?> ticket : ((Map<?, ?>) tickets.get(null)).entrySet())
            if (!ticket.getValue().toString().contains("\"additional\":true")) open.add((String) ticket.getKey());
        return open;
    }

    /** The stand-in answers one request at a time: while a test holds this, grants wait. */
    static Object server() throws Exception { return ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.State"); }

    /**
     * getDeclaredField looks only at the object's own class, so a field declared in a superclass
     * throws NoSuchFieldException. The tests use this to read private fields of views and app
     * objects.
     */
    static Object field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void backDuringTheIntroHandsTheLateGrantBackAndStaysOnHome() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        Set<String> before = openTickets();
        // Holding the server's lock leaves the grant request made by ENTER unanswered while BACK
        // leaves the intro. The grant therefore arrives after the release, and the test checks
        // that the app hands it back instead of starting playback.
        synchronized (server()) {
            press(tv, "ENTER");
            assertTrue(tv.activity.intro != null);
            press(tv, "BACK");
        }
        tv.settle(2000);
        assertNull(tv.activity.player);
        assertTrue(tv.screen(), tv.screen().contains("FEATURED"));
        Set<String> opened = openTickets();
        opened.removeAll(before);
        // Removing the tickets that were open before leaves only grants this test opened. An empty
        // set means none stayed open.
        assertTrue(opened.toString(), opened.isEmpty());
    }

    @Test
    public void theIntroIsSilentWhenTheProfileTurnedItsSoundOff() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        tv.activity.saveSettings(NovaApi.json("interfaceSound", false));
        synchronized (server()) {
            press(tv, "ENTER");
            // The check runs inside the lock, so the intro is inspected before its grant returns
            // and playback replaces it.
            assertNull(field(tv.activity.intro, "sound"));
        }
    }

    @Test
    public void theLoungesIntroPreviewStaysItsMinimumTime() throws Exception {
        Tv tv = member();
        tv.activity.lounge();
        tv.settle(1500);
        tv.focus("Listening");
        tv.press("ENTER");
        tv.focus("Preview NOVA intro");
        tv.press("ENTER");
        assertTrue(tv.activity.intro != null);
        // Advancing the main looper by 1.6 s runs the delayed task that closes the preview. The
        // intro must exist right after ENTER and be gone once that time has passed.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS);
        assertNull(tv.activity.intro);
    }

    @Test
    public void theProfilesSubtitleStyleAndLanguagesReachThePlayer() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        tv.activity.saveSettings(NovaApi.json("subtitleColour", "yellow", "subtitleBackground", "solid", "subtitleScale", 1.5,
                "subtitlePosition", "top", "audioLanguage", "af", "subtitleLanguage", "fr"));
        press(tv, "ENTER");
        tv.settle(3000);
        SubtitleView view = tv.activity.playerView.getSubtitleView();
        CaptionStyleCompat style = (CaptionStyleCompat) field(view, "style");
        assertEquals(0xFFFFE36A, style.foregroundColor);
        assertEquals(Color.BLACK, style.backgroundColor);
        // The top position shows up as a bottom padding fraction of 0.8.
        assertEquals(.8f, (float) field(view, "bottomPaddingFraction"), .001f);
        // The 1.5 scale multiplies the library's default fraction, giving
        // DEFAULT_TEXT_SIZE_FRACTION times 1.5.
        assertEquals(SubtitleView.DEFAULT_TEXT_SIZE_FRACTION * 1.5f, (float) field(view, "defaultTextSize"), .001f);
        assertEquals(List.of("af"), tv.activity.player.getTrackSelectionParameters().preferredAudioLanguages);
        assertEquals(List.of("fr"), tv.activity.player.getTrackSelectionParameters().preferredTextLanguages);
        tv.activity.saveSettings(NovaApi.json("subtitleColour", "cyan"));
        // Saving a new colour during playback restyles the same SubtitleView, with no replay.
        assertEquals(0xFF81EFFF, ((CaptionStyleCompat) field(view, "style")).foregroundColor);
    }

    @Test
    public void aPaidMemberPlaysTheTitleAndBackSavesWhereTheyStopped() throws Exception {
        paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        String title = tv.activity.home.selected().optString("listId");
        press(tv, "ENTER");
        tv.settle(3000);
        assertTrue(tv.activity.player != null);
        int state = tv.activity.player.getPlaybackState();
        assertTrue("state " + state, state == Player.STATE_READY || state == Player.STATE_ENDED);
        assertEquals(title, tv.activity.playingItem.optString("listId"));
        assertTrue(tv.activity.ambient != null);
        // Seeking to 7000 ms before BACK makes the saved position, in seconds, at least 7. The
        // bound of under 11 allows for playback moving on during the settles, so a save at 8 s
        // passes.
        tv.activity.player.seekTo(7000);
        press(tv, "BACK");
        tv.settle(1000);
        assertNull(tv.activity.player);
        assertTrue(tv.screen(), tv.screen().contains("FEATURED"));
        JSONObject last = tv.activity.api.call("/api/private-iptv?view=history&profile=sam&page=1", null)
                .getJSONArray("items").getJSONObject(0);
        assertEquals(title, last.getString("listId"));
        long saved = last.getJSONObject("progress").getLong("position");
        assertTrue("saved " + saved, saved >= 7 && saved < 11);
        tv.activity.play(last);
        tv.settle(3000);
        // Progress is stored in seconds and the player reports milliseconds, so a saved 8 requires
        // a resumed position of at least 8000 ms.
        assertTrue("resumed at " + tv.activity.player.getCurrentPosition(), tv.activity.player.getCurrentPosition() >= saved * 1000);
    }

    @Test
    public void theOwnerSeesAMutedPreviewThenPlaysAnEpisodeAndUpNextFollowsItsEnd() throws Exception {
        Tv tv = Tv.launch();
        // The keys choose the owner sign-in and move to the password field. The guide is dismissed
        // only when it shows, because the test does not assume it appears.
        SignInTest.press(tv, "DPAD_RIGHT", "ENTER", "DPAD_DOWN");
        tv.type("nova-owner");
        SignInTest.reach(tv, "DPAD_DOWN", "Sign in as the owner");
        SignInTest.press(tv, "ENTER", "ENTER");
        if (tv.screen().contains("Skip guide")) tv.press("BACK");
        tv.settle(2500);
        assertTrue(tv.screen(), tv.screen().contains("Preview · sound off") && tv.activity.home.previewing());
        // The preview's grant gets the player's 20 s pulse.
        JSONObject preview = NovaApi.json("sessionTicket", tv.activity.previewTicket);
        // held must still find the preview's ticket on the server after its lifetime has passed,
        // which fails if the preview grant lapses.
        HandoffTest.pastTicketLife(tv);
        assertTrue(tv.activity.home.previewing() && HandoffTest.held(tv.activity, preview));
        SignInTest.press(tv, "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        // The Full details screen appears only for some selections, and ENTER on it goes on to
        // playback.
        if (tv.screen().contains("Full details")) tv.press("ENTER");
        tv.settle(6000);
        assertEquals("episode", tv.activity.playingItem.optString("kind"));
        assertTrue(tv.screen(), tv.screen().contains("UP NEXT"));
        press(tv, "MENU");
        assertTrue(tv.screen(), tv.screen().contains("Playback options") && tv.screen().contains("Episodes"));
    }

    @Test
    public void anEpisodesPageThatFailedLoadsWhenScrolledToAgain() throws Exception {
        Tv tv = member();
        // A one-element array lets the lambda count down: fails[0]-- > 0 first compares 1, so only
        // the first page-2 request throws, and later ones reach the API.
        int[] fails = {1};
        EpisodeDrawer drawer = new EpisodeDrawer(tv.activity, path -> {
            if (path.endsWith("page=2") && fails[0]-- > 0) throw new java.io.IOException("offline");
            return tv.activity.api.call(path, null);
        }, tv.activity.profileId, "series:1", "", item -> {}, (image, item) -> {}, () -> {});
        drawer.show();
        tv.settle(1500);
        // The first scroll to the bottom asks for page 2 and fails. Scrolling back up and down
        // again must retry it, giving 6 rows in all.
        for (int i = 0; i < 2; i++) {
            drawer.scroll.scrollTo(0, drawer.rows.getHeight());
            tv.settle(1500);
            drawer.scroll.scrollTo(0, 0);
        }
        assertEquals(6, drawer.rows.getChildCount());
    }

    @Test
    public void nobodyAnsweringAreYouStillWatchingEndsPlaybackAndHandsTheGrantBack() throws Exception {
        Tv tv = SignInTest.owner();
        Set<String> before = openTickets();
        SignInTest.press(tv, "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        if (tv.screen().contains("Full details")) tv.press("ENTER");
        // Three episodes have followed each other with no key pressed.
        for (int i = 0; i < StillWatching.EPISODES; i++) tv.activity.still.shouldAskBeforeAutoplay();
        // The test waits at most 30 half-second settles, 15 s, for the prompt to show.
        for (int i = 0; i < 30 && !tv.screen().contains("Are you still watching?"); i++) tv.settle(500);
        assertEquals("episode", tv.activity.playingItem.optString("kind"));
        assertTrue(tv.screen(), tv.screen().contains("Are you still watching?"));
        // Idling for ANSWER_MS lets the answer window expire with no key pressed, which must stop
        // the player and release its grant.
        ShadowLooper.idleMainLooper(StillWatching.ANSWER_MS, TimeUnit.MILLISECONDS);
        tv.settle(1500);
        assertNull(tv.activity.player);
        Set<String> opened = openTickets();
        opened.removeAll(before);
        assertTrue(opened.toString(), opened.isEmpty());
    }
}
