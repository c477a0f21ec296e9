package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.privateapp.SignInTest.member;
import static tv.nova.privateapp.SignInTest.press;
import static tv.nova.privateapp.SignInTest.reach;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.app.AlertDialog;
import android.net.Uri;
import android.widget.ListView;

import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.HttpDataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.nova.host.Tv;

/** Area 5: live TV, the guides, recordings, Multiview and catch-up, against the stand-in's channels. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class LiveTest {
    @Before
    public void paid() throws Exception { PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L); }

    /** Ends the test's live connections on the stand-in too, as its heartbeats stop with the test. */
    @After
    public void unpaid() throws Exception {
        PlayerTest.paidUntil("demo", 0);
        Field tickets = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.Playback").getDeclaredField("tickets");
        tickets.setAccessible(true);
        ((Map<?, ?>) tickets.get(null)).clear();
    }

    static Tv watching(String channel) throws Exception {
        Tv tv = member();
        tune(tv, channel);
        return tv;
    }

    static void tune(Tv tv, String channel) throws Exception {
        // Asks the discover API for the one channel by id under profile sam and plays the first
        // item returned; the five-second settle gives the stream time to become ready.
        tv.activity.play(tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=" + channel, null).getJSONArray("items").getJSONObject(0));
        tv.settle(5000);
    }

    static int recordings(Context context) {
        String[] saved = new File(context.getFilesDir(), "recordings").list();
        // list() gives null when the recordings folder does not exist yet, which counts as no
        // recordings.
        return saved == null ? 0 : saved.length;
    }

    @Test
    public void aChannelPlaysLiveAndChannelUpTunesTheNextWithItsBanner() throws Exception {
        Tv tv = watching("live:1");
        assertEquals(Player.STATE_READY, tv.activity.player.getPlaybackState());
        assertTrue(tv.activity.player.isPlaying());
        tv.press("CHANNEL_UP");
        tv.settle(3000);
        assertNotEquals("live:1", tv.activity.playingItem.optString("listId"));
        assertEquals(Player.STATE_READY, tv.activity.player.getPlaybackState());
        tv.press("GUIDE");
        assertTrue(tv.screen(), tv.screen().contains("Favourites"));
    }

    /** Opens the playback options and picks the one with that label, a press at a time. */
    static void option(Tv tv, String label) {
        tv.press("MENU");
        ListView list = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Assumes the highlight starts on row 0 and each DPAD_DOWN moves one row. If no row
        // matches, the loop stops after the last item and ENTER picks whatever row is highlighted.
        for (int i = 0; i < list.getCount() && !label.equals(list.getItemAtPosition(i)); i++) tv.press("DPAD_DOWN");
        tv.press("ENTER");
    }

    @Test
    public void pauseAndRewindLivePlaysThisTvsOwnCopyOfTheChannel() throws Exception {
        Tv tv = watching("live:2");
        // A plain live stream cannot seek; after the option, playback switches to a local file
        // copy, which can.
        assertFalse(tv.activity.player.isCurrentMediaItemSeekable());
        option(tv, "Pause & rewind live");
        tv.settle(3000);
        assertEquals("file", tv.activity.player.getCurrentMediaItem().localConfiguration.uri.getScheme());
        assertTrue(tv.activity.player.isCurrentMediaItemSeekable());
        assertTrue(tv.screen(), tv.screen().contains("Rewind within the source’s available window."));
    }

    @Test
    public void aLiveChannelsGrantCanBeSharedWithAWatchParty() throws Exception {
        Tv tv = watching("live:2");
        // The test passes if building the party media from the live grant does not throw; closing
        // it at once releases what it opened.
        new DevicePartyMedia(tv.activity, tv.activity.grant, true, DirectSource::new, "127.0.0.1").close();
    }

    @Test
    public void theMiniGuideMarksThePlayingChannelAndOpensTheFullGuide() throws Exception {
        Tv tv = watching("live:1");
        tv.press("GUIDE");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("WATCHING · "));
        tv.focus("Full guide");
        tv.press("ENTER");
        tv.settle(1500);
        assertTrue(tv.screen(), tv.screen().contains("TV guide · South African time"));
    }

    @Test
    public void theGuideShowsFavouritesInMyChannelOrder() throws Exception {
        Tv tv = watching("live:1");
        // The channel order is written straight into preferences under the profile's key; the
        // assertion then compares the last place each name appears on screen.
        tv.activity.prefs().edit().putString("channel-order:sam", "[\"live:6\",\"live:3\"]").commit();
        tv.press("GUIDE");
        tv.settle(1500);
        tv.focus("Favourites only");
        tv.press("ENTER");
        tv.settle(2000);
        String screen = tv.screen();
        assertTrue(screen, screen.lastIndexOf("Cinema One") < screen.lastIndexOf("Arena Sport 1") && screen.lastIndexOf("Arena Sport 1") < screen.lastIndexOf("NOVA News 24"));
    }

    @Test
    public void channelUpPastTheLoadedPageTunesTheNextPagesChannel() throws Exception {
        // live:6 ends the loaded page, so channel up has to fetch the next page to reach live:7.
        Tv tv = watching("live:6");
        tv.press("CHANNEL_UP");
        tv.settle(3000);
        assertEquals("live:7", tv.activity.playingItem.optString("listId"));
    }

    /** The first button in the top window that passes the test, given the remote's focus. */
    static void focus(Tv tv, java.util.function.Predicate<android.widget.Button> which) {
        // Breadth-first search from the latest dialog's decor view. Only shown buttons are tested,
        // and the first match takes focus. The 300 ms settle lets the focus change apply; if
        // nothing matches, the failure message carries the screen text.
        java.util.ArrayDeque<android.view.View> views = new java.util.ArrayDeque<>(List.of(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        while (!views.isEmpty()) {
            android.view.View view = views.poll();
            if (view instanceof android.widget.Button button && button.isShown() && which.test(button)) { button.requestFocus(); tv.settle(300); return; }
            if (view instanceof android.view.ViewGroup group) for (int i = 0; i < group.getChildCount(); i++) views.add(group.getChildAt(i));
        }
        throw new AssertionError("no such button: " + tv.screen());
    }

    @Test
    public void okOnARecentChannelTunesIt() throws Exception {
        Tv tv = watching("live:1");
        tv.press("CHANNEL_UP");
        tv.settle(3000);
        // After channel up, the recent list holds live:1, and ENTER on it must tune back there.
        tv.press("LAST_CHANNEL");
        assertTrue(tv.screen(), tv.screen().contains("Recent channels"));
        tv.press("ENTER");
        tv.settle(3000);
        assertEquals("live:1", tv.activity.playingItem.optString("listId"));
    }

    @Test
    public void lockThisChannelAsksForAKidsPinThenLocksAndOffersUnlock() throws Exception {
        Tv tv = watching("live:2");
        option(tv, "Lock this channel");
        // With no kids PIN set, locking a channel first opens Kids mode to choose one.
        assertTrue(tv.screen(), tv.screen().contains("Kids mode on") && tv.screen().contains("« Choose a PIN in Kids mode first"));
        SettingsTest.field(tv, "New PIN", "1234");
        SettingsTest.field(tv, "Confirm the new PIN", "1234");
        reach(tv, "DPAD_DOWN", "Save");
        tv.press("ENTER");
        // Saving leaves playback before Home opens.
        assertNull(tv.activity.player);
        // Saving the PIN left playback, so the channel is tuned again before locking it.
        tune(tv, "live:2");
        option(tv, "Lock this channel");
        assertTrue(ChannelLocks.locked(tv.activity, "sam", tv.activity.playingItem));
        tv.press("MENU");
        android.widget.ListAdapter options = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().getAdapter();
        boolean offered = false;
        // The dialog's items are scanned through its adapter rather than pressed, so the check
        // leaves the menu open and picks nothing.
        for (int i = 0; i < options.getCount(); i++) offered |= "Unlock this channel".equals(options.getItem(i));
        assertTrue(offered);
    }

    @Test
    public void theFullGuideRecordsAProgrammeStillToCome() throws Exception {
        Tv tv = watching("live:1");
        // Counted first so the assertion only needs one more booking, whatever was booked before.
        int booked = GuideRecordings.scheduled(tv.activity).length();
        option(tv, "Guide");
        tv.settle(2500);
        // A programme cell still to come: a start time, no ON AIR mark, not dimmed as past.
        focus(tv, b -> b.getText().toString().matches("(?s)\\d\\d:\\d\\d\\n.*") && b.getAlpha() == 1f);
        // The first ENTER opens the record choices; the second takes the one highlighted, which
        // adds exactly one booking.
        tv.press("ENTER");
        assertTrue(tv.screen(), tv.screen().contains("Record every episode"));
        tv.press("ENTER");
        assertEquals(booked + 1, GuideRecordings.scheduled(tv.activity).length());
        assertTrue(tv.screen(), tv.screen().contains("« Recording scheduled »"));
    }

    @Test
    public void aGuidePageThatFailsToLoadIsAskedForAgainOnTheNextScroll() throws Exception {
        Tv tv = watching("live:1");
        tv.activity.experience().guide();
        tv.settle(2500);
        // Every API call now throws, so the page the scroll asks for fails. The transport is set
        // back to null before the next scroll, and "Ubuntu Music" showing proves that page was
        // asked for again.
        tv.activity.api.transport = (path, body) -> { throw new java.io.IOException("offline"); };
        tv.focus("Cinema One");
        tv.settle(1000);
        tv.activity.api.transport = null;
        tv.focus("NOVA News 24");
        tv.settle(2500);
        assertTrue(tv.screen(), tv.screen().contains("Ubuntu Music"));
    }

    @Test
    public void holdingOkSavesTheProgrammeToMyRecordings() throws Exception {
        Tv tv = watching("live:2");
        // The live-rewind copy has something to save once its first segment is on disk.
        DownloadsTest.until(tv, () -> tv.activity.rewind != null && tv.activity.rewind.playlist().exists(), 20_000);
        tv.hold("DPAD_CENTER");
        assertTrue(tv.screen(), tv.screen().contains("Save this programme"));
        tv.press("ENTER");
        DownloadsTest.until(tv, () -> recordings(tv.activity) > 0, 10_000);
        assertEquals(1, recordings(tv.activity));
        tv.hold("DPAD_CENTER");
        // Holding OK again and taking the second entry opens My recordings, where the saved
        // programme lists its channel.
        press(tv, "DPAD_DOWN", "ENTER");
        assertTrue(tv.screen(), tv.screen().contains("My recordings") && tv.screen().contains(" · Business Day TV · "));
    }

    @Test
    public void aScheduledRecordingStartsFromItsAlarmAndLandsInMyRecordings() throws Exception {
        Tv tv = watching("live:3");
        tv.hold("DPAD_CENTER");
        // The hold menu's key sequence books the programme, and the toast confirms it.
        press(tv, "DPAD_DOWN", "DPAD_DOWN", "ENTER", "ENTER", "ENTER");
        assertEquals("Recording scheduled", ShadowToast.getTextOfLatestToast());
        JSONObject channel = tv.activity.playingItem;
        tv.press("BACK");
        AlarmManager alarms = tv.activity.getSystemService(AlarmManager.class);
        // The next alarm's pending intent holds the intent the system would deliver. The service
        // is started with it directly, with no wait for the alarm time.
        Intent fired = shadowOf(shadowOf(alarms).getNextScheduledAlarm().operation).getSavedIntent();
        Robolectric.buildService(GuideRecordService.class, fired).create().startCommand(0, 1);
        // The recording is ended once its first segment is on disk, however long a busy machine takes.
        File segments = new File(tv.activity.getCacheDir(), "guide-recordings");
        DownloadsTest.until(tv, () -> hasPlaylist(segments), 30_000);
        // The booking key is rebuilt from the channel and the first guide entry's start. Removing
        // the booking ends the recording, which is then saved to My recordings.
        GuideRecordings.remove(tv.activity, GuideRecordings.key(channel, tv.activity.liveGuide.getJSONObject(0).getLong("start")));
        DownloadsTest.until(tv, () -> recordings(tv.activity) > 0, 20_000);
        assertEquals(1, recordings(tv.activity));
    }

    private static boolean hasPlaylist(File dir) {
        File[] started = dir.listFiles();
        // A recording counts as started once its folder holds live.m3u8.
        if (started != null) for (File recording : started) if (new File(recording, "live.m3u8").exists()) return true;
        return false;
    }

    @Test
    public void aRecordingCancelledBeforeItStartsEndsAndRecordsNothing() throws Exception {
        Tv tv = member();
        JSONObject channel = new JSONObject().put("id", "live:3").put("kind", "live");
        // Starts 10 minutes ahead (600,000 ms) and runs half an hour (1,800,000 ms), so the
        // service is still waiting when the booking is removed.
        long start = System.currentTimeMillis() + 600_000L;
        GuideRecordings.add(tv.activity, "sam", channel, "Later", start, start + 1_800_000L);
        String key = GuideRecordings.key(channel, start);
        GuideRecordService service = Robolectric.buildService(GuideRecordService.class, new Intent().putExtra("key", key)).create().startCommand(0, 1).get();
        GuideRecordings.remove(tv.activity, key);
        // Waits up to 20 × 500 ms = 10 seconds for the service to stop itself.
        for (int i = 0; i < 20 && !shadowOf(service).isStoppedBySelf(); i++) tv.settle(500);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void multiviewRunsOutOfSpareConnectionsAndCatchUpPlaysAnArchivedProgramme() throws Exception {
        Tv tv = watching("live:1");
        tv.press("MENU");
        // Presses down at most 20 times, until the screen shows "> Multiview".
        for (int i = 0; i < 20 && !tv.screen().contains("> Multiview"); i++) tv.press("DPAD_DOWN");
        tv.press("ENTER");
        tv.settle(3000);
        assertTrue(tv.screen(), tv.screen().contains("no spare connection"));
        press(tv, "BACK", "BACK");
        tv.settle(1000);
        // Four rows down from the top of the menu, then the catch-up entry is reached. The three
        // ENTERs pick a channel, a programme and play.
        press(tv, "MENU", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "DPAD_DOWN", "ENTER");
        SignInTest.reach(tv, "DPAD_DOWN", "Catch-up TV");
        press(tv, "ENTER", "ENTER", "ENTER");
        tv.settle(4000);
        assertTrue(tv.activity.playingItem.toString(), tv.activity.playingItem.optString("listId").startsWith("catchup:"));
    }

    @Test
    public void aStalledChannelReconnectsTwiceInThreeMinutesButNotAfterTheSourceRefuses() {
        LiveRecoveryPolicy policy = new LiveRecoveryPolicy();
        // The return value is the attempt number for that channel, and 0 means refused: two
        // reservations at 1 s and 2 s succeed, a third at 100 s is refused. At 181 s, 180 s after
        // the first, live:1 starts again at 1, and live:2 is counted on its own.
        assertEquals(1, policy.reserve("live:1", 1_000));
        assertEquals(2, policy.reserve("live:1", 2_000));
        assertEquals(0, policy.reserve("live:1", 100_000));
        assertEquals(1, policy.reserve("live:1", 181_000));
        assertEquals(1, policy.reserve("live:2", 181_500));
        PlaybackException refused = new PlaybackException("refused", new HttpDataSource.InvalidResponseCodeException(403, "Forbidden", null,
                Map.of(), new DataSpec(Uri.parse("https://nova-tv.example/api/stream/live:1/live.ts")), new byte[0]),
                PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS);
        // The status comes from the InvalidResponseCodeException cause. A 403 refusal is not
        // retried, while a network connection failure is.
        assertEquals(403, LiveRecoveryPolicy.httpStatus(refused));
        assertFalse(LiveRecoveryPolicy.retryable(refused));
        assertTrue(LiveRecoveryPolicy.retryable(new PlaybackException("lost", null, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_FAILED)));
    }
}
