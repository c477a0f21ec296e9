/*
 * Stand-in for the NOVA server's area 1 (start and sign-in): /api/state (and POST /api/state to open a locked
 * profile with its PIN or add a profile), password and owner
 * sign-in, the phone sign-in link (/api/tv-link, with the phone's page at /link), and the native
 * sign-up with its emailed code (/api/public-library/join, /api/signup, /api/signup/activate), and
 * the account's signed-in sessions (/api/account-sessions: device, sign-in time; revoking one ends it).
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class SignIn {
    static final String CODE_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789";
    static final long LINK_LIFE = 5 * 60_000L, SIGNUP_LIFE = 15 * 60_000L;
    /** TV links by id: id, pollSecret, code, label, expires, approvedBy. */
    static final Map<String, JSONObject> links = new HashMap<>();
    /** Pending sign-ups by reference: nativeKey, name, username, email, tier, code, expires. */
    static final Map<String, JSONObject> signups = new HashMap<>();

    static void routes() {
        links.clear(); signups.clear();
        NovaServer.route("GET", "/api/state", SignIn::state);
        NovaServer.route("POST", "/api/state", SignIn::profiles);
        NovaServer.route("POST", "/api/private-login", SignIn::login);
        NovaServer.route("POST", "/api/owner-password", SignIn::ownerPassword);
        NovaServer.route("GET", "/api/account-sessions", SignIn::sessions);
        NovaServer.route("POST", "/api/account-sessions", SignIn::revoke);
        NovaServer.route("POST", "/api/tv-link", SignIn::tvLink);
        NovaServer.route("GET", "/link", SignIn::linkPage);
        NovaServer.route("POST", "/link", SignIn::approve);
        NovaServer.route("GET", "/api/public-library/join", r -> {
            JSONObject o = new JSONObject();
            for (int i = 0; i < State.plans.length(); i++) o.put(State.plans.getJSONObject(i).getString("id"), State.plans.getJSONObject(i).getInt("amount"));
            return Reply.json(o);
        });
        NovaServer.route("GET", "/api/signup", r -> Reply.json(json("email", true)));
        NovaServer.route("POST", "/api/signup", SignIn::signup);
        NovaServer.route("POST", "/api/signup/activate", SignIn::activate);
    }

    static Reply state(Req r) throws Exception {
        JSONObject a = r.account();
        if (a == null) return Reply.json(json("signedIn", false));
        JSONArray profiles = new JSONArray(), own = a.optJSONArray("profiles");
        String chosen = "";
        for (int i = 0; own != null && i < own.length(); i++) {
            profiles.put(State.publicProfile(own.getJSONObject(i)));
            if (own.getJSONObject(i).optString("id").equals(r.q("profile", ""))) chosen = r.q("profile", "");
        }
        return Reply.json(json("signedIn", true,
                "account", json("username", a.optString("username"), "name", a.optString("name"), "owner", a.optBoolean("owner")),
                "membership", json("active", State.active(a), "tier", a.optString("tier"), "expiresAt", State.expiry(a)),
                "profiles", profiles, "profile", chosen));
    }

    /** {action:"unlock", profile, pin}: a locked profile's PIN; {action:"add-profile", name}: a new profile (up to 5). */
    static Reply profiles(Req r) throws Exception {
        JSONObject a = r.signedIn();
        JSONArray own = a.getJSONArray("profiles");
        if (r.body.optString("action").equals("unlock")) {
            for (int i = 0; i < own.length(); i++) {
                JSONObject p = own.getJSONObject(i);
                if (!p.optString("id").equals(r.body.optString("profile"))) continue;
                if (p.optBoolean("locked") && !p.optString("pin").equals(r.body.optString("pin"))) throw new Fail(403, "That PIN isn't right.");
                return Reply.json(json("ok", true));
            }
            throw new Fail(404, "That profile isn't on this account.");
        }
        if (!r.body.optString("action").equals("add-profile")) throw new Fail(400, "Unknown profile action.");
        String name = r.body.optString("name").trim();
        if (name.isEmpty() || name.length() > 20) throw new Fail(400, "Choose a name of up to 20 characters.");
        if (own.length() >= 5) throw new Fail(409, "This account already has five profiles.");
        String id = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        for (int i = 0; i < own.length(); i++) if (own.getJSONObject(i).optString("id").equals(id)) id += "-" + own.length();
        own.put(json("id", id.isEmpty() ? "profile-" + own.length() : id, "name", name, "avatar", "fox", "locked", false, "pin", ""));
        return Reply.json(json("ok", true, "profile", State.publicProfile(own.getJSONObject(own.length() - 1))));
    }

    /** The account whose username (any case) and password match, or null. */
    static JSONObject check(String username, String password) {
        JSONObject a = State.accounts.get(username.trim().toLowerCase());
        return a != null && a.optString("password").equals(password) ? a : null;
    }

    static Reply login(Req r) throws Exception {
        String username = r.body.optString("username").trim();
        if (username.isEmpty()) throw new Fail(400, "Enter your username.");
        JSONObject a = check(username, r.body.optString("password"));
        if (a == null) throw new Fail(401, "That username and password don't match.");
        return Reply.json(json("ok", true)).signIn(a);
    }

    /** The caller's account's sessions, newest first, the caller's own marked current. */
    static Reply sessions(Req r) throws Exception {
        String user = r.signedIn().optString("username").toLowerCase();
        JSONArray out = new JSONArray();
        State.sessions.entrySet().stream().filter(e -> e.getValue().equals(user)).map(e -> State.signIns.get(e.getKey()))
                .sorted((a, b) -> Long.compare(b.optLong("at"), a.optLong("at"))).forEach(info -> out.put(json("id", info.optString("id"),
                        "device", info.optString("device"), "signedInAt", info.optLong("at"), "current", info == State.signIns.get(r.session))));
        return Reply.json(json("sessions", out));
    }

    /** {action:"revoke", id}: ends another session of the caller's account. */
    static Reply revoke(Req r) throws Exception {
        String user = r.signedIn().optString("username").toLowerCase(), id = r.body.optString("id");
        if (!r.body.optString("action").equals("revoke")) throw new Fail(400, "Unknown session action.");
        if (id.equals(State.signIns.get(r.session).optString("id"))) throw new Fail(400, "Sign out to end this TV's session.");
        String found = State.sessions.keySet().stream().filter(k -> State.sessions.get(k).equals(user) && id.equals(State.signIns.get(k).optString("id")))
                .findFirst().orElseThrow(() -> new Fail(404, "That session has already ended."));
        State.sessions.remove(found);
        State.signIns.remove(found);
        return Reply.json(json("ok", true));
    }

    static Reply ownerPassword(Req r) throws Exception {
        JSONObject owner = State.owner();
        if (owner == null || !owner.optString("password").equals(r.body.optString("password")))
            throw new Fail(401, json("ok", false, "error", "That owner password isn't right."));
        return Reply.json(json("ok", true)).signIn(owner);
    }

    static Reply tvLink(Req r) throws Exception {
        String action = r.body.optString("action");
        if (action.equals("create")) {
            String code;
            do { StringBuilder s = new StringBuilder(); for (int i = 0; i < 6; i++) s.append(CODE_CHARS.charAt(State.RANDOM.nextInt(CODE_CHARS.length()))); code = s.toString(); }
            while (byCode(code) != null);
            String id = State.token(8), url = "https://nova-tv.example/link?code=" + code;
            links.put(id, json("id", id, "pollSecret", State.token(16), "code", code, "label", r.body.optString("label"),
                    "expires", State.now() + LINK_LIFE, "approvedBy", ""));
            JSONObject link = links.get(id);
            return Reply.json(json("id", id, "pollSecret", link.getString("pollSecret"), "code", code, "url", url,
                    "qr", NovaServer.qr(url), "expires", link.getLong("expires")));
        }
        if (!action.equals("poll") && !action.equals("cancel")) throw new Fail(400, "Unknown TV link action.");
        JSONObject link = links.get(r.body.optString("id"));
        if (link == null) throw new Fail(404, "This TV code is no longer valid. Close and start again.");
        if (!link.getString("pollSecret").equals(r.body.optString("pollSecret"))) throw new Fail(403, "This TV code belongs to another TV.");
        if (action.equals("cancel")) { links.remove(link.getString("id")); return Reply.json(json("ok", true)); }
        if (State.now() > link.getLong("expires")) { links.remove(link.getString("id")); throw new Fail(410, "This TV code has expired. Close and start again."); }
        JSONObject account = State.accounts.get(link.getString("approvedBy"));
        if (account == null) return Reply.json(json("signedIn", false));
        links.remove(link.getString("id"));
        return Reply.json(json("signedIn", true)).signIn(account);
    }

    /** The live (unexpired) link with this code, or null. */
    static JSONObject byCode(String code) {
        for (JSONObject l : links.values()) if (l.optString("code").equalsIgnoreCase(code.trim()) && State.now() <= l.optLong("expires")) return l;
        return null;
    }

    static Reply page(int status, String title, String body) {
        return Reply.html(status, "<!doctype html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">"
                + "<title>NOVA · " + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>");
    }

    static Reply linkPage(Req r) throws Exception {
        String code = r.q("code", "").trim().toUpperCase();
        JSONObject link = byCode(code);
        if (link == null) return page(404, "TV code not found", "<p>That TV code has expired or isn't valid. Start again on your TV.</p>");
        JSONObject a = r.account();
        return page(200, "Sign in this TV", "<p>Approve " + NovaServer.escape(link.optString("label", "your TV")) + " (code " + code + ").</p>"
                + form("/link", code, a, "Sign in this TV"));
    }

    /** A phone page's form for a TV's code: who is signed in here, or a username and password. */
    static String form(String action, String code, JSONObject a, String button) {
        return "<form method=\"post\" action=\"" + action + "\"><input type=\"hidden\" name=\"code\" value=\"" + code + "\">"
                + (a != null ? "<p>Signed in as " + NovaServer.escape(a.optString("username")) + ".</p>"
                : "<label>Username <input name=\"username\" autocomplete=\"username\"></label><br>"
                + "<label>Password <input name=\"password\" type=\"password\" autocomplete=\"current-password\"></label><br>")
                + "<button type=\"submit\">" + button + "</button></form>";
    }

    /** The page for a form that named no one, or gave a username and password that don't match. */
    static Reply refused(String username) {
        return page(username.isEmpty() ? 400 : 401, "Not signed in",
                "<p>" + (username.isEmpty() ? "Enter your username and password." : "That username and password don't match.") + "</p>");
    }

    static Reply approve(Req r) throws Exception {
        JSONObject link = byCode(r.form.getOrDefault("code", ""));
        if (link == null) return page(404, "TV code not found", "<p>That TV code has expired or isn't valid. Start again on your TV.</p>");
        String username = r.form.getOrDefault("username", "").trim();
        JSONObject a = username.isEmpty() ? r.account() : check(username, r.form.getOrDefault("password", ""));
        if (a == null) return refused(username);
        link.put("approvedBy", a.optString("username").toLowerCase());
        return page(200, "This TV is signed in", "<p>" + NovaServer.escape(link.optString("label", "Your TV")) + " is now signed in as "
                + NovaServer.escape(a.optString("username")) + ".</p>");
    }

    static Reply signup(Req r) throws Exception {
        JSONObject b = r.body;
        String name = b.optString("name").trim(), username = b.optString("username").trim(), email = b.optString("email").trim(), tier = b.optString("tier");
        if (name.isEmpty()) throw new Fail(400, "Enter your name.");
        if (!username.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{2,31}"))
            throw new Fail(400, "Usernames are 3–32 letters, numbers, dots, dashes or underscores, starting with a letter or number.");
        if (State.accounts.containsKey(username.toLowerCase())) throw new Fail(409, "That username is taken. Choose another.");
        if (email.indexOf('@') < 1 || email.endsWith("@")) throw new Fail(400, "Enter a valid email address.");
        if (!b.optString("channel", "email").equals("email")) throw new Fail(400, "Codes can only be sent by email.");
        if (!b.optBoolean("consent")) throw new Fail(400, "Agree to receive the verification code by email.");
        if (State.plan(tier) == null) throw new Fail(400, "Choose a plan.");
        String reference = State.token(8), key = State.token(16), code = String.format("%06d", State.RANDOM.nextInt(1_000_000));
        signups.put(reference, json("reference", reference, "nativeKey", key, "name", name, "username", username, "email", email,
                "tier", tier, "code", code, "expires", State.now() + SIGNUP_LIFE));
        State.mail(email, code);
        return Reply.json(json("reference", reference, "nativeKey", key));
    }

    static Reply activate(Req r) throws Exception {
        JSONObject b = r.body, s = signups.get(b.optString("reference"));
        if (s == null || !s.getString("nativeKey").equals(b.optString("nativeKey"))) throw new Fail(404, "This sign-up wasn't found. Start again.");
        if (State.now() > s.getLong("expires")) { signups.remove(s.getString("reference")); throw new Fail(410, "That code has expired. Start again."); }
        if (!s.getString("code").equals(b.optString("code").trim())) throw new Fail(400, "That code doesn't match. Check your email and try again.");
        String password = b.optString("password");
        if (password.length() < 8) throw new Fail(400, "Use at least 8 characters for your password.");
        if (!password.equals(b.optString("confirmation"))) throw new Fail(400, "The passwords don't match.");
        String username = s.getString("username");
        if (State.accounts.containsKey(username.toLowerCase())) throw new Fail(409, "That username is taken. Start again with another.");
        String name = s.getString("name"), id = name.toLowerCase().replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
        JSONObject account = json("username", username, "password", password, "name", name, "email", s.getString("email"),
                "owner", false, "tier", s.getString("tier"), "expiresAt", 0, "created", State.now(),
                "profiles", new JSONArray().put(json("id", id.isEmpty() ? "me" : id, "name", name, "avatar", "fox", "locked", false, "pin", "")));
        State.accounts.put(username.toLowerCase(), account);
        signups.remove(s.getString("reference"));
        return Reply.json(json("ok", true)).signIn(account);
    }
}
