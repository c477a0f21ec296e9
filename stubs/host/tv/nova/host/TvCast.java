/*
 * Stand-in for the TV's Cast services (the Cast part of Google Play services) and one Chromecast on
 * the home network, "Living room". Play services answer that they are there; CastContext reads the
 * app's options from the OptionsProvider its manifest names and selects devices of the receiver
 * application they name; the Chromecast is a route of that Cast category in MediaRouter. Selecting
 * the route starts a CastSession, unselecting it (Stop casting on the route's controller, which the
 * remote's `cast` opens, or ending the session) ends it. The receiver accepts a load only when it
 * can open the media's address, which it fetches as a receiver does. Of these classes only what
 * NOVA calls is stood in for, and their constructors reach no Play services. The shadows are
 * registered in robolectric.properties.
 */
package tv.nova.host;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.view.ContextThemeWrapper;
import android.view.View;

import androidx.mediarouter.app.MediaRouteControllerDialog;
import androidx.mediarouter.media.MediaRouteDescriptor;
import androidx.mediarouter.media.MediaRouteProvider;
import androidx.mediarouter.media.MediaRouteProviderDescriptor;
import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.MediaError;
import com.google.android.gms.cast.MediaLoadRequestData;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailabilityLight;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

public final class TvCast {
    private TvCast() {}

    /** The TV's control for the Cast route in use; the remote starts on its Stop casting (its area around takes OK as a tap outside). */
    public static void controls(Activity activity) {
        MediaRouteControllerDialog control = new MediaRouteControllerDialog(new ContextThemeWrapper(activity, androidx.appcompat.R.style.Theme_AppCompat_NoActionBar));
        control.show();
        View stop = control.findViewById(android.R.id.button1);
        stop.post(stop::requestFocus);
    }

    /** One of these classes, made by its only constructor (whose shadow here does nothing). */
    @SuppressWarnings("unchecked")
    static <T> T make(Class<T> type) {
        try {
            Constructor<T> c = (Constructor<T>) type.getDeclaredConstructors()[0];
            c.setAccessible(true);
            return c.newInstance(new Object[c.getParameterCount()]);
        } catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
    }

    /** GoogleApiAvailability asks its parent (itself can't be shadowed: its methods name androidx.activity, absent here). */
    @Implements(GoogleApiAvailabilityLight.class)
    public static class Services {
        @Implementation protected int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }
    }

    @Implements(CastContext.class)
    public static class Cast {
        static CastContext shared;
        MediaRouteSelector selector;
        SessionManager sessions;
        @Implementation protected void __constructor__(Context context, CastOptions options, List<?> providers,
                @ClassName("com.google.android.gms.internal.cast.zzbf") Object router, @ClassName("com.google.android.gms.cast.internal.zzn") Object client) {}

        /** Made once, from the options of the provider the manifest names; the Chromecast joins MediaRouter. */
        @Implementation protected static CastContext getSharedInstance(Context context) {
            if (shared != null) return shared;
            try {
                Context app = context.getApplicationContext();
                String name = app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
                        .metaData.getString(CastContext.OPTIONS_PROVIDER_CLASS_NAME_KEY);
                CastOptions options = ((OptionsProvider) Class.forName(name).getDeclaredConstructor().newInstance()).getCastOptions(app);
                CastContext cast = make(CastContext.class);
                Cast c = Shadow.extract(cast);
                String category = CastMediaControlIntent.categoryForCast(options.getReceiverApplicationId());
                c.selector = new MediaRouteSelector.Builder().addControlCategory(category).build();
                c.sessions = make(SessionManager.class);
                MediaRouter router = MediaRouter.getInstance(app);
                router.addProvider(new Chromecast(app, category));
                Sessions sessions = Shadow.extract(c.sessions);
                sessions.router = router;
                router.addCallback(c.selector, sessions.routes);
                return shared = cast;
            } catch (Exception e) { throw new IllegalStateException("Cast is unavailable: " + e, e); }
        }
        @Implementation protected SessionManager getSessionManager() { return sessions; }
        @Implementation protected MediaRouteSelector getMergedSelector() { return selector; }
    }

    /** Sessions follow the Cast route: selected, a session starts; unselected, it ends. */
    @Implements(SessionManager.class)
    public static class Sessions {
        final List<SessionManagerListener<CastSession>> listeners = new ArrayList<>();
        CastSession current;
        MediaRouter router;
        final MediaRouter.Callback routes = new MediaRouter.Callback() {
            @Override public void onRouteSelected(MediaRouter router, MediaRouter.RouteInfo route) {
                current = make(CastSession.class);
                ((Session) Shadow.extract(current)).client = make(RemoteMediaClient.class);
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarting(current);
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionStarted(current, route.getId());
            }
            @Override public void onRouteUnselected(MediaRouter router, MediaRouter.RouteInfo route) {
                CastSession ended = current;
                if (ended == null) return;
                current = null;
                ((Session) Shadow.extract(ended)).client = null;
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnding(ended);
                for (SessionManagerListener<CastSession> l : new ArrayList<>(listeners)) l.onSessionEnded(ended, 0);
            }
        };
        @Implementation protected CastSession getCurrentCastSession() { return current; }
        @SuppressWarnings("unchecked")
        @Implementation protected void addSessionManagerListener(SessionManagerListener<?> listener, Class<?> type) { listeners.add((SessionManagerListener<CastSession>) listener); }
        @Implementation protected void removeSessionManagerListener(SessionManagerListener<?> listener, Class<?> type) { listeners.remove(listener); }
        /** As the route's controller stops casting. */
        @Implementation protected void endCurrentSession(boolean stopCasting) {
            if (current != null) router.unselect(MediaRouter.UNSELECT_REASON_STOPPED);
        }
    }

    @Implements(com.google.android.gms.cast.framework.Session.class)
    public static class Session {
        RemoteMediaClient client;
        @Implementation protected void __constructor__(Context context, String category, String id) {}
        @Implementation protected boolean isConnected() { return client != null; }
    }

    @Implements(CastSession.class)
    public static class Casting extends Session {
        @Implementation protected void __constructor__(Context context, String category, String id, CastOptions options,
                @ClassName("com.google.android.gms.internal.cast.zzbf") Object router, @ClassName("com.google.android.gms.cast.framework.media.internal.zzu") Object notifications) {}
        @Implementation protected RemoteMediaClient getRemoteMediaClient() { return client; }
    }

    /** The receiver plays an address only when it opens: it fetches it as a receiver does. */
    @Implements(RemoteMediaClient.class)
    public static class Player {
        @Implementation protected void __constructor__(@ClassName("com.google.android.gms.cast.internal.zzar") Object channel) {}
        @Implementation protected PendingResult<RemoteMediaClient.MediaChannelResult> load(MediaLoadRequestData request) {
            boolean opens;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(request.getMediaInfo().getContentId()).openConnection();
                c.setUseCaches(false);
                try (InputStream in = c.getInputStream()) { opens = c.getResponseCode() / 100 == 2 && in.read(new byte[188]) > 0; }
            } catch (Exception e) { opens = false; }
            return new Answer(opens ? Status.RESULT_SUCCESS : new Status(RemoteMediaClient.STATUS_FAILED, "The receiver could not open the media."));
        }
    }

    /** A load's answer, given to its callback on the main thread. */
    static final class Answer extends PendingResult<RemoteMediaClient.MediaChannelResult> implements RemoteMediaClient.MediaChannelResult {
        final Status status;
        Answer(Status status) { this.status = status; }
        @Override public Status getStatus() { return status; }
        @Override public MediaError getMediaError() { return null; }
        @Override public JSONObject getCustomData() { return null; }
        @Override public RemoteMediaClient.MediaChannelResult await() { return this; }
        @Override public RemoteMediaClient.MediaChannelResult await(long time, TimeUnit unit) { return this; }
        @Override public void cancel() {}
        @Override public boolean isCanceled() { return false; }
        @Override public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onResult(this));
        }
        @Override public void setResultCallback(ResultCallback<? super RemoteMediaClient.MediaChannelResult> callback, long time, TimeUnit unit) { setResultCallback(callback); }
    }

    /** The Chromecast "Living room" as the TV finds it on the network: a remote-playback route of the Cast category. */
    static final class Chromecast extends MediaRouteProvider {
        Chromecast(Context context, String category) {
            super(context);
            IntentFilter cast = new IntentFilter();
            cast.addCategory(category);
            setDescriptor(new MediaRouteProviderDescriptor.Builder().addRoute(new MediaRouteDescriptor.Builder("living-room", "Living room")
                    .addControlFilter(cast).setPlaybackType(MediaRouter.RouteInfo.PLAYBACK_TYPE_REMOTE)
                    .setDeviceType(MediaRouter.RouteInfo.DEVICE_TYPE_TV).setEnabled(true).build()).build());
        }
        @Override public RouteController onCreateRouteController(String routeId) { return new RouteController() {}; }
    }
}
