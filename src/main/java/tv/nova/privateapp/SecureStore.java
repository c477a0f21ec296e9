package tv.nova.privateapp;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.IOException;

/**
 * Keeps the NOVA session cookie ("nova_private_session=<token>") in the app's private shared
 * preferences. Writes are committed before returning, so a NovaApi built right after in a job,
 * provider or service finds them.
 */
final class SecureStore {
  private static final String KEY = "cookie";
  private SecureStore() {}
  private static SharedPreferences prefs(Context context) {
    return context.getApplicationContext().getSharedPreferences("nova-session", Context.MODE_PRIVATE);
  }

  /**
   * Null when nothing is stored. A value that is not a session cookie throws, so NovaApi wipes it
   * and starts signed out.
   */
  static String read(Context context) throws Exception {
    String saved = prefs(context).getString(KEY, null);
    if (saved != null && !saved.matches("nova_private_session=[^;\\s,]+"))
      throw new IOException("Stored session is unreadable");
    return saved;
  }

  static void save(Context context, String cookie) throws Exception {
    if (!prefs(context).edit().putString(KEY, cookie).commit())
      throw new IOException("Could not save the NOVA session");
  }

  static void clear(Context context) { prefs(context).edit().remove(KEY).commit(); }
}
