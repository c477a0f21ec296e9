/*
 * Stand-in for the NOVA server's phone remote (area 14). POST /api/phone-remote: "create" gives a
 * TV's profile a pairing code that a phone has five minutes to approve; "disconnect" ends it;
 * "poll" (the TV's, every second) answers whether this TV's remote for that profile is active and
 * paired, with the commands the phone sent since the last poll. The phone's page at /remote (the
 * code's QR) signs the phone in to the same account and pairs it; its pad (POST /remote/send)
 * sends D-pad keys, OK and Back, typed text and "locate this TV".
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

final class Remote {
    static final long CODE_LIFE = 5 * 60_000L;
    static final List<String> KEYS = List.of("DPAD_UP", "DPAD_DOWN", "DPAD_LEFT", "DPAD_RIGHT", "DPAD_CENTER", "BACK");
    /** Remotes by id: id, code, username, session (the TV's), profile, label, expires, active, paired, phone, commands. */
    static final Map<String, JSONObject> remotes = new LinkedHashMap<>();

    static void routes() {
        remotes.clear();
        NovaServer.route("POST", "/api/phone-remote", Remote::tv);
        NovaServer.route("GET", "/remote", Remote::page);
        NovaServer.route("POST", "/remote", Remote::pair);
        NovaServer.route("POST", "/remote/send", Remote::send);
    }

    /** Active: not disconnected, and paired or still within its code's five minutes. */
    static boolean active(JSONObject remote) throws Exception {
        if (remote.optBoolean("active") && !remote.optBoolean("paired") && State.now() > remote.optLong("expires")) remote.put("active", false);
        return remote.optBoolean("active");
    }

    static Reply tv(Req r) throws Exception {
        JSONObject a = r.signedIn();
        String action = r.body.optString("action"), user = Playback.user(a);
        if (action.equals("create")) {
            Catalogue.poster(r);
            String profile = r.body.optString("profileId");
            // A new code replaces this TV's earlier remote for the profile.
            for (JSONObject old : remotes.values()) if (old.optString("session").equals(r.session) && old.optString("profile").equals(profile)) old.put("active", false);
            String code;
            do { StringBuilder s = new StringBuilder(); for (int i = 0; i < 6; i++) s.append(SignIn.CODE_CHARS.charAt(State.RANDOM.nextInt(SignIn.CODE_CHARS.length()))); code = s.toString(); }
            while (byCode(code) != null);
            String id = State.token(8), url = "https://nova-tv.example/remote?code=" + code;
            remotes.put(id, json("id", id, "code", code, "username", user, "session", r.session, "profile", profile,
                    "label", r.body.optString("label", "NOVA"), "expires", State.now() + CODE_LIFE, "active", true, "paired", false,
                    "phone", "", "commands", new JSONArray()));
            return Reply.json(json("id", id, "code", code, "url", url, "qr", NovaServer.qr(url), "expires", State.now() + CODE_LIFE));
        }
        if (action.equals("disconnect")) {
            JSONObject remote = remotes.get(r.body.optString("id"));
            if (remote == null || !remote.optString("username").equals(user)) throw new Fail(404, "This phone remote was not found.");
            remote.put("active", false).put("commands", new JSONArray());
            return Reply.json(json("ok", true));
        }
        if (!action.equals("poll")) throw new Fail(400, "Unknown phone remote action.");
        JSONObject remote = null;
        for (JSONObject x : remotes.values())
            if (x.optString("session").equals(r.session) && x.optString("profile").equals(r.body.optString("profileId"))) remote = x;
        if (remote == null || !active(remote)) return Reply.json(json("active", false, "paired", remote != null && remote.optBoolean("paired"), "commands", new JSONArray()));
        JSONArray commands = remote.getJSONArray("commands");
        remote.put("commands", new JSONArray());
        return Reply.json(json("active", true, "paired", remote.optBoolean("paired"), "commands", commands));
    }

    /** The active remote with this code that no phone has paired yet, or null. */
    static JSONObject byCode(String code) throws Exception {
        for (JSONObject x : remotes.values()) if (x.optString("code").equalsIgnoreCase(code.trim()) && !x.optBoolean("paired") && active(x)) return x;
        return null;
    }

    static Reply gone() { return SignIn.page(404, "Remote code not found", "<p>That remote code has expired or isn't valid. Start again on your TV.</p>"); }

    static Reply page(Req r) throws Exception {
        String code = r.q("code", "").trim().toUpperCase();
        JSONObject remote = byCode(code), a = r.account();
        if (remote == null) return gone();
        return SignIn.page(200, "Pair phone remote", "<p>Use this phone as the remote of " + NovaServer.escape(remote.optString("label"))
                + " (code " + code + ").</p>" + SignIn.form("/remote", code, a, "Pair"));
    }

    /** The phone signs in to the TV's own account and becomes its remote. */
    static Reply pair(Req r) throws Exception {
        JSONObject remote = byCode(r.form.getOrDefault("code", ""));
        if (remote == null) return gone();
        String username = r.form.getOrDefault("username", "").trim();
        JSONObject a = username.isEmpty() ? r.account() : SignIn.check(username, r.form.getOrDefault("password", ""));
        if (a == null) return SignIn.refused(username);
        if (!Playback.user(a).equals(remote.optString("username")))
            return SignIn.page(403, "Another account", "<p>This TV is signed in to another NOVA account. Sign in to the same account as the TV.</p>");
        remote.put("paired", true).put("phone", State.token(16));
        return pad(remote, "Paired. This phone now controls the TV.");
    }

    static Reply pad(JSONObject remote, String note) {
        String hidden = "<input type=\"hidden\" name=\"remote\" value=\"" + remote.optString("phone") + "\">";
        StringBuilder keys = new StringBuilder("<form method=\"post\" action=\"/remote/send\">" + hidden);
        String[] labels = {"Up", "Down", "Left", "Right", "OK", "Back"};
        for (int i = 0; i < KEYS.size(); i++) keys.append("<button name=\"key\" value=\"").append(KEYS.get(i)).append("\">").append(labels[i]).append("</button> ");
        return SignIn.page(200, "Phone remote · " + NovaServer.escape(remote.optString("label")), "<p>" + note + "</p>" + keys + "</form>"
                + "<form method=\"post\" action=\"/remote/send\">" + hidden + "<input name=\"text\" placeholder=\"Type on the TV\"><button>Send text</button></form>"
                + "<form method=\"post\" action=\"/remote/send\">" + hidden + "<button name=\"locate\" value=\"1\">Locate this TV</button></form>");
    }

    /** One command from the paired phone: key, text or locate, queued for the TV's next poll. */
    static Reply send(Req r) throws Exception {
        String phone = r.form.getOrDefault("remote", "");
        JSONObject remote = null;
        for (JSONObject x : remotes.values()) if (!phone.isEmpty() && x.optString("phone").equals(phone)) remote = x;
        if (remote == null || !active(remote)) return SignIn.page(410, "Phone remote disconnected", "<p>This phone remote was disconnected on the TV. Pair again from the TV.</p>");
        JSONObject command;
        if (r.form.containsKey("key")) {
            if (!KEYS.contains(r.form.get("key"))) return SignIn.page(400, "Unknown key", "<p>That key isn't on this remote.</p>");
            command = json("type", "key", "key", r.form.get("key"));
        } else if (r.form.containsKey("text")) {
            String text = r.form.get("text");
            if (text.isBlank() || text.length() > 200) return pad(remote, "Type up to 200 characters to send.");
            command = json("type", "text", "text", text);
        } else if (r.form.containsKey("locate")) command = json("type", "locate");
        else return pad(remote, "Choose a key to send.");
        remote.getJSONArray("commands").put(command);
        return pad(remote, "Sent.");
    }
}
