/*
 * Turns a player failure message into one of four recovery hints by matching lowercased
 * substrings. The checks run in a fixed order and the first group that matches wins, so a message
 * containing both "409" and "expired" gets the renewal hint.
 */
package tv.nova.privateapp;

import java.util.Locale;

/** User-facing recovery guidance for player failures. */
final class PlaybackHelp {
  static String explain(String message) {
    // A null message becomes empty, matches nothing and falls through to the generic hint.
    // Locale.ROOT keeps lowercasing the same whatever the device language is.
    String value = message == null ? "" : message.toLowerCase(Locale.ROOT);
    if (value.contains("expired") || value.contains("renew") || value.contains("subscription")) {
      return "Your access needs renewing. Open Pay / renew in Profiles to check your account price and expiry.";
    }
    // "connection" also catches network errors such as "connection reset", so they get the
    // busy-source hint.
    if (value.contains("409") || value.contains("connection") || value.contains("busy")
        || value.contains("capacity") || value.contains("another viewer")) {
      return "The source is busy. Stop playback on your own other device, wait a moment, or choose another available source. Extra NOVA slots do not increase the provider allowance.";
    }
    if (value.contains("decoder") || value.contains("codec") || value.contains("format")) {
      return "This device cannot decode this source. Try another version. Your original-quality setting has been kept.";
    }
    // The fallback for every message that matched none of the groups above.
    return "The source could not deliver the video. Retry once or choose another available source. If it continues, send a playback report so the owner can check the relay.";
  }
}
