package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static tv.nova.privateapp.SignInTest.member;

import androidx.media3.common.Player;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.Tv;

/** Area 5: live TV, the guides, recordings and catch-up, against the stand-in's channels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LiveTest {
    @After
    public void unpaid() throws Exception { PlayerTest.paidUntil("demo", 0); }

    @Test
    public void aChannelPlaysLive() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        tv.activity.play(tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=live:1", null).getJSONArray("items").getJSONObject(0));
        tv.settle(6000);
        if (tv.activity.player.getPlayerError() != null) throw tv.activity.player.getPlayerError();
        assertEquals(Player.STATE_READY, tv.activity.player.getPlaybackState());
        assertTrue(tv.activity.player.getCurrentPosition() > 2000);
    }
}
