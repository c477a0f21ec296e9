/*
 * Keeps the local player in step with a shared party timeline. On the host, changed publishes
 * snapshots of the player through Actions.publish. On other devices, update stores each incoming
 * room state and apply seeks or pauses to match the host's position, estimated forward in time. A
 * 300 ms main-thread tick keeps followers converging and makes the host republish at least every 5
 * seconds. close stops the tick and drops the room, after which update, changed and apply return
 * at once.
 */
package tv.nova.privateapp;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.json.JSONObject;

final class PartyPlayback {
    interface Playback { boolean ready(); boolean seekable(); long position(); long duration(); boolean paused(); boolean buffering(); void seek(long value); void pause(boolean value); }
    interface Actions { void publish(JSONObject snapshot); void unavailable(); }
    final Playback player; final Actions actions; final Handler ui = new Handler(Looper.getMainLooper()); JSONObject room; long receivedAt; long rtt; long lastPublish; long lastSeekAt; boolean applying; boolean unavailable; boolean closed;
    /**
     * The host republishes when 5 seconds have passed since the last publish; other devices re-run
     * apply. The tick reschedules itself every 300 ms until closed.
     */
    final Runnable tick = new Runnable() { @Override public void run() { if (closed) return; if (room != null && room.optBoolean("host")) { if (SystemClock.elapsedRealtime() - lastPublish >= 5000) changed(); } else apply(); ui.postDelayed(this, 300); } };

    /**
     * While the timeline is playing, the position advances by the state's age plus half the round
     * trip (that half capped at 1000 ms), with the total advance capped at validForMs. The result
     * is clamped to the duration, or to 24 h when durationMs is missing or zero. For example,
     * position 60000, age 400 and round trip 300 give 60550.
     */
    static long target(JSONObject timeline, long age, long roundTrip) { long value = !timeline.optBoolean("paused") && !timeline.optBoolean("buffering") ? Math.min(timeline.optLong("validForMs", 15000L), Math.max(0, age) + Math.min(1000, Math.max(0, roundTrip) / 2)) : 0; return Math.max(0, Math.min(timeline.optLong("durationMs", 86_400_000) > 0 ? timeline.optLong("durationMs", 86_400_000) : 86_400_000, timeline.optLong("positionMs") + value)); }
    PartyPlayback(Playback player, Actions actions) { this.player = player; this.actions = actions; ui.postDelayed(tick, 300L); }
    /**
     * States with an older mediaVersion are dropped, as are same-version states whose timeline
     * revision is lower. When the lobby ends on the host, playback is unpaused.
     */
    void update(JSONObject next, long roundTrip) { if (closed || (room != null && room.optInt("mediaVersion") > next.optInt("mediaVersion"))) return; JSONObject old = room == null ? null : room.optJSONObject("timeline"), fresh = next.optJSONObject("timeline"); if (room != null && room.optInt("mediaVersion") == next.optInt("mediaVersion") && old != null && fresh != null && fresh.optLong("revision") < old.optLong("revision")) return; boolean releasedLobby = room != null && room.optBoolean("lobby") && !next.optBoolean("lobby"); room = next; if (next.optBoolean("host") && releasedLobby) player.pause(false); receivedAt = SystemClock.elapsedRealtime(); rtt = roundTrip; changed(); }
    JSONObject snapshot() { return room == null || !player.ready() || !player.seekable() || player.duration() <= 0 ? null : NovaApi.json("positionMs", Math.max(0, player.position()), "durationMs", player.duration(), "paused", player.paused(), "buffering", player.buffering(), "seekable", true); }
    /**
     * If the player is not seekable and not buffering, unavailable is reported once. The host is
     * held paused while in the lobby; applying stops that pause call from re-entering changed.
     */
    void changed() { if (closed || applying || room == null || room.optString("kind").equals("live") || !player.ready()) return; if (!player.seekable()) { if (!player.buffering() && !unavailable) { unavailable = true; actions.unavailable(); } return; } if (room.optBoolean("host")) { if (room.optBoolean("lobby") && !player.paused()) { applying = true; try { player.pause(true); } finally { applying = false; } } JSONObject value = snapshot(); if (value != null) { lastPublish = SystemClock.elapsedRealtime(); actions.publish(value); } } else apply(); }
    /**
     * The target is kept 100 ms before the end. A seek happens only when the drift is over 1200
     * ms, the player is not buffering, and 2 seconds have passed since the last seek: expected
     * 60550 against position 59000 gives a drift of 1550, so it seeks. Playback pauses when the
     * state is older than validForMs.
     */
    void apply() { if (closed || applying || room == null || room.optBoolean("host") || !player.ready() || !player.seekable()) return; JSONObject timeline = room.optJSONObject("timeline"); if (timeline == null) return; applying = true; try { long expected = target(timeline, SystemClock.elapsedRealtime() - receivedAt, rtt); long duration = player.duration(); if (duration > 0) expected = Math.min(expected, Math.max(0, duration - 100)); long now = SystemClock.elapsedRealtime(); if (!player.buffering() && Math.abs(player.position() - expected) > 1200L && (lastSeekAt == 0 || now - lastSeekAt >= 2000L)) { lastSeekAt = now; player.seek(expected); } boolean wantPaused = timeline.optBoolean("paused") || timeline.optBoolean("buffering") || SystemClock.elapsedRealtime() - receivedAt > timeline.optLong("validForMs", 15000L); if (player.paused() != wantPaused) player.pause(wantPaused); } finally { applying = false; } }
    void close() { closed = true; ui.removeCallbacksAndMessages(null); room = null; }
}
