/* Stand-in for WebRTC's Android SessionDescription (livekit.org.webrtc): an offer or answer's SDP text. */
package livekit.org.webrtc;

public class SessionDescription {
    public enum Type { OFFER, ANSWER }

    public final Type type;
    public final String description;

    public SessionDescription(Type type, String description) { this.type = type; this.description = description; }
}
