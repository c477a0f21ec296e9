package tv.nova.privateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import tv.nova.host.DeviceKeyStore;
import tv.nova.host.Tv;

/** Area 13: a watch party, the host's and a guest's screens in one JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PartyTest {
    static final String MOVIE = "provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:1";

    @After
    public void unpaid() throws Exception { PlayerTest.paidUntil("demo", 0); }

    /** A timeline that names no length holds the viewer at the host's position, not at the start. */
    @Test
    public void aTimelineWithoutALengthKeepsTheHostsPosition() {
        assertEquals(60_000, PartyPlayback.target(NovaApi.json("positionMs", 60_000, "paused", true), 0, 0));
    }

    /**
     * The host shares its direct source at home; a guest that joined by code reads the host's
     * title from the host's TLS server, pinned to its keystore certificate, with its authorization.
     */
    @Test
    public void aGuestAtHomeReadsTheHostsTitleOverPinnedTls() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        NovaApi host = new NovaApi(context), guest = new NovaApi(context);
        host.request("/api/private-login", NovaApi.json("username", "demo", "password", "nova-demo"));
        String code = host.request("/api/device-party", NovaApi.json("action", "create", "profileId", "sam", "listId", MOVIE)).getString("code");
        JSONObject grant = host.request("/api/channel-session", NovaApi.json("id", MOVIE, "profileId", "sam", "directPlayback", true));
        // This machine has no private LAN address, so the host names loopback, which only the fixture mode reads.
        DevicePartyMedia media = new DevicePartyMedia(context, grant, false, DirectSource::new, "127.0.0.1");
        try {
            media.allowOrigin();
            host.request("/api/device-party", NovaApi.json("action", "share", "code", code, "device", media.description(), "internet", false));
            guest.partyToken = guest.request("/api/device-party", NovaApi.json("action", "join", "code", code, "name", "Robin", "avatar", "owl")).getString("partyToken");
            media.update(host.request("/api/device-party?code=" + code, null));
            JSONObject share = guest.request("/api/device-party?code=" + code, null).getJSONObject("deviceShare");
            DevicePartyMedia.Receiver home = new DevicePartyMedia.Receiver(() -> share, true);
            byte[] file = Files.readAllBytes(Paths.get("stubs/server/media/title.mp4")), read = new byte[500];
            assertEquals(500, home.open(new DataSpec.Builder().setUri("https://127.0.0.1:" + share.getInt("port") + "/media").setPosition(2000).setLength(500).build()));
            for (int at = 0, count; at < 500; at += count) assertTrue((count = home.read(read, at, 500 - at)) > 0);
            home.close();
            assertArrayEquals(Arrays.copyOfRange(file, 2000, 2500), read);
        } finally {
            media.close();
        }
    }

    /**
     * A guest joins by code from the menu with no more than the party's paths open; its player
     * reads the host's title across homes over a WebRTC data channel, it is ready by itself in the
     * host's lobby and follows the host's start; once it leaves, the host's TV refuses its token.
     */
    @Test
    public void aGuestJoinsFromTheMenuAndWatchesTheHostsTitleAcrossHomes() throws Exception {
        DeviceKeyStore.install();
        Tv tv = SignInTest.member();
        Context context = RuntimeEnvironment.getApplication();
        NovaApi host = new NovaApi(context);
        host.request("/api/owner-password", NovaApi.json("password", "nova-owner"));
        String code = host.request("/api/device-party", NovaApi.json("action", "create", "profileId", "alex", "listId", MOVIE)).getString("code");
        JSONObject grant = host.request("/api/channel-session", NovaApi.json("id", MOVIE, "profileId", "alex", "directPlayback", true));
        // Peers across homes don't use the host's LAN address.
        DevicePartyMedia media = new DevicePartyMedia(context, grant, false, DirectSource::new, "127.0.0.1");
        media.allowOrigin();
        JSONObject room = host.request("/api/device-party", NovaApi.json("action", "share", "code", code, "device", media.description(), "internet", true));
        DevicePartyPeers hosting = new DevicePartyPeers(context, room, "alex", media, body -> host.request("/api/device-party", body));
        ScheduledExecutorService poll = Executors.newSingleThreadScheduledExecutor();
        poll.scheduleWithFixedDelay(() -> {
            try {
                JSONObject seen = host.request("/api/device-party?code=" + code, null);
                media.update(seen);
                hosting.update(seen);
            } catch (Exception ignored) {}
        }, 0, 400, TimeUnit.MILLISECONDS);
        try {
            tv.activity.open("movies");
            tv.settle(1500);
            SignInTest.press(tv, "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
            tv.type(code);
            tv.focus("Join");
            tv.press("ENTER");
            for (int i = 0; i < 60 && (tv.activity.player == null || tv.activity.player.getPlaybackState() != Player.STATE_READY); i++) tv.settle(500);
            // The length comes from the host's file, read through the data channel.
            assertEquals(12, tv.activity.player.getDuration() / 1000);
            try {
                tv.activity.api.call("/api/state", null);
                fail("a guest's token opened another path");
            } catch (NovaApi.Failure e) {
                assertEquals(403, e.status);
            }
            tv.settle(2500);
            JSONArray members = host.request("/api/device-party?code=" + code, null).getJSONArray("members");
            // The guest joined as its profile: Sam, with Sam's avatar.
            assertEquals("Sam fox true", members.getJSONObject(1).getString("name") + " " + members.getJSONObject(1).getString("avatar")
                    + " " + members.getJSONObject(1).getBoolean("ready"));
            host.request("/api/device-party", NovaApi.json("action", "start", "code", code));
            int version = host.request("/api/device-party?code=" + code, null).optInt("mediaVersion");
            host.request("/api/device-party", NovaApi.json("action", "publish", "code", code, "mediaVersion", version, "positionMs", 4000, "durationMs", 12000, "paused", false));
            tv.settle(3000);
            // The guest plays on from where the host is.
            assertTrue(tv.activity.player.getPlayWhenReady() && tv.activity.player.getCurrentPosition() >= 4000);

            String authorization = tv.activity.partyRoom.getJSONObject("deviceShare").getString("authorization");
            assertTrue(media.allowed(authorization));
            DevicePartyPeers joining = tv.activity.partyPeers;
            tv.focus("Leave party");
            tv.press("ENTER");
            DownloadsTest.until(tv, () -> tv.activity.partyRoom == null && tv.activity.api.partyToken.isEmpty() && !media.allowed(authorization), 10_000);
            assertTrue(tv.activity.partyRoom == null && tv.activity.api.partyToken.isEmpty());
            assertFalse(media.allowed(authorization));
            joining.rtc.awaitTermination(10, TimeUnit.SECONDS);
        } finally {
            poll.shutdownNow();
            hosting.close();
            media.close();
            // The connections end on their own thread; the test waits for them.
            hosting.rtc.awaitTermination(10, TimeUnit.SECONDS);
        }
    }
}
