/*
 * Stand-in for WebRTC's Android API (package livekit.org.webrtc, whose library ships only Android
 * natives): the members DevicePartyPeers uses, handed on to webrtc-java (dev.onvoid.webrtc), which
 * carries the Linux natives. There is no audio device, so the factory gets webrtc-java's headless
 * audio module (its default module would abort the JVM).
 */
package livekit.org.webrtc;

import android.content.Context;

import dev.onvoid.webrtc.RTCConfiguration;
import dev.onvoid.webrtc.RTCIceServer;
import dev.onvoid.webrtc.RTCIceTransportPolicy;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

public class PeerConnectionFactory {
    final dev.onvoid.webrtc.PeerConnectionFactory engine;

    PeerConnectionFactory(dev.onvoid.webrtc.PeerConnectionFactory engine) { this.engine = engine; }

    /** webrtc-java loads its natives itself, when its first class is used. */
    public static void initialize(InitializationOptions options) {}

    public static Builder builder() { return new Builder(); }

    /** Null when the engine can't make a connection, as on Android. */
    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration config, PeerConnection.Observer observer) {
        RTCConfiguration rtc = new RTCConfiguration();
        for (PeerConnection.IceServer server : config.iceServers) {
            RTCIceServer ice = new RTCIceServer();
            ice.urls.addAll(server.urls);
            rtc.iceServers.add(ice);
        }
        rtc.iceTransportPolicy = RTCIceTransportPolicy.valueOf(config.iceTransportsType.name());
        try { return new PeerConnection(engine.createPeerConnection(rtc, PeerConnection.observer(observer))); }
        catch (RuntimeException failure) { return null; }
    }

    public static final class InitializationOptions {
        public static Builder builder(Context context) { return new Builder(); }

        public static final class Builder {
            public InitializationOptions createInitializationOptions() { return new InitializationOptions(); }
        }
    }

    public static final class Builder {
        public PeerConnectionFactory createPeerConnectionFactory() {
            return new PeerConnectionFactory(new dev.onvoid.webrtc.PeerConnectionFactory(new HeadlessAudioDeviceModule()));
        }
    }
}
