/*
 * Stand-in for the NOVA server's area 8 (membership and premium): the Lounge (/api/lounge: each
 * profile's evening queue, the Netflix chart date, and view=matches from Sports), calibration saves
 * (/api/premium, kept in the profile's prefs), the personal calendar (followed series' new
 * episodes from Curation's schedule, plus the profile's live reminders), opening a series from it
 * (/api/episode-alerts), support codes (24 h, revocable), device readiness (the release that
 * Updates publishes) and the owner's playback health,
 * computed from the tickets Playback keeps (open ones only; a ticket whose heartbeats lapsed
 * counts as an error; no client reports stalls, so buffering counts stay 0).
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Lounge {
    static final int QUEUE_MAX = 50, HEALTH_SESSIONS = 200;
    static final long CODE_LIFE = 86_400_000L, CHART_CHECK_GAP = 15 * 60_000L, DAY = 86_400_000L;
    static final String CODE_LETTERS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    /** Support codes by code: code, account, profile, appVersion, capabilities, expires. */
    static final Map<String, JSONObject> codes = new LinkedHashMap<>();
    /** Server time of the owner's last Netflix chart check (0 = never). */
    static long chartsChecked;

    static void routes() {
        codes.clear(); chartsChecked = 0;
        NovaServer.route("GET", "/api/lounge", Lounge::get);
        NovaServer.route("POST", "/api/lounge", Lounge::post);
        NovaServer.route("POST", "/api/premium", Lounge::premium);
        NovaServer.route("GET", "/api/personal-calendar", Lounge::calendar);
        NovaServer.route("POST", "/api/episode-alerts", Lounge::episodeAlerts);
        NovaServer.route("POST", "/api/support-code", Lounge::supportCode);
        NovaServer.route("GET", "/api/device-readiness", r -> { r.signedIn();
            return Reply.json(json("latestApk", "NOVA-Android.apk " + Updates.name(Updates.version), "version", Updates.name(Updates.version), "versionCode", Updates.version)); });
        NovaServer.route("GET", "/api/playback-health", Lounge::health);
    }

    static void owner(Req r, String what) throws Fail {
        if (!r.signedIn().optBoolean("owner")) throw new Fail(403, "Only the account owner can " + what + ".");
    }

    // ---- /api/lounge ----

    static Reply get(Req r) throws Exception {
        switch (r.q("view", "")) {
            case "matches": return Sports.matches(r);
            case "charts": Catalogue.viewer(r); return Reply.json(json("netflix", json("asOf", asOf())));
            case "": break;
            default: throw new Fail(400, "Unknown view.");
        }
        JSONObject v = Catalogue.viewer(r);
        JSONArray queue = queue(v), items = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject t = Catalogue.find(queue.getString(i));
            if (t != null && !Catalogue.hidden(v, t.getString("listId"))) items.put(Catalogue.item(t, v));
        }
        return Reply.json(json("items", items));
    }

    /** The official chart week ends on the last Sunday before today (SAST), as in Browse's charts. */
    static String asOf() {
        return DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK).format(Live.today().minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)));
    }

    static JSONArray queue(JSONObject v) throws Exception {
        if (!v.has("lounge")) v.put("lounge", new JSONArray());
        return v.getJSONArray("lounge");
    }

    /** POST {profileId, action:add|up|down|remove, titleId} edits the profile's queue; {action:refresh-charts} is the owner's chart check. */
    static Reply post(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r);
        String action = r.body.optString("action");
        if (action.equals("refresh-charts")) {
            owner(r, "refresh the charts");
            long now = State.now();
            if (chartsChecked > 0 && now - chartsChecked < CHART_CHECK_GAP)
                return Reply.json(json("ok", false, "skipped", true, "netflix", json("asOf", asOf())));
            chartsChecked = now;
            return Reply.json(json("ok", true, "netflix", json("asOf", asOf())));
        }
        if (!action.matches("add|up|down|remove")) throw new Fail(400, "Unknown queue action.");
        JSONArray q = queue(v);
        String id = r.body.optString("titleId");
        int at = -1;
        for (int i = 0; i < q.length(); i++) if (q.getString(i).equals(id)) at = i;
        if (action.equals("add")) {
            JSONObject t = Catalogue.title(id);
            if (!t.getString("kind").matches("movies|episode")) throw new Fail(400, t.getString("kind").equals("series") ? "Add an episode of this series." : "The queue holds movies and episodes.");
            id = t.getString("listId");
            if (!Catalogue.has(q, id)) {
                if (q.length() >= QUEUE_MAX) throw new Fail(409, "Your queue holds " + QUEUE_MAX + " titles. Remove one first.");
                q.put(id);
            }
            return Reply.json(json("ok", true, "count", q.length()));
        }
        if (at < 0) throw new Fail(404, "That title isn't in your queue.");
        int to = action.equals("up") ? Math.max(0, at - 1) : action.equals("down") ? Math.min(q.length() - 1, at + 1) : -1;
        if (to < 0) q.remove(at);
        else { Object moved = q.get(at); q.put(at, q.get(to)); q.put(to, moved); }
        return Reply.json(json("ok", true, "count", q.length()));
    }

    // ---- /api/premium ----

    /** POST {profileId, tvMargin, uiScale, subtitleScale}: kept in the profile's prefs (the keys sent; at least one). */
    static Reply premium(Req r) throws Exception {
        Catalogue.poster(r);
        JSONObject b = r.body, p = profile(r.signedIn(), b.optString("profileId")), prefs = p.optJSONObject("prefs");
        if (prefs == null) p.put("prefs", prefs = new JSONObject());
        JSONObject saved = new JSONObject();
        if (b.has("tvMargin")) {
            int m = b.optInt("tvMargin", -1);
            if (m < 0 || m > 10 || b.optDouble("tvMargin") != m) throw new Fail(400, "The safe area is a whole percentage from 0 to 10.");
            saved.put("tvMargin", m);
        }
        for (String k : new String[] {"uiScale", "subtitleScale"}) if (b.has(k)) {
            double s = b.optDouble(k, Double.NaN), lo = k.equals("uiScale") ? 0.8 : 0.5, hi = k.equals("uiScale") ? 1.5 : 2;
            if (!(s >= lo && s <= hi)) throw new Fail(400, (k.equals("uiScale") ? "Interface" : "Subtitle") + " size must be between " + Math.round(lo * 100) + "% and " + Math.round(hi * 100) + "%.");
            saved.put(k, s);
        }
        if (saved.length() == 0) throw new Fail(400, "Send tvMargin, uiScale or subtitleScale.");
        for (Iterator<String> it = saved.keys(); it.hasNext(); ) { String k = it.next(); prefs.put(k, saved.get(k)); }
        return Reply.json(json("ok", true, "saved", saved));
    }

    static JSONObject profile(JSONObject account, String id) throws Fail {
        JSONArray own = account.optJSONArray("profiles");
        for (int i = 0; own != null && i < own.length(); i++) if (own.optJSONObject(i).optString("id").equals(id)) return own.optJSONObject(i);
        throw new Fail(404, "That profile isn't on this account.");
    }

    // ---- /api/personal-calendar, /api/episode-alerts ----

    /** New episodes of followed series (Curation's schedule) and the profile's live reminders still ahead, soonest first. */
    static Reply calendar(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        JSONArray episodes = new JSONObject(new String(Curation.calendar(v).body, StandardCharsets.UTF_8)).getJSONArray("events"), reminders = v.getJSONArray("reminders");
        List<JSONObject> events = new ArrayList<>();
        for (int i = 0; i < episodes.length(); i++) {
            JSONObject e = episodes.getJSONObject(i);
            events.add(json("start", e.getLong("start"), "title", e.getString("series"), "type", "episode",
                    "detail", "New episode · S" + e.getInt("season") + " E" + e.getInt("episode") + " · " + e.getString("title"),
                    "seriesId", e.getString("seriesId"), "titleId", e.getString("titleId")));
        }
        int matches = 0, programmes = 0; long now = State.now();
        for (int i = 0; i < reminders.length(); i++) {
            JSONObject x = reminders.getJSONObject(i), ch = Catalogue.find(x.optString("titleId"));
            if (x.optLong("end") <= now || ch == null) continue;
            boolean sport = Catalogue.has(ch.optJSONArray("categories"), "live-sport");
            if (sport) matches++; else programmes++;
            String series = "";
            for (JSONObject s : Catalogue.series) if (s.getString("title").equalsIgnoreCase(x.optString("title"))) series = s.getString("listId");
            events.add(json("start", x.getLong("start"), "title", x.optString("title"), "type", sport ? "sport" : "reminder",
                    "detail", "Reminder · " + ch.getString("title") + " · " + Live.hhmm(x.getLong("start")) + "–" + Live.hhmm(x.getLong("end")),
                    "titleId", ch.getString("listId"), "seriesId", series));
        }
        events.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        List<String> parts = new ArrayList<>();
        count(parts, episodes.length(), "new episode"); count(parts, matches, "match reminder"); count(parts, programmes, "programme reminder");
        String notice = parts.isEmpty() ? "Nothing coming up yet. Add a series to My List, start watching one, or set a reminder in the guide or Lounge."
                : String.join(" · ", parts) + ". Times are SAST.";
        return Reply.json(json("events", new JSONArray(events), "notice", notice));
    }

    static void count(List<String> parts, int n, String what) { if (n > 0) parts.add(n + " " + what + (n == 1 ? "" : "s")); }

    /** POST {action:"open", profileId, seriesId}: the series as an item to open. */
    static Reply episodeAlerts(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r);
        if (!r.body.optString("action").equals("open")) throw new Fail(400, "Unknown episode alert action.");
        String id = r.body.optString("seriesId");
        if (id.isEmpty()) throw new Fail(400, "This date belongs to no series. Open its channel from the guide.");
        JSONObject t = Catalogue.title(id);
        if (!t.getString("kind").equals("series")) throw new Fail(400, "That is not a series.");
        return Reply.json(json("item", Catalogue.item(t, v)));
    }

    // ---- /api/support-code ----

    /** POST {profileId, appVersion, capabilities}: a new 24-hour code (replacing the profile's last); {action:"revoke", profileId, code} ends one. */
    static Reply supportCode(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), b = r.body;
        String user = Playback.user(r.signedIn()), profile = v.optString("profile");
        long now = State.now();
        codes.values().removeIf(c -> c.optLong("expires") <= now);
        if (b.optString("action").equals("revoke")) {
            JSONObject c = codes.get(b.optString("code").trim().toUpperCase(Locale.ROOT));
            if (c == null || !c.optString("account").equals(user)) throw new Fail(404, "That support code has expired or was already revoked.");
            codes.remove(c.getString("code"));
            return Reply.json(json("ok", true, "revoked", true));
        }
        if (!b.optString("action").isEmpty()) throw new Fail(400, "Unknown support code action.");
        if (b.optString("appVersion").isEmpty()) throw new Fail(400, "Send the app version.");
        codes.values().removeIf(c -> c.optString("account").equals(user) && c.optString("profile").equals(profile));
        String code;
        do {
            StringBuilder s = new StringBuilder();
            for (int i = 0; i < 8; i++) s.append(i == 4 ? "-" : "").append(CODE_LETTERS.charAt(State.RANDOM.nextInt(CODE_LETTERS.length())));
            code = s.toString();
        } while (codes.containsKey(code));
        JSONObject c = json("code", code, "account", user, "profile", profile, "appVersion", b.optString("appVersion"),
                "capabilities", b.optJSONObject("capabilities") == null ? new JSONObject() : b.getJSONObject("capabilities"), "created", now, "expires", now + CODE_LIFE);
        codes.put(code, c);
        return Reply.json(json("code", code, "expires", c.getLong("expires")));
    }

    // ---- /api/playback-health ----

    /** The latest 200 tickets of the last 24 hours: sessions, lapsed ones as errors, per live channel. */
    static Reply health(Req r) throws Exception {
        owner(r, "see playback health");
        long now = State.now();
        List<JSONObject> recent = new ArrayList<>();
        for (JSONObject t : Playback.tickets.values()) if (now - t.optLong("beat") <= DAY) recent.add(t);
        recent.sort((a, b) -> Long.compare(b.optLong("beat"), a.optLong("beat")));
        recent = recent.subList(0, Math.min(HEALTH_SESSIONS, recent.size()));
        int errors = 0;
        Map<String, JSONObject> channels = new LinkedHashMap<>();
        for (JSONObject t : recent) {
            boolean lapsed = now - t.optLong("beat") > Playback.TICKET_LIFE;
            if (lapsed) errors++;
            if (!t.optBoolean("live")) continue;
            JSONObject ch = Catalogue.find(t.optString("listId"));
            JSONObject row = channels.computeIfAbsent(t.optString("listId"), k -> json("listId", k, "title", ch == null ? k : ch.optString("title"),
                    "sessions", 0, "errors", 0, "bufferCount", 0, "bufferMs", 0));
            row.put("sessions", row.getInt("sessions") + 1).put("errors", row.getInt("errors") + (lapsed ? 1 : 0));
        }
        List<JSONObject> rows = new ArrayList<>(channels.values());
        rows.sort((a, b) -> a.optInt("errors") != b.optInt("errors") ? b.optInt("errors") - a.optInt("errors") : b.optInt("sessions") - a.optInt("sessions"));
        return Reply.json(json("summary", json("sessions", recent.size(), "errors", errors), "channels", new JSONArray(rows)));
    }
}
