/*
 * Stand-in for the NOVA server's curation (areas 2 and 3): a profile's collections (create, add,
 * drop, rename, remove, style), hidden titles (hide, restore), people (titles crediting a cast
 * member or director) and the episode calendar of followed series (saved, or with an episode
 * watched), dated from each series' seed schedule in SAST. GET and POST /api/curation.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.time.DayOfWeek;
import java.time.LocalTime;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Curation {
    static final String PRESETS = "cinema|cosmos|stadium|family|noir|coast", COLOURS = "gold|blue|green|rose|purple";
    static final int MAX = 30;

    static void routes() {
        NovaServer.route("GET", "/api/curation", Curation::get);
        NovaServer.route("POST", "/api/curation", Curation::post);
    }

    static JSONObject collection(JSONObject v, String id) throws Exception {
        JSONArray a = v.getJSONArray("collections");
        for (int i = 0; i < a.length(); i++) if (a.getJSONObject(i).getString("id").equals(id)) return a.getJSONObject(i);
        throw new Fail(404, "That collection no longer exists.");
    }

    static String cover(JSONObject c, JSONObject v) throws Exception {
        String id = !c.optString("coverTitle").isEmpty() ? c.optString("coverTitle") : c.getJSONArray("items").length() > 0 ? c.getJSONArray("items").optString(0) : "";
        return id.isEmpty() ? "" : Catalogue.art(id, v.optString("profile"));
    }

    static JSONObject summary(JSONObject c, JSONObject v) throws Exception {
        return json("id", c.optString("id"), "name", c.optString("name"), "count", c.optJSONArray("items").length(), "preset", c.optString("preset", "cinema"),
                "colour", c.optString("colour", "gold"), "coverTitle", c.optString("coverTitle"), "cover", cover(c, v));
    }

    static Reply get(Req r) throws Exception {
        JSONObject v = Catalogue.viewer(r);
        switch (r.q("view", "collections")) {
            case "collections": {
                JSONArray out = new JSONArray(), a = v.getJSONArray("collections");
                for (int i = 0; i < a.length(); i++) out.put(summary(a.getJSONObject(i), v));
                return Reply.json(json("collections", out));
            }
            case "collection": {
                JSONObject c = collection(v, r.q("id", ""));
                JSONArray items = new JSONArray(), ids = c.getJSONArray("items");
                for (int i = 0; i < ids.length(); i++) { JSONObject t = Catalogue.find(ids.getString(i)); if (t != null) items.put(Catalogue.item(t, v)); }
                return Reply.json(json("collection", summary(c, v), "items", items));
            }
            case "hidden": {
                JSONArray out = new JSONArray(), a = v.getJSONArray("hidden");
                for (int i = 0; i < a.length(); i++) {
                    JSONObject t = Catalogue.find(a.getString(i));
                    if (t != null) out.put(json("titleId", t.getString("listId"), "title", t.getString("title"), "kind", t.getString("kind"), "image", Catalogue.art(t.getString("listId"), v.optString("profile"))));
                }
                return Reply.json(json("items", out));
            }
            case "people": {
                String name = r.q("name", "").trim(), role = r.q("role", "cast");
                if (name.length() < 2 || name.length() > 100) throw new Fail(400, "Choose a name.");
                if (!role.matches("cast|director")) throw new Fail(400, "Unknown role.");
                List<JSONObject> out = new ArrayList<>();
                for (JSONObject t : Catalogue.listed("", v)) {
                    boolean credited = role.equals("director") ? t.optString("director").equalsIgnoreCase(name) : false;
                    JSONArray cast = t.optJSONArray("cast");
                    for (int i = 0; role.equals("cast") && cast != null && i < cast.length(); i++) credited |= cast.optString(i).equalsIgnoreCase(name);
                    if (credited) out.add(t);
                }
                String as = role.equals("cast") ? "in the cast" : "as director";
                return Reply.json(json("items", Catalogue.items(out, v), "notice", out.isEmpty() ? "No titles in your library credit " + name + " " + as + "."
                        : out.size() + (out.size() == 1 ? " title" : " titles") + " in your library credit " + name + " " + as + "."));
            }
            case "calendar": return calendar(v);
            default: throw new Fail(400, "Unknown view.");
        }
    }

    /** Upcoming episodes of followed series, one a week from the series' next airing day. */
    static Reply calendar(JSONObject v) throws Exception {
        JSONArray events = new JSONArray(); int followed = 0;
        ZonedDateTime now = ZonedDateTime.ofInstant(java.time.Instant.ofEpochMilli(State.now()), Live.SAST);
        for (JSONObject s : Catalogue.listed("series", null)) {
            if (!Catalogue.has(v.getJSONArray("saved"), s.getString("listId")) && !Browse.watched(s, v)) continue;
            followed++;
            JSONObject airs = s.optJSONObject("airs"); JSONArray up = s.optJSONArray("upcoming");
            if (airs == null || up == null) continue;
            LocalTime at = LocalTime.parse(airs.getString("time"));
            ZonedDateTime when = now.toLocalDate().atTime(at).atZone(Live.SAST).with(TemporalAdjusters.nextOrSame(DayOfWeek.valueOf(airs.getString("weekday"))));
            if (!when.isAfter(now)) when = when.plusWeeks(1);
            for (int i = 0; i < up.length(); i++, when = when.plusWeeks(1)) {
                JSONObject e = up.getJSONObject(i);
                events.put(json("date", DateTimeFormatter.ofPattern("EEE d MMM HH:mm", Locale.UK).format(when), "start", when.toInstant().toEpochMilli(),
                        "series", s.getString("title"), "season", e.getInt("season"), "episode", e.getInt("episode"), "title", e.getString("title"),
                        "seriesId", s.getString("seriesId"), "titleId", s.getString("listId")));
            }
        }
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < events.length(); i++) sorted.add(events.getJSONObject(i));
        sorted.sort((a, b) -> Long.compare(a.optLong("start"), b.optLong("start")));
        return Reply.json(json("events", new JSONArray(sorted), "notice", followed == 0 ? "Add a series to My List or start watching one to follow its new episodes."
                : "New episodes of the " + followed + (followed == 1 ? " series" : " series") + " you follow. Times are SAST."));
    }

    static String name(JSONObject b) throws Fail {
        String name = b.optString("name").trim();
        if (name.isEmpty() || name.length() > 40) throw new Fail(400, "Name the collection (up to 40 characters).");
        return name;
    }

    static Reply post(Req r) throws Exception {
        JSONObject v = Catalogue.poster(r), b = r.body;
        String action = b.optString("action");
        JSONArray all = v.getJSONArray("collections");
        switch (action) {
            case "create": {
                String name = name(b);
                if (all.length() >= MAX) throw new Fail(409, "You have " + MAX + " collections. Remove one first.");
                for (int i = 0; i < all.length(); i++) if (all.getJSONObject(i).getString("name").equalsIgnoreCase(name)) throw new Fail(409, "You already have a collection called " + name + ".");
                String id = "c-" + State.token(4);
                all.put(json("id", id, "name", name, "preset", "cinema", "colour", "gold", "coverTitle", "", "items", new JSONArray()));
                return Reply.json(json("ok", true, "id", id, "name", name));
            }
            case "add": case "drop": {
                JSONObject c = collection(v, b.optString("id")), t = Catalogue.title(b.optString("titleId"));
                String id = t.getString("listId"); JSONArray items = c.getJSONArray("items");
                if (action.equals("add") && !Catalogue.has(items, id)) items.put(id);
                if (action.equals("drop")) { Catalogue.drop(items, id); if (c.optString("coverTitle").equals(id)) c.put("coverTitle", ""); }
                return Reply.json(json("ok", true, "count", items.length()));
            }
            case "rename": {
                JSONObject c = collection(v, b.optString("id")); c.put("name", name(b));
                return Reply.json(json("ok", true));
            }
            case "remove": {
                collection(v, b.optString("id"));
                for (int i = all.length() - 1; i >= 0; i--) if (all.getJSONObject(i).getString("id").equals(b.optString("id"))) all.remove(i);
                return Reply.json(json("ok", true));
            }
            case "style": {
                JSONObject c = collection(v, b.optString("id"));
                String preset = b.optString("preset"), colour = b.optString("colour"), cover = b.optString("coverTitle");
                if (!preset.matches(PRESETS)) throw new Fail(400, "Unknown cover theme.");
                if (!colour.matches(COLOURS)) throw new Fail(400, "Unknown colour.");
                if (!cover.isEmpty() && !Catalogue.has(c.getJSONArray("items"), cover)) throw new Fail(400, "Choose a cover from this collection.");
                c.put("preset", preset).put("colour", colour).put("coverTitle", cover);
                return Reply.json(json("ok", true, "collection", summary(c, v)));
            }
            case "hide": case "restore": {
                String id = Catalogue.title(b.optString("titleId")).getString("listId");
                if (action.equals("hide")) Catalogue.front(v, "hidden", id); else Catalogue.drop(v.getJSONArray("hidden"), id);
                return Reply.json(json("ok", true, "hidden", action.equals("hide")));
            }
            default: throw new Fail(400, "Unknown collection action.");
        }
    }
}
