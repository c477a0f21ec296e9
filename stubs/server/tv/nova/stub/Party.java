/*
 * Stand-in for the NOVA server's watch parties (area 13), device mode: the host (a signed-in,
 * paid-up account) plays a title and shares it from its own TV (DevicePartyMedia); guests join with
 * the party code and get a party token (NovaApi.partyToken, sent as X-Nova-Party-Guest), which lets
 * them call only /api/device-party. POST /api/device-party takes an action: create, join, ready,
 * start, publish (the host's timeline), share (the host's DevicePartyMedia.description()), next,
 * signal (WebRTC offers, answers and ICE, relayed between the host and each guest), end. GET
 * /api/device-party?code= gives the caller's view of the room: members, the lobby, the timeline
 * carried forward to the reply's time, the device members and their peer signals, and the
 * endpoint a guest's player reads (deviceShare, with an authorization minted with the host's key).
 * A guest not heard from for 30 s leaves; a party whose host is not heard from for 120 s ends.
 * GET /party?code= is the invite's page.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Party {
    static final long GUEST_LIFE = 30_000L, HOST_LIFE = 120_000L, TOKEN_LIFE = 120_000L, VALID_FOR = 15_000L;
    static final int PROTOCOL = 5, ICE_MAX = 32, GUESTS_MAX = 8;
    static final String LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    static final Set<String> STATUSES = Set.of("joining", "buffering", "paused", "watching");
    /**
     * Parties by code: code, account, profile, name, avatar, listId, title, kind, lobby,
     * startRequested, mediaVersion, timeline, device, internet, seen, inviteUrl, inviteQr, guests
     * (by member id: member, token, name, avatar, ready, status, seen) and signals (by member id:
     * nonce, offer, answer, guestIce, hostIce).
     */
    static final Map<String, JSONObject> parties = new LinkedHashMap<>();

    static void routes() {
        parties.clear();
        NovaServer.route("GET", "/api/device-party", r -> { sweep(); JSONObject p = party(r, r.q("code", "")); return Reply.json(view(p, guest(r, p))); });
        NovaServer.route("POST", "/api/device-party", Party::post);
        NovaServer.route("GET", "/party", Party::page);
    }

    /** Drops guests and parties that stopped calling. */
    static void sweep() throws Exception {
        long now = State.now();
        for (Iterator<JSONObject> i = parties.values().iterator(); i.hasNext(); ) {
            JSONObject p = i.next();
            if (now - p.optLong("seen") > HOST_LIFE) { i.remove(); continue; }
            JSONObject guests = p.optJSONObject("guests");
            for (String id : new ArrayList<>(guests.keySet()))
                if (now - guests.getJSONObject(id).optLong("seen") > GUEST_LIFE) leave(p, id);
        }
    }

    /** The caller's party: a guest's by its party token, else the signed-in host's (by code when given). */
    static JSONObject party(Req r, String code) throws Exception {
        String token = r.header("X-Nova-Party-Guest");
        if (token != null) {
            for (JSONObject p : parties.values()) if (guestByToken(p, token) != null) return p;
            throw new Fail(403, "Party access ended.");
        }
        String user = Playback.user(r.signedIn());
        for (JSONObject p : parties.values())
            if (p.optString("account").equals(user) && (code.isEmpty() || p.optString("code").equals(code))) { p.put("seen", State.now()); return p; }
        throw new Fail(404, "This watch party has ended.");
    }

    static JSONObject guestByToken(JSONObject p, String token) throws Exception {
        JSONObject guests = p.optJSONObject("guests");
        for (String id : guests.keySet()) if (guests.getJSONObject(id).optString("token").equals(token)) return guests.getJSONObject(id);
        return null;
    }

    /** The calling guest (its seen time refreshed), or null for the host. */
    static JSONObject guest(Req r, JSONObject p) throws Exception {
        String token = r.header("X-Nova-Party-Guest");
        JSONObject g = token == null ? null : guestByToken(p, token);
        if (g != null) g.put("seen", State.now());
        return g;
    }

    static Reply post(Req r) throws Exception {
        sweep();
        JSONObject b = r.body;
        String action = b.optString("action");
        if (action.equals("create")) return create(r);
        if (action.equals("join")) return join(r);
        JSONObject p = party(r, b.optString("code")), g = guest(r, p);
        if (!b.optString("code").equals(p.optString("code"))) throw new Fail(404, "This watch party has ended.");
        switch (action) {
            case "ready":
                if (g == null) throw new Fail(403, "Only viewers mark themselves ready.");
                g.put("ready", b.optBoolean("ready"));
                if (STATUSES.contains(b.optString("status"))) g.put("status", b.optString("status"));
                release(p);
                break;
            case "start":
                host(g);
                p.put("startRequested", true);
                release(p);
                break;
            case "publish":
                host(g);
                current(p, b);
                JSONObject t = p.getJSONObject("timeline");
                p.put("timeline", json("revision", t.optLong("revision") + 1, "positionMs", Math.max(0, b.optLong("positionMs")),
                        "durationMs", b.optLong("durationMs"), "paused", b.optBoolean("paused"), "buffering", b.optBoolean("buffering"), "at", State.now()));
                break;
            case "share": share(p, g, b); break;
            case "next": {
                host(g);
                JSONObject title = Catalogue.title(b.optString("listId"));
                p.put("listId", title.getString("listId")).put("title", title.optString("title")).put("kind", title.optString("kind"));
                fresh(p);
                for (String id : p.getJSONObject("guests").keySet()) p.getJSONObject("guests").getJSONObject(id).put("status", "joining");
                break;
            }
            case "signal": signal(p, g, b); break;
            case "end":
                if (g == null) { parties.remove(p.optString("code")); return Reply.json(json("ok", true, "ended", true)); }
                leave(p, g.optString("member"));
                return Reply.json(json("ok", true, "left", true));
            default: throw new Fail(400, "Unknown watch party action.");
        }
        return Reply.json(view(p, g));
    }

    static void host(JSONObject guest) throws Fail { if (guest != null) throw new Fail(403, "Only the host can do that."); }

    /** Refuses a call about media the room has moved on from. */
    static void current(JSONObject p, JSONObject b) throws Fail {
        if (b.optInt("mediaVersion") != p.optInt("mediaVersion")) throw new Fail(409, "The party moved on to other media.");
    }

    /** The host starts a party for the title it plays; an earlier party of the account ends. */
    static Reply create(Req r) throws Exception {
        JSONObject a = r.signedIn();
        Playback.member(a);
        String profile = r.body.optString("profileId"), user = Playback.user(a);
        JSONObject who = null;
        JSONArray own = a.optJSONArray("profiles");
        for (int i = 0; own != null && i < own.length(); i++) if (own.getJSONObject(i).optString("id").equals(profile)) who = State.publicProfile(own.getJSONObject(i));
        if (who == null) throw new Fail(404, "That profile isn't on this account.");
        JSONObject title = Catalogue.title(r.body.optString("listId"));
        parties.values().removeIf(p -> p.optString("account").equals(user));
        String code;
        do {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 6; i++) s.append(LETTERS.charAt(State.RANDOM.nextInt(LETTERS.length())));
            code = s.toString();
        } while (parties.containsKey(code));
        String invite = "https://nova-tv.example/party?code=" + code;
        JSONObject p = json("code", code, "account", user, "profile", profile, "name", who.optString("name"), "avatar", r.body.optString("avatar", who.optString("avatar")),
                "listId", title.getString("listId"), "title", title.optString("title"), "kind", title.optString("kind"),
                "lobby", true, "startRequested", false, "mediaVersion", 0, "internet", r.body.optBoolean("internet"),
                "seen", State.now(), "inviteUrl", invite, "inviteQr", NovaServer.qr(invite), "guests", new JSONObject());
        fresh(p);
        parties.put(code, p);
        return Reply.json(view(p, null));
    }

    /** New media: the version moves on, the timeline restarts, the host shares again and peers signal again. */
    static void fresh(JSONObject p) throws Exception {
        p.put("mediaVersion", p.optInt("mediaVersion") + 1).put("device", JSONObject.NULL).put("signals", new JSONObject())
                .put("timeline", json("revision", 0, "positionMs", 0, "durationMs", 0, "paused", true, "buffering", false, "at", State.now()));
    }

    /** A screen joins by code and gets its member id and party token; no NOVA account is needed. */
    static Reply join(Req r) throws Exception {
        JSONObject p = parties.get(r.body.optString("code").trim().toUpperCase());
        if (p == null) throw new Fail(404, "No watch party has that code.");
        if (p.getJSONObject("guests").length() >= GUESTS_MAX) throw new Fail(409, "This watch party is full.");
        String member = State.token(32), token = State.token(32);
        JSONObject g = json("member", member, "token", token, "name", r.body.optString("name", "Viewer"), "avatar", r.body.optString("avatar", "fox"),
                "ready", false, "status", "joining", "seen", State.now());
        p.getJSONObject("guests").put(member, g);
        return Reply.json(view(p, g).put("partyToken", token));
    }

    static void leave(JSONObject p, String member) throws Exception {
        p.getJSONObject("guests").remove(member);
        p.getJSONObject("signals").remove(member);
        release(p);
    }

    /** A requested start begins once every guest is ready. */
    static void release(JSONObject p) throws Exception {
        if (p.optBoolean("startRequested") && p.optBoolean("lobby") && ready(p)) p.put("lobby", false);
    }

    static boolean ready(JSONObject p) throws Exception {
        JSONObject guests = p.getJSONObject("guests");
        for (String id : guests.keySet()) if (!guests.getJSONObject(id).optBoolean("ready")) return false;
        return true;
    }

    /** The host's TV server: {host, port, pin, key, format, container}; a new key is new media. */
    static void share(JSONObject p, JSONObject g, JSONObject b) throws Exception {
        host(g);
        JSONObject d = b.optJSONObject("device");
        if (d == null || !d.optString("key").matches("[a-f0-9]{64}") || !d.optString("pin").matches("[a-f0-9]{64}")
                || d.optInt("port") < 1024 || d.optInt("port") > 65_535)
            throw new Fail(400, "The host's device share is incomplete.");
        JSONObject old = p.optJSONObject("device");
        if (old != null && !old.optString("key").equals(d.optString("key"))) {
            JSONObject t = p.getJSONObject("timeline");
            fresh(p);
            p.put("timeline", t);
        }
        p.put("device", json("host", d.optString("host"), "port", d.optInt("port"), "pin", d.optString("pin"), "key", d.optString("key"),
                "format", d.optString("format"), "container", d.optString("container")));
        if (b.has("internet")) p.put("internet", b.optBoolean("internet"));
    }

    /**
     * Guests offer and the host answers; each side's candidates (≤ 32, no relay) go to the other.
     * A guest signals only as itself; a new nonce replaces its earlier peer.
     */
    static void signal(JSONObject p, JSONObject g, JSONObject b) throws Exception {
        if (b.optInt("protocol") != PROTOCOL) throw new Fail(400, "Update NOVA to join this party.");
        current(p, b);
        String member = b.optString("member"), nonce = b.optString("nonce"), stage = b.optString("stage");
        if (g != null && !member.equals(g.optString("member")) || !p.getJSONObject("guests").has(member)) throw new Fail(403, "Party access ended.");
        if (nonce.isEmpty() || nonce.length() > 64) throw new Fail(400, "Invalid signal.");
        JSONObject signals = p.getJSONObject("signals"), s = signals.optJSONObject(member);
        if (stage.equals("offer") && g != null) {
            signals.put(member, json("nonce", nonce, "offer", b.optString("sdp"), "answer", JSONObject.NULL,
                    "guestIce", new JSONArray(), "hostIce", new JSONArray()));
            return;
        }
        if (s == null || !s.optString("nonce").equals(nonce)) throw new Fail(409, "That connection was replaced.");
        if (stage.equals("answer") && g == null) s.put("answer", b.optString("sdp"));
        else if (stage.equals("ice")) s.put(g == null ? "hostIce" : "guestIce", candidates(b.optJSONArray("candidates")));
        else throw new Fail(400, "Invalid signal.");
    }

    static JSONArray candidates(JSONArray given) throws Exception {
        JSONArray out = new JSONArray();
        for (int i = 0; given != null && i < given.length() && out.length() < ICE_MAX; i++) {
            JSONObject c = given.optJSONObject(i);
            if (c != null && !c.optString("candidate").isEmpty() && !c.optString("candidate").contains(" typ relay"))
                out.put(json("mid", c.optString("mid"), "line", c.optInt("line"), "candidate", c.optString("candidate")));
        }
        return out;
    }

    /** The room as the host (guest null) or one guest sees it. */
    static JSONObject view(JSONObject p, JSONObject g) throws Exception {
        long now = State.now();
        JSONObject guests = p.getJSONObject("guests"), signals = p.getJSONObject("signals"), t = p.getJSONObject("timeline");
        boolean playing = !t.optBoolean("paused") && !t.optBoolean("buffering");
        long position = t.optLong("positionMs") + (playing ? now - t.optLong("at") : 0);
        if (t.optLong("durationMs") > 0) position = Math.min(position, t.optLong("durationMs"));
        JSONArray members = new JSONArray(), deviceMembers = new JSONArray(), peerSignals = new JSONArray();
        members.put(json("name", p.optString("name"), "avatar", p.optString("avatar"), "host", true, "ready", true,
                "status", t.optBoolean("buffering") ? "buffering" : t.optBoolean("paused") && !p.optBoolean("lobby") ? "paused" : "watching"));
        for (String id : guests.keySet()) {
            JSONObject m = guests.getJSONObject(id), s = signals.optJSONObject(id);
            members.put(json("name", m.optString("name"), "avatar", m.optString("avatar"), "host", false, "ready", m.optBoolean("ready"), "status", m.optString("status")));
            if (g != null && g != m) continue;
            deviceMembers.put(json("member", id, "until", m.optLong("seen") + GUEST_LIFE));
            if (s == null) continue;
            peerSignals.put(g == null ? json("member", id, "nonce", s.optString("nonce"), "offer", s.optString("offer"), "ice", s.getJSONArray("guestIce"))
                    : json("member", id, "nonce", s.optString("nonce"), "answer", s.opt("answer"), "ice", s.getJSONArray("hostIce")));
        }
        JSONObject d = p.optJSONObject("device"), share = null;
        if (d != null) share = json("host", d.optString("host"), "port", d.optInt("port"), "pin", d.optString("pin"), "format", d.optString("format"),
                "container", d.optString("container"), "internet", p.optBoolean("internet"),
                "authorization", token(d.optString("key"), p.optString("code"), g == null ? "host" : g.optString("member"), now + TOKEN_LIFE));
        return json("code", p.optString("code"), "serverNow", now, "mode", "device", "host", g == null, "lobby", p.optBoolean("lobby"),
                "startRequested", p.optBoolean("startRequested"), "selfReady", g == null || g.optBoolean("ready"),
                "canStart", guests.length() > 0 && ready(p), "title", p.optString("title"), "kind", p.optString("kind"), "listId", p.optString("listId"),
                "mediaVersion", p.optInt("mediaVersion"), "timeline", json("revision", t.optLong("revision"), "positionMs", Math.max(0, position),
                        "durationMs", t.optLong("durationMs"), "paused", t.optBoolean("paused"), "buffering", t.optBoolean("buffering"), "validForMs", VALID_FOR),
                "members", members, "inviteUrl", p.optString("inviteUrl"), "inviteQr", p.optString("inviteQr"),
                "deviceSelf", g == null ? "host" : g.optString("member"), "deviceMembers", deviceMembers, "peerSignals", peerSignals,
                "deviceShare", share, "note", "");
    }

    /** base64url(code \n member \n expiry) "." base64url(HMAC-SHA256 with the host's key), as DevicePartyMedia checks it. */
    static String token(String key, String code, String member, long expiry) throws Exception {
        byte[] payload = (code + "\n" + member + "\n" + expiry).getBytes(StandardCharsets.UTF_8);
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        return b64.encodeToString(payload) + "." + b64.encodeToString(mac.doFinal(payload));
    }

    /** The invite's page: the party's title and code, to enter on a TV. */
    static Reply page(Req r) {
        JSONObject p = parties.get(r.q("code", "").toUpperCase());
        if (p == null) return Reply.html(404, "<!doctype html><title>NOVA</title><p>This watch party has ended.</p>");
        return Reply.html(200, "<!doctype html><title>NOVA watch party</title><h1>" + NovaServer.escape(p.optString("title"))
                + "</h1><p>Open NOVA on your TV, choose Join a watch party and enter <b>" + p.optString("code") + "</b>.</p>");
    }
}
