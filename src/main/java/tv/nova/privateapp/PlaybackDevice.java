package tv.nova.privateapp;

import android.content.Context;

import androidx.media3.exoplayer.DefaultRenderersFactory;
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector;

/** Resilient playback device construction. */
final class PlaybackDevice {
  static DefaultRenderersFactory renderers(Context context) {
    return configure(new DefaultRenderersFactory(context));
  }

  /**
   * Lets callers that build their own factory get the same decoder settings as renderers().
   */
  static DefaultRenderersFactory configure(DefaultRenderersFactory factory) {
    // Decoder fallback lets another decoder be tried when the first one fails to initialise.
    return factory
        .setEnableDecoderFallback(true)
        // Prefer platform decoders, then fall back to extension codec libraries
        // for containers or codecs the MediaCodec path rejects.
        .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);
  }

  /**
   * Selections are re-evaluated when renderer capabilities change, and audio channel count is
   * capped to what the device reports.
   */
  static DefaultTrackSelector tracks(Context context, boolean tunneling) {
    return new DefaultTrackSelector(context, new DefaultTrackSelector.Parameters.Builder(context)
        .setTunnelingEnabled(tunneling)
        .setAllowInvalidateSelectionsOnRendererCapabilitiesChange(true)
        .setConstrainAudioChannelCountToDeviceCapabilities(true)
        .build());
  }
}
