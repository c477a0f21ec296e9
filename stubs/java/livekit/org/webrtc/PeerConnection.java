/*
 * Stand-in for WebRTC's Android PeerConnection (livekit.org.webrtc): the members DevicePartyPeers
 * uses, handed on to webrtc-java's RTCPeerConnection. Its callbacks come on webrtc-java's
 * signalling thread, as Android's do. close() ends the native connection at once, so dispose() has
 * nothing left to free, and calls after close() answer as a closed connection.
 */
package livekit.org.webrtc;

import java.util.ArrayList;
import java.util.List;

import dev.onvoid.webrtc.CreateSessionDescriptionObserver;
import dev.onvoid.webrtc.PeerConnectionObserver;
import dev.onvoid.webrtc.RTCAnswerOptions;
import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelInit;
import dev.onvoid.webrtc.RTCIceCandidate;
import dev.onvoid.webrtc.RTCIceConnectionState;
import dev.onvoid.webrtc.RTCIceGatheringState;
import dev.onvoid.webrtc.RTCOfferOptions;
import dev.onvoid.webrtc.RTCPeerConnection;
import dev.onvoid.webrtc.RTCSdpType;
import dev.onvoid.webrtc.RTCSessionDescription;
import dev.onvoid.webrtc.RTCSignalingState;
import dev.onvoid.webrtc.SetSessionDescriptionObserver;

public class PeerConnection {
    public enum SdpSemantics { UNIFIED_PLAN }
    /**
     * Only ALL is declared, while Android's IceTransportsType also has NONE, RELAY and NOHOST.
     */
    public enum IceTransportsType { ALL }
    public enum IceGatheringState { NEW, GATHERING, COMPLETE }
    public enum IceConnectionState { NEW, CHECKING, CONNECTED, COMPLETED, FAILED, DISCONNECTED, CLOSED }
    public enum SignalingState { STABLE, HAVE_LOCAL_OFFER, HAVE_LOCAL_PR_ANSWER, HAVE_REMOTE_OFFER, HAVE_REMOTE_PR_ANSWER, CLOSED }

    public interface Observer {
        void onSignalingChange(SignalingState state);
        void onIceConnectionChange(IceConnectionState state);
        void onIceConnectionReceivingChange(boolean receiving);
        void onIceGatheringChange(IceGatheringState state);
        void onIceCandidate(IceCandidate candidate);
        void onIceCandidatesRemoved(IceCandidate[] candidates);
        void onAddStream(MediaStream stream);
        void onRemoveStream(MediaStream stream);
        void onDataChannel(DataChannel channel);
        void onRenegotiationNeeded();
    }

    public static class IceServer {
        public final List<String> urls;
        IceServer(List<String> urls) { this.urls = urls; }
        public static Builder builder(String url) { return new Builder(url); }

        public static class Builder {
            final String url;
            Builder(String url) { this.url = url; }
            public IceServer createIceServer() { return new IceServer(List.of(url)); }
        }
    }

    public static class RTCConfiguration {
        public final List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public IceTransportsType iceTransportsType = IceTransportsType.ALL;
        public RTCConfiguration(List<IceServer> iceServers) { this.iceServers = new ArrayList<>(iceServers); }
    }

    final RTCPeerConnection pc;
    volatile boolean closed;

    PeerConnection(RTCPeerConnection pc) { this.pc = pc; }

    /** Media streams never come: these connections carry data channels only. */
    static PeerConnectionObserver observer(Observer observer) {
        return new PeerConnectionObserver() {
            @Override public void onSignalingChange(RTCSignalingState state) { observer.onSignalingChange(SignalingState.valueOf(state.name())); }
            @Override public void onIceConnectionChange(RTCIceConnectionState state) { observer.onIceConnectionChange(IceConnectionState.valueOf(state.name())); }
            @Override public void onIceConnectionReceivingChange(boolean receiving) { observer.onIceConnectionReceivingChange(receiving); }
            @Override public void onIceGatheringChange(RTCIceGatheringState state) { observer.onIceGatheringChange(IceGatheringState.valueOf(state.name())); }
            @Override public void onIceCandidate(RTCIceCandidate candidate) { observer.onIceCandidate(candidate(candidate)); }
            @Override public void onIceCandidatesRemoved(RTCIceCandidate[] candidates) {
                IceCandidate[] removed = new IceCandidate[candidates.length];
                for (int i = 0; i < removed.length; i++) removed[i] = candidate(candidates[i]);
                observer.onIceCandidatesRemoved(removed);
            }
            @Override public void onDataChannel(RTCDataChannel channel) { observer.onDataChannel(new DataChannel(channel)); }
            @Override public void onRenegotiationNeeded() { observer.onRenegotiationNeeded(); }
        };
    }

    static IceCandidate candidate(RTCIceCandidate value) { return new IceCandidate(value.sdpMid, value.sdpMLineIndex, value.sdp); }

    static CreateSessionDescriptionObserver created(SdpObserver observer) {
        return new CreateSessionDescriptionObserver() {
            @Override public void onSuccess(RTCSessionDescription value) { observer.onCreateSuccess(description(value)); }
            @Override public void onFailure(String reason) { observer.onCreateFailure(reason); }
        };
    }

    static SetSessionDescriptionObserver set(SdpObserver observer) {
        return new SetSessionDescriptionObserver() {
            @Override public void onSuccess() { observer.onSetSuccess(); }
            @Override public void onFailure(String reason) { observer.onSetFailure(reason); }
        };
    }

    static SessionDescription description(RTCSessionDescription value) {
        return value == null ? null : new SessionDescription(SessionDescription.Type.valueOf(value.sdpType.name()), value.sdp);
    }

    /** A closed connection makes no channel, as Android's refuses one. */
    public DataChannel createDataChannel(String label, DataChannel.Init init) {
        if (closed) throw new IllegalStateException("PeerConnection is closed");
        // The Init argument is ignored and webrtc-java's default init is used, whereas Android's
        // createDataChannel hands the Init's settings to the native call.
        return new DataChannel(pc.createDataChannel(label, new RTCDataChannelInit()));
    }

    public void createOffer(SdpObserver observer, MediaConstraints constraints) {
        // The constraints are ignored and default offer options are used, whereas Android passes
        // the MediaConstraints to the native createOffer; createAnswer below ignores them in the
        // same way.
        if (closed) observer.onCreateFailure("PeerConnection is closed"); else pc.createOffer(new RTCOfferOptions(), created(observer));
    }

    public void createAnswer(SdpObserver observer, MediaConstraints constraints) {
        if (closed) observer.onCreateFailure("PeerConnection is closed"); else pc.createAnswer(new RTCAnswerOptions(), created(observer));
    }

    public void setLocalDescription(SdpObserver observer, SessionDescription description) {
        if (closed) observer.onSetFailure("PeerConnection is closed");
        else pc.setLocalDescription(new RTCSessionDescription(RTCSdpType.valueOf(description.type.name()), description.description), set(observer));
    }

    public void setRemoteDescription(SdpObserver observer, SessionDescription description) {
        if (closed) observer.onSetFailure("PeerConnection is closed");
        else pc.setRemoteDescription(new RTCSessionDescription(RTCSdpType.valueOf(description.type.name()), description.description), set(observer));
    }

    public SessionDescription getLocalDescription() { return closed ? null : description(pc.getLocalDescription()); }

    public IceGatheringState iceGatheringState() {
        return closed ? IceGatheringState.COMPLETE : IceGatheringState.valueOf(pc.getIceGatheringState().name());
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        if (closed) return false;
        pc.addIceCandidate(new RTCIceCandidate(candidate.sdpMid, candidate.sdpMLineIndex, candidate.sdp));
        // This answers true whenever the connection is open, without waiting for webrtc-java to
        // accept the candidate. Android instead returns whatever its native addIceCandidate
        // reports.
        return true;
    }

    public synchronized void close() { if (!closed) { closed = true; pc.close(); } }

    public void dispose() { close(); }
}
