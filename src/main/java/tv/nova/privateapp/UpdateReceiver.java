/*
 * An update-result broadcast goes only to AppUpdates.result. Every other action reschedules the
 * update jobs, the owner alert job and guide recordings, and after boot opens MainActivity if the
 * saved preference allows it.
 */
package tv.nova.privateapp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public final class UpdateReceiver extends BroadcastReceiver {
    @Override public void onReceive(Context context, Intent intent) {
        if ("tv.nova.UPDATE_RESULT".equals(intent.getAction())) {
            AppUpdates.result(context, intent);
            return;
        }
        // This scheduling runs for every action except the update result, not only for boot.
        AppUpdates.schedule(context);
        AppUpdates.scheduleIdle(context);
        OwnerAlertJob.schedule(context);
        GuideRecordings.rearm(context);
        /* Only re-open after boot when the user chose to open on start. */
        if (Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction())
                && context.getSharedPreferences("nova-start", Context.MODE_PRIVATE)
                .getBoolean("openOnStart", false)) {
            try {
                context.startActivity(new Intent(context, MainActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception ignored) {
                // Android can block background starts.
            }
        }
    }
}
