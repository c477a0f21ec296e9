package tv.nova.privateapp;

import android.content.Context;

import com.google.android.gms.cast.CastMediaControlIntent;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.OptionsProvider;
import com.google.android.gms.cast.framework.SessionProvider;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;

import java.util.List;

/**
 * Named by the manifest's OPTIONS_PROVIDER_CLASS_NAME meta-data; CastContext creates it by
 * reflection. DirectHandoff sends plain HTTPS HLS or MP4 addresses, which the default media
 * receiver plays, and the cast notification (where casting is stopped) opens NOVA.
 */
public final class CastOptionsProvider implements OptionsProvider {
  @Override public CastOptions getCastOptions(Context context) {
    NotificationOptions notification = new NotificationOptions.Builder()
        .setTargetActivityClassName(MainActivity.class.getName()).build();
    return new CastOptions.Builder()
        .setReceiverApplicationId(CastMediaControlIntent.DEFAULT_MEDIA_RECEIVER_APPLICATION_ID)
        .setCastMediaOptions(new CastMediaOptions.Builder().setNotificationOptions(notification).build())
        .build();
  }

  @Override public List<SessionProvider> getAdditionalSessionProviders(Context context) { return null; }
}
