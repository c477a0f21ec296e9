/*
 * Removes repeated title rows. Non-movie rows are keyed by listId, falling back to id, and movies
 * are keyed by the second listId segment, a cleaned title and the year. Rows are then filtered in
 * input order, keeping only the first row for each key.
 */
package tv.nova.privateapp;

import java.text.Normalizer;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Collapses title rows that share a version key, keeping the first of each. */
final class TitleVersions {
    static String normalized(String title) {
        // "Heat (1080p) HD" loses its quality tags, then the empty brackets, then the extra and
        // trailing whitespace, and becomes "heat".
        return Normalizer.normalize(title, Normalizer.Form.NFKC)
                .replaceAll("(?i)\\b(?:2160p|1080p|720p|480p|4k|uhd|fhd|hd|sd)\\b", "")
                .replaceAll("\\[\\s*\\]|\\(\\s*\\)", "")
                .replaceAll("\\s+", " ")
                .replaceAll("[\\s|·-]+$", "")
                .trim()
                .toLowerCase(Locale.ROOT);
    }

    static String key(JSONObject title) {
        String kind = title.optString("kind");
        if (!kind.equals("movies"))
            return title.optString("listId", title.optString("id"));
        // For listId "a:b:c" the parent is "b"; without a colon it is empty.
        String parent = title.optString("listId").split(":").length > 1
                ? title.optString("listId").split(":")[1] : "";
        return "movies:" + parent + ":" + normalized(title.optString("title"))
                + ":" + title.optString("year");
    }

    static JSONArray group(JSONArray titles) {
        JSONArray grouped = new JSONArray();
        Set<String> seen = new HashSet<>();
        for (int index = 0; titles != null && index < titles.length(); index++) {
            JSONObject title = titles.optJSONObject(index);
            // Null rows are skipped, and a row is kept only when its key has not been seen before.
            if (title != null && seen.add(key(title))) grouped.put(title);
        }
        return grouped;
    }
}
