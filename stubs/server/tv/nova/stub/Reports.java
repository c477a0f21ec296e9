/*
 * Stand-in for the NOVA server's problem reports (area 12): POST /api/app-reports takes up to five
 * crash or freeze reports from a signed-in TV ({reports:[{kind, at, version, device, android,
 * error, message, frames[]}]}) and keeps them, with the account, in received.
 */
package tv.nova.stub;

import static tv.nova.stub.NovaServer.json;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import tv.nova.stub.NovaServer.Fail;
import tv.nova.stub.NovaServer.Reply;
import tv.nova.stub.NovaServer.Req;

public final class Reports {
    /** Every report received, oldest first, each with the account that sent it. */
    public static final List<JSONObject> received = new ArrayList<>();

    static void routes() {
        received.clear();
        NovaServer.route("POST", "/api/app-reports", Reports::take);
    }

    static Reply take(Req r) throws Exception {
        JSONObject a = r.signedIn();
        JSONArray list = r.body.optJSONArray("reports");
        if (list == null || list.length() == 0 || list.length() > 5) throw new Fail(400, "Send one to five reports.");
        List<JSONObject> taken = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) {
            JSONObject report = list.optJSONObject(i);
            if (report == null || !report.optString("kind").matches("crash|freeze") || report.optJSONArray("frames") == null)
                throw new Fail(400, "A report is a crash or a freeze with its frames.");
            taken.add(new JSONObject(report.toString()).put("account", Playback.user(a)));
        }
        received.addAll(taken);
        return Reply.json(json("ok", true, "stored", taken.size()));
    }
}
