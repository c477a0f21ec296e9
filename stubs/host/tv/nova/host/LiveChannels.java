/*
 * Stand-in for the TV's side of a TV input (the TV input framework and the TV's channel app): it
 * opens a session on the input's service as the framework does, hands it the screen's surface,
 * tunes it to a channel row and releases it, and keeps what the session reports back, in order
 * ("onVideoUnavailable 1", "onVideoAvailable", ...).
 */
package tv.nova.host;

import android.content.ComponentName;
import android.graphics.SurfaceTexture;
import android.media.tv.ITvInputSessionCallback;
import android.media.tv.TvContract;
import android.media.tv.TvInputService;
import android.net.Uri;
import android.view.Surface;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;

public final class LiveChannels {
    public final List<String> reports = new CopyOnWriteArrayList<>();
    private final TvInputService.Session session;

    public LiveChannels(Class<? extends TvInputService> input) throws Exception {
        TvInputService service = Robolectric.buildService(input).create().get();
        session = service.onCreateSession(TvContract.buildInputId(new ComponentName(service, input)));
        Object callback = Proxy.newProxyInstance(ITvInputSessionCallback.class.getClassLoader(), new Class<?>[] {ITvInputSessionCallback.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "TV input session callback";
                    case "asBinder" -> null;
                    default -> { reports.add(method.getName() + (args == null || args.length == 0 ? "" : " " + args[0])); yield null; }
                });
        Method initialize = TvInputService.Session.class.getDeclaredMethod("initialize", ITvInputSessionCallback.class);
        initialize.setAccessible(true);
        initialize.invoke(session, callback);
        session.onSetSurface(new Surface(new SurfaceTexture(0)));
    }

    public void tune(Uri channel) { session.onTune(channel); }

    public void release() { session.onRelease(); }
}
