/*
 * Finds the server's current record for a saved channel by its listId. It first queries the
 * discover channel-id view, then searches the channel's live category by its title, and returns
 * the first item whose listId matches. An IOException is thrown when listId is empty or neither
 * response has a match.
 */
package tv.nova.privateapp;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONObject;

final class FreshChannel {
    static JSONObject resolve(NovaApi api, String profile, JSONObject channel) throws Exception {
        String listId = channel.optString("listId");
        if (listId.isEmpty()) throw new IOException("Channel identity unavailable");
        JSONObject response = api.call("/api/discover?view=channel-id&profile=" + NovaApi.encode(profile)
            + "&id=" + NovaApi.encode(listId), null);
        // Only an exact listId match counts, so a search result with a similar title is never
        // returned in place of the channel.
        JSONObject exact = find(response.optJSONArray("items"), listId);
        if (exact != null) return exact;

        String category = channel.optString("categoryId");
        // Without a categoryId there is nothing to search, so the lookup fails straight away.
        if (!category.isEmpty()) {
            response = api.call("/api/private-iptv?view=items&kind=live&profile=" + NovaApi.encode(profile)
                + "&category=" + NovaApi.encode(category) + "&search="
                + NovaApi.encode(channel.optString("title")) + "&page=1", null);
            exact = find(response.optJSONArray("items"), listId);
            if (exact != null) return exact;
        }
        throw new IOException("Channel is no longer available in this library");
    }

    private static JSONObject find(JSONArray items, String listId) {
        // A missing items array or a non-object entry is skipped, and the method returns null.
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item != null && listId.equals(item.optString("listId"))) return item;
        }
        return null;
    }
}
