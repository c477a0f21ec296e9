/*
 * Runs the update check when the system starts this job, and finishes the job on the main thread
 * from the check's callback; a stop asks the system to reschedule.
 */
package tv.nova.privateapp;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.os.Looper;

/** Lightweight background check requested by the Android system. */
public final class UpdateJob extends JobService {
    @Override public boolean onStartJob(JobParameters job) {
        AppUpdates.check(this, false,
                () -> new Handler(Looper.getMainLooper()).post(() -> jobFinished(job, false)));
        return true;
    }
    @Override public boolean onStopJob(JobParameters job) { return true; }
}
