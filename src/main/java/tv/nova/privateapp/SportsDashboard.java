/*
 * Filters and orders a sports listing array for the dashboard. matches keeps items that pass a
 * category test, a time-window test and a query test. It then sorts live first, then on air, then
 * by start and title. live and onAir use the same start/end half-open interval, and live also
 * needs the listing's flag and no replay wording.
 */
package tv.nova.privateapp;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/** Sports listing filters and ordering. */
final class SportsDashboard {
    /**
     * Matches a category name against sport keywords, with word boundaries around short
     * abbreviations such as nba or f1.
     */
    static boolean isCategory(String category) { return category.toLowerCase(Locale.ROOT).matches(".*(sport|رياضة|football|soccer|rugby|cricket|premier league|\\bepl\\b|springbok|tennis|motorsport|formula (1|one)|\\bf1\\b|basketball|\\bnba\\b|\\bnfl\\b|\\bufc\\b|boxing|golf|\\bicc\\b|espn|bein|dazn).*"); }
    /**
     * On air means start <= now < end; a missing start (0) is never on air.
     */
    static boolean onAir(JSONObject item, long now) { return item.optLong("start") > 0 && item.optLong("start") <= now && item.optLong("end") > now; }
    static boolean live(JSONObject item, long now) {
        if (!onAir(item, now) || !item.optBoolean("live")) return false;
        String text = (item.optString("title") + " " + item.optString("description")).toLowerCase(Locale.ROOT);
        return !text.matches(".*\\b(replay|highlights|classic|repeat|review)\\b.*");
    }

    /**
     * Items with invalid times or that have already ended are rejected for every window. Any
     * window name other than live, upcoming or today, such as "all", accepts the rest.
     */
    static boolean window(JSONObject item, String window, long now) {
        long start = item.optLong("start");
        long end = item.optLong("end");
        if (start <= 0 || end <= start || end <= now) return false;
        if (window.equals("live")) return live(item, now);
        if (window.equals("upcoming")) return start > now;
        if (window.equals("today")) {
            Calendar zone = Calendar.getInstance(TimeZone.getTimeZone("Africa/Johannesburg"));
            zone.setTimeInMillis(now);
            zone.set(Calendar.HOUR_OF_DAY, 0); zone.set(Calendar.MINUTE, 0); zone.set(Calendar.SECOND, 0); zone.set(Calendar.MILLISECOND, 0);
            long todayStart = zone.getTimeInMillis();
            zone.add(Calendar.DATE, 1);
            // Tests overlap with the South African calendar day: an item running from 23:00
            // yesterday to 01:00 today passes, since it ends after today's midnight.
            return start < zone.getTimeInMillis() && end > todayStart;
        }
        return true;
    }

    static boolean category(JSONObject item, String category) {
        // "all" bypasses the check; otherwise an exact, case-sensitive match against an entry in
        // categories is needed.
        if (category.equals("all")) return true;
        JSONArray categories = item.optJSONArray("categories");
        for (int i = 0; categories != null && i < categories.length(); i++) if (category.equals(categories.optString(i))) return true;
        return false;
    }

    /** Every query term must appear in the title, description or a channel title. */
    static List<JSONObject> matches(JSONArray items, String category, String window, String query, long now) {
        ArrayList<JSONObject> output = new ArrayList<>();
        // An empty or blank query splits to a single empty term, and contains("") is always true,
        // so every item that passes the filters is kept.
        String[] terms = query.trim().toLowerCase(Locale.ROOT).split("\\s+");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null || !category(item, category) || !window(item, window, now)) continue;
            StringBuilder haystack = new StringBuilder(item.optString("title") + " " + item.optString("description"));
            JSONArray channels = item.optJSONArray("channels");
            for (int j = 0; channels != null && j < channels.length(); j++) haystack.append(' ').append(channels.optJSONObject(j).optString("title"));
            String text = haystack.toString().toLowerCase(Locale.ROOT);
            boolean all = true;
            for (String term : terms) if (!text.contains(term)) all = false;
            if (all) output.add(item);
        }
        // Booleans are compared b before a so true sorts first; ties then fall to earlier start,
        // then title.
        output.sort((a, b) -> {
            int order = Boolean.compare(live(b, now), live(a, now));
            if (order == 0) order = Boolean.compare(onAir(b, now), onAir(a, now));
            if (order == 0) order = Long.compare(a.optLong("start"), b.optLong("start"));
            if (order == 0) order = a.optString("title").compareTo(b.optString("title"));
            return order;
        });
        return output;
    }
}
