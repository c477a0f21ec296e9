package tv.nova.privateapp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import androidx.media3.datasource.DataSpec;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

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

/** Area 13: a watch party across homes, the host's and a guest's screens in one JVM. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class PartyTest {
    static final String MOVIE = "provider:0b7a5c1e-9d42-4f3a-8e61-5c2d7f9a4b10:movies:1";

    @After
    public void unpaid() throws Exception { PlayerTest.paidUntil("demo", 0); }

    /**
     * The host shares its direct source; a guest joins by code with no account, the two connect
     * over WebRTC through the stand-in's signalling, and the guest's player source reads the
     * host's title over a data channel with its party token (and, as at home, over the host's
     * pinned TLS server). When the guest leaves, the host's TV refuses that token.
     */
    @Test
    public void aGuestAcrossHomesReadsTheHostsTitleOverADirectConnection() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        DeviceKeyStore.install();
        Context context = RuntimeEnvironment.getApplication();
        NovaApi host = new NovaApi(context), guest = new NovaApi(context);
        host.request("/api/private-login", NovaApi.json("username", "demo", "password", "nova-demo"));
        JSONObject room = host.request("/api/device-party", NovaApi.json("action", "create", "profileId", "sam", "listId", MOVIE));
        String code = room.getString("code");
        JSONObject grant = host.request("/api/channel-session", NovaApi.json("id", MOVIE, "profileId", "sam", "directPlayback", true));
        // This machine has no private LAN address, so the host names loopback; peers don't use it.
        DevicePartyMedia media = new DevicePartyMedia(context, grant, false, DirectSource::new, "127.0.0.1");
        media.allowOrigin();
        room = host.request("/api/device-party", NovaApi.json("action", "share", "code", code, "device", media.description(), "internet", true));
        media.update(room);

        JSONObject joined = guest.request("/api/device-party", NovaApi.json("action", "join", "code", code, "name", "Robin", "avatar", "owl"));
        guest.partyToken = joined.getString("partyToken");
        assertTrue(joined.getString("deviceSelf").matches("[a-f0-9]{64}"));
        DevicePartyPeers hosting = new DevicePartyPeers(context, room, "sam", media, body -> host.request("/api/device-party", body));
        DevicePartyPeers joining = new DevicePartyPeers(context, joined, "", null, body -> guest.request("/api/device-party", body));
        AtomicReference<JSONObject> guestRoom = new AtomicReference<>(joined);
        ScheduledExecutorService poll = Executors.newSingleThreadScheduledExecutor();
        poll.scheduleWithFixedDelay(() -> {
            try {
                JSONObject seen = host.request("/api/device-party?code=" + code, null);
                media.update(seen);
                hosting.update(seen);
                seen = guest.request("/api/device-party?code=" + code, null);
                guestRoom.set(seen);
                joining.update(seen);
            } catch (Exception ignored) {}
        }, 0, 400, TimeUnit.MILLISECONDS);
        try {
            DevicePartyPeers.Receiver reader = new DevicePartyPeers.Receiver(() -> joining, () -> guestRoom.get().optJSONObject("deviceShare"));
            byte[] file = Files.readAllBytes(Paths.get("stubs/server/media/title.mp4"));
            long length = reader.open(new DataSpec.Builder().setUri(DevicePartyPeers.address()).setPosition(1000).build());
            assertEquals(file.length - 1000, length);
            byte[] read = new byte[(int) length];
            for (int at = 0, count; at < read.length; at += count) assertTrue((count = reader.read(read, at, read.length - at)) > 0);
            assertEquals(-1, reader.read(new byte[1], 0, 1));
            reader.close();
            assertArrayEquals(Arrays.copyOfRange(file, 1000, file.length), read);

            // The same screen at home reads the host's TLS server, pinned to its keystore certificate.
            JSONObject share = guestRoom.get().getJSONObject("deviceShare");
            DevicePartyMedia.Receiver home = new DevicePartyMedia.Receiver(() -> share, true);
            assertEquals(500, home.open(new DataSpec.Builder().setUri("https://127.0.0.1:" + share.getInt("port") + "/media").setPosition(2000).setLength(500).build()));
            for (int at = 0, count; at < 500; at += count) assertTrue((count = home.read(read, at, 500 - at)) > 0);
            home.close();
            assertArrayEquals(Arrays.copyOfRange(file, 2000, 2500), Arrays.copyOf(read, 500));

            String authorization = guestRoom.get().getJSONObject("deviceShare").getString("authorization");
            assertTrue(media.allowed(authorization));
            guest.request("/api/device-party", NovaApi.json("action", "end", "code", code));
            Thread.sleep(1500);
            assertFalse(media.allowed(authorization));
        } finally {
            poll.shutdownNow();
            joining.close();
            hosting.close();
            media.close();
            // The connections end on each side's own thread; the test waits for them.
            joining.rtc.awaitTermination(10, TimeUnit.SECONDS);
            hosting.rtc.awaitTermination(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void aGuestJoinsByCodeFromTheMenuAndIsReadyInTheHostsLobby() throws Exception {
        Tv tv = SignInTest.member();
        NovaApi host = new NovaApi(RuntimeEnvironment.getApplication());
        host.request("/api/owner-password", NovaApi.json("password", "nova-owner"));
        String code = host.request("/api/device-party", NovaApi.json("action", "create", "profileId", "alex", "listId", MOVIE)).getString("code");
        tv.activity.open("movies");
        tv.settle(1500);
        SignInTest.press(tv, "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        tv.type(code);
        tv.focus("Join");
        tv.press("ENTER");
        tv.settle(2500);
        assertFalse(tv.activity.api.partyToken.isEmpty());
        assertTrue(tv.screen(), tv.screen().contains("(I’m ready)") && tv.screen().contains(code));
        tv.focus("I’m ready");
        tv.press("ENTER");
        tv.settle(2500);
        JSONObject room = host.request("/api/device-party?code=" + code, null);
        assertTrue(room.toString(), room.getJSONArray("members").toString().contains("\"ready\":true"));
        tv.focus("Leave party");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.activity.partyRoom == null && tv.activity.api.partyToken.isEmpty());
    }
}
