/*
 * Stand-in for the NOVA server's billing (area 8): GET /api/billing for the signed-in account, and
 * POST /api/billing {action:"checkout", tier, expectedAmount}, which checks the price and answers a
 * checkout address on payments.example that nothing serves (no payment is ever taken or recorded).
 * Payments are never connected here (ready:false) and nothing on the server makes an account paid:
 * expiresAt is the account's stored one (seed accounts are unpaid, so it is past), and membership
 * checks stay in force.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;

final class Billing {
    static void routes() {
        NovaServer.route("GET", "/api/billing", r -> {
            JSONObject a = r.signedIn();
            String tier = State.plan(r.q("tier", "")) != null ? r.q("tier", "") : State.plan(a.optString("tier")) != null ? a.optString("tier") : "basic";
            JSONObject plan = State.plan(tier);
            JSONArray plans = new JSONArray();
            for (int i = 0; i < State.plans.length(); i++) {
                JSONObject p = State.plans.getJSONObject(i);
                plans.put(json("id", p.getString("id"), "name", p.getString("name"), "amount", p.getInt("amount")));
            }
            String url = "https://payments.example/pay?username=" + URLEncoder.encode(a.optString("username"), StandardCharsets.UTF_8) + "&tier=" + tier;
            return Reply.json(json("username", a.optString("username"), "owner", a.optBoolean("owner"), "blocked", false,
                    "ready", false, "livemode", false, "expiresAt", State.expiry(a), "selectedTier", tier,
                    "plan", json("id", tier, "name", plan.getString("name"), "amount", plan.getInt("amount"), "currency", "zar"),
                    "tiers", json("current", a.optString("tier"), "plans", plans),
                    "paymentUrl", url, "paymentQr", NovaServer.qr(url)));
        });
        NovaServer.route("POST", "/api/billing", r -> {
            JSONObject a = r.signedIn(), b = r.body;
            if (!b.optString("action").equals("checkout")) throw new Fail(400, "Unknown billing action.");
            if (a.optBoolean("owner")) throw new Fail(400, "Owner access is unrestricted. No payment is needed.");
            String tier = b.optString("tier", "basic");
            JSONObject plan = State.plan(tier);
            if (plan == null) throw new Fail(400, "Choose a plan.");
            if (b.optInt("expectedAmount", -1) != plan.getInt("amount")) throw new Fail(409, "The price of " + plan.getString("name") + " changed. Check the new price and try again.");
            return Reply.json(json("url", "https://payments.example/checkout?username=" + URLEncoder.encode(a.optString("username"), StandardCharsets.UTF_8)
                    + "&tier=" + tier + "&amount=" + plan.getInt("amount") + "&session=" + State.token(8), "livemode", false));
        });
    }
}
