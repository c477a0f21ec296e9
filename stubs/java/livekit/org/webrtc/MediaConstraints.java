/* Stand-in for WebRTC's Android MediaConstraints (livekit.org.webrtc): DevicePartyPeers passes none. */
package livekit.org.webrtc;

public class MediaConstraints {}
