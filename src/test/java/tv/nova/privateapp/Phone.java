package tv.nova.privateapp;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * What the tests do outside the TV: a phone that approves a TV code on the stand-in's page, the
 * stand-in's mailbox and its clock.
 */
final class Phone {
    static String send(String method, String path, String type, String body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(NovaApi.ORIGIN + path).openConnection();
        connection.setRequestMethod(method);
        if (body != null) {
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", type);
            try (OutputStream out = connection.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
        }
        int status = connection.getResponseCode();
        try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            if (in != null) in.transferTo(bytes);
            return status + " " + bytes.toString(StandardCharsets.UTF_8);
        }
    }

    /** Signs in on the phone's link page and approves the TV showing this code. */
    static String approve(String code, String username, String password) throws Exception {
        return send("POST", "/link", "application/x-www-form-urlencoded",
                "code=" + code + "&username=" + username + "&password=" + password);
    }

    static String mailedCode(String email) throws Exception {
        String answer = send("GET", "/stub/outbox?email=" + NovaApi.encode(email), null, null);
        return new org.json.JSONObject(answer.substring(answer.indexOf(' ') + 1)).getString("code");
    }

    static void advanceClock(long millis) throws Exception {
        send("POST", "/stub/clock?advance=" + millis, "application/json", "{}");
    }
}
