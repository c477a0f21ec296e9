/* Stand-in for WebRTC's Android SdpObserver (livekit.org.webrtc), as DevicePartyPeers implements it. */
package livekit.org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);
    void onSetSuccess();
    void onCreateFailure(String reason);
    void onSetFailure(String reason);
}
