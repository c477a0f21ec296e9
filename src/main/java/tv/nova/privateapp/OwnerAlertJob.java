package tv.nova.privateapp;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import org.json.JSONObject;

/**
 * The scheduled owner-alert work that UpdateReceiver re-arms after boot and after an update. On a
 * TV signed in as the service's owner, a run reads the playback health (the owner's Health tab)
 * and, when it reports errors, posts one notification that opens NOVA; otherwise it posts nothing.
 */
public final class OwnerAlertJob extends JobService {
  static final int ID = 26201;
  static final String CHANNEL = "nova-owner-alerts";

  /** Leaves a pending job alone; never throws, so the receiver's other re-arming still runs. */
  static void schedule(Context context) {
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      if (scheduler.getPendingJob(ID) != null) return;
      scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, OwnerAlertJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(6 * 60 * 60 * 1000L)
          .setPersisted(true)
          .build());
    } catch (Exception ignored) {}
  }

  @Override public boolean onStartJob(JobParameters parameters) {
    new Thread(() -> {
      try {
        NovaApi api = new NovaApi(getApplicationContext());
        if (!api.cookie.isEmpty() && api.call("/api/state", null).optJSONObject("account").optBoolean("owner")) {
          JSONObject summary = api.call("/api/playback-health", null).optJSONObject("summary");
          if (summary != null && summary.optInt("errors") > 0) notifyOwner(summary);
        }
      } catch (Exception ignored) {}
      jobFinished(parameters, false);
    }, "NOVA-owner-alert").start();
    return true;
  }

  /** One notification for the run: the errors of the latest sessions; it opens NOVA. */
  void notifyOwner(JSONObject summary) {
    NotificationManager manager = getSystemService(NotificationManager.class);
    manager.createNotificationChannel(new NotificationChannel(CHANNEL, "NOVA owner alerts", NotificationManager.IMPORTANCE_DEFAULT));
    Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    manager.notify(ID, new Notification.Builder(this, CHANNEL).setSmallIcon(R.drawable.nova_icon)
        .setContentTitle("Playback health")
        .setContentText(summary.optInt("errors") + " of the latest " + summary.optInt("sessions") + " sessions had errors")
        .setContentIntent(PendingIntent.getActivity(this, ID, open, PendingIntent.FLAG_IMMUTABLE))
        .setAutoCancel(true).build());
  }

  @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
