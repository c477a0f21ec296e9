/*
 * Stand-in for the NOVA server's home, browse, search and details (areas 2 and 3):
 * /api/streaming-charts (Home rows and each service's Top 10), /api/discover (home fallback,
 * facets, search, channel lookup, favourite channels), /api/private-iptv (categories, items, My
 * List, history, episodes, a channel's guide; POST saves to My List), /api/living-room (choose
 * for me, a series with its seasons), /api/title-details, /api/title-versions and
 * /api/provider-art (a plain picture in a colour derived from the title). All per profile.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.time.DayOfWeek;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Browse {
    static final int PAGE = 6, SEARCH_PAGE = 20, HOME_ROWS = 8, EPISODES = 4, PICKS = 6;
    static final Map<String, String> SERVICES = new LinkedHashMap<>();
    static final Map<String, String> MOODS = Map.of(
            "light", "movies-comedy movies-family series-kids series-lifestyle live-kids live-music",
            "edge", "movies-thriller movies-action series-crime live-sport",
            "learn", "movies-documentary live-news live-lifestyle",
            "comfort", "movies-romance movies-family movies-drama series-drama series-lifestyle live-music");
    static {
        SERVICES.put("netflix", "Netflix"); SERVICES.put("prime", "Prime Video"); SERVICES.put("disney", "Disney+");
        SERVICES.put("max", "Max"); SERVICES.put("apple", "Apple TV+"); SERVICES.put("paramount", "Paramount+");
    }

    static void routes() {
        NovaServer.route("GET", "/api/streaming-charts", Browse::charts);
        NovaServer.route("GET", "/api/discover", Browse::discover);
        NovaServer.route("GET", "/api/private-iptv", Browse::iptv);
        NovaServer.route("POST", "/api/private-iptv", Browse::save);
        NovaServer.route("GET", "/api/living-room", Browse::livingRoom);
        NovaServer.route("GET", "/api/title-details", Browse::details);
        NovaServer.route("GET", "/api/title-versions", Browse::versions);
        NovaServer.route("GET", "/api/provider-art", r -> {
            r.signedIn();
            String id = r.q("titleId", ""), role = r.q("role", "");
            if (Catalogue.find(id) == null) throw new Fail(404, "No artwork for that title.");
            int w = role.equals("backdrop") ? 1280 : role.equals("poster-large") ? 600 : 300, h = role.equals("backdrop") ? 720 : role.equals("poster-large") ? 900 : 450;
            return Reply.bytes(200, "image/png", NovaServer.png(Library.picture(id, w, h)));
        });
    }

    static List<JSONObject> first(List<JSONObject> list, int n) { return new ArrayList<>(list.subList(0, Math.min(n, list.size()))); }

    static String category(String id) throws Exception {
        for (Iterator<String> it = Catalogue.categories.keys(); it.hasNext(); ) {
            JSONArray a = Catalogue.categories.getJSONArray(it.next());
            for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i).getString("title");
        }
        return null;
    }

    static boolean inCategory(JSONObject t, String id) { return Catalogue.has(t.optJSONArray("categories"), id); }

    // ---- /api/streaming-charts ----

    static Reply charts(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        if (r.q("view", "").equals("home")) return home(r, v);
        String service = r.q("service", ""), kind = r.q("kind", "movies");
        if (!SERVICES.containsKey(service)) throw new Fail(400, "Unknown service.");
        if (!kind.matches("movies|series")) throw new Fail(400, "Unknown kind.");
        JSONArray names = Catalogue.charts.getJSONObject(service).getJSONArray(kind), entries = new JSONArray();
        for (int i = 0; i < names.length(); i++) {
            JSONArray matches = new JSONArray();
            for (JSONObject t : Catalogue.listed(kind, v))
                if (t.getString("title").equalsIgnoreCase(names.getString(i))) matches.put(Catalogue.item(t, v).put("chartRank", i + 1));
            entries.put(json("rank", i + 1, "title", names.getString(i), "matches", matches));
        }
        // The official week ends on the last Sunday before today (SAST).
        String asOf = DateTimeFormatter.ofPattern("d MMM yyyy", Locale.UK).format(Live.today().minusDays(1).with(TemporalAdjusters.previousOrSame(DayOfWeek.SUNDAY)));
        return Reply.json(json("service", service, "kind", kind, "region", "South Africa", "mode", "official-weekly", "asOf", asOf, "stale", false,
                "publisher", SERVICES.get(service) + " Top 10", "entries", entries));
    }

    static Reply home(Req r, JSONObject v) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        row(rows, "continue", "Continue watching", Catalogue.continuing(v), v);
        row(rows, "mylist", "My List", Catalogue.saved(v, ""), v);
        row(rows, "recommended", "Recommended for you", first(Catalogue.recommended(v), 18), v);
        row(rows, "popular", "Popular on NOVA", first(Catalogue.popular(v), 18), v);
        row(rows, "recent", "Recently added", first(Catalogue.recent(v), 18), v);
        row(rows, "series", "Series to binge", Catalogue.listed("series", v), v);
        row(rows, "live", "Live TV", Catalogue.listed("live", v), v);
        JSONArray cats = Catalogue.categories.getJSONArray("movies");
        for (int i = 0; i < cats.length(); i++) {
            List<JSONObject> in = new ArrayList<>();
            for (JSONObject t : Catalogue.listed("movies", v)) if (inCategory(t, cats.getJSONObject(i).getString("id"))) in.add(t);
            row(rows, "category:" + cats.getJSONObject(i).getString("id"), cats.getJSONObject(i).getString("title"), in, v);
        }
        int page = Catalogue.page(r), pages = Math.max(1, (rows.size() + HOME_ROWS - 1) / HOME_ROWS);
        JSONArray out = new JSONArray(), items = new JSONArray(); Set<String> seen = new LinkedHashSet<>();
        for (int i = (page - 1) * HOME_ROWS; i < Math.min(rows.size(), page * HOME_ROWS); i++) {
            JSONObject row = rows.get(i); out.put(row);
            JSONArray a = row.getJSONArray("items");
            for (int k = 0; k < a.length(); k++) if (seen.add(a.getJSONObject(k).getString("listId"))) items.put(a.getJSONObject(k));
        }
        return Reply.json(json("rows", out, "items", items, "page", page, "pages", pages, "adult", false, "serverNow", State.now()));
    }

    static void row(List<JSONObject> rows, String key, String title, List<JSONObject> list, JSONObject v) throws Exception {
        if (!list.isEmpty()) rows.add(json("key", key, "title", title, "items", Catalogue.items(list, v)));
    }

    // ---- /api/discover ----

    static Reply discover(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        String view = r.q("view", "");
        switch (view) {
            case "home": case "screensaver-home":
                return Reply.json(json("recommended", Catalogue.items(first(Catalogue.recommended(v), 18), v), "recent", Catalogue.items(first(Catalogue.recent(v), 18), v),
                        "series", Catalogue.items(Catalogue.listed("series", v), v), "live", Catalogue.items(Catalogue.listed("live", v), v), "adult", false));
            case "facets": {
                JSONArray out = new JSONArray();
                for (String kind : new String[] {"movies", "series", "live"}) {
                    JSONArray a = Catalogue.categories.getJSONArray(kind);
                    for (int i = 0; i < a.length(); i++) out.put(json("id", a.getJSONObject(i).getString("id"), "title", a.getJSONObject(i).getString("title"), "kind", kind));
                }
                Set<String> languages = new TreeSet<>();
                for (JSONObject t : Catalogue.titles.values()) {
                    for (String k : new String[] {"audioLanguages", "subtitleLanguages"})
                        for (int i = 0; t.optJSONArray(k) != null && i < t.getJSONArray(k).length(); i++) languages.add(t.getJSONArray(k).getString(i));
                    if (t.has("language")) languages.add(t.getString("language"));
                }
                return Reply.json(json("categories", out, "languages", new JSONArray(languages)));
            }
            case "channel-id": {
                JSONObject t = Catalogue.find(r.q("id", ""));
                JSONArray items = new JSONArray();
                if (t != null) items.put(Catalogue.item(t, v));
                return Reply.json(json("items", items, "item", t == null ? null : items.get(0)));
            }
            case "": break;
            default: throw new Fail(400, "Unknown view.");
        }
        if (r.q("favourites", "").equals("true")) {
            List<JSONObject> fav = Catalogue.saved(v, r.q("kind", "live").equals("all") ? "" : r.q("kind", "live"));
            return Reply.json(Catalogue.paged(fav, Catalogue.page(r), PAGE, v).put("adult", false));
        }
        return search(r, v);
    }

    static Reply search(Req r, JSONObject v) throws Exception {
        String q = r.q("search", "").trim(), kind = r.q("kind", "all"), language = r.q("language", ""), year = r.q("year", "").trim(),
                category = r.q("category", ""), access = r.q("accessibility", ""), mood = r.q("mood", "");
        if (!kind.matches("all|movies|series|live")) throw new Fail(400, "Unknown kind.");
        if (!year.isEmpty() && !year.matches("(19|20)\\d\\d")) throw new Fail(400, "Enter a year like 2021.");
        if (!access.matches("|closedCaptions|audioDescription")) throw new Fail(400, "Unknown accessibility filter.");
        if (!mood.isEmpty() && !MOODS.containsKey(mood)) throw new Fail(400, "Unknown mood.");
        if (!category.isEmpty() && category(category) == null) throw new Fail(400, "Unknown category.");
        List<JSONObject> hits = new ArrayList<>();
        for (JSONObject t : Catalogue.listed(kind, v)) {
            if (!q.isEmpty() && !Catalogue.matches(t, q)) continue;
            if (!language.isEmpty() && !(Catalogue.has(t.optJSONArray("audioLanguages"), language) || Catalogue.has(t.optJSONArray("subtitleLanguages"), language) || language.equals(t.optString("language")))) continue;
            if (!year.isEmpty() && t.optInt("year") != Integer.parseInt(year)) continue;
            if (!category.isEmpty() && !inCategory(t, category)) continue;
            if (!access.isEmpty() && !t.optBoolean(access)) continue;
            if (!mood.isEmpty() && !moodOf(t, mood)) continue;
            hits.add(t);
        }
        String lower = q.toLowerCase(Locale.ROOT);
        hits.sort((a, b) -> {
            int ra = rank(a, lower), rb = rank(b, lower);
            return ra != rb ? ra - rb : a.optString("title").compareToIgnoreCase(b.optString("title"));
        });
        return Reply.json(Catalogue.paged(hits, Catalogue.page(r), SEARCH_PAGE, v).put("total", hits.size()).put("suggestions", suggestions(q, v)).put("adult", false));
    }

    static boolean moodOf(JSONObject t, String mood) {
        for (String c : MOODS.get(mood).split(" ")) if (inCategory(t, c)) return true;
        return false;
    }

    /** 0 = title starts with the query, 1 = title contains it, 2 = found elsewhere. */
    static int rank(JSONObject t, String q) {
        String title = t.optString("title").toLowerCase(Locale.ROOT);
        return q.isEmpty() ? 1 : title.startsWith(q) ? 0 : title.contains(q) ? 1 : 2;
    }

    /** Up to 5 titles whose words start with, or are within 2 letters of, a query word. */
    static JSONArray suggestions(String q, JSONObject v) {
        JSONArray out = new JSONArray();
        String[] words = q.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+");
        for (JSONObject t : Catalogue.listed("all", v)) {
            if (out.length() >= 5 || q.length() < 2) break;
            boolean near = false;
            for (String tw : t.optString("title").toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}']+"))
                for (String w : words) near |= w.length() >= 2 && (tw.startsWith(w) || w.length() >= 4 && distance(tw, w) <= 2);
            if (near) out.put(t.optString("title"));
        }
        return out;
    }

    static int distance(String a, String b) {
        int[] prev = new int[b.length() + 1], cur = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) prev[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            cur[0] = i;
            for (int j = 1; j <= b.length(); j++) cur[j] = Math.min(Math.min(cur[j - 1], prev[j]) + 1, prev[j - 1] + (a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1));
            int[] t = prev; prev = cur; cur = t;
        }
        return prev[b.length()];
    }

    // ---- /api/private-iptv ----

    static Reply iptv(Req r) throws Exception {
        String view = r.q("view", "");
        if (view.equals("guide")) return Live.channelGuide(r);
        JSONObject v = Catalogue.viewer(r);
        String kind = r.q("kind", "");
        switch (view) {
            case "categories": {
                if (kind.isEmpty()) kind = "movies";
                if (!kind.matches("movies|series|live")) throw new Fail(400, "Unknown kind.");
                JSONArray cats = Catalogue.categories.getJSONArray(kind), out = new JSONArray();
                List<JSONObject> all = Catalogue.listed(kind, v);
                for (int i = 0; i < cats.length(); i++) {
                    int n = 0; String id = cats.getJSONObject(i).getString("id");
                    for (JSONObject t : all) if (inCategory(t, id)) n++;
                    out.put(json("id", id, "title", cats.getJSONObject(i).getString("title"), "count", n, "kind", kind));
                }
                return Reply.json(json("kind", kind, "categories", out, "adult", false));
            }
            case "items": case "saved": {
                if (view.equals("items") && kind.isEmpty()) kind = "movies";
                if (!kind.matches("|movies|series|live")) throw new Fail(400, "Unknown kind.");
                List<JSONObject> pool = view.equals("saved") ? Catalogue.saved(v, kind) : Catalogue.listed(kind, v), out = new ArrayList<>();
                String category = r.q("category", ""), q = r.q("search", "").trim();
                boolean unwatched = r.q("unwatched", "false").equals("true");
                for (JSONObject t : pool)
                    if ((category.isEmpty() || inCategory(t, category)) && (q.isEmpty() || Catalogue.matches(t, q)) && !(unwatched && watched(t, v))) out.add(t);
                if (view.equals("items")) out.sort((a, b) -> a.has("channelNumber") ? a.optInt("channelNumber") - b.optInt("channelNumber") : a.optString("title").compareToIgnoreCase(b.optString("title")));
                return Reply.json(Catalogue.paged(out, Catalogue.page(r), PAGE, v).put("adult", false));
            }
            case "history": {
                List<JSONObject> out = new ArrayList<>(); JSONArray h = v.getJSONArray("history");
                for (int i = 0; i < h.length(); i++) { JSONObject t = Catalogue.find(h.getString(i)); if (t != null) out.add(t); }
                JSONObject page = Catalogue.paged(out, Catalogue.page(r), PAGE, v);
                JSONArray items = page.getJSONArray("items");
                for (int i = 0; i < items.length(); i++) items.getJSONObject(i).put("watchedAt", Catalogue.progress(v, items.getJSONObject(i).getString("listId")).optLong("at"));
                return Reply.json(page.put("adult", false));
            }
            case "episodes": {
                JSONObject s = series(r.q("id", r.q("seriesId", "")));
                return Reply.json(Catalogue.paged(episodes(s, season(r, s)), Catalogue.page(r), PAGE, v).put("seasons", s.getJSONArray("seasons")).put("adult", false));
            }
            default: throw new Fail(400, "Unknown view.");
        }
    }

    /** A title the viewer has started (a series: any of its episodes). */
    static boolean watched(JSONObject t, JSONObject v) {
        if (Catalogue.progress(v, t.optString("listId")) != null) return true;
        JSONArray eps = t.optJSONArray("episodes");
        for (int i = 0; eps != null && i < eps.length(); i++) if (Catalogue.progress(v, eps.optString(i)) != null) return true;
        return false;
    }

    /** POST {profileId, action:"save"|"unsave", titleId}: My List. */
    static Reply save(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), t = Catalogue.title(r.body.optString("titleId"));
        String action = r.body.optString("action"), id = t.getString("listId");
        if (!action.matches("save|unsave")) throw new Fail(400, "Unknown My List action.");
        if (action.equals("save") && !t.getString("kind").matches("movies|series|live")) throw new Fail(400, "Add the whole series to My List.");
        if (action.equals("save")) Catalogue.front(v, "saved", id); else Catalogue.drop(v.getJSONArray("saved"), id);
        return Reply.json(json("ok", true, "saved", action.equals("save"), "titleId", id, "count", v.getJSONArray("saved").length()));
    }

    // ---- /api/living-room ----

    static JSONObject series(String id) throws Exception {
        JSONObject s = Catalogue.find(id);
        if (s == null || !s.getString("kind").equals("series")) throw new Fail(404, "That series isn't in this library.");
        return s;
    }

    static int season(Req r, JSONObject s) throws Fail {
        String season = r.q("season", "");
        if (season.isEmpty()) return 0;
        if (!season.matches("\\d+") || Integer.parseInt(season) < 1 || Integer.parseInt(season) > s.optJSONArray("seasons").length()) throw new Fail(400, "That season isn't available.");
        return Integer.parseInt(season);
    }

    static List<JSONObject> episodes(JSONObject s, int season) throws Exception {
        List<JSONObject> out = new ArrayList<>(); JSONArray ids = s.getJSONArray("episodes");
        for (int i = 0; i < ids.length(); i++) { JSONObject e = Catalogue.titles.get(ids.getString(i)); if (season == 0 || e.getInt("season") == season) out.add(e); }
        return out;
    }

    /** The episode to play next and its label: the one underway, the one after the last finished, or the first. */
    static Object[] next(JSONObject s, JSONObject v) throws Exception {
        List<JSONObject> eps = episodes(s, 0); JSONArray h = v.getJSONArray("history");
        for (int i = 0; i < h.length(); i++) {
            int at = -1;
            for (int k = 0; k < eps.size(); k++) if (eps.get(k).getString("listId").equals(h.getString(i))) at = k;
            if (at < 0) continue;
            JSONObject e = eps.get(at), p = Catalogue.progress(v, e.getString("listId"));
            if (!Catalogue.completed(p)) return new Object[] {e, "Continue"};
            return at + 1 < eps.size() ? new Object[] {eps.get(at + 1), "Next"} : new Object[] {eps.get(0), "Watch again"};
        }
        return new Object[] {eps.get(0), "Start"};
    }

    static Reply livingRoom(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        switch (r.q("view", "")) {
            case "series": {
                JSONObject s = series(r.q("id", ""));
                List<JSONObject> eps = episodes(s, season(r, s));
                JSONObject page = Catalogue.paged(eps, Catalogue.page(r), EPISODES, v);
                Object[] next = next(s, v); JSONObject e = (JSONObject) next[0];
                return Reply.json(page.put("series", Catalogue.item(s, v)).put("seasons", s.getJSONArray("seasons"))
                        .put("continue", Catalogue.item(e, v)).put("resumeLabel", next[1] + " · S" + e.getInt("season") + " E" + e.getInt("episodeNumber")));
            }
            case "choose": {
                String mood = r.q("mood", ""), minutes = r.q("minutes", "0");
                if (!mood.isEmpty() && !MOODS.containsKey(mood)) throw new Fail(400, "Unknown mood.");
                if (!minutes.matches("0|30|60|90|120|180")) throw new Fail(400, "Choose 30, 60, 90, 120 or 180 minutes.");
                long seed;
                try { seed = Long.parseLong(r.q("seed", "0")); } catch (NumberFormatException e) { throw new Fail(400, "Unknown seed."); }
                List<JSONObject> pool = new ArrayList<>();
                for (JSONObject t : Catalogue.listed("", v)) {
                    JSONObject pick = t.getString("kind").equals("series") ? (JSONObject) next(t, v)[0] : t;
                    if (Catalogue.completed(Catalogue.progress(v, pick.getString("listId")))) continue;
                    if (!mood.isEmpty() && !moodOf(t, mood)) continue;
                    if (!minutes.equals("0") && pick.optInt("runtime") > Integer.parseInt(minutes)) continue;
                    pool.add(pick);
                }
                Collections.shuffle(pool, new Random(seed * 31 + v.optString("profile").hashCode()));
                return Reply.json(json("items", Catalogue.items(first(pool, PICKS), v), "seed", seed,
                        "notice", pool.isEmpty() ? "Nothing fits that time and mood. Try a longer time or another mood." : ""));
            }
            default: throw new Fail(400, "Unknown view.");
        }
    }

    // ---- details ----

    static String runtime(JSONObject t) throws Exception {
        if (t.getString("kind").equals("series")) return t.getJSONArray("seasons").length() + " seasons · " + t.getJSONArray("episodes").length() + " episodes";
        return t.optInt("runtime") > 0 ? t.getInt("runtime") + " min" : "";
    }

    static String join(JSONArray a) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; a != null && i < a.length(); i++) s.append(i > 0 ? ", " : "").append(a.optString(i));
        return s.toString();
    }

    static Reply details(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r), t = Catalogue.title(r.q("titleId", ""));
        String id = t.getString("listId");
        JSONArray genres = new JSONArray(), c = t.optJSONArray("categories");
        for (int i = 0; c != null && i < c.length(); i++) genres.put(category(c.getString(i)));
        JSONObject o = json("listId", id, "title", t.getString("title"), "kind", t.getString("kind"), "synopsis", t.optString("description"),
                "runtime", runtime(t), "classification", t.optString("classification"), "year", t.optInt("year"),
                "audioLanguages", t.optJSONArray("audioLanguages") != null ? t.getJSONArray("audioLanguages") : new JSONArray(t.has("language") ? List.of(t.getString("language")) : List.of()),
                "subtitleLanguages", t.optJSONArray("subtitleLanguages") != null ? t.getJSONArray("subtitleLanguages") : new JSONArray(),
                "audioDescription", t.optBoolean("audioDescription"), "closedCaptions", t.optBoolean("closedCaptions"),
                "cast", join(t.optJSONArray("cast")), "director", t.optString("director"), "genres", genres,
                "saved", Catalogue.has(v.getJSONArray("saved"), id), "hidden", Catalogue.hidden(v, id),
                "versions", t.optJSONArray("versions") != null ? t.getJSONArray("versions").length() + 1 : 1, "item", Catalogue.item(t, v));
        if (t.has("rating")) o.put("rating", t.get("rating"));
        JSONObject p = Catalogue.progress(v, id);
        if (p != null) o.put("progress", json("position", p.getDouble("position"), "duration", p.getDouble("duration")));
        if (t.getString("kind").equals("live")) o.put("nowPlaying", Live.current(t, State.now()));
        if (t.has("seriesId") && !t.getString("kind").equals("series")) o.put("seriesTitle", t.getString("seriesTitle")).put("season", t.getInt("season")).put("episodeNumber", t.getInt("episodeNumber"));
        return Reply.json(o);
    }

    /** The title's versions (HD and 4K of one movie); any other title is its own only version. */
    static Reply versions(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r), t = Catalogue.title(r.q("titleId", ""));
        JSONObject main = t.has("versionOf") ? Catalogue.titles.get(t.getString("versionOf")) : t;
        List<JSONObject> all = new ArrayList<>(List.of(main));
        JSONArray more = main.optJSONArray("versions");
        for (int i = 0; more != null && i < more.length(); i++) all.add(Catalogue.titles.get(more.getString(i)));
        JSONArray items = new JSONArray();
        for (JSONObject x : all) items.put(Catalogue.item(x, v).put("versionLabel", x.optString("versionLabel", "HD")).put("file", x.optString("file", "mp4")));
        return Reply.json(json("titleId", main.getString("listId"), "items", items));
    }
}
