/*
 * Stand-in for the NOVA server's catalogue and each profile's viewing state. The catalogue
 * (seed/catalogue.json) holds movies (one with a 4K version), series with seasons of episodes and
 * live channels with a repeating guide; the viewing state (seed/viewing.json, then in memory) is My
 * List, progress, history, hidden titles, collections and reminders per "username/profile".
 * It builds the item object that every catalogue reply carries, and the shared picks (continue,
 * recommended, popular). List ids: "provider:<uuid>:movies:<n>", "provider:<uuid>:episode:<n>"
 * (n = series*100 + season*10 + episode), "series:<n>", "live:<n>", "catchup:<n>:<start ms>".
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Req;

final class Catalogue {
    static final double DONE = 0.96;
    static String provider;
    /** Every title by listId (movies, their versions, series, episodes, channels). */
    static final Map<String, JSONObject> titles = new LinkedHashMap<>();
    static final List<JSONObject> movies = new ArrayList<>(), series = new ArrayList<>(), episodes = new ArrayList<>(), channels = new ArrayList<>();
    /** Skip markers (seconds) by listId, shared by every viewer. */
    static final Map<String, JSONArray> markers = new HashMap<>();
    static JSONObject categories, charts;

    static void load() throws Exception {
        titles.clear(); movies.clear(); series.clear(); episodes.clear(); channels.clear(); markers.clear();
        JSONObject seed = new JSONObject(State.read("catalogue.json"));
        provider = seed.getString("provider"); categories = seed.getJSONObject("categories"); charts = seed.getJSONObject("charts");
        long nowS = State.now() / 1000;
        JSONArray m = seed.getJSONArray("movies");
        for (int i = 0; i < m.length(); i++) {
            JSONObject t = m.getJSONObject(i);
            t.put("listId", "provider:" + provider + ":movies:" + t.getInt("n")).put("kind", "movies").put("listed", true)
                    .put("added", nowS - t.optLong("addedDaysAgo") * 86400).put("file", t.optString("file", "mp4"));
            JSONArray versions = (JSONArray) t.remove("versions"), ids = new JSONArray();
            add(t, movies);
            for (int k = 0; versions != null && k < versions.length(); k++) {
                JSONObject v = versions.getJSONObject(k), copy = new JSONObject(t.toString());
                copy.put("n", v.getInt("n")).put("listId", "provider:" + provider + ":movies:" + v.getInt("n")).put("listed", false)
                        .put("title", t.getString("title") + " (" + v.getString("label") + ")").put("versionLabel", v.getString("label"))
                        .put("file", v.optString("file", "mp4")).put("versionOf", t.getString("listId"));
                titles.put(copy.getString("listId"), copy); ids.put(copy.getString("listId"));
            }
            if (ids.length() > 0) t.put("versionLabel", "HD").put("versions", ids);
        }
        JSONArray s = seed.getJSONArray("series");
        for (int i = 0; i < s.length(); i++) {
            JSONObject t = s.getJSONObject(i); int n = t.getInt("n");
            String id = "series:" + n;
            t.put("listId", id).put("seriesId", id).put("kind", "series").put("listed", true).put("added", nowS - t.optLong("addedDaysAgo") * 86400);
            JSONArray seasons = (JSONArray) t.remove("seasons"), ids = new JSONArray(), numbers = new JSONArray();
            add(t, series);
            for (int season = 1; season <= seasons.length(); season++) {
                numbers.put(season);
                JSONArray eps = seasons.getJSONArray(season - 1);
                for (int e = 1; e <= eps.length(); e++) {
                    JSONObject raw = eps.getJSONObject(e - 1), ep = new JSONObject();
                    for (String k : new String[] {"year", "rating", "classification", "categories", "cast", "director", "audioLanguages", "subtitleLanguages", "audioDescription", "closedCaptions", "added"})
                        if (t.has(k)) ep.put(k, t.get(k));
                    ep.put("listId", "provider:" + provider + ":episode:" + (n * 100 + season * 10 + e)).put("kind", "episode")
                            .put("title", raw.getString("title")).put("description", raw.optString("description")).put("runtime", raw.optInt("minutes"))
                            .put("season", season).put("episodeNumber", e).put("seriesId", id).put("seriesTitle", t.getString("title"))
                            .put("listed", false).put("file", "mp4");
                    add(ep, episodes); ids.put(ep.getString("listId"));
                    JSONObject intro = t.optJSONObject("intro");
                    if (intro != null) markers.put(ep.getString("listId"), new JSONArray().put(json("kind", "intro", "start", intro.getDouble("start"), "end", intro.getDouble("end"))));
                }
            }
            t.put("episodes", ids).put("seasons", numbers);
        }
        JSONArray l = seed.getJSONArray("live");
        for (int i = 0; i < l.length(); i++) {
            JSONObject t = l.getJSONObject(i);
            t.put("listId", "live:" + t.getInt("n")).put("kind", "live").put("listed", true).put("providerId", "nova-live")
                    .put("categoryId", t.getJSONArray("categories").getString(0)).put("added", nowS - 400 * 86400L);
            add(t, channels);
        }
        State.viewers.clear();
        JSONObject profiles = new JSONObject(State.read("viewing.json")).getJSONObject("profiles");
        for (Iterator<String> it = profiles.keys(); it.hasNext(); ) {
            String key = it.next(); JSONObject seedState = profiles.getJSONObject(key), v = fresh(key.substring(key.indexOf('/') + 1));
            for (String k : new String[] {"saved", "hidden", "collections"}) if (seedState.has(k)) v.put(k, seedState.getJSONArray(k));
            JSONArray progress = seedState.optJSONArray("progress");
            List<JSONObject> watched = new ArrayList<>();
            for (int i = 0; progress != null && i < progress.length(); i++) watched.add(progress.getJSONObject(i));
            watched.sort(Comparator.comparingLong(p -> p.optLong("minutesAgo")));
            for (JSONObject p : watched) {
                long at = State.now() - p.optLong("minutesAgo") * 60_000L;
                v.getJSONObject("progress").put(p.getString("titleId"), json("position", p.getDouble("position"), "duration", p.getDouble("duration"), "at", at));
                v.getJSONArray("history").put(p.getString("titleId"));
            }
            State.viewers.put(key.toLowerCase(Locale.ROOT), v);
        }
    }

    static void add(JSONObject t, List<JSONObject> list) throws Exception { titles.put(t.getString("listId"), t); list.add(t); }

    static JSONObject fresh(String profile) {
        return json("profile", profile, "saved", new JSONArray(), "progress", new JSONObject(), "history", new JSONArray(),
                "hidden", new JSONArray(), "collections", new JSONArray(), "reminders", new JSONArray());
    }

    /** The title with this listId (also "catchup:<n>:<start>" archive items), or null. */
    static JSONObject find(String listId) throws Exception {
        JSONObject t = titles.get(listId);
        return t != null ? t : listId.startsWith("catchup:") ? Live.archived(listId) : null;
    }

    static JSONObject title(String listId) throws Exception {
        JSONObject t = find(listId == null ? "" : listId);
        if (t == null) throw new Fail(404, "That title is no longer in the library.");
        return t;
    }

    /** The viewing state of one of the signed-in account's profiles. */
    static JSONObject viewer(Req r, String profile) throws Fail {
        JSONObject a = r.signedIn(); JSONArray own = a.optJSONArray("profiles");
        if (profile == null || profile.isEmpty()) throw new Fail(400, "Choose a profile first.");
        boolean found = false;
        for (int i = 0; own != null && i < own.length(); i++) found |= own.optJSONObject(i).optString("id").equals(profile);
        if (!found) throw new Fail(404, "That profile isn't on this account.");
        return State.viewers.computeIfAbsent((a.optString("username") + "/" + profile).toLowerCase(Locale.ROOT), k -> fresh(profile));
    }

    /** The viewer named by ?profile=. */
    static JSONObject viewer(Req r) throws Fail { return viewer(r, r.q("profile", "")); }

    /** The viewer named by the body's profileId. */
    static JSONObject poster(Req r) throws Fail { return viewer(r, r.body.optString("profileId")); }

    static String art(String listId, String profile) {
        return "/api/provider-art?titleId=" + URLEncoder.encode(listId, StandardCharsets.UTF_8) + "&viewer=" + URLEncoder.encode(profile, StandardCharsets.UTF_8);
    }

    static boolean has(JSONArray a, String value) {
        for (int i = 0; a != null && i < a.length(); i++) if (a.optString(i).equals(value)) return true;
        return false;
    }

    static void drop(JSONArray a, String value) { for (int i = a.length() - 1; i >= 0; i--) if (a.optString(i).equals(value)) a.remove(i); }

    /** Puts value first in a, without duplicates. */
    static void front(JSONObject v, String key, String value) throws Exception {
        JSONArray a = v.getJSONArray(key), b = new JSONArray().put(value);
        for (int i = 0; i < a.length(); i++) if (!a.optString(i).equals(value)) b.put(a.get(i));
        v.put(key, b);
    }

    static boolean hidden(JSONObject v, String listId) { return has(v.optJSONArray("hidden"), listId); }

    static JSONObject progress(JSONObject v, String listId) { return v == null ? null : v.optJSONObject("progress").optJSONObject(listId); }

    static boolean completed(JSONObject p) { return p != null && p.optDouble("duration") > 0 && p.optDouble("position") >= p.optDouble("duration") * DONE; }

    /** Started (≥ 5 s) and not finished. */
    static boolean underway(JSONObject p) { return p != null && p.optDouble("position") >= 5 && !completed(p); }

    static String clock(double seconds) { int s = (int) seconds; return s >= 3600 ? String.format(Locale.ROOT, "%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60) : String.format(Locale.ROOT, "%d:%02d", s / 60, s % 60); }

    /** The item object replies carry, with this viewer's progress. */
    static JSONObject item(JSONObject t, JSONObject v) throws Exception {
        String id = t.getString("listId"), kind = t.getString("kind");
        JSONObject o = json("listId", id, "id", id, "title", t.getString("title"), "kind", kind,
                "image", art(id, v == null ? "" : v.optString("profile")), "description", t.optString("description"),
                "added", t.optLong("added"), "adult", false);
        for (String k : new String[] {"year", "rating", "classification", "categoryId", "categories", "channelNumber", "streamId", "epgId", "providerId",
                "season", "episodeNumber", "seriesId", "seriesTitle", "versionLabel", "start", "end", "channelId", "catchup", "recommendationReason", "chartRank"})
            if (t.has(k)) o.put(k, t.get(k));
        if (kind.equals("live")) o.remove("catchup");
        if (t.optInt("runtime") > 0) o.put("durationMinutes", t.getInt("runtime"));
        if (kind.equals("series")) o.put("seasons", t.getJSONArray("seasons").length()).put("episodeCount", t.getJSONArray("episodes").length());
        JSONObject p = progress(v, id);
        if (p != null) {
            o.put("progress", json("position", p.getDouble("position"), "duration", p.getDouble("duration")));
            o.put("resumeLabel", completed(p) ? "Watched" : "Resume at " + clock(p.getDouble("position")));
        }
        return o;
    }

    static JSONArray items(List<JSONObject> list, JSONObject v) throws Exception {
        JSONArray a = new JSONArray(); for (JSONObject t : list) a.put(item(t, v)); return a;
    }

    /** Browsable titles of a kind (movies|series|live, anything else = movies and series), minus the viewer's hidden ones. */
    static List<JSONObject> listed(String kind, JSONObject v) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : titles.values()) {
            String k = t.optString("kind");
            boolean wanted = kind.equals("all") || kind.equals(k) || !kind.matches("movies|series|live") && !k.equals("live");
            if (t.optBoolean("listed") && wanted && (v == null || !hidden(v, t.optString("listId")))) out.add(t);
        }
        return out;
    }

    static int page(Req r) throws Fail {
        try { int p = Integer.parseInt(r.q("page", "1").isEmpty() ? "1" : r.q("page", "1")); if (p < 1) throw new NumberFormatException(); return p; }
        catch (NumberFormatException e) { throw new Fail(400, "Unknown page."); }
    }

    /** {items, page, pages} of one page of list. */
    static JSONObject paged(List<JSONObject> list, int page, int size, JSONObject v) throws Exception {
        int pages = Math.max(1, (list.size() + size - 1) / size);
        List<JSONObject> slice = list.subList(Math.min(list.size(), (page - 1) * size), Math.min(list.size(), page * size));
        return json("items", items(slice, v), "page", page, "pages", pages);
    }

    static String text(JSONObject t) {
        StringBuilder s = new StringBuilder(t.optString("title")).append(' ').append(t.optString("description")).append(' ').append(t.optString("director"));
        JSONArray cast = t.optJSONArray("cast");
        for (int i = 0; cast != null && i < cast.length(); i++) s.append(' ').append(cast.optString(i));
        return s.toString().toLowerCase(Locale.ROOT);
    }

    /** Every word of q appears in the title, description or credits (case-insensitive). */
    static boolean matches(JSONObject t, String q) {
        String hay = text(t);
        for (String w : q.toLowerCase(Locale.ROOT).trim().split("\\s+")) if (!w.isEmpty() && !hay.contains(w)) return false;
        return true;
    }

    /** Titles this viewer is part-way through, newest first. */
    static List<JSONObject> continuing(JSONObject v) throws Exception {
        List<JSONObject> out = new ArrayList<>(); JSONArray h = v.getJSONArray("history");
        for (int i = 0; i < h.length(); i++) {
            JSONObject t = find(h.getString(i));
            if (t != null && !hidden(v, t.getString("listId")) && !t.getString("kind").equals("live") && underway(progress(v, t.getString("listId")))) out.add(t);
        }
        return out;
    }

    /** Titles the viewer watched or saved: the taste recommendations are drawn from. */
    static List<JSONObject> taste(JSONObject v) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        for (String key : new String[] {"history", "saved"}) {
            JSONArray a = v.getJSONArray(key);
            for (int i = 0; i < a.length(); i++) {
                JSONObject t = find(a.getString(i));
                if (t != null && t.has("seriesId") && !t.getString("kind").equals("series")) t = titles.get(t.getString("seriesId"));
                if (t != null && !t.getString("kind").equals("live") && !out.contains(t)) out.add(t);
            }
        }
        return out;
    }

    /** Unwatched movies and series ranked by shared categories with the viewer's taste, then rating; each with its reason. */
    static List<JSONObject> recommended(JSONObject v) throws Exception {
        List<JSONObject> taste = taste(v), out = new ArrayList<>();
        Map<JSONObject, Double> score = new HashMap<>(); Map<JSONObject, String> reason = new HashMap<>();
        for (JSONObject t : listed("", v)) {
            String id = t.getString("listId");
            if (taste.contains(t) || progress(v, id) != null) continue;
            double sc = t.optDouble("rating", 5) / 2;
            for (JSONObject liked : taste) {
                int shared = 0; JSONArray c = t.optJSONArray("categories");
                for (int i = 0; c != null && i < c.length(); i++) if (has(liked.optJSONArray("categories"), c.getString(i))) shared++;
                if (shared > 0 && !reason.containsKey(t)) reason.put(t, "Because you watched " + liked.getString("title"));
                sc += 3 * shared;
            }
            score.put(t, sc); out.add(t);
        }
        out.sort((a, b) -> Double.compare(score.get(b), score.get(a)));
        List<JSONObject> copies = new ArrayList<>();
        for (JSONObject t : out) copies.add(new JSONObject(t.toString()).put("recommendationReason",
                reason.getOrDefault(t, t.optDouble("rating") >= 7.5 ? "Highly rated on NOVA" : "New to you")));
        return copies;
    }

    /** Best chart rank of a title across every service's Top 10 (0 when charted nowhere). */
    /** Movies and series by how often and how high they chart, then rating. */
    static List<JSONObject> popular(JSONObject v) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        Map<JSONObject, Integer> points = new HashMap<>();
        for (JSONObject t : listed("", v)) {
            int p = 0, best = 0; String kind = t.optString("kind").equals("series") ? "series" : "movies";
            for (Iterator<String> it = charts.keys(); it.hasNext(); ) {
                JSONArray a = charts.getJSONObject(it.next()).optJSONArray(kind);
                for (int i = 0; a != null && i < a.length(); i++)
                    if (a.optString(i).equalsIgnoreCase(t.optString("title"))) { p += 10 - i; if (best == 0 || i + 1 < best) best = i + 1; }
            }
            if (p == 0) continue;
            JSONObject copy = new JSONObject(t.toString()).put("chartRank", best);
            points.put(copy, p); out.add(copy);
        }
        out.sort((a, b) -> points.get(a).equals(points.get(b)) ? Double.compare(b.optDouble("rating"), a.optDouble("rating")) : points.get(b) - points.get(a));
        return out;
    }

    static List<JSONObject> recent(JSONObject v) {
        List<JSONObject> out = listed("", v);
        out.sort((a, b) -> Long.compare(b.optLong("added"), a.optLong("added")));
        return out;
    }

    /** The viewer's saved titles (newest first), optionally of one kind. */
    static List<JSONObject> saved(JSONObject v, String kind) throws Exception {
        List<JSONObject> out = new ArrayList<>(); JSONArray a = v.getJSONArray("saved");
        for (int i = 0; i < a.length(); i++) {
            JSONObject t = find(a.getString(i));
            if (t != null && (kind.isEmpty() || kind.equals(t.getString("kind")))) out.add(t);
        }
        return out;
    }
}
