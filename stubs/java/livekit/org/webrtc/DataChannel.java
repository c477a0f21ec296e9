/*
 * Stand-in for WebRTC's Android DataChannel (livekit.org.webrtc): the members DevicePartyPeers uses,
 * handed on to webrtc-java's RTCDataChannel. A channel answers as closed once disposed. Only send and
 * dispose exclude each other: getters run unlocked, since webrtc-java's callbacks call them.
 */
package livekit.org.webrtc;

import java.nio.ByteBuffer;

import dev.onvoid.webrtc.RTCDataChannel;
import dev.onvoid.webrtc.RTCDataChannelBuffer;
import dev.onvoid.webrtc.RTCDataChannelObserver;

public class DataChannel {
    /** The defaults: ordered and reliable. */
    public static class Init {}

    public enum State { CONNECTING, OPEN, CLOSING, CLOSED }

    public interface Observer {
        void onBufferedAmountChange(long previousAmount);
        void onStateChange();
        void onMessage(Buffer buffer);
    }

    public static class Buffer {
        public final ByteBuffer data;
        public final boolean binary;
        public Buffer(ByteBuffer data, boolean binary) { this.data = data; this.binary = binary; }
    }

    final RTCDataChannel channel;
    volatile boolean disposed;

    DataChannel(RTCDataChannel channel) { this.channel = channel; }

    public void registerObserver(Observer observer) {
        if (disposed) return;
        channel.registerObserver(new RTCDataChannelObserver() {
            @Override public void onBufferedAmountChange(long previousAmount) { observer.onBufferedAmountChange(previousAmount); }
            @Override public void onStateChange() { observer.onStateChange(); }
            @Override public void onMessage(RTCDataChannelBuffer buffer) { observer.onMessage(new Buffer(buffer.data, buffer.binary)); }
        });
    }

    public void unregisterObserver() { if (!disposed) channel.unregisterObserver(); }

    public String label() { return channel.getLabel(); }

    public State state() { return disposed ? State.CLOSED : State.valueOf(channel.getState().name()); }

    public long bufferedAmount() { return disposed ? 0 : channel.getBufferedAmount(); }

    /** Sends the buffer's remaining bytes, as Android does; false when the channel refuses them. */
    public boolean send(Buffer buffer) {
        byte[] bytes = new byte[buffer.data.remaining()];
        buffer.data.get(bytes);
        synchronized (this) {
            if (disposed) return false;
            try { channel.send(new RTCDataChannelBuffer(ByteBuffer.wrap(bytes), buffer.binary)); return true; }
            catch (Exception refused) { return false; }
        }
    }

    public void close() { if (!disposed) channel.close(); }

    public synchronized void dispose() { if (!disposed) { disposed = true; channel.dispose(); } }
}
