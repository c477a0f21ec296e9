/*
 * Stand-in for the NOVA server's area 9 (profiles and settings): household picks for two profiles
 * and the owner's service announcements (/api/household), titles leaving soon (/api/concierge:
 * each title's licence runs LICENCE_DAYS from when it was added), guest mode per session
 * (/api/guest: a "guest" profile on the account for up to 8 hours; ending it checks the account's
 * viewing PIN and signs the parent in again), the cartoon portrait (/api/profile-portrait: a
 * 15-minute code, a phone page at /portrait, the uploaded photo posterized into the profile's
 * picture, saved as its "avatar" preference), the connection check and its speed probe
 * (/api/tv-experience, routed by Live) and the monthly or yearly recap (/api/rewind) computed
 * from the profile's progress. Times come from the server clock (State.now()).
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.TextStyle;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Household {
    static final long HOUR = 3_600_000L, DAY = 86_400_000L, GUEST_LIFE = 8 * HOUR, PORTRAIT_LIFE = 15 * 60_000L;
    static final int LICENCE_DAYS = 230, LEAVING_DAYS = 90, PICKS = 6, PROBE = 128 * 1024, PORTRAIT = 320, MAX_PHOTO = 1024 * 1024;
    /** Service announcements: id, message, expires, by. */
    static final List<JSONObject> announcements = new ArrayList<>();
    /** Guest mode by session cookie: username, expires. */
    static final Map<String, JSONObject> guests = new HashMap<>();
    /** Portrait codes by id: id, token, username, profile, expires, status, avatar. */
    static final Map<String, JSONObject> portraits = new HashMap<>();
    /** Finished portraits (PNG) by "username/profile". */
    static final Map<String, byte[]> pictures = new HashMap<>();

    static void routes() {
        announcements.clear(); guests.clear(); portraits.clear(); pictures.clear();
        NovaServer.route("GET", "/api/household", Household::household);
        NovaServer.route("POST", "/api/household", Household::announce);
        NovaServer.route("GET", "/api/concierge", Household::concierge);
        NovaServer.route("POST", "/api/guest", Household::guest);
        NovaServer.route("POST", "/api/profile-portrait", Household::portrait);
        NovaServer.route("GET", "/api/profile-portrait", Household::portraitStatus);
        NovaServer.route("GET", "/portrait", Household::phonePage);
        NovaServer.route("GET", "/api/rewind", Household::rewind);
    }

    static String user(JSONObject account) { return account.optString("username").toLowerCase(Locale.ROOT); }

    /** The account's profile with this id, or null. */
    static JSONObject profile(JSONObject account, String id) {
        JSONArray own = account.optJSONArray("profiles");
        for (int i = 0; own != null && i < own.length(); i++) if (own.optJSONObject(i).optString("id").equals(id)) return own.optJSONObject(i);
        return null;
    }

    // ---- /api/household ----

    static Reply household(Req r) throws Exception {
        sweep();
        switch (r.q("view", "")) {
            case "together": return together(r);
            case "announcements": {
                r.signedIn();
                long now = State.now(); JSONArray items = new JSONArray();
                announcements.removeIf(a -> a.optLong("expires") <= now);
                for (JSONObject a : announcements) items.put(json("id", a.getString("id"), "message", a.getString("message"), "expiresAt", a.getLong("expires")));
                return Reply.json(json("items", items, "serverNow", now));
            }
            default: throw new Fail(400, "Unknown view.");
        }
    }

    /** Titles neither profile has finished or hidden, ranked by both profiles' lists and tastes. */
    static Reply together(Req r) throws Exception {
        JSONObject a = r.signedIn(), v = Catalogue.viewer(r), w = Catalogue.viewer(r, r.q("other", ""));
        String mine = r.q("profile", ""), other = r.q("other", "");
        if (mine.equals(other)) throw new Fail(400, "Choose another profile to watch with.");
        String me = profile(a, mine).optString("name"), them = profile(a, other).optString("name");
        List<JSONObject> tasteV = Catalogue.taste(v), tasteW = Catalogue.taste(w), picks = new ArrayList<>();
        Map<JSONObject, Double> score = new HashMap<>(); Map<JSONObject, String> reason = new HashMap<>();
        for (JSONObject t : Catalogue.listed("", v)) {
            String id = t.getString("listId");
            if (Catalogue.hidden(w, id) || Catalogue.completed(Catalogue.progress(v, id)) || Catalogue.completed(Catalogue.progress(w, id))) continue;
            boolean savedV = Catalogue.has(v.getJSONArray("saved"), id), savedW = Catalogue.has(w.getJSONArray("saved"), id);
            String shared = sharedGenre(t, tasteV, tasteW);
            double s = t.optDouble("rating", 5) / 2 + (savedV ? 6 : 0) + (savedW ? 6 : 0) + (shared != null ? 4 : 0)
                    + affinity(t, tasteV) + affinity(t, tasteW);
            score.put(t, s); picks.add(t);
            reason.put(t, savedV && savedW ? "On both your lists" : savedV ? "On " + whose(me) + " list" : savedW ? "On " + whose(them) + " list"
                    : shared != null ? "You both like " + shared : "Highly rated on NOVA");
        }
        picks.sort((x, y) -> Double.compare(score.get(y), score.get(x)));
        JSONArray items = new JSONArray();
        for (JSONObject t : picks.subList(0, Math.min(PICKS, picks.size()))) items.put(Catalogue.item(t, v).put("recommendationReason", reason.get(t)));
        return Reply.json(json("notice", picks.isEmpty() ? "Nothing left that neither of you has finished. Try again when new titles arrive."
                : "Picks for " + me + " and " + them + ": titles neither of you has finished or hidden, best match first.", "items", items));
    }

    static String whose(String name) { return name + (name.endsWith("s") ? "’" : "’s"); }

    /** How many of t's categories the taste's titles share. */
    static double affinity(JSONObject t, List<JSONObject> taste) {
        int n = 0; JSONArray c = t.optJSONArray("categories");
        for (JSONObject liked : taste) for (int i = 0; c != null && i < c.length(); i++) if (Catalogue.has(liked.optJSONArray("categories"), c.optString(i))) n++;
        return n;
    }

    /** A category of t that both tastes include, by name, or null. */
    static String sharedGenre(JSONObject t, List<JSONObject> a, List<JSONObject> b) throws Exception {
        JSONArray c = t.optJSONArray("categories");
        for (int i = 0; c != null && i < c.length(); i++) {
            boolean inA = false, inB = false;
            for (JSONObject x : a) inA |= Catalogue.has(x.optJSONArray("categories"), c.getString(i));
            for (JSONObject x : b) inB |= Catalogue.has(x.optJSONArray("categories"), c.getString(i));
            if (inA && inB) return Browse.category(c.getString(i));
        }
        return null;
    }

    /** POST {action:"announce", message, hours} or {action:"remove-announcement", id}: the service owner only. */
    static Reply announce(Req r) throws Exception {
        JSONObject a = r.signedIn();
        if (!a.optBoolean("owner")) throw new Fail(403, "Only the NOVA owner can manage service announcements.");
        String action = r.body.optString("action");
        if (action.equals("announce")) {
            String message = r.body.optString("message").trim(); int hours = r.body.optInt("hours", 24);
            if (message.isEmpty()) throw new Fail(400, "Enter a message.");
            if (message.length() > 280) throw new Fail(400, "Keep announcements to 280 characters.");
            if (hours != 1 && hours != 6 && hours != 24 && hours != 72 && hours != 168) throw new Fail(400, "Choose 1, 6, 24 or 72 hours, or 7 days.");
            JSONObject n = json("id", State.token(6), "message", message, "expires", State.now() + hours * HOUR, "by", user(a));
            announcements.add(0, n);
            return Reply.json(json("ok", true, "id", n.getString("id"), "expiresAt", n.getLong("expires")));
        }
        if (action.equals("remove-announcement")) {
            String id = r.body.optString("id");
            if (!announcements.removeIf(n -> n.optString("id").equals(id))) throw new Fail(404, "That announcement has already ended.");
            return Reply.json(json("ok", true));
        }
        throw new Fail(400, "Unknown household action.");
    }

    // ---- /api/concierge ----

    /** When a title's licence ends: midnight SAST after LICENCE_DAYS from the day it was added. */
    static long leaves(JSONObject t) {
        return Live.ms(Instant.ofEpochSecond(t.optLong("added")).atZone(Live.SAST).toLocalDate().plusDays(LICENCE_DAYS + 1).atStartOfDay(Live.SAST));
    }

    static Reply concierge(Req r) throws Exception {
        sweep();
        JSONObject v = Catalogue.viewer(r);
        if (!r.q("view", "").equals("leaving")) throw new Fail(400, "Unknown view.");
        long now = State.now();
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : Catalogue.listed("", v)) if (leaves(t) > now && leaves(t) <= now + LEAVING_DAYS * DAY) out.add(t);
        out.sort((x, y) -> Long.compare(leaves(x), leaves(y)));
        JSONArray items = new JSONArray();
        for (JSONObject t : out) items.put(Catalogue.item(t, v).put("leavesAt", leaves(t)));
        return Reply.json(json("items", items, "serverNow", now));
    }

    // ---- /api/guest ----

    /** Ends guest modes past their 8 hours; a guest profile goes once no session of its account uses it. */
    static void sweep() {
        long now = State.now();
        Set<String> gone = new LinkedHashSet<>();
        for (Iterator<JSONObject> it = guests.values().iterator(); it.hasNext(); ) {
            JSONObject g = it.next();
            if (g.optLong("expires") <= now) { gone.add(g.optString("username")); it.remove(); }
        }
        for (String u : gone) dropGuest(u);
    }

    /** Removes the account's guest profile and its viewing state, unless another session still uses guest mode. */
    static void dropGuest(String username) {
        for (JSONObject g : guests.values()) if (g.optString("username").equals(username)) return;
        JSONObject a = State.accounts.get(username);
        JSONArray own = a == null ? null : a.optJSONArray("profiles");
        for (int i = own == null ? -1 : own.length() - 1; i >= 0; i--) if (own.optJSONObject(i).optBoolean("guest")) own.remove(i);
        State.viewers.remove(username + "/guest");
    }

    /** The account's viewing PINs: its own "pin", else those of its locked profiles; empty = none enabled. */
    static Set<String> pins(JSONObject a) {
        Set<String> out = new LinkedHashSet<>();
        if (!a.optString("pin").isEmpty()) { out.add(a.optString("pin")); return out; }
        JSONArray own = a.optJSONArray("profiles");
        for (int i = 0; own != null && i < own.length(); i++) {
            JSONObject p = own.optJSONObject(i);
            if (p.optBoolean("locked") && !p.optString("pin").isEmpty()) out.add(p.optString("pin"));
        }
        return out;
    }

    /** The guest mode of this session, or null. */
    static JSONObject guestOf(String session) { sweep(); return session == null ? null : guests.get(session); }

    static Reply guest(Req r) throws Exception {
        JSONObject a = r.signedIn();
        sweep();
        String action = r.body.optString("action"), username = user(a);
        if (action.equals("start")) {
            JSONObject g = guests.get(r.session);
            if (g == null) guests.put(r.session, g = json("username", username, "expires", State.now() + GUEST_LIFE));
            if (profile(a, "guest") == null)
                a.getJSONArray("profiles").put(json("id", "guest", "name", "Guest", "avatar", "space", "locked", false, "pin", "", "guest", true));
            return Reply.json(json("ok", true, "guest", true, "profile", "guest", "expiresAt", g.getLong("expires")));
        }
        if (action.equals("end")) {
            Set<String> pins = pins(a);
            if (!pins.isEmpty() && !pins.contains(r.body.optString("pin").trim())) throw new Fail(403, "That viewing PIN isn't right.");
            guests.remove(r.session);
            dropGuest(username);
            State.sessions.remove(r.session);
            return Reply.json(json("ok", true, "parentSignedIn", true)).signIn(a);
        }
        throw new Fail(400, "Unknown guest action.");
    }

    // ---- /api/profile-portrait ----

    static String picturePath(String profile, String version) {
        return "/api/profile-portrait?view=picture&profile=" + URLEncoder.encode(profile, StandardCharsets.UTF_8) + "&v=" + version;
    }

    /** POST {action:"create", profileId} (signed in) or {action:"generate", token, photo, mime, consent} (the TV or the phone page). */
    static Reply portrait(Req r) throws Exception {
        String action = r.body.optString("action");
        if (action.equals("create")) {
            JSONObject a = r.signedIn(), p = profile(a, r.body.optString("profileId"));
            if (p == null) throw new Fail(404, "That profile isn't on this account.");
            if (p.optBoolean("guest")) throw new Fail(403, "Guest profiles keep the built-in pictures.");
            long now = State.now();
            portraits.values().removeIf(x -> x.optLong("expires") <= now - DAY);
            String id = State.token(8), token = State.token(16), url = "https://nova-tv.example/portrait?token=" + token;
            JSONObject link = json("id", id, "token", token, "username", user(a), "profile", p.getString("id"),
                    "expires", now + PORTRAIT_LIFE, "status", "pending", "avatar", "");
            portraits.put(id, link);
            return Reply.json(json("id", id, "token", token, "expires", link.getLong("expires"), "url", url, "qr", NovaServer.qr(url)));
        }
        if (!action.equals("generate")) throw new Fail(400, "Unknown portrait action.");
        JSONObject link = byToken(r.body.optString("token"));
        if (link == null) throw new Fail(404, "This picture code isn't valid. Start again on your TV.");
        if (link.getString("status").equals("completed")) return Reply.json(json("status", "completed", "avatar", link.getString("avatar")));
        if (State.now() > link.getLong("expires")) throw new Fail(410, "This picture code has expired. Start again on your TV.");
        if (!r.body.optBoolean("consent")) throw new Fail(400, "Confirm you have permission to use this photo.");
        if (!r.body.optString("mime").matches("image/jpeg|image/png")) throw new Fail(415, "Send a JPEG or PNG photo.");
        byte[] photo;
        try { photo = Base64.getMimeDecoder().decode(r.body.optString("photo")); } catch (IllegalArgumentException e) { throw new Fail(400, "This photo could not be opened."); }
        if (photo.length == 0) throw new Fail(400, "Choose a photo.");
        if (photo.length > MAX_PHOTO) throw new Fail(413, "Choose a smaller photo.");
        BufferedImage image;
        try { image = ImageIO.read(new ByteArrayInputStream(photo)); } catch (Exception e) { image = null; }
        if (image == null || image.getWidth() < 16 || image.getHeight() < 16) throw new Fail(400, "This photo could not be opened.");
        JSONObject a = State.accounts.get(link.getString("username")), p = a == null ? null : profile(a, link.getString("profile"));
        if (p == null) throw new Fail(404, "That profile no longer exists.");
        pictures.put(link.getString("username") + "/" + p.getString("id"), NovaServer.png(cartoon(image)));
        String avatar = picturePath(p.getString("id"), link.getString("id"));
        JSONObject prefs = p.optJSONObject("prefs");
        if (prefs == null) p.put("prefs", prefs = new JSONObject());
        prefs.put("avatar", avatar);
        link.put("status", "completed").put("avatar", avatar);
        return Reply.json(json("status", "completed", "avatar", avatar));
    }

    static JSONObject byToken(String token) {
        for (JSONObject l : portraits.values()) if (!token.isEmpty() && l.optString("token").equals(token)) return l;
        return null;
    }

    /** GET ?id=: the code's status; GET ?view=picture&profile=: the profile's finished portrait (PNG). */
    static Reply portraitStatus(Req r) throws Exception {
        JSONObject a = r.signedIn();
        if (r.q("view", "").equals("picture")) {
            byte[] png = pictures.get(user(a) + "/" + r.q("profile", ""));
            if (png == null) throw new Fail(404, "That profile has no portrait.");
            return Reply.bytes(200, "image/png", png);
        }
        JSONObject link = portraits.get(r.q("id", ""));
        if (link == null || !link.getString("username").equals(user(a))) throw new Fail(404, "This picture code isn't valid. Close this window and start again.");
        String status = link.getString("status");
        if (status.equals("completed")) return Reply.json(json("status", status, "avatar", link.getString("avatar")));
        if (State.now() > link.getLong("expires"))
            return Reply.json(json("status", "failed", "error", "The code expired before a photo arrived. Close this window and start again."));
        return Reply.json(json("status", status, "expires", link.getLong("expires")));
    }

    /**
     * The cartoon: the photo's centre square scaled to PORTRAIT px, its colours cut to 4 levels a
     * channel, and strong edges drawn in black.
     */
    static BufferedImage cartoon(BufferedImage photo) {
        int side = Math.min(photo.getWidth(), photo.getHeight()), x0 = (photo.getWidth() - side) / 2, y0 = (photo.getHeight() - side) / 2;
        BufferedImage small = new BufferedImage(PORTRAIT, PORTRAIT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = small.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(photo, 0, 0, PORTRAIT, PORTRAIT, x0, y0, x0 + side, y0 + side, null);
        g.dispose();
        int[] lum = new int[PORTRAIT * PORTRAIT];
        for (int y = 0; y < PORTRAIT; y++) for (int x = 0; x < PORTRAIT; x++) {
            int c = small.getRGB(x, y);
            lum[y * PORTRAIT + x] = (299 * (c >> 16 & 255) + 587 * (c >> 8 & 255) + 114 * (c & 255)) / 1000;
        }
        BufferedImage out = new BufferedImage(PORTRAIT, PORTRAIT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < PORTRAIT; y++) for (int x = 0; x < PORTRAIT; x++) {
            int gx = 0, gy = 0;
            if (x > 0 && y > 0 && x < PORTRAIT - 1 && y < PORTRAIT - 1) {
                gx = lum[(y - 1) * PORTRAIT + x + 1] + 2 * lum[y * PORTRAIT + x + 1] + lum[(y + 1) * PORTRAIT + x + 1]
                        - lum[(y - 1) * PORTRAIT + x - 1] - 2 * lum[y * PORTRAIT + x - 1] - lum[(y + 1) * PORTRAIT + x - 1];
                gy = lum[(y + 1) * PORTRAIT + x - 1] + 2 * lum[(y + 1) * PORTRAIT + x] + lum[(y + 1) * PORTRAIT + x + 1]
                        - lum[(y - 1) * PORTRAIT + x - 1] - 2 * lum[(y - 1) * PORTRAIT + x] - lum[(y - 1) * PORTRAIT + x + 1];
            }
            int c = small.getRGB(x, y), rgb = 0;
            if (gx * gx + gy * gy < 160 * 160)
                for (int shift = 16; shift >= 0; shift -= 8) rgb |= Math.min(255, Math.round((c >> shift & 255) / 85f) * 85) << shift;
            out.setRGB(x, y, rgb);
        }
        return out;
    }

    /** The phone's page behind the QR: choose a photo; it is scaled in the browser and sent like the TV sends it. */
    static Reply phonePage(Req r) throws Exception {
        JSONObject link = byToken(r.q("token", ""));
        if (link == null || State.now() > link.getLong("expires"))
            return SignIn.page(404, "Picture code not found", "<p>This picture code has expired or isn't valid. Start again on your TV.</p>");
        JSONObject a = State.accounts.get(link.getString("username")), p = a == null ? null : profile(a, link.getString("profile"));
        String name = NovaServer.escape(p == null ? "your profile" : p.optString("name"));
        if (link.getString("status").equals("completed"))
            return SignIn.page(200, "Picture saved", "<p>The cartoon picture for " + name + " is saved. You can close this page.</p>");
        String token = link.getString("token");
        return SignIn.page(200, "Cartoon picture for " + name,
                "<p>Choose a selfie. It only changes " + name + "’s NOVA profile picture.</p>"
                + "<form id=\"f\"><input id=\"photo\" type=\"file\" accept=\"image/*\" capture=\"user\"><br>"
                + "<label><input id=\"consent\" type=\"checkbox\"> I have permission to use this photo.</label><br>"
                + "<button type=\"submit\">Create &amp; save</button></form><p id=\"m\"></p>"
                + "<script>document.getElementById('f').onsubmit=function(e){e.preventDefault();"
                + "var m=document.getElementById('m'),file=document.getElementById('photo').files[0];"
                + "if(!file){m.textContent='Choose a photo.';return;}"
                + "if(!document.getElementById('consent').checked){m.textContent='Confirm you have permission to use this photo.';return;}"
                + "m.textContent='Sending…';var img=new Image();img.onerror=function(){m.textContent='This photo could not be opened.';};"
                + "img.onload=function(){var s=Math.min(1,1024/Math.max(img.width,img.height)),c=document.createElement('canvas');"
                + "c.width=Math.round(img.width*s);c.height=Math.round(img.height*s);c.getContext('2d').drawImage(img,0,0,c.width,c.height);"
                + "fetch('/api/profile-portrait',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({action:'generate',"
                + "token:'" + token + "',photo:c.toDataURL('image/jpeg',0.85).split(',')[1],mime:'image/jpeg',consent:true})})"
                + ".then(function(x){return x.json();}).then(function(j){m.textContent=j.status==='completed'?'Saved. Your TV shows the new picture.':(j.error||'Please try again.');})"
                + ".catch(function(){m.textContent='Please try again.';});};img.src=URL.createObjectURL(file);};</script>");
    }

    // ---- /api/tv-experience (diagnostics, probe; routed by Live.experience) ----

    /** Whether this account may play, how many of its live connections are free, and the relay (streams come through NOVA). */
    static Reply diagnostics(Req r, JSONObject v) throws Exception {
        JSONObject a = r.signedIn();
        Playback.sweep();
        int open = 0;
        for (JSONObject t : Playback.tickets.values()) if (t.optBoolean("live") && t.optString("account").equals(user(a))) open++;
        boolean paid = State.active(a) || a.optBoolean("owner");
        JSONObject d = !paid ? json("title", "Membership needs renewing",
                "advice", "NOVA is reachable, but playback needs a paid-up membership. Renew from Pay / renew NOVA; browsing still works.")
                : open >= Playback.LIVE_LIMIT ? json("title", "All live connections in use",
                "advice", open + " of " + Playback.LIVE_LIMIT + " live connections are in use on this account. Stop watching on another screen to free one.")
                : json("title", "NOVA is reachable",
                "advice", "This account can play. " + (Playback.LIVE_LIMIT - open) + " of " + Playback.LIVE_LIMIT + " live connections are free.");
        return Reply.json(json("diagnosis", d, "relayRequired", true, "relay", true, "liveConnections", open,
                "liveLimit", Playback.LIVE_LIMIT, "membershipActive", paid, "serverNow", State.now()));
    }

    /** A PROBE-byte body of random (incompressible) bytes for the speed sample. */
    static Reply probe(JSONObject v) {
        byte[] body = new byte[PROBE]; State.RANDOM.nextBytes(body);
        return Reply.bytes(200, "application/octet-stream", body);
    }

    // ---- /api/rewind ----

    /** The title behind a progress key, including catch-up programmes past the archive; or null. */
    static JSONObject watched(String id) throws Exception {
        JSONObject t = Catalogue.find(id);
        if (t != null || !id.startsWith("catchup:")) return t;
        String[] p = id.split(":");
        JSONObject ch = p.length == 3 ? Catalogue.titles.get("live:" + p[1]) : null;
        if (ch == null || !p[2].matches("\\d+")) return null;
        JSONObject prog = Live.programme(ch, Long.parseLong(p[2]) / Live.slot(ch));
        return json("listId", id, "kind", "movies", "title", prog.getString("title"), "channelId", ch.getString("listId"), "categories", ch.getJSONArray("categories"));
    }

    static Reply rewind(Req r) throws Exception {
        sweep();
        JSONObject v = Catalogue.viewer(r);
        String period = r.q("period", "month");
        ZonedDateTime now = Instant.ofEpochMilli(State.now()).atZone(Live.SAST), start;
        String label;
        if (period.equals("month")) { start = now.toLocalDate().withDayOfMonth(1).atStartOfDay(Live.SAST); label = DateTimeFormatter.ofPattern("MMMM yyyy", Locale.UK).format(now); }
        else if (period.equals("year")) { start = now.toLocalDate().withDayOfYear(1).atStartOfDay(Live.SAST); label = String.valueOf(now.getYear()); }
        else throw new Fail(400, "Choose month or year.");
        long from = Live.ms(start), to = State.now();
        JSONObject progress = v.getJSONObject("progress");
        Map<String, Double> titles = new LinkedHashMap<>(), genres = new LinkedHashMap<>();
        Map<DayOfWeek, Double> weekdays = new HashMap<>();
        Set<LocalDate> days = new TreeSet<>();
        Map<String, Long> channels = new HashMap<>();
        int watched = 0, finished = 0; double minutes = 0;
        for (Iterator<String> it = progress.keys(); it.hasNext(); ) {
            String id = it.next(); JSONObject p = progress.getJSONObject(id);
            long at = p.optLong("at");
            JSONObject t = watched(id);
            if (t == null || at < from || at > to) continue;
            double m = p.optDouble("position") / 60;
            watched++; if (Catalogue.completed(p)) finished++; minutes += m;
            ZonedDateTime when = Instant.ofEpochMilli(at).atZone(Live.SAST);
            days.add(when.toLocalDate()); weekdays.merge(when.getDayOfWeek(), m, Double::sum);
            titles.merge(t.getString("kind").equals("episode") ? t.optString("seriesTitle") : t.getString("title"), m, Double::sum);
            JSONArray c = t.optJSONArray("categories");
            for (int i = 0; c != null && i < c.length(); i++) { String g = Browse.category(c.getString(i)); if (g != null) genres.merge(g, m, Double::sum); }
            String channel = t.optString("channelId", t.getString("kind").equals("live") ? t.getString("listId") : "");
            if (!channel.isEmpty()) channels.merge(channel, at, Math::max);
        }
        int streak = 0, run = 0; LocalDate last = null;
        for (LocalDate d : days) { run = last != null && last.plusDays(1).equals(d) ? run + 1 : 1; streak = Math.max(streak, run); last = d; }
        DayOfWeek busiest = null;
        for (Map.Entry<DayOfWeek, Double> e : weekdays.entrySet()) if (busiest == null || e.getValue() > weekdays.get(busiest)) busiest = e.getKey();
        List<String> recent = new ArrayList<>(channels.keySet());
        recent.sort((x, y) -> Long.compare(channels.get(y), channels.get(x)));
        JSONArray names = new JSONArray();
        for (String id : recent.subList(0, Math.min(5, recent.size()))) names.put(Catalogue.titles.get(id).getString("title"));
        return Reply.json(json("period", period, "label", label, "empty", watched == 0, "from", from,
                "minutes", (int) Math.round(minutes), "titlesWatched", watched, "titlesFinished", finished,
                "activeDays", days.size(), "longestStreak", streak,
                "busiestDay", busiest == null ? null : busiest.getDisplayName(TextStyle.FULL, Locale.UK),
                "topTitles", top(titles, "title", 5), "topGenres", top(genres, "genre", 3),
                "channels", json("count", channels.size(), "recent", names)));
    }

    /** The n largest entries as [{key: name, minutes}]. */
    static JSONArray top(Map<String, Double> m, String key, int n) {
        List<Map.Entry<String, Double>> list = new ArrayList<>(m.entrySet());
        list.sort((x, y) -> Double.compare(y.getValue(), x.getValue()));
        JSONArray out = new JSONArray();
        for (Map.Entry<String, Double> e : list.subList(0, Math.min(n, list.size()))) out.put(json(key, e.getKey(), "minutes", (int) Math.round(e.getValue())));
        return out;
    }
}
