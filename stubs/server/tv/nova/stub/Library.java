/*
 * Stand-in for the NOVA server's public library (shown signed out): the paged list
 * /api/public-library and its artwork /api/public-library/art, a plain picture in a colour
 * derived from the title's id, drawn with java.awt at the size of the asked role.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;

final class Library {
    static final int PAGE = 12;

    static void routes() {
        NovaServer.route("GET", "/api/public-library", r -> {
            String kind = r.q("kind", "all");
            if (!kind.matches("all|movies|series")) throw new Fail(400, "Unknown kind.");
            JSONArray all = new JSONArray();
            for (int i = 0; i < State.library.length(); i++) {
                JSONObject t = State.library.getJSONObject(i);
                if (kind.equals("all") || kind.equals(t.optString("kind"))) all.put(item(t));
            }
            int pages = Math.max(1, (all.length() + PAGE - 1) / PAGE), page;
            try { page = Math.max(1, Integer.parseInt(r.q("page", "1"))); } catch (NumberFormatException e) { throw new Fail(400, "Unknown page."); }
            JSONArray items = new JSONArray();
            for (int i = (page - 1) * PAGE; i < Math.min(all.length(), page * PAGE); i++) items.put(all.get(i));
            return Reply.json(json("items", items, "page", page, "pages", pages));
        });
        NovaServer.route("GET", "/api/public-library/art", r -> {
            JSONObject t = title(r.q("id", ""));
            if (t == null) throw new Fail(404, "No artwork for that title.");
            String role = r.q("role", "");
            int w = role.equals("backdrop") ? 1280 : role.equals("poster-large") ? 600 : 300, h = role.equals("backdrop") ? 720 : role.equals("poster-large") ? 900 : 450;
            return Reply.bytes(200, "image/png", NovaServer.png(picture(t.getString("id"), w, h)));
        });
    }

    static JSONObject title(String id) {
        for (int i = 0; i < State.library.length(); i++) if (State.library.optJSONObject(i).optString("id").equals(id)) return State.library.optJSONObject(i);
        return null;
    }

    static JSONObject item(JSONObject t) throws Exception {
        String id = t.getString("id");
        return json("id", id, "listId", "public:" + id, "title", t.getString("title"), "kind", t.getString("kind"), "year", t.optInt("year"),
                "description", t.optString("description"), "image", "/api/public-library/art?id=" + id + "&v=1");
    }

    /** A solid picture whose colour is derived from key. */
    static BufferedImage picture(String key, int w, int h) {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setColor(Color.getHSBColor((key.hashCode() & 0xffff) / 65536f, 0.55f, 0.6f));
        g.fillRect(0, 0, w, h); g.dispose();
        return img;
    }
}
