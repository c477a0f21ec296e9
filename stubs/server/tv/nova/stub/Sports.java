/*
 * Stand-in for the NOVA server's area 6: the match centre (GET /api/lounge?view=matches, routed by
 * Lounge to matches()) and team sports (/api/team-sports: the team catalogue, each profile's
 * followed teams, their live and coming fixtures). Teams and fixtures come from seed/sports.json;
 * a fixture starts "in" minutes from the current hour, or on "day" days from today at "at" (SAST),
 * so one match is always on now. Fixtures are carried by the seed's live channels: their schedules
 * are "checked" one channel a page (offset = channel index), as the server checks provider guides.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Sports {
    static final long MINUTE = 60_000L, HOUR = 3_600_000L, BEFORE = 15 * MINUTE, AFTER = 10 * MINUTE;
    static final int PAGE = 1, MAX_TEAMS = 8;
    /** Sport slugs (as the app's chips name them) and the words that reveal them. */
    static final Map<String, String> SPORTS = new LinkedHashMap<>();
    static {
        SPORTS.put("premier-league", "premier league|\\bepl\\b"); SPORTS.put("springboks", "springbok");
        SPORTS.put("international-cricket", "proteas|\\bodi\\b|\\bt20i\\b|\\btest\\b|international cricket");
        SPORTS.put("football", "football|soccer|premiership"); SPORTS.put("rugby", "rugby|springbok");
        SPORTS.put("cricket", "cricket|proteas"); SPORTS.put("tennis", "tennis"); SPORTS.put("motorsport", "motorsport|formula|grand prix");
        SPORTS.put("basketball", "basketball"); SPORTS.put("golf", "golf"); SPORTS.put("other", "athletics|netball|boxing|comrades");
    }
    static JSONObject seed;

    static void routes() {
        NovaServer.route("GET", "/api/team-sports", Sports::teamSports);
        NovaServer.route("POST", "/api/team-sports", Sports::follow);
    }

    static JSONObject seed() throws Exception { if (seed == null) seed = new JSONObject(State.read("sports.json")); return seed; }

    static JSONObject team(String key) throws Exception {
        JSONArray a = seed().getJSONArray("teams");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("key").equals(key)) return a.getJSONObject(i);
        return null;
    }

    /** Sport slugs named by text (every slug whose words appear). */
    static Set<String> sports(String text) {
        Set<String> out = new LinkedHashSet<>(); String t = text.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, String> e : SPORTS.entrySet()) if (t.matches("(?s).*(" + e.getValue() + ").*")) out.add(e.getKey());
        return out;
    }

    /** Seed fixtures placed on the clock: id, title, home/away team objects, competition, sport, start, end, channels (n), venue. */
    static List<JSONObject> fixtures() throws Exception {
        JSONArray a = seed().getJSONArray("fixtures"); List<JSONObject> out = new ArrayList<>();
        long hour = Math.floorDiv(State.now(), HOUR) * HOUR;
        for (int i = 0; i < a.length(); i++) {
            JSONObject f = a.getJSONObject(i), home = team(f.getString("home")), away = team(f.getString("away"));
            long start = f.has("in") ? hour + f.getLong("in") * MINUTE
                    : Live.ms(Live.today().plusDays(f.getInt("day")).with(LocalTime.parse(f.getString("at"))));
            String title = home.getString("name") + " v " + away.getString("name");
            out.add(json("id", "fixture:" + home.getString("key") + "-" + away.getString("key") + ":" + start, "title", title,
                    "home", home, "away", away, "competition", f.optString("competition", home.getString("competition")),
                    "sport", home.getString("sport"), "start", start, "end", start + f.getLong("minutes") * MINUTE,
                    "channels", f.getJSONArray("channels"), "venue", f.optString("venue")));
        }
        out.sort(Comparator.comparingLong(f -> f.optLong("start")));
        return out;
    }

    static boolean plays(JSONObject f, String key) throws Exception { return f.getJSONObject("home").getString("key").equals(key) || f.getJSONObject("away").getString("key").equals(key); }

    static boolean carries(JSONObject f, JSONObject ch) throws Exception {
        JSONArray a = f.getJSONArray("channels");
        for (int i = 0; i < a.length(); i++) if (("live:" + a.getInt(i)).equals(ch.optString("listId"))) return true;
        return false;
    }

    /** Slugs for a fixture: its sport plus what its title and competition name (springboks, international cricket…). */
    static JSONArray categories(JSONObject f) throws Exception {
        Set<String> s = new LinkedHashSet<>(List.of(f.getString("sport"))); s.addAll(sports(f.getString("title") + " " + f.getString("competition")));
        if (!SPORTS.containsKey(f.getString("sport"))) s.add("other");
        return new JSONArray(s);
    }

    /** The match as the app's cards read it (no channels yet). */
    static JSONObject event(JSONObject f) throws Exception {
        long now = State.now(), start = f.getLong("start"), end = f.getLong("end");
        String venue = f.getString("venue");
        return json("id", f.getString("id"), "title", f.getString("title"), "normalizedTitle", f.getString("title").toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", " ").trim(),
                "description", f.getString("competition") + (venue.isEmpty() ? "" : " at " + venue) + ", broadcast live.",
                "competition", f.getString("competition"), "sport", f.getString("sport"), "categories", categories(f),
                "homeTeam", f.getJSONObject("home").getString("name"), "awayTeam", f.getJSONObject("away").getString("name"),
                "start", start, "end", end, "live", true, "onAir", start <= now && now < end);
    }

    /** The channel as a playable item with its coverage window of the fixture (15 min before kick-off to 10 min after the end). */
    static JSONObject coverage(JSONObject ch, JSONObject f, JSONObject v) throws Exception {
        long now = State.now(), from = f.getLong("start") - BEFORE, to = f.getLong("end") + AFTER;
        return Catalogue.item(ch, v).put("coverageStart", from).put("coverageEnd", to)
                .put("coverageOnAir", from <= now && now < to).put("coverageLive", true);
    }

    /** The viewer's channels whose schedules are checked for sport: sport channels and any channel a fixture is on. */
    static List<JSONObject> checked(JSONObject v) throws Exception {
        List<JSONObject> out = new ArrayList<>(), all = fixtures();
        for (JSONObject ch : Catalogue.listed("live", v)) {
            boolean sport = Catalogue.has(ch.optJSONArray("categories"), "live-sport");
            for (JSONObject f : all) sport |= carries(f, ch);
            if (sport) out.add(ch);
        }
        out.sort(Comparator.comparingInt(ch -> ch.optInt("channelNumber")));
        return out;
    }

    /** Sport slugs of a channel, from its programme names and the fixtures it carries. */
    static JSONArray channelSports(JSONObject ch) throws Exception {
        Set<String> s = new LinkedHashSet<>(sports(String.valueOf(ch.optJSONArray("programmes"))));
        for (JSONObject f : fixtures()) if (carries(f, ch)) { JSONArray c = categories(f); for (int i = 0; i < c.length(); i++) s.add(c.getString(i)); }
        return new JSONArray(s);
    }

    static int offset(Req r) throws Fail {
        try { int o = Integer.parseInt(r.q("offset", "0").isEmpty() ? "0" : r.q("offset", "0")); if (o < 0) throw new NumberFormatException(); return o; }
        catch (NumberFormatException e) { throw new Fail(400, "Unknown offset."); }
    }

    static JSONObject selection(JSONObject v) {
        JSONObject s = v.optJSONObject("sports");
        return s != null ? s : json("teams", new JSONArray(), "primary", "");
    }

    // ---- /api/lounge?view=matches ----

    /** GET /api/lounge?view=matches: with team=, {notice, events} for that search; else one page of channel schedules. */
    static Reply matches(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        if (r.query.containsKey("team")) return search(r.q("team", "").trim(), v);
        List<JSONObject> channels = checked(v);
        int offset = offset(r), to = Math.min(channels.size(), offset + PAGE);
        long now = State.now();
        JSONArray groups = new JSONArray(), checkedOut = new JSONArray();
        for (JSONObject ch : channels.subList(Math.min(offset, to), to)) {
            checkedOut.put(Catalogue.item(ch, v).put("categories", channelSports(ch)).put("scheduleAvailable", ch.optJSONArray("programmes") != null));
            for (JSONObject f : fixtures())
                if (carries(f, ch) && f.getLong("end") > now) groups.put(event(f).put("channels", new JSONArray().put(coverage(ch, f, v))));
        }
        return Reply.json(json("groups", groups, "channels", checkedOut, "nextOffset", to < channels.size() ? to : null, "checkedChannels", checkedOut.length()));
    }

    /** Every word of q in the fixture's title, competition, team names or aliases. */
    static boolean found(JSONObject f, String q) throws Exception {
        String hay = (f.getString("title") + " " + f.getString("competition") + " " + f.getString("sport") + " "
                + f.getJSONObject("home").getJSONArray("aliases") + " " + f.getJSONObject("away").getJSONArray("aliases")).toLowerCase(Locale.ROOT);
        for (String w : q.toLowerCase(Locale.ROOT).split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    /** Live and coming matches on the viewer's channels for a search; an empty search means the followed teams (else every match). */
    static Reply search(String q, JSONObject v) throws Exception {
        JSONArray teams = selection(v).getJSONArray("teams"), events = new JSONArray();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < teams.length(); i++) { JSONObject t = team(teams.getString(i)); if (t != null) names.add(t.getString("name")); }
        List<JSONObject> channels = checked(v); long now = State.now();
        for (JSONObject f : fixtures()) {
            if (f.getLong("end") <= now) continue;
            boolean wanted = !q.isEmpty() ? found(f, q) : names.isEmpty();
            for (int i = 0; q.isEmpty() && i < teams.length(); i++) wanted |= plays(f, teams.getString(i));
            JSONObject on = null;
            for (JSONObject ch : channels) if (on == null && carries(f, ch)) on = ch;
            if (!wanted || on == null) continue;
            JSONObject e = event(f), c = coverage(on, f, v);
            events.put(e.put("status", e.getBoolean("onAir") ? "LIVE" : "UPCOMING").put("channel", c).put("channels", new JSONArray().put(c)));
        }
        String scope = !q.isEmpty() ? "“" + q + "”" : names.isEmpty() ? "all sport (follow teams in Sports to narrow this)" : "your teams: " + String.join(", ", names);
        return Reply.json(json("notice", events.length() + (events.length() == 1 ? " match" : " matches") + " for " + scope + " · times in SAST", "events", events));
    }

    // ---- /api/team-sports ----

    static Reply teamSports(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        switch (r.q("view", "")) {
            case "catalogue": return catalogue(v);
            case "": return schedule(v, offset(r));
            default: throw new Fail(400, "Unknown view.");
        }
    }

    /** Teams to follow, the viewer's selection, and the channels that usually carry the followed teams' sports. */
    static Reply catalogue(JSONObject v) throws Exception {
        JSONArray teams = new JSONArray(), all = seed().getJSONArray("teams");
        for (int i = 0; i < all.length(); i++) {
            JSONObject t = all.getJSONObject(i);
            teams.put(json("key", t.getString("key"), "name", t.getString("name"), "sport", t.getString("sport"), "colour", t.getString("colour"),
                    "aliases", t.getJSONArray("aliases"), "competition", t.getString("competition")));
        }
        JSONObject sel = selection(v); JSONArray keys = sel.getJSONArray("teams");
        Set<String> wanted = new LinkedHashSet<>();
        for (int i = 0; i < keys.length(); i++) { JSONObject t = team(keys.getString(i)); if (t != null) wanted.add(t.getString("sport")); }
        // Usual channels: score 2 per fixture of a followed team carried, 1 when the channel's own programmes are in a followed sport.
        Map<JSONObject, Integer> score = new LinkedHashMap<>();
        for (JSONObject ch : checked(v)) {
            int s = 0;
            for (JSONObject f : fixtures()) for (int i = 0; i < keys.length(); i++) if (carries(f, ch) && plays(f, keys.getString(i))) s += 2;
            for (String sport : wanted) if (sports(String.valueOf(ch.optJSONArray("programmes"))).contains(sport)) s++;
            if (s > 0) score.put(ch, s);
        }
        List<JSONObject> usual = new ArrayList<>(score.keySet());
        usual.sort((a, b) -> score.get(b) - score.get(a));
        return Reply.json(json("teams", teams, "selection", sel, "usualChannels", Catalogue.items(usual, v), "spoilerFree", v.optBoolean("spoilerFree")));
    }

    /** One page of checked channels: the followed teams' fixtures on air there (live) and still to come (upcoming); page 0 adds fixtures no channel carries. */
    static Reply schedule(JSONObject v, int offset) throws Exception {
        JSONArray keys = selection(v).getJSONArray("teams"), live = new JSONArray(), upcoming = new JSONArray();
        List<JSONObject> channels = checked(v);
        int to = Math.min(channels.size(), offset + PAGE);
        List<JSONObject> page = channels.subList(Math.min(offset, to), to);
        long now = State.now();
        for (JSONObject f : fixtures()) {
            boolean followed = false;
            for (int i = 0; i < keys.length(); i++) followed |= plays(f, keys.getString(i));
            if (!followed || f.getLong("end") <= now) continue;
            JSONArray on = new JSONArray();
            for (JSONObject ch : page) if (carries(f, ch)) on.put(coverage(ch, f, v));
            boolean unbroadcast = f.getJSONArray("channels").length() == 0;
            if (on.length() == 0 && !(unbroadcast && offset == 0)) continue;
            JSONObject e = event(f).put("channels", on);
            if (on.length() > 0 && on.getJSONObject(0).getBoolean("coverageOnAir")) live.put(new JSONObject(e.toString()).put("playChannels", on));
            if (f.getLong("start") > now) upcoming.put(e.put("sourceLabel", unbroadcast ? "NOVA fixture list" : page.get(0).getString("title") + " guide"));
        }
        return Reply.json(json("live", live, "upcoming", upcoming, "checkedChannels", page.size(), "nextOffset", to < channels.size() ? to : null));
    }

    /** POST {profileId, sports{teams[keys], primary}}: the profile follows up to 8 teams; primary is one of them ("" with none). */
    static Reply follow(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), s = r.body.optJSONObject("sports");
        // {profileId, spoilerFree}: the profile's spoiler switch, sent back with its teams.
        if (s == null && r.body.has("spoilerFree")) return Reply.json(json("ok", true, "spoilerFree", v.put("spoilerFree", r.body.optBoolean("spoilerFree")).getBoolean("spoilerFree")));
        JSONArray in = s == null ? null : s.optJSONArray("teams"), keys = new JSONArray();
        if (in == null) throw new Fail(400, "Send the teams to follow.");
        for (int i = 0; i < in.length(); i++) {
            String key = in.optString(i);
            if (team(key) == null) throw new Fail(400, "Unknown team.");
            if (!Catalogue.has(keys, key)) keys.put(key);
        }
        if (keys.length() > MAX_TEAMS) throw new Fail(400, "Follow up to eight teams.");
        String primary = s.optString("primary");
        if (keys.length() == 0) primary = "";
        else if (!Catalogue.has(keys, primary)) throw new Fail(400, "Your main team must be one of the teams you follow.");
        JSONObject sel = json("teams", keys, "primary", primary);
        v.put("sports", sel);
        return Reply.json(json("ok", true, "selection", sel));
    }
}
