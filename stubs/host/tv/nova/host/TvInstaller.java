/*
 * Part of the stand-in TV: its package installer. A session keeps the package the app writes; on
 * commit the installer checks it as Android checks an update (the session's package, the installed
 * app's signer, no older version) and answers through the app's IntentSender. A session that asks
 * for the viewer's approval gets STATUS_PENDING_USER_ACTION with the system's confirmation intent
 * (approve() and cancel() stand for the viewer choosing Install or Cancel there; a cancelled one
 * answers STATUS_FAILURE_ABORTED); an approved or unattended one is
 * installed: the app's installed version becomes the package's, STATUS_SUCCESS goes back and the
 * new app gets MY_PACKAGE_REPLACED. A package that does not fit gets STATUS_FAILURE_CONFLICT.
 * The shadows are registered in robolectric.properties.
 */
package tv.nova.host;

import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.content.pm.PackageManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Consumer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPackageInstaller;
import org.robolectric.util.ReflectionHelpers;

public final class TvInstaller {
    private TvInstaller() {}

    /** The viewer chooses Install on the system's confirmation of that session. */
    public static void approve(int session) { decide(session, true); }

    /** The viewer chooses Cancel there. */
    public static void cancel(int session) { decide(session, false); }

    static void decide(int session, boolean install) {
        Consumer<Boolean> waiting = ((Installer) Shadow.extract(RuntimeEnvironment.getApplication().getPackageManager().getPackageInstaller())).waiting.remove(session);
        if (waiting != null) waiting.accept(install);
    }

    /** Sessions remember whether they asked for the viewer's approval. */
    @Implements(PackageInstaller.class)
    public static class Installer extends ShadowPackageInstaller {
        final Map<Integer, Consumer<Boolean>> waiting = new HashMap<>();

        @Override @Implementation protected int createSession(PackageInstaller.SessionParams params) throws IOException {
            int id = super.createSession(params);
            getSessionInfo(id).requireUserAction = params.requireUserAction;
            return id;
        }
    }

    @Implements(PackageInstaller.Session.class)
    public static class Session extends ShadowPackageInstaller.ShadowSession {
        final ByteArrayOutputStream written = new ByteArrayOutputStream();

        @Override @Implementation protected OutputStream openWrite(String name, long offset, long length) { return written; }

        @Override @Implementation protected void fsync(OutputStream out) {}

        @Override @Implementation protected void commit(IntentSender sender) {
            Context c = RuntimeEnvironment.getApplication();
            PackageManager pm = c.getPackageManager();
            int id = ReflectionHelpers.getField(this, "sessionId");
            Installer installer = Shadow.extract(pm.getPackageInstaller());
            PackageInstaller.SessionInfo info = pm.getPackageInstaller().getSessionInfo(id);
            String name = info.getAppPackageName();
            try {
                File apk = File.createTempFile("tv-install", ".apk");
                Files.write(apk.toPath(), written.toByteArray());
                PackageInfo next = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNING_CERTIFICATES);
                PackageInfo now = pm.getPackageInfo(name, PackageManager.GET_SIGNING_CERTIFICATES);
                apk.delete();
                if (next == null || !next.packageName.equals(name) || now.signingInfo == null || next.signingInfo == null
                        || next.getLongVersionCode() < now.getLongVersionCode()
                        || !Arrays.equals(now.signingInfo.getApkContentsSigners(), next.signingInfo.getApkContentsSigners())) {
                    answer(c, sender, id, name, PackageInstaller.STATUS_FAILURE_CONFLICT, null);
                    return;
                }
                Consumer<Boolean> install = approved -> {
                    if (!approved) { answer(c, sender, id, name, PackageInstaller.STATUS_FAILURE_ABORTED, null); return; }
                    PackageInfo installed = Shadows.shadowOf(pm).getInternalMutablePackageInfo(name);
                    installed.setLongVersionCode(next.getLongVersionCode());
                    installed.versionName = next.versionName;
                    answer(c, sender, id, name, PackageInstaller.STATUS_SUCCESS, null);
                    c.sendBroadcast(new Intent(Intent.ACTION_MY_PACKAGE_REPLACED).setPackage(name));
                };
                if (info.getRequireUserAction() != PackageInstaller.SessionParams.USER_ACTION_REQUIRED) { install.accept(true); return; }
                installer.waiting.put(id, install);
                answer(c, sender, id, name, PackageInstaller.STATUS_PENDING_USER_ACTION,
                        new Intent(PackageInstaller.ACTION_CONFIRM_INSTALL).putExtra(PackageInstaller.EXTRA_SESSION_ID, id));
            } catch (Exception e) {
                answer(c, sender, id, name, PackageInstaller.STATUS_FAILURE, null);
            }
        }

        static void answer(Context c, IntentSender sender, int id, String name, int status, Intent confirm) {
            Intent result = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, status)
                    .putExtra(PackageInstaller.EXTRA_SESSION_ID, id).putExtra(PackageInstaller.EXTRA_PACKAGE_NAME, name);
            if (confirm != null) result.putExtra(Intent.EXTRA_INTENT, confirm);
            try { sender.sendIntent(c, 0, result, null, null); } catch (IntentSender.SendIntentException e) { throw new IllegalStateException(e); }
        }
    }
}
