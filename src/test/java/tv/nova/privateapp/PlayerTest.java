package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;

import androidx.media3.common.Player;

import java.util.Map;

import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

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
        Class<?> state = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.State");
        Object account = ((Map<?, ?>) state.getField("accounts").get(null)).get(username);
        account.getClass().getMethod("put", String.class, long.class).invoke(account, "expiresAt", expiresAt);
    }

    @After
    public void unpaid() throws Exception { paidUntil("demo", 0); }

    @Test
    public void aLapsedMemberIsSentToRenewalInsteadOfPlaying() {
        Tv tv = member();
        press(tv, "ENTER");
        tv.settle(1500);
        assertNull(tv.activity.player);
        assertTrue(tv.screen(), tv.screen().contains("demo"));
        assertTrue(tv.activity.renewal != null);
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
        assertTrue("resumed at " + tv.activity.player.getCurrentPosition(), tv.activity.player.getCurrentPosition() >= saved * 1000);
    }

    @Test
    public void theOwnerSeesAMutedPreviewThenPlaysAnEpisodeAndUpNextFollowsItsEnd() throws Exception {
        Tv tv = Tv.launch();
        SignInTest.press(tv, "DPAD_RIGHT", "ENTER", "DPAD_DOWN");
        tv.type("nova-owner");
        SignInTest.reach(tv, "DPAD_DOWN", "Sign in as the owner");
        SignInTest.press(tv, "ENTER", "ENTER");
        if (tv.screen().contains("Skip guide")) tv.press("BACK");
        tv.settle(2500);
        assertTrue(tv.screen(), tv.screen().contains("Preview · sound off") && tv.activity.home.previewing());
        SignInTest.press(tv, "DPAD_DOWN", "ENTER");
        tv.settle(1500);
        if (tv.screen().contains("Full details")) tv.press("ENTER");
        tv.settle(6000);
        assertEquals("episode", tv.activity.playingItem.optString("kind"));
        assertTrue(tv.screen(), tv.screen().contains("UP NEXT"));
        press(tv, "MENU");
        assertTrue(tv.screen(), tv.screen().contains("Playback options") && tv.screen().contains("Episodes"));
    }
}
