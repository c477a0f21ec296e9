/*
 * Saves a viewer scope and profile to private preferences, schedules a persisted job that repeats
 * every three hours and needs any network, and when the job runs, fetches the first page of that
 * profile's Home charts on a background thread and then asks the TV input service to refresh.
 * `remember` must have stored both values first; if either is empty, the job does no work.
 */
package tv.nova.privateapp;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;

/** Background-refreshes the selected viewer's Home charts. */
public final class HomeRefreshJob extends JobService {
  static final int ID = 26101;

  static SharedPreferences prefs(Context context) {
    return context.getSharedPreferences("nova-home", MODE_PRIVATE);
  }

  static void remember(Context context, String scope, String profile) {
    prefs(context).edit().putString("scope", scope).putString("profile", profile).apply();
  }

  static String path(String profile) {
    return "/api/streaming-charts?view=home&profile="
        + NovaApi.encode(profile)
        + "&page=1";
  }

  static void schedule(Context context) {
    try {
      JobScheduler scheduler = context.getSystemService(JobScheduler.class);
      // A job with this ID that is already pending is left in place, so repeated calls neither
      // reset nor replace its period.
      if (scheduler.getPendingJob(ID) != null) return;
      scheduler.schedule(new JobInfo.Builder(ID, new ComponentName(context, HomeRefreshJob.class))
          .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
          .setPeriodic(3 * 60 * 60 * 1000L)
          .setPersisted(true)
          .build());
    } catch (Exception ignored) {}
  }

  @Override public boolean onStartJob(JobParameters parameters) {
    String scope = prefs(this).getString("scope", "");
    String profile = prefs(this).getString("profile", "");
    // Returning false tells the scheduler that no work is running, so `jobFinished` is not
    // expected for this run.
    if (scope.isEmpty() || profile.isEmpty()) return false;
    new Thread(() -> {
      boolean reschedule = true;
      try {
        NovaApi api = new NovaApi(getApplicationContext());
        // With no cookie, the request is skipped but still counts as a normal finish, so no retry
        // is asked for.
        if (!api.cookie.isEmpty()) {
          api.diskScope = scope;
          api.call(path(profile), null);
          NovaTvInputService.refreshIfSetUp(getApplicationContext());
        }
        // Reached only if nothing above threw; any exception leaves `reschedule` true, so
        // `jobFinished` asks the scheduler to retry.
        reschedule = false;
      } catch (Exception ignored) {
      }
      jobFinished(parameters, reschedule);
    }, "NOVA-home-refresh").start();
    // True means the work continues on the thread, which must end it by calling `jobFinished`.
    return true;
  }

  /**
   * Returning true asks the scheduler to run the job again; the running thread is not stopped
   * here.
   */
  @Override public boolean onStopJob(JobParameters parameters) { return true; }
}
