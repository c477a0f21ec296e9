/* Stand-in for WebRTC's Android IceCandidate (livekit.org.webrtc): one candidate line and its m-line. */
package livekit.org.webrtc;

public class IceCandidate {
    public final String sdpMid;
    public final int sdpMLineIndex;
    public final String sdp;

    public IceCandidate(String sdpMid, int sdpMLineIndex, String sdp) { this.sdpMid = sdpMid; this.sdpMLineIndex = sdpMLineIndex; this.sdp = sdp; }
}
