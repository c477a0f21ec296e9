/*
 * Stand-in for the NOVA server's live TV (area 5): the channel guide, Tonight, and catch-up.
 * Every channel repeats its seed programme titles in fixed slots (30 or 60 minutes) aligned to the
 * hour, so the guide is computed from the server clock (State.now()). Windows are in SAST:
 * now = [now - 30 min, now + 3 h] on half hours, tonight = 18:00-24:00, tomorrow = the next day.
 * Catch-up keeps 3 days: "catchup:<channel n>:<start ms>" is a playable archive item.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Live {
    static final ZoneId SAST = ZoneId.of("Africa/Johannesburg");
    static final long HALF_HOUR = 1_800_000L, DAY = 86_400_000L, ARCHIVE_DAYS = 3;
    static final int GUIDE_PAGE = 6;

    static void routes() {
        NovaServer.route("GET", "/api/tv-experience", Live::experience);
        NovaServer.route("GET", "/api/catchup", Live::catchup);
        NovaServer.route("POST", "/api/catchup", Live::replay);
    }

    static long slot(JSONObject ch) { return ch.optInt("slot", 30) * 60_000L; }

    /** The channel's programme in slot k, which covers [k * slot, (k + 1) * slot). */
    static JSONObject programme(JSONObject ch, long k) throws Exception {
        JSONArray names = ch.getJSONArray("programmes"); long slot = slot(ch);
        String title = names.getString((int) Math.floorMod(k + ch.optInt("n") * 3L, (long) names.length()));
        return json("title", title, "start", k * slot, "end", (k + 1) * slot, "description", title + " on " + ch.getString("title") + ".");
    }

    /** The channel's programmes overlapping [from, to). */
    static JSONArray programmes(JSONObject ch, long from, long to) throws Exception {
        JSONArray out = new JSONArray(); long slot = slot(ch);
        for (long k = Math.floorDiv(from, slot); k * slot < to; k++) out.put(programme(ch, k));
        return out;
    }

    static JSONObject current(JSONObject ch, long at) throws Exception { return programme(ch, Math.floorDiv(at, slot(ch))); }

    static ZonedDateTime today() { return Instant.ofEpochMilli(State.now()).atZone(SAST).toLocalDate().atStartOfDay(SAST); }

    static long ms(ZonedDateTime z) { return z.toInstant().toEpochMilli(); }

    /** {start, end} of a guide window. */
    static long[] window(String name) throws Fail {
        long now = State.now();
        switch (name) {
            case "": case "now": return new long[] {Math.floorDiv(now - HALF_HOUR, HALF_HOUR) * HALF_HOUR, -Math.floorDiv(-(now + 6 * HALF_HOUR), HALF_HOUR) * HALF_HOUR};
            case "tonight": return new long[] {ms(today().plusHours(18)), ms(today().plusDays(1))};
            case "tomorrow": return new long[] {ms(today().plusDays(1)), ms(today().plusDays(2))};
            default: throw new Fail(400, "Unknown guide window.");
        }
    }

    static String hhmm(long ms) { return DateTimeFormatter.ofPattern("HH:mm", Locale.ROOT).format(Instant.ofEpochMilli(ms).atZone(SAST)); }

    static Reply experience(Req r) throws Exception {
        // The connection check and its speed sample are the device's and the account's: a TV with no profile chosen runs them too.
        boolean device = r.q("view", "").matches("diagnostics|probe") && r.q("profile", "").isEmpty();
        JSONObject v = device ? null : Catalogue.viewer(r);
        switch (r.q("view", "")) {
            case "guide": return guide(r, v);
            case "tonight": return tonight(v);
            case "diagnostics": return Household.diagnostics(r, v);
            case "probe": return Household.probe(v);
            default: throw new Fail(400, "Unknown view.");
        }
    }

    /** Channels (favourites = the viewer's saved channels, in saved order) with their programmes in the window, 6 a page. */
    static Reply guide(Req r, JSONObject v) throws Exception {
        long[] w = window(r.q("window", "now"));
        String q = r.q("search", "").trim().toLowerCase(Locale.ROOT);
        List<JSONObject> list = r.q("favourites", "false").equals("true") ? Catalogue.saved(v, "live") : Catalogue.listed("live", v);
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject ch : list) {
            JSONArray progs = programmes(ch, w[0], w[1]);
            boolean match = q.isEmpty() || ch.getString("title").toLowerCase(Locale.ROOT).contains(q) || String.valueOf(ch.optInt("channelNumber")).equals(q);
            for (int i = 0; !match && i < progs.length(); i++) match = progs.getJSONObject(i).getString("title").toLowerCase(Locale.ROOT).contains(q);
            if (match) rows.add(json("channel", Catalogue.item(ch, v), "programmes", progs, "pending", false));
        }
        int page = Catalogue.page(r), pages = Math.max(1, (rows.size() + GUIDE_PAGE - 1) / GUIDE_PAGE);
        JSONArray out = new JSONArray();
        for (int i = (page - 1) * GUIDE_PAGE; i < Math.min(rows.size(), page * GUIDE_PAGE); i++) out.put(rows.get(i));
        return Reply.json(json("window", json("start", w[0], "end", w[1], "name", r.q("window", "now")), "channels", out,
                "page", page, "pages", pages, "serverNow", State.now()));
    }

    /** Continue watching, then tonight's programme on each favourite channel (every channel without favourites), then picks. */
    static Reply tonight(JSONObject v) throws Exception {
        JSONArray items = new JSONArray(); long now = State.now(), from = Math.max(now, ms(today().plusHours(18))), to = ms(today().plusDays(1));
        List<JSONObject> going = Catalogue.continuing(v);
        for (int i = 0; i < Math.min(6, going.size()); i++) items.put(Catalogue.item(going.get(i), v).put("tonightReason", "Continue watching"));
        List<JSONObject> live = Catalogue.saved(v, "live");
        if (live.isEmpty()) live = Catalogue.listed("live", v);
        for (JSONObject ch : live) {
            JSONObject p = current(ch, from);
            if (p.getLong("start") >= to) continue;
            boolean on = p.getLong("start") <= now;
            items.put(Catalogue.item(ch, v).put("title", p.getString("title") + " · " + ch.getString("title"))
                    .put("start", p.getLong("start")).put("end", p.getLong("end"))
                    .put("tonightReason", on ? "On now" : "Tonight at " + hhmm(p.getLong("start")) + " SAST"));
        }
        List<JSONObject> picks = Catalogue.recommended(v);
        for (int i = 0; i < Math.min(6, picks.size()); i++)
            items.put(Catalogue.item(picks.get(i), v).put("tonightReason", picks.get(i).optString("recommendationReason", "Picked for tonight")));
        return Reply.json(json("items", items, "serverNow", now));
    }

    /** GET /api/private-iptv?view=guide&kind=live&streamId=&epgId=: that channel's next 24 hours. */
    static Reply channelGuide(Req r) throws Exception {
        r.signedIn();
        String stream = r.q("streamId", ""), epg = r.q("epgId", "");
        for (JSONObject ch : Catalogue.channels)
            if ((!stream.isEmpty() && ch.getString("streamId").equals(stream)) || (stream.isEmpty() && !epg.isEmpty() && ch.getString("epgId").equals(epg))) {
                long now = State.now();
                return Reply.json(json("listId", ch.getString("listId"), "epgId", ch.getString("epgId"), "programmes", programmes(ch, now, now + DAY)));
            }
        throw new Fail(404, "No guide for that channel.");
    }

    static JSONObject archiveChannel(String id) throws Fail {
        JSONObject ch = Catalogue.titles.get(id);
        if (ch == null || !ch.optString("kind").equals("live")) throw new Fail(404, "That channel isn't in this library.");
        if (!ch.optBoolean("catchup")) throw new Fail(404, "That channel has no catch-up.");
        return ch;
    }

    static Reply catchup(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        String id = r.q("id", "");
        if (id.isEmpty()) {
            JSONArray out = new JSONArray();
            for (JSONObject ch : Catalogue.listed("live", v))
                if (ch.optBoolean("catchup")) out.put(json("id", ch.getString("listId"), "title", ch.getString("title"), "days", ARCHIVE_DAYS,
                        "channelNumber", ch.getInt("channelNumber"), "image", Catalogue.art(ch.getString("listId"), v.optString("profile"))));
            return Reply.json(json("channels", out));
        }
        JSONObject ch = archiveChannel(id);
        long now = State.now(); JSONArray all = programmes(ch, now - ARCHIVE_DAYS * DAY, now), out = new JSONArray();
        for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).getLong("start") >= now - ARCHIVE_DAYS * DAY) out.put(all.getJSONObject(i));
        return Reply.json(json("channel", ch.getString("listId"), "programmes", out,
                "notice", ch.getString("title") + " keeps the last " + ARCHIVE_DAYS + " days. Newest first; times are SAST."));
    }

    /** POST /api/catchup {profileId, channelId, start}: the programme as a playable item. */
    static Reply replay(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), ch = archiveChannel(r.body.optString("channelId"));
        Playback.member(r.signedIn());
        JSONObject t = archived("catchup:" + ch.getInt("n") + ":" + r.body.optLong("start"));
        if (t == null) throw new Fail(404, "That programme is no longer in the catch-up archive.");
        return Reply.json(json("item", Catalogue.item(t, v)));
    }

    /** The archive item "catchup:<n>:<start>", if that programme started within the last 3 days; else null. */
    static JSONObject archived(String listId) throws Exception {
        String[] p = listId.split(":");
        if (p.length != 3) return null;
        JSONObject ch = Catalogue.titles.get("live:" + p[1]);
        long start, now = State.now();
        try { start = Long.parseLong(p[2]); } catch (NumberFormatException e) { return null; }
        if (ch == null || !ch.optBoolean("catchup") || start % slot(ch) != 0 || start > now || start < now - ARCHIVE_DAYS * DAY) return null;
        JSONObject prog = programme(ch, start / slot(ch));
        String day = DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.UK).format(Instant.ofEpochMilli(start).atZone(SAST));
        return json("listId", listId, "kind", "movies", "title", prog.getString("title"), "seriesTitle", ch.getString("title"),
                "description", prog.getString("title") + ", shown on " + ch.getString("title") + " " + day + " SAST.",
                "runtime", ch.optInt("slot", 30), "start", start, "end", prog.getLong("end"), "channelId", ch.getString("listId"),
                "catchup", true, "file", "mp4", "year", Instant.ofEpochMilli(start).atZone(SAST).getYear(), "categories", ch.getJSONArray("categories"),
                "added", start / 1000, "listed", false);
    }
}
