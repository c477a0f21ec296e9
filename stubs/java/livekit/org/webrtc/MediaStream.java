/* Stand-in for WebRTC's Android MediaStream (livekit.org.webrtc): only named by observers of data-only connections. */
package livekit.org.webrtc;

public class MediaStream {}
