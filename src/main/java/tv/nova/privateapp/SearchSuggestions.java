/*
 * Answers system search-suggestion queries by calling the discover endpoint for the profile stored
 * with selectProfile, returning up to eight rows. Each returned item's JSON is cached in shared
 * preferences under its row key, so item() can later resolve the key carried in the row's intent
 * data URI. Each query replaces the previous cache. Writes through the provider are unsupported.
 */
package tv.nova.privateapp;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import org.json.JSONArray;
import org.json.JSONObject;

public final class SearchSuggestions extends ContentProvider {
  private static final String PREFS = "nova-search";
  private static final String[] COLUMNS = {
      BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1, SearchManager.SUGGEST_COLUMN_TEXT_2,
      SearchManager.SUGGEST_COLUMN_RESULT_CARD_IMAGE, SearchManager.SUGGEST_COLUMN_PRODUCTION_YEAR,
      SearchManager.SUGGEST_COLUMN_INTENT_DATA
  };
  /**
   * Maximum rows per query; skipped items do not count toward it.
   */
  private static final int MAX = 8;

  /**
   * Storing an empty profile turns suggestions off, since query() returns an empty cursor for it.
   */
  static void selectProfile(Context context, String profile, boolean enabled) {
    context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        .edit().putString("profile", enabled ? profile : "").apply();
  }

  /**
   * key has the form profile|listId as built in query(); a missing entry yields "", which fails to
   * parse and returns null.
   */
  static JSONObject item(Context context, String key) {
    try {
      return new JSONObject(context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString("item:" + key, ""));
    } catch (Exception ignored) {
      return null;
    }
  }

  @Override public boolean onCreate() { return true; }

  @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
    MatrixCursor cursor = new MatrixCursor(COLUMNS);
    Context context = getContext();
    if (context == null) return cursor;
    // Selection args take precedence over the URI's last segment as the query text.
    String text = args != null && args.length > 0 ? args[0] : uri.getLastPathSegment();
    // Text under two trimmed characters, or the bare suggestion path segment itself, yields an
    // empty cursor without a request.
    if (text == null || text.trim().length() < 2 || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text)) return cursor;
    SharedPreferences preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    String profile = preferences.getString("profile", "");
    if (profile.isEmpty()) return cursor;
    try {
      NovaApi api = new NovaApi(context);
      // Without a stored cookie no request is made.
      if (api.cookie.isEmpty()) return cursor;
      JSONObject response = api.call("/api/discover?profile=" + NovaApi.encode(profile) +
          "&search=" + NovaApi.encode(text.trim()) +
          "&kind=all&language=&year=&category=&accessibility=&page=1", null);
      JSONArray items = response.optJSONArray("items");
      SharedPreferences.Editor editor = preferences.edit();
      // Old cached items are removed so only this query's rows resolve; the removals take effect
      // only when apply() runs after the loop.
      for (String key : preferences.getAll().keySet()) if (key.startsWith("item:")) editor.remove(key);
      int added = 0;
      for (int index = 0; items != null && index < items.length() && added < MAX; index++) {
        JSONObject item = items.optJSONObject(index);
        if (item == null || item.optString("listId").isEmpty()) continue;
        // The profile prefix keeps keys distinct between profiles sharing the same listId.
        String key = profile + "|" + item.optString("listId");
        String image = item.optString("image");
        String kind = item.optString("kind");
        String detail = kind.equals("live") ? "Live channel on NOVA"
            : (kind.equals("series") ? "Series on NOVA" : "On NOVA");
        cursor.addRow(new Object[]{added, item.optString("title"), detail,
            image.startsWith("https://") ? image : null,
            item.optString("year").isEmpty() ? null : item.optString("year"),
            new Uri.Builder().scheme("nova").authority("open").appendPath(key).build().toString()});
        editor.putString("item:" + key, item.toString());
        added++;
      }
      editor.apply();
    } catch (Exception ignored) { }
    return cursor;
  }

  @Override public String getType(Uri uri) {
    // The directory MIME type the search framework expects for suggestion cursors.
    return "vnd.android.cursor.dir/vnd.android.search.suggest";
  }

  @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
  @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
  @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
