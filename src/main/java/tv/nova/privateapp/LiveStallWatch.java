/*
 * Reports when buffering has lasted 45 s without a break. A non-buffering call or a clock going
 * backwards restarts the count, and firing resets it.
 */
package tv.nova.privateapp;

final class LiveStallWatch {
    static final long DEADLINE_MS = 45_000L;
    private long waitingSince = -1;

    boolean expired(boolean buffering, long now) {
        if (!buffering) { reset(); return false; }
        if (waitingSince < 0 || now < waitingSince) { waitingSince = now; return false; }
        if (now - waitingSince < DEADLINE_MS) return false;
        reset(); return true;
    }

    void reset() { waitingSince = -1; }
}
