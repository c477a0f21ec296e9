/*
 * Foreground service that carries out scheduled guide recordings. Each start intent names a
 * recording key. onStartCommand looks the key up in the schedule, enters the foreground and starts
 * one worker thread for each key not already running. A worker waits until shortly before the
 * start time, then resolves the channel and opens a channel session. It records with LiveRecorder
 * until the end plus a margin, or until the entry leaves the schedule. It then saves, closes the
 * session, removes the entry, schedules further series episodes and posts a notice. The running
 * set decides when the service stops itself.
 */
package tv.nova.privateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public final class GuideRecordService extends Service {
    private static final String CHANNEL = "nova-recording";
    private static final int NOTICE = 7401;
    /**
     * Holds the keys that have a live worker. It is only touched under its own lock, because start
     * commands and worker threads both change it.
     */
    private final Set<String> running = new HashSet<>();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent input, int flags, int startId) {
        String key = input == null ? null : input.getStringExtra("key");
        JSONObject recording = key == null ? null : GuideRecordings.find(GuideRecordings.scheduled(this), key);
        // The service enters the foreground on every start command, including ones that end up
        // being ignored.
        foreground(recording == null ? "Preparing a recording" : "Recording " + recording.optString("title"));
        synchronized (running) {
            if (recording == null || running.contains(key)) {
                // stopSelf with the start id stops the service only when no later start command
                // has arrived, and only when no recording is in progress.
                if (running.isEmpty()) stopSelf(startId);
                return START_NOT_STICKY;
            }
            running.add(key);
        }
        new Thread(() -> record(recording), "NOVA-guide-recording").start();
        return START_NOT_STICKY;
    }

    private void foreground(String text) {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // Creating a channel that already exists does not add a duplicate, so repeating this on
        // each start is harmless.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, "NOVA recordings",
            NotificationManager.IMPORTANCE_LOW));
        Notification notice = new Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.nova_icon)
            .setContentTitle("NOVA")
            .setContentText(text)
            .setOngoing(true)
            .build();
        // The startForeground overload that takes a service type needs API 29. Older releases use
        // the untyped call.
        if (Build.VERSION.SDK_INT >= 29)
            startForeground(NOTICE, notice, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        else startForeground(NOTICE, notice);
    }

    private void record(JSONObject recording) {
        String key = recording.optString("key");
        String title = recording.optString("title", "Recording");
        JSONObject channel = recording.optJSONObject("channel");
        NovaApi api = new NovaApi(this);
        JSONObject session = null;
        LiveRecorder recorder = null;
        boolean saved = false;
        try {
            long start = recording.optLong("start");
            // The end is pushed back by LATE_MS, while the wait below ends EARLY_MS before the
            // start.
            long end = recording.optLong("end") + GuideRecordings.LATE_MS;
            // The wait, like the recording, ends when the recording is removed from the schedule.
            while (System.currentTimeMillis() < start - GuideRecordings.EARLY_MS && GuideRecordings.find(GuideRecordings.scheduled(this), key) != null) Thread.sleep(5_000L);
            // A window that has already passed, or a recording removed while waiting, records
            // nothing. The finally block still clears the schedule entry.
            if (System.currentTimeMillis() >= end || GuideRecordings.find(GuideRecordings.scheduled(this), key) == null) return;
            if (channel == null) return;
            // If resolving the channel throws, the catch swallows it, and the finally block
            // reports a failed recording.
            channel = FreshChannel.resolve(api, recording.optString("profile"), channel);
            session = api.call("/api/channel-session", NovaApi.json(
                "id", channel.optString("id"), "nativeContainer", true, "directPlayback", true,
                "profileId", recording.optString("profile"), "additional", true));
            // Direct delivery needs both the "direct" mode and a non-empty directUrl. Otherwise
            // the relative url is joined to the server base, and the api cookie and referer are
            // sent with it.
            boolean direct = session.optString("delivery").equals("direct") && !session.optString("directUrl").isEmpty();
            recorder = new LiveRecorder(new File(getCacheDir(), "guide-recordings/" + System.nanoTime()),
                direct ? session.optString("directUrl") : "https://nova-tv.example" + session.optString("url"),
                direct ? "" : api.cookie, direct ? "" : "https://nova-tv.example", direct);
            recorder.start();
            recorder.keepAll();
            recorder.useOwnReader(true);
            long heartbeat = 0L;
            while (System.currentTimeMillis() < end && GuideRecordings.find(GuideRecordings.scheduled(this), key) != null) {
                // heartbeat starts at 0, so the first pass sends one at once; after that, one is
                // sent about every 20 s while a ticket exists.
                if (System.currentTimeMillis() - heartbeat > 20_000L && !session.optString("sessionTicket").isEmpty()) {
                    api.call("/api/provider-playback", NovaApi.json("ticket",
                        session.optString("sessionTicket"), "action", "heartbeat"));
                    heartbeat = System.currentTimeMillis();
                }
                Thread.sleep(5_000L);
            }
            // Only a recording with some captured time is saved, named as the guide title, a dot,
            // then the channel title.
            if (recorder.recordedMs() > 0) {
                recorder.save(new File(getFilesDir(), "recordings"), title + " · " + channel.optString("title"));
                saved = true;
            }
        } catch (Exception ignored) {
            // A failed recording is reported through the notification below
        } finally {
            // A saved recorder is not stopped here; only an unsaved one is.
            if (!saved && recorder != null) recorder.stop();
            if (session != null && !session.optString("sessionTicket").isEmpty()) try {
                // The session is closed by sending the ticket with no action. Any failure is
                // ignored so cleanup can go on.
                api.call("/api/provider-playback", NovaApi.json("ticket", session.optString("sessionTicket")));
            } catch (Exception ignored) {
            }
            // The entry is removed whether or not the recording worked, so a failed recording is
            // not retried.
            GuideRecordings.remove(this, key);
            // For a series, the channel's guide is fetched so later episodes can be scheduled.
            // This uses the resolved channel if resolving succeeded, otherwise the stored one.
            if (channel != null && GuideRecordings.isSeries(this, channel, title)) try {
                JSONObject guide = api.call("/api/private-iptv?view=guide&kind=live&streamId="
                    + channel.optString("streamId") + "&epgId=" + NovaApi.encode(channel.optString("epgId")), null);
                GuideRecordings.scheduleSeriesFrom(this, channel, guide.optJSONArray("programmes"));
            } catch (Exception ignored) {
            }
            notifyDone(saved ? "Saved to My recordings: " + title : "Could not record " + title);
            synchronized (running) {
                running.remove(key);
                // Only the last worker to finish takes the service out of the foreground and stops
                // it.
                if (running.isEmpty()) {
                    stopForeground(STOP_FOREGROUND_REMOVE);
                    stopSelf();
                }
            }
        }
    }

    private void notifyDone(String text) {
        // On API 33 and later, no completion notice is posted unless notification permission has
        // been granted.
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission("android.permission.POST_NOTIFICATIONS")
            != PackageManager.PERMISSION_GRANTED) return;
        try {
            // A separate id keeps this notice from replacing the ongoing notice, and from being
            // removed along with it.
            getSystemService(NotificationManager.class).notify(NOTICE + 1, new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.nova_icon)
                .setContentTitle("NOVA")
                .setContentText(text)
                .setAutoCancel(true)
                .build());
        } catch (Exception ignored) {
        }
    }
}
