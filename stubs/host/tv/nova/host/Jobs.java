/*
 * Stand-in for the TV's job scheduler when a scheduled job's time comes (Robolectric's
 * JobScheduler only keeps the jobs): it starts the job's service as the system does and hands it
 * the job's parameters. Whether and how the job finished is on the service's shadow.
 */
package tv.nova.host;

import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Context;

import org.robolectric.Robolectric;

public final class Jobs {
    private Jobs() {}

    /** Runs the pending job with this id; throws when nothing is scheduled under it. */
    public static JobService run(Context context, int id) throws Exception {
        JobInfo job = context.getSystemService(JobScheduler.class).getPendingJob(id);
        if (job == null) throw new IllegalStateException("No job " + id + " is scheduled");
        JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
        service.onStartJob(new JobParameters(null, null, id, job.getExtras(), job.getTransientExtras(), job.getClipData(), 0,
                false, false, false, null, null, null));
        return service;
    }
}
