package tv.nova.privateapp;

import org.json.JSONException;
import org.json.JSONObject;

/** Carries saved progress into a play request and picks the resume position. */
final class PlaybackStart {
  static void applyProgress(JSONObject request, JSONObject fresh) {
    // A missing key leaves request unchanged; a present value that is not an object, such as JSON
    // null, removes it.
    if (!fresh.has("progress")) return;
    try {
      JSONObject progress = fresh.optJSONObject("progress");
      if (progress == null) request.remove("progress");
      else request.put("progress", progress);
    } catch (JSONException ignored) {
      // The progress object is already valid JSON; no recovery path exists.
    }
  }

  /**
   * Resume position in milliseconds; 0 for live items, relay delivery or completed items.
   */
  static long position(JSONObject metadata, JSONObject response) {
    if (metadata.optString("kind").equals("live")
        || response.optString("delivery").equals("relay")
        || InterfacePolish.completed(metadata)) return 0;
    JSONObject progress = metadata.optJSONObject("progress");
    double seconds = progress == null ? 0 : progress.optDouble("position", 0);
    // Non-finite values, 5 s or less, or more than 31,536,000 s (365 days) start from 0; 90.5 s
    // gives 90500 ms.
    if (Double.isNaN(seconds) || Double.isInfinite(seconds) || seconds <= 5 || seconds > 31_536_000d) return 0;
    return (long) (seconds * 1000d);
  }
}
