/*
 * Exercises the app's Android TV integrations under Robolectric. These are the TV input setup and
 * tuning, the preview picks channel, Watch Next rows, the system search suggestions, the home
 * refresh and owner alert jobs, and the boot receiver. Each test signs in with member() and starts
 * a component the way the system would. It then reads back TvContract provider rows, pending jobs,
 * alarms or notifications. until() polls by letting the simulated TV settle, and tickets() reads
 * the stub server's open playback tickets by reflection, so tuning and release can also be checked
 * from the server's side. After each test LiveTest.unpaid() resets the account.
 */
package tv.nova.privateapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static tv.nova.privateapp.SignInTest.member;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.SearchManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.media.tv.TvContract;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;

import tv.nova.host.Jobs;
import tv.nova.host.LiveChannels;
import tv.nova.host.Tv;

/** Area 11: the TV's own parts, each started as the TV starts it, with the rows they leave in the TV's provider. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
public class SystemTest {
    /**
     * Runs after every test, so a payment made with PlayerTest.paidUntil does not reach the next
     * test.
     */
    @After
    public void unpaid() throws Exception { new LiveTest().unpaid(); }

    /**
     * Polls at most 150 times with 200 ms settles, about 30 seconds of simulated time. It returns
     * quietly on timeout, and the assertion that follows reports the failure.
     */
    static void until(Tv tv, BooleanSupplier done) { for (int i = 0; i < 150 && !done.getAsBoolean(); i++) tv.settle(200); }

    /**
     * Copies every row the URI returns into its own ContentValues. Try-with-resources closes the
     * cursor even when reading fails.
     */
    static List<ContentValues> rows(Context context, Uri uri) {
        List<ContentValues> out = new ArrayList<>();
        try (Cursor cursor = context.getContentResolver().query(uri, null, null, null, null)) {
            while (cursor.moveToNext()) { ContentValues row = new ContentValues(); DatabaseUtils.cursorRowToContentValues(cursor, row); out.add(row); }
        }
        return out;
    }

    /**
     * A channel row keeps its list id, such as live:1, as UTF-8 bytes in the internal provider
     * data column. This method turns those bytes back into text.
     */
    static String id(ContentValues channel) { return new String(channel.getAsByteArray(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA), StandardCharsets.UTF_8); }

    /** The stand-in's open play tickets for this title. */
    static long tickets(String listId) {
        try {
            // Loads the stub's Playback class through the system class loader and opens its
            // private static tickets map.
            Field tickets = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.Playback").getDeclaredField("tickets");
            tickets.setAccessible(true);
            // Counts the tickets whose text contains "listId":"<id>". For live:1, that is each
            // ticket mentioning "listId":"live:1".
            return ((Map<?, ?>) tickets.get(null)).values().stream().filter(t -> t.toString().contains("\"listId\":\"" + listId + "\"")).count();
        } catch (Exception e) { throw new IllegalStateException(e); }
    }

    @Test
    public void theTvInputsSetupListsNovasChannelsAndATunedChannelPlays() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        Tv tv = member();
        // Builds and starts the setup activity as the TV's input settings would. Its status text
        // is the first child of the content view.
        Activity setup = Robolectric.buildActivity(NovaTvInputService.Setup.class).setup().get();
        TextView status = (TextView) ((ViewGroup) setup.findViewById(android.R.id.content)).getChildAt(0);
        // Waits until the status no longer starts with "Adding", that is, until the channel sync
        // has finished.
        until(tv, () -> !status.getText().toString().startsWith("Adding"));
        assertEquals("8 NOVA channels are now in your TV's channel list.", status.getText().toString());
        assertEquals(Activity.RESULT_OK, shadowOf(setup).getResultCode());
        List<ContentValues> channels = rows(tv.activity, TvContract.buildChannelsUriForInput(NovaTvInputService.inputId(tv.activity)));
        assertEquals(8, channels.size());
        // The first three rows are compared as a set, so their order among themselves does not
        // matter.
        assertEquals(Set.of("live:1", "live:3", "live:6"), Set.of(id(channels.get(0)), id(channels.get(1)), id(channels.get(2))));
        assertEquals("NOVA News 24", channels.stream().filter(c -> id(c).equals("live:1")).findFirst().get().getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));

        LiveChannels screen = new LiveChannels(NovaTvInputService.class);
        // Tunes the first channel by its provider row id, as the TV's live channels screen would.
        screen.tune(TvContract.buildChannelUri(channels.get(0).getAsLong(TvContract.Channels._ID)));
        until(tv, () -> screen.reports.contains("onVideoAvailable"));
        // The first report must be video unavailable for tuning, before any picture is available.
        assertEquals("onVideoUnavailable " + android.media.tv.TvInputManager.VIDEO_UNAVAILABLE_REASON_TUNING, screen.reports.get(0));
        assertTrue(screen.reports.toString(), screen.reports.contains("onVideoAvailable"));
        // While the channel plays, the server holds exactly one ticket for it.
        assertEquals(1, tickets(id(channels.get(0))));
        screen.release();
        // Releasing the session must close the ticket. The count is polled because the close
        // happens asynchronously.
        until(tv, () -> tickets(id(channels.get(0))) == 0);
        assertEquals(0, tickets(id(channels.get(0))));
    }

    @Test
    public void novaPicksPutsHomesPicksOnThePreviewChannel() throws Exception {
        Tv tv = member();
        // MainActivity publishes the profile's picks as the profile is chosen.
        PicksChannel picks = new PicksChannel(tv.activity);
        JSONObject home = tv.activity.api.call("/api/discover?view=home&profile=sam", null);
        // due("sam") turns false once the picks for Sam have been published. The extra 300 ms lets
        // the provider writes land.
        until(tv, () -> !picks.due("sam"));
        tv.settle(300);
        // Only the preview-type channel is the picks channel. Input channels are also in the same
        // table.
        ContentValues channel = rows(tv.activity, TvContract.Channels.CONTENT_URI).stream()
                .filter(c -> TvContract.Channels.TYPE_PREVIEW.equals(c.getAsString(TvContract.Channels.COLUMN_TYPE))).findFirst().get();
        assertEquals("NOVA picks", channel.getAsString(TvContract.Channels.COLUMN_DISPLAY_NAME));
        Uri programs = TvContract.buildPreviewProgramsUriForChannel(channel.getAsLong(TvContract.Channels._ID));
        List<ContentValues> shown = rows(tv.activity, programs);
        // Twelve picks are published.
        assertEquals(12, shown.size());
        JSONObject first = home.getJSONArray("recommended").getJSONObject(0);
        assertEquals(first.getString("title"), shown.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_TITLE));
        // The first pick carries weight 12, the same as the number of rows.
        assertEquals(12, (int) shown.get(0).getAsInteger(TvContract.PreviewPrograms.COLUMN_WEIGHT));
        Intent open = Intent.parseUri(shown.get(0).getAsString(TvContract.PreviewPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
        // The program's intent carries the key "sam|<listId>", which leads back to the same home
        // item.
        assertEquals("sam|" + first.getString("listId"), PicksChannel.openKey(open));
        assertEquals(first.getString("title"), picks.item(PicksChannel.openKey(open)).getString("title"));
        Intent asked = null;
        // Drains every started activity and keeps the last request to make a channel browsable.
        // Its presence shows that the TV was asked to show the channel.
        for (Intent started; (started = shadowOf(tv.activity).getNextStartedActivity()) != null; ) if (TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE.equals(started.getAction())) asked = started;
        assertNotNull(asked);
        picks.clear();
        // clear() removes the programs, and the removal is polled because it runs in the
        // background.
        until(tv, () -> rows(tv.activity, programs).isEmpty());
        assertEquals(0, rows(tv.activity, programs).size());
    }

    @Test
    public void watchNextKeepsWhereThePlayerStoppedUntilTheTitleIsNearlyWatched() throws Exception {
        PlayerTest.paidUntil("demo", System.currentTimeMillis() + 86_400_000L);
        try {
            Tv tv = member();
            JSONObject movie = tv.activity.home.selected();
            // Watch Next entries are keyed as "<profile>|<listId>".
            String key = "sam|" + movie.getString("listId");
            tv.press("ENTER");
            tv.settle(3000);
            // Seeks to 7 s before BACK stops the player, so the stored resume point is at least
            // 7000 ms.
            tv.activity.player.seekTo(7000);
            tv.press("BACK");
            until(tv, () -> tv.activity.watchNext.item(key) != null);
            List<ContentValues> next = rows(tv.activity, TvContract.WatchNextPrograms.CONTENT_URI);
            assertEquals(1, next.size());
            assertEquals(movie.getString("title"), next.get(0).getAsString(TvContract.WatchNextPrograms.COLUMN_TITLE));
            assertTrue(next.get(0).getAsInteger(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS) >= 7000);
            // The poster must point at the app's own API.
            assertTrue(String.valueOf(next.get(0).getAsString(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI)).startsWith("https://nova-tv.example/api/"));
            Intent resume = Intent.parseUri(next.get(0).getAsString(TvContract.WatchNextPrograms.COLUMN_INTENT_URI), Intent.URI_INTENT_SCHEME);
            assertEquals(key, WatchNextRows.resumeKey(resume));
            // Reports 11,800 of 12,000 ms, or about 98% watched. That counts as nearly finished,
            // so the row must be dropped.
            tv.activity.watchNext.update("sam", movie, 11_800, 12_000);
            until(tv, () -> tv.activity.watchNext.item(key) == null);
            assertEquals(0, rows(tv.activity, TvContract.WatchNextPrograms.CONTENT_URI).size());
        } finally { new LiveTest().unpaid(); }
    }

    @Test
    public void systemSearchGetsNovasTitlesAsSuggestions() throws Exception {
        Tv tv = member();
        Uri uri = Uri.parse("content://" + tv.activity.getString(R.string.search_authority) + "/" + SearchManager.SUGGEST_URI_PATH_QUERY);
        // A one-letter query is too short to search and returns an empty cursor.
        try (Cursor tooShort = tv.activity.getContentResolver().query(uri, null, " ?", new String[] {"e"}, null)) {
            assertEquals(0, tooShort.getCount());
        }
        try (Cursor found = tv.activity.getContentResolver().query(uri, null, " ?", new String[] {"braai"}, null)) {
            assertTrue(found.moveToFirst());
            assertEquals("The Braai Masters", found.getString(found.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_1)));
            assertEquals("Series on NOVA", found.getString(found.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_TEXT_2)));
            Uri open = Uri.parse(found.getString(found.getColumnIndexOrThrow(SearchManager.SUGGEST_COLUMN_INTENT_DATA)));
            String key = PicksChannel.openKey(new Intent(Intent.ACTION_VIEW, open));
            // The suggestion's data URI opens the title for the Sam profile.
            assertEquals("sam", PicksChannel.profileOf(key));
            assertEquals("The Braai Masters", SearchSuggestions.item(tv.activity, key).getString("title"));
        }
    }

    @Test
    public void theHomeRefreshJobResyncsTheTvsChannels() throws Exception {
        Tv tv = member();
        Uri ours = TvContract.buildChannelsUriForInput(NovaTvInputService.inputId(tv.activity));
        // Plants a channel row for this input whose list id is not in the server's listing, so the
        // refresh must remove it.
        ContentValues gone = new ContentValues();
        gone.put(TvContract.Channels.COLUMN_INPUT_ID, NovaTvInputService.inputId(tv.activity));
        gone.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "A channel no longer listed");
        gone.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_DATA, "live:gone".getBytes(StandardCharsets.UTF_8));
        tv.activity.getContentResolver().insert(TvContract.Channels.CONTENT_URI, gone);
        JobService job = Jobs.run(tv.activity, HomeRefreshJob.ID);
        // The job counts as done when it reports finished, and it must not ask to be rescheduled.
        until(tv, () -> shadowOf(job).getIsJobFinished());
        assertFalse(shadowOf(job).getIsRescheduleNeeded());
        List<ContentValues> channels = rows(tv.activity, ours);
        assertEquals(8, channels.size());
        // The refresh rebuilds the eight listed channels, and the planted live:gone row is gone.
        assertTrue(channels.stream().noneMatch(c -> id(c).equals("live:gone")));
    }

    @Test
    public void aRefreshThatCannotReadTheChannelsKeepsTheTvsChannels() throws Exception {
        Tv tv = member();
        // Syncs once so that the TV holds its eight channels before the failing refresh.
        NovaTvInputService.sync(tv.activity);
        // Empties the stub server's sessions, so the TV's session no longer works when the refresh
        // reads the channels.
        Field sessions = ClassLoader.getSystemClassLoader().loadClass("tv.nova.stub.State").getDeclaredField("sessions");
        ((Map<?, ?>) sessions.get(null)).clear();
        // Moves the system clock 16 minutes on before the refresh runs.
        org.robolectric.shadows.ShadowSystemClock.advanceBy(java.time.Duration.ofMinutes(16));
        NovaTvInputService.refreshIfSetUp(tv.activity);
        // A refresh that cannot read the list must leave the existing eight rows in place.
        assertEquals(8, rows(tv.activity, TvContract.buildChannelsUriForInput(NovaTvInputService.inputId(tv.activity))).size());
    }

    @Test
    public void bootReArmsTheJobsAndRecordingsAndOpensNovaWhenAsked() throws Exception {
        Tv tv = member();
        JSONObject channel = tv.activity.api.call("/api/discover?view=channel-id&profile=sam&id=live:1", null).getJSONObject("item");
        long now = System.currentTimeMillis();
        // Schedules a recording that starts one hour from now and lasts 30 minutes.
        assertTrue(GuideRecordings.add(tv.activity, "sam", channel, "Late news", now + 3_600_000, now + 5_400_000));
        // Adds a second entry whose start and end (1 and 2 ms) are long past, and saves both
        // entries back to preferences.
        JSONArray kept = GuideRecordings.scheduled(tv.activity).put(new JSONObject().put("key", "live:1@1").put("channel", channel)
                .put("title", "Old news").put("start", 1).put("end", 2));
        tv.activity.getSharedPreferences("nova-guide-recordings", Context.MODE_PRIVATE).edit().putString("scheduled", kept.toString()).commit();
        tv.activity.getSharedPreferences("nova-start", Context.MODE_PRIVATE).edit().putBoolean("openOnStart", true).commit();
        // The TV restarts: its alarms and the jobs not persisted are gone.
        AlarmManager alarms = tv.activity.getSystemService(AlarmManager.class);
        // Cancels every alarm, and then every job that is not persisted, to mimic what a restart
        // loses.
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) alarms.cancel(alarm.operation);
        JobScheduler jobs = tv.activity.getSystemService(JobScheduler.class);
        for (JobInfo job : jobs.getAllPendingJobs()) if (!job.isPersisted()) jobs.cancel(job.getId());
        // Drains the activities started so far, so the next one read can only come from the boot
        // broadcast.
        while (shadowOf(tv.activity).getNextStartedActivity() != null) { }
        tv.activity.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED).setPackage(tv.activity.getPackageName()));
        tv.settle(500);
        assertNotNull(jobs.getPendingJob(AppUpdates.PERIODIC));
        assertNotNull(jobs.getPendingJob(AppUpdates.IDLE));
        // Boot keeps only the upcoming recording and drops the past one. Its single alarm is armed
        // again.
        assertEquals(1, GuideRecordings.scheduled(tv.activity).length());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        Intent opened = shadowOf(tv.activity).getNextStartedActivity();
        // openOnStart makes boot open MainActivity.
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
    }

    @Test
    public void theOwnerAlertJobNotifiesTheOwnerOfPlaybackErrorsAndNobodyElse() throws Exception {
        Tv tv = member();
        shadowOf(tv.activity.getApplication()).grantPermissions(android.Manifest.permission.POST_NOTIFICATIONS);
        android.app.NotificationManager notices = tv.activity.getSystemService(android.app.NotificationManager.class);
        OwnerAlertJob.schedule(tv.activity);
        JobService member = Jobs.run(tv.activity, OwnerAlertJob.ID);
        until(tv, () -> shadowOf(member).getIsJobFinished());
        // Signed in as a member, the job posts no alert.
        assertEquals(null, shadowOf(notices).getNotification(OwnerAlertJob.ID));
        // The TV is signed in as the owner, and one of the owner's sessions stopped answering.
        NovaApi owner = new NovaApi(tv.activity.getApplicationContext());
        owner.request("/api/owner-password", NovaApi.json("password", "nova-owner"));
        owner.request("/api/channel-session", NovaApi.json("id", "live:8", "profileId", "alex", "directPlayback", true));
        // Moves the stub's clock 61 s on, so that session counts as having stopped answering.
        Phone.advanceClock(61_000);
        JobService run = Jobs.run(tv.activity, OwnerAlertJob.ID);
        until(tv, () -> shadowOf(run).getIsJobFinished());
        android.app.Notification alert = shadowOf(notices).getNotification(OwnerAlertJob.ID);
        // The text must read "N of the latest M sessions had errors", with N at least 1.
        assertTrue(alert.extras.getString("android.text"), alert.extras.getString("android.text").matches("[1-9]\\d* of the latest \\d+ sessions had errors"));
        // Tapping the alert opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(alert.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
