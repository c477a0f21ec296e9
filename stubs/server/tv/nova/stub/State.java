/*
 * Stand-in for the NOVA server's data: accounts with profiles, sessions, plans, the public
 * library, the catalogue and each profile's viewing state (Catalogue), loaded from
 * stubs/server/seed/ at start and kept in memory; the server's clock (which
 * /stub/clock moves forward) and its outgoing mail (target/stub/outbox.txt).
 * Callers hold the State.class lock (NovaServer runs every handler under it).
 */
package tv.nova.stub;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class State {
    static final File SEED = new File("stubs/server/seed");
    static final SecureRandom RANDOM = new SecureRandom();
    /** Accounts keyed by lower-case username. */
    public static final Map<String, JSONObject> accounts = new LinkedHashMap<>();
    /** Session cookie value to lower-case username. */
    public static final Map<String, String> sessions = new HashMap<>();
    /** Each session's id (for the security centre), device (its first caller's User-Agent) and sign-in time. */
    public static final Map<String, JSONObject> signIns = new HashMap<>();
    /** Newest mailed code by lower-case email. */
    public static final Map<String, String> outbox = new HashMap<>();
    /** Viewing state (My List, progress, history, hidden, collections, reminders) by "username/profile", lower case. */
    public static final Map<String, JSONObject> viewers = new HashMap<>();
    public static JSONArray plans, library;
    public static long offset;

    static void load() throws Exception {
        accounts.clear(); sessions.clear(); signIns.clear(); outbox.clear(); offset = 0;
        JSONArray seed = new JSONObject(read("accounts.json")).getJSONArray("accounts");
        for (int i = 0; i < seed.length(); i++) {
            JSONObject a = seed.getJSONObject(i);
            if (!a.has("created")) a.put("created", now());
            accounts.put(a.getString("username").toLowerCase(), a);
        }
        plans = new JSONObject(read("plans.json")).getJSONArray("plans");
        library = new JSONObject(read("public-library.json")).getJSONArray("items");
        Catalogue.load();
    }

    static String read(String name) throws Exception { return Files.readString(new File(SEED, name).toPath()); }

    public static long now() { return System.currentTimeMillis() + offset; }

    public static String token(int bytes) {
        byte[] b = new byte[bytes]; RANDOM.nextBytes(b);
        StringBuilder s = new StringBuilder(); for (byte x : b) s.append(String.format("%02x", x)); return s.toString();
    }

    public static String newSession(JSONObject account) {
        String v = token(24); sessions.put(v, account.optString("username").toLowerCase());
        signIns.put(v, NovaServer.json("id", token(6), "device", "", "at", now())); return v;
    }

    public static JSONObject account(String session) { return session == null ? null : accounts.get(sessions.get(session)); }

    public static JSONObject owner() {
        for (JSONObject a : accounts.values()) if (a.optBoolean("owner")) return a; return null;
    }

    public static JSONObject plan(String id) {
        for (int i = 0; i < plans.length(); i++) if (plans.optJSONObject(i).optString("id").equals(id)) return plans.optJSONObject(i);
        return null;
    }

    /** Membership end: the account's stored expiresAt, or its creation time when it never paid. The server never moves it. */
    public static long expiry(JSONObject account) {
        long e = account.optLong("expiresAt"); return e > 0 ? e : account.optLong("created");
    }

    /** A paid-up account: its expiresAt is in the future. */
    public static boolean active(JSONObject account) { return expiry(account) > now(); }

    /** The profile's id, name, locked and avatar (its saved "avatar" preference wins). */
    public static JSONObject publicProfile(JSONObject p) {
        JSONObject prefs = p.optJSONObject("prefs");
        String avatar = prefs != null && !prefs.optString("avatar").isEmpty() ? prefs.optString("avatar") : p.optString("avatar", "fox");
        return NovaServer.json("id", p.optString("id"), "name", p.optString("name"), "avatar", avatar, "locked", p.optBoolean("locked"));
    }

    /** "Sends" mail: appended to target/stub/outbox.txt and printed. */
    public static void mail(String email, String code) throws Exception {
        outbox.put(email.toLowerCase(), code);
        try (FileWriter w = new FileWriter(new File(NovaServer.DIR, "outbox.txt"), true)) { w.write(email + " " + code + "\n"); }
        System.out.println("[nova-stub] mail to " + email + ": your NOVA code is " + code);
    }
}
