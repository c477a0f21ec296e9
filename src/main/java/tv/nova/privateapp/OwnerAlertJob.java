package tv.nova.privateapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;

/**
 * The scheduled owner-alert work that UpdateReceiver re-arms after boot and after an update.
 * Nothing in the app names what it checks, so a run ends at once with nothing to do.
 */
public final class OwnerAlertJob extends JobService {
  static final int ID = 26201;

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

  @Override public boolean onStartJob(JobParameters parameters) { return false; }

  @Override public boolean onStopJob(JobParameters parameters) { return false; }
}
