/*
 * Stand-in for the NOVA server's player side (area 4): play grants (/api/channel-session) with
 * their tickets (/api/provider-playback heartbeat and release), saved progress and reminders
 * (/api/viewing) and skip markers (/api/chapters). Grants need a paid-up account (402 otherwise).
 * A ticket not heartbeated for 60 s of server time is dropped; an account holds at most 2 live
 * tickets at once (a third gets 409). Grant urls are served by Media.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Playback {
    static final long TICKET_LIFE = 60_000L;
    static final int LIVE_LIMIT = 2;
    /** Open tickets by id: ticket, account, profile, listId, live, additional, beat (server ms). */
    static final Map<String, JSONObject> tickets = new LinkedHashMap<>();

    static void routes() {
        tickets.clear();
        NovaServer.route("POST", "/api/channel-session", Playback::grant);
        NovaServer.route("POST", "/api/provider-playback", Playback::ticket);
        NovaServer.route("POST", "/api/viewing", Playback::viewing);
        NovaServer.route("GET", "/api/chapters", Playback::chapters);
        NovaServer.route("POST", "/api/chapters", Playback::saveChapters);
    }

    /** Refuses an account whose membership is not paid up; the service's owner is never refused. */
    static void member(JSONObject account) throws Fail {
        if (!State.active(account) && !account.optBoolean("owner")) throw new Fail(402, "Your NOVA membership has lapsed. Renew to keep watching.");
    }

    static String user(JSONObject account) { return account.optString("username").toLowerCase(Locale.ROOT); }

    /** Drops tickets whose last heartbeat is older than TICKET_LIFE. */
    static void sweep() { long now = State.now(); tickets.values().removeIf(t -> now - t.optLong("beat") > TICKET_LIFE); }

    static Reply grant(Req r) throws Exception {
        JSONObject a = r.signedIn(), v = Catalogue.poster(r);
        // The episode calendar names a series as "series-<seriesId>".
        JSONObject t = Catalogue.find(r.body.optString("id").replaceFirst("^series-", ""));
        if (t == null) throw new Fail(404, "This title is no longer available.");
        // A series plays the viewer's next episode, as its "Play episode" says.
        if (t.getString("kind").equals("series")) t = (JSONObject) Browse.next(t, v)[0];
        String kind = t.getString("kind"), listId = t.getString("listId"), file = t.optString("file", "mp4");
        member(a);
        sweep();
        boolean live = kind.equals("live"), direct = r.body.optBoolean("directPlayback");
        if (live) {
            int open = 0;
            for (JSONObject k : tickets.values()) if (k.optBoolean("live") && k.optString("account").equals(user(a))) open++;
            if (open >= LIVE_LIMIT) throw new Fail(409, "No spare connection is free. Stop another screen and try again.");
        }
        String ticket = State.token(16), path = "/api/stream/" + listId + "/";
        tickets.put(ticket, json("ticket", ticket, "account", user(a), "profile", v.optString("profile"), "listId", listId,
                "live", live, "additional", r.body.optBoolean("additional"), "beat", State.now()));
        JSONObject o = json("delivery", direct ? "direct" : "relay", "sessionTicket", ticket, "listId", listId, "kind", kind,
                "title", t.getString("title"), "live", live, "heartbeatSeconds", 20);
        if (live) o.put("url", path + "live.ts").put("format", "mpegts").put("container", "");
        else if (!direct) o.put("url", path + "index.m3u8").put("format", "hls").put("container", "");
        else o.put("url", path + "file." + file).put("format", "native").put("container", file.equals("mkv") ? "matroska" : "mp4");
        if (direct) o.put("directUrl", "https://media.example/direct/" + listId + (live ? ".ts" : "." + file) + "?ticket=" + ticket);
        if (!live) {
            JSONObject p = Catalogue.progress(v, listId);
            o.put("progress", p == null ? JSONObject.NULL : json("position", p.getDouble("position"), "duration", p.getDouble("duration")));
        }
        return Reply.json(o);
    }

    /** {ticket, action:"heartbeat"} keeps a ticket; {ticket} (or action "release") gives it back. */
    static Reply ticket(Req r) throws Exception {
        JSONObject a = r.signedIn();
        sweep();
        String id = r.body.optString("ticket"), action = r.body.optString("action");
        JSONObject t = tickets.get(id);
        if (t != null && !t.optString("account").equals(user(a))) t = null;
        if (action.equals("heartbeat")) {
            if (t == null) throw new Fail(404, "This playback session has ended. Start playing again.");
            t.put("beat", State.now());
            System.out.println("[nova-stub] grant for " + t.optString("listId") + " held");
            return Reply.json(json("ok", true, "expiresAt", State.now() + TICKET_LIFE));
        }
        if (!action.isEmpty() && !action.equals("release")) throw new Fail(400, "Unknown playback action.");
        if (t != null) { tickets.remove(id); System.out.println("[nova-stub] grant for " + t.optString("listId") + " released"); }
        return Reply.json(json("ok", true, "released", t != null));
    }

    static Reply viewing(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), b = r.body;
        String action = b.optString("action");
        JSONObject t = Catalogue.title(b.optString("titleId"));
        String id = t.getString("listId");
        if (action.equals("progress")) {
            // A series' progress is its next episode's: the one that the series played.
            if (t.getString("kind").equals("series")) id = (t = (JSONObject) Browse.next(t, v)[0]).getString("listId");
            if (!t.getString("kind").matches("movies|episode")) throw new Fail(400, "Progress is kept for movies and episodes.");
            double position = b.optDouble("position", Double.NaN), duration = b.optDouble("duration", Double.NaN);
            if (!(position >= 0) || !(duration > 0) || Double.isInfinite(position) || Double.isInfinite(duration))
                throw new Fail(400, "Send position and duration in seconds.");
            JSONObject p = json("position", Math.min(position, duration), "duration", duration, "at", State.now());
            v.getJSONObject("progress").put(id, p);
            Catalogue.front(v, "history", id);
            return Reply.json(json("ok", true, "progress", json("position", p.getDouble("position"), "duration", duration)));
        }
        if (action.equals("remind")) {
            if (!t.getString("kind").equals("live")) throw new Fail(400, "Reminders are for live channels.");
            long start = b.optLong("start"), end = b.optLong("end");
            if (start <= 0 || end <= start) throw new Fail(400, "That programme has no time.");
            if (end <= State.now()) throw new Fail(400, "That programme has already ended.");
            JSONArray list = v.getJSONArray("reminders"), kept = new JSONArray();
            for (int i = 0; i < list.length(); i++) {
                JSONObject x = list.getJSONObject(i);
                if (x.optLong("end") > State.now() && !(x.optString("titleId").equals(id) && x.optLong("start") == start)) kept.put(x);
            }
            kept.put(json("titleId", id, "channel", b.optString("channel", t.getString("title")), "title", b.optString("title"), "start", start, "end", end));
            v.put("reminders", kept);
            return Reply.json(json("ok", true, "reminders", kept.length()));
        }
        throw new Fail(400, "Unknown viewing action.");
    }

    static JSONObject markable(String listId) throws Exception {
        JSONObject t = Catalogue.title(listId);
        if (!t.getString("kind").matches("movies|episode")) throw new Fail(400, "Skip markers are for movies and episodes.");
        return t;
    }

    static Reply chapters(Req r) throws Exception {
        Catalogue.viewer(r);
        JSONObject t = markable(r.q("titleId", ""));
        return Reply.json(json("titleId", t.getString("listId"), "markers", Catalogue.markers.getOrDefault(t.getString("listId"), new JSONArray()),
                "canEdit", r.signedIn().optBoolean("owner")));
    }

    /** POST {profileId, titleId, markers[{kind, start, end}]}: the owner replaces the title's markers. */
    static Reply saveChapters(Req r) throws Exception {
        Catalogue.poster(r);
        if (!r.signedIn().optBoolean("owner")) throw new Fail(403, "Only the account owner can change skip markers.");
        JSONObject t = markable(r.body.optString("titleId"));
        JSONArray in = r.body.optJSONArray("markers"), out = new JSONArray();
        if (in == null) throw new Fail(400, "Send the markers to save.");
        double limit = t.optInt("runtime") * 60.0;
        for (int i = 0; i < in.length(); i++) {
            JSONObject m = in.optJSONObject(i);
            String kind = m == null ? "" : m.optString("kind");
            if (!kind.matches("recap|intro|credits")) throw new Fail(400, "Markers are recap, intro or credits.");
            for (int k = 0; k < out.length(); k++) if (out.getJSONObject(k).getString("kind").equals(kind)) throw new Fail(400, "Send one " + kind + " range.");
            double start = m.optDouble("start", Double.NaN), end = m.optDouble("end", Double.NaN);
            if (!(start >= 0) || !(end > start) || (limit > 0 && end > limit)) throw new Fail(400, "The " + kind + " range needs a start before its end, within the title.");
            out.put(json("kind", kind, "start", start, "end", end));
        }
        Catalogue.markers.put(t.getString("listId"), out);
        return Reply.json(json("ok", true, "markers", out));
    }
}
