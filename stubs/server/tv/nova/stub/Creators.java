/*
 * Stand-in for the NOVA server's area 7: the creator network (/api/creator-network, and its event
 * ticket QR with view=ticket) and the YouTube search it links to (/api/youtube, /api/youtube-art).
 * seed/creators.json holds the creator channels (a disabled channel's programmes are not published),
 * their programmes (films, episodes, live broadcasts, ticketed events; "startsIn" and "minutes" count
 * from the half hour the server started in, no startsIn = on demand), the event tickets each account
 * owns (nothing here sells one) and the videos the YouTube search draws from (8 a page, most viewed
 * first). Availability follows the clock: upcoming before the start, then live until the end and
 * ended after it (films and episodes: available). Programmes that play on NOVA's own player become
 * unlisted titles "creator:<contentId>" in Catalogue (films and episodes as movies, broadcasts and
 * events as live), so /api/channel-session, /api/stream and /api/provider-art serve them; the grant
 * for one first checks that it is open now and, when priced, that the account owns its ticket.
 * Programmes with playback "youtube" play in YouTube's embed and have no NOVA grant.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Handler;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Creators {
    static final int PAGE = 8;
    static final String PREFIX = "creator:";
    static final Set<String> CATEGORIES = Set.of("all", "music", "gaming", "sports", "news", "learning");
    static JSONArray channels, programmes, videos;
    static JSONObject tickets;

    static void routes() {
        try { load(); } catch (Exception e) { throw new IllegalStateException("seed/creators.json: " + e, e); }
        NovaServer.route("GET", "/api/creator-network", Creators::network);
        NovaServer.route("GET", "/api/youtube", Creators::youtube);
        NovaServer.route("GET", "/api/youtube-art", r -> {
            r.signedIn();
            String id = r.q("id", "");
            if (!id.matches("[A-Za-z0-9_-]{11}")) throw new Fail(400, "Unknown YouTube video.");
            if (!known(id)) throw new Fail(404, "No artwork for that video.");
            return Reply.bytes(200, "image/png", NovaServer.png(Library.picture("youtube:" + id, 480, 270)));
        });
        // Creator programmes play through Playback's grant, behind the creator checks (Playback registers first).
        Handler grant = NovaServer.ROUTES.get("POST /api/channel-session");
        if (grant != null) NovaServer.route("POST", "/api/channel-session", r -> { entitled(r); return grant.handle(r); });
    }

    static void load() throws Exception {
        JSONObject seed = new JSONObject(State.read("creators.json"));
        channels = seed.getJSONArray("channels"); programmes = seed.getJSONArray("programmes"); videos = seed.getJSONArray("videos");
        tickets = seed.optJSONObject("tickets") != null ? seed.getJSONObject("tickets") : new JSONObject();
        long base = Math.floorDiv(State.now(), Live.HALF_HOUR) * Live.HALF_HOUR;
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject p = programmes.getJSONObject(i);
            String id = PREFIX + p.getString("contentId");
            p.put("id", id).put("startsAt", p.has("startsIn") ? base + p.getLong("startsIn") * 60_000L : 0);
            if (!published(p) || youtube(p)) continue;
            JSONObject t = json("listId", id, "kind", live(p) ? "live" : "movies", "title", p.getString("title"),
                    "description", p.optString("description"), "classification", p.optString("rating"), "listed", false,
                    "added", State.now() / 1000, "file", "mp4", "providerId", "nova-creators");
            // A live title needs a programme (one slot of its own title) for /api/title-details' nowPlaying.
            if (live(p)) t.put("programmes", new JSONArray().put(p.getString("title"))).put("slot", 30);
            else t.put("runtime", p.optInt("minutes"));
            Catalogue.titles.put(id, t);
        }
    }

    static JSONObject channel(String id) {
        for (int i = 0; i < channels.length(); i++) if (channels.optJSONObject(i).optString("id").equals(id)) return channels.optJSONObject(i);
        return null;
    }

    static boolean published(JSONObject p) { JSONObject c = channel(p.optString("creatorId")); return c != null && c.optBoolean("enabled"); }

    static boolean live(JSONObject p) { return p.optString("kind").matches("live|event"); }

    static boolean youtube(JSONObject p) { return p.optString("playback").equals("youtube"); }

    /** A published programme by contentId, or null. */
    static JSONObject programme(String contentId) {
        for (int i = 0; i < programmes.length(); i++) {
            JSONObject p = programmes.optJSONObject(i);
            if (p.optString("contentId").equals(contentId) && published(p)) return p;
        }
        return null;
    }

    /** upcoming before the start; broadcasts live until their end, then ended; films and episodes available. */
    static String availability(JSONObject p) {
        long now = State.now(), start = p.optLong("startsAt");
        if (start > now) return "upcoming";
        if (!live(p)) return "available";
        return now < start + p.optInt("minutes") * 60_000L ? "live" : "ended";
    }

    static boolean owned(JSONObject account, JSONObject p) {
        return Catalogue.has(tickets.optJSONArray(account.optString("username").toLowerCase(Locale.ROOT)), p.optString("contentId"));
    }

    static String enc(String s) { return URLEncoder.encode(s, StandardCharsets.UTF_8); }

    static JSONObject item(JSONObject p, JSONObject account) throws Exception {
        String id = p.getString("id");
        JSONObject o = json("id", id, "contentId", p.getString("contentId"), "kind", p.getString("kind"), "creatorId", p.getString("creatorId"),
                "creator", channel(p.getString("creatorId")).getString("name"), "playback", youtube(p) ? "youtube" : "nova",
                "title", p.getString("title"), "rating", p.optString("rating"), "startsAt", p.getLong("startsAt"), "availability", availability(p),
                "price", p.optInt("price"), "ticketOwned", p.optInt("price") > 0 && owned(account, p), "description", p.optString("description"),
                "artwork", youtube(p) ? "/api/youtube-art?id=" + enc(p.getString("youtubeId")) : "/api/provider-art?titleId=" + enc(id));
        if (youtube(p)) o.put("youtubeId", p.getString("youtubeId"));
        return o;
    }

    static final List<String> ORDER = List.of("live", "upcoming", "available", "ended");

    /** GET /api/creator-network: published programmes (live, then upcoming soonest first, on demand, ended) and the channels. */
    static Reply network(Req r) throws Exception {
        JSONObject a = r.signedIn();
        String view = r.q("view", "");
        if (view.equals("ticket")) return ticket(r, a);
        if (!view.isEmpty()) throw new Fail(400, "Unknown view.");
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < programmes.length(); i++) if (published(programmes.getJSONObject(i))) list.add(item(programmes.getJSONObject(i), a));
        list.sort(Comparator.comparingInt((JSONObject o) -> ORDER.indexOf(o.optString("availability")))
                .thenComparingLong(o -> o.optString("availability").equals("upcoming") ? o.optLong("startsAt") : o.optString("availability").equals("ended") ? -o.optLong("startsAt") : 0));
        JSONArray out = new JSONArray();
        for (int i = 0; i < channels.length(); i++) {
            JSONObject c = channels.getJSONObject(i);
            out.put(json("id", c.getString("id"), "name", c.getString("name"), "enabled", c.optBoolean("enabled") ? 1 : 0));
        }
        return Reply.json(json("items", new JSONArray(list), "channels", out));
    }

    /** ?view=ticket&id=<contentId>: the QR of the event's ticket page, for a priced event the account does not own. */
    static Reply ticket(Req r, JSONObject a) throws Exception {
        JSONObject p = programme(r.q("id", ""));
        if (p == null) throw new Fail(404, "That programme isn't in Creator Network.");
        if (p.optInt("price") <= 0) throw new Fail(400, "This programme needs no event ticket.");
        if (availability(p).equals("ended")) throw new Fail(410, "This broadcast has ended.");
        if (owned(a, p)) throw new Fail(409, "You already have a ticket for this event.");
        String url = "https://tickets.example/creators?event=" + enc(p.getString("contentId"));
        return Reply.json(json("qr", NovaServer.qr(url)));
    }

    /** Before a grant of "creator:<contentId>": the programme must be open now and, when priced, ticketed for this account. */
    static void entitled(Req r) throws Fail {
        String id = r.body.optString("id");
        if (!id.startsWith(PREFIX)) return;
        JSONObject a = r.signedIn(), p = programme(id.substring(PREFIX.length()));
        if (p == null) return;
        switch (availability(p)) {
            case "upcoming": throw new Fail(403, "Playback opens at the scheduled start time.");
            case "ended": throw new Fail(410, "This broadcast has ended.");
            default: break;
        }
        if (p.optInt("price") > 0 && !owned(a, p)) throw new Fail(403, "This event needs a ticket. Open its details for the ticket QR.");
    }

    static boolean known(String youtubeId) {
        for (int i = 0; i < videos.length(); i++) if (videos.optJSONObject(i).optString("youtubeId").equals(youtubeId)) return true;
        for (int i = 0; i < programmes.length(); i++) if (programmes.optJSONObject(i).optString("youtubeId").equals(youtubeId)) return true;
        return false;
    }

    /** GET /api/youtube?q=&category=&live=0|1&page=<token>: matching videos, most viewed first, 8 a page; the token is "p<offset>". */
    static Reply youtube(Req r) throws Exception {
        r.signedIn();
        String q = r.q("q", "").trim().toLowerCase(Locale.ROOT), category = r.q("category", "all"), live = r.q("live", "0"), token = r.q("page", "");
        if (category.isEmpty()) category = "all";
        if (!CATEGORIES.contains(category)) throw new Fail(400, "Unknown YouTube category.");
        if (!live.matches("0|1|")) throw new Fail(400, "Unknown live filter.");
        if (!token.isEmpty() && !token.matches("p\\d{1,4}")) throw new Fail(400, "That page of results has expired. Search again.");
        int from = token.isEmpty() ? 0 : Integer.parseInt(token.substring(1));
        List<JSONObject> hits = new ArrayList<>();
        for (int i = 0; i < videos.length(); i++) {
            JSONObject v = videos.getJSONObject(i);
            if (!category.equals("all") && !category.equals(v.optString("category"))) continue;
            if (live.equals("1") && !v.optBoolean("live")) continue;
            String hay = (v.getString("title") + " " + v.getString("channel")).toLowerCase(Locale.ROOT);
            boolean match = true;
            for (String w : q.split("\\s+")) match &= hay.contains(w);
            if (match) hits.add(v);
        }
        hits.sort(Comparator.comparingLong((JSONObject v) -> -v.optLong("views")));
        JSONArray items = new JSONArray();
        for (int i = from; i < Math.min(hits.size(), from + PAGE); i++) {
            JSONObject v = hits.get(i);
            items.put(json("youtubeId", v.getString("youtubeId"), "title", v.getString("title"), "channel", v.getString("channel"), "live", v.optBoolean("live")));
        }
        return Reply.json(json("configured", true, "items", items, "nextPageToken", from + PAGE < hits.size() ? "p" + (from + PAGE) : ""));
    }
}
