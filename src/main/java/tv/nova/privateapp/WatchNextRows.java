/*
 * Publishes playback progress to the Android TV Watch Next row as "continue watching" programs,
 * one per profile and list id, and tracks each inserted provider row in private SharedPreferences.
 * Preferences map "id:"+key to the provider row id and "item:"+key to the item JSON, where key is
 * "profile|listId". All provider and preference writes run on one shared single-thread executor,
 * so they apply in submission order. Only the profile set through selectProfile is published;
 * switching profiles or clearing removes rows that no longer belong.
 */
package tv.nova.privateapp;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.tv.TvContract;
import android.net.Uri;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

final class WatchNextRows {
    /**
     * Shared by every instance, so updates, removals and clears from any caller are serialized on
     * one thread.
     */
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();
    private static final String SCHEME = "nova", HOST = "resume", PREFS = "nova-watch-next";
    private final Context context; private final SharedPreferences prefs;
    /**
     * Volatile because it is written by callers and read again inside worker tasks to drop updates
     * for a profile that is no longer active.
     */
    private volatile String activeProfile = "";
    WatchNextRows(Context value) { context = value.getApplicationContext(); prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }
    boolean supported() { return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_LEANBACK); }
    static String resumeKey(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !SCHEME.equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
        String value = uri.getLastPathSegment();
        return value == null || value.isEmpty() ? null : value;
    }
    /**
     * For "kids|m42" this returns "kids"; a key without '|' yields "".
     */
    static String profileOf(String key) { int i = key.indexOf('|'); return i < 0 ? "" : key.substring(0, i); }
    /**
     * A missing or unparsable entry ends in the catch and yields null.
     */
    JSONObject item(String key) { try { return new JSONObject(prefs.getString("item:" + key, "")); } catch (Exception error) { return null; } }
    /**
     * Stores the profile before the feature check; on the worker, every saved key whose profile
     * part differs from the active one is removed from the provider and preferences.
     */
    void selectProfile(String profileId) { activeProfile = profileId; if (!supported()) return; worker.execute(() -> { for (String key : prefs.getAll().keySet()) if (key.startsWith("id:")) { String saved = key.substring(3); if (!profileOf(saved).equals(activeProfile)) remove(saved); } }); }
    void update(String profileId, JSONObject item, long position, long duration) {
        // Only the active profile's progress is published.
        if (!supported() || item == null || profileId.isEmpty() || !profileId.equals(activeProfile)) return;
        String kind = item.optString("kind"), listId = item.optString("listId");
        // Live items and whole series are not resumable and get no row.
        if (listId.isEmpty() || kind.equals("live") || kind.equals("series")) return;
        // Counts as finished at 95% of a known duration: duration 100000 and position 95000 means
        // complete; a duration of zero or less never completes.
        String id = profileId + "|" + listId; boolean complete = duration > 0 && position >= duration * 0.95d; JSONObject copy;
        // The copy drops "progress" so the saved item does not carry stale playback state.
        try { copy = new JSONObject(item.toString()); copy.remove("progress"); } catch (Exception error) { return; }
        worker.execute(() -> { try {
            // Checked again because selectProfile or clear may have run before this task.
            if (!profileId.equals(activeProfile)) return;
            if (complete) { remove(id); return; }
            ContentValues values = new ContentValues();
            values.put(TvContract.WatchNextPrograms.COLUMN_WATCH_NEXT_TYPE, TvContract.WatchNextPrograms.WATCH_NEXT_TYPE_CONTINUE);
            values.put(TvContract.WatchNextPrograms.COLUMN_TYPE, kind.equals("episode") ? TvContract.WatchNextPrograms.TYPE_TV_EPISODE : TvContract.WatchNextPrograms.TYPE_MOVIE);
            values.put(TvContract.WatchNextPrograms.COLUMN_TITLE, copy.optString("title", "NOVA"));
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_ENGAGEMENT_TIME_UTC_MILLIS, System.currentTimeMillis());
            // Negative positions become 0 and values beyond int range are capped at
            // Integer.MAX_VALUE.
            values.put(TvContract.WatchNextPrograms.COLUMN_LAST_PLAYBACK_POSITION_MILLIS, (int) Math.min(Integer.MAX_VALUE, Math.max(0, position)));
            if (duration > 0) values.put(TvContract.WatchNextPrograms.COLUMN_DURATION_MILLIS, (int) Math.min(Integer.MAX_VALUE, duration));
            String image = copy.optString("image"); if (image.startsWith("https://")) { values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_URI, image); values.put(TvContract.WatchNextPrograms.COLUMN_POSTER_ART_ASPECT_RATIO, kind.equals("episode") ? TvContract.WatchNextPrograms.ASPECT_RATIO_16_9 : TvContract.WatchNextPrograms.ASPECT_RATIO_2_3); }
            values.put(TvContract.WatchNextPrograms.COLUMN_INTENT_URI, new Intent(context, MainActivity.class).setAction(Intent.ACTION_VIEW).setData(new Uri.Builder().scheme(SCHEME).authority(HOST).appendPath(id).build()).toUri(Intent.URI_INTENT_SCHEME));
            values.put(TvContract.WatchNextPrograms.COLUMN_INTERNAL_PROVIDER_ID, id);
            long stored = prefs.getLong("id:" + id, -1);
            // A row the user made non-browsable stays untouched and is not re-inserted; an unknown
            // state (null) or an update touching no rows falls through to a fresh insert.
            if (stored >= 0) { Uri row = TvContract.buildWatchNextProgramUri(stored); Boolean browsable = browsable(row); if (Boolean.FALSE.equals(browsable)) return; if (browsable != null && context.getContentResolver().update(row, values, null, null) > 0) { save(id, stored, copy); return; } }
            Uri inserted = context.getContentResolver().insert(TvContract.WatchNextPrograms.CONTENT_URI, values);
            // A failed insert returns null and nothing is saved, so the next update tries again.
            if (inserted != null) save(id, ContentUris.parseId(inserted), copy);
        } catch (RuntimeException ignored) { } });
    }
    /**
     * Empties the active profile first so pending updates stop, deletes every tracked row, then
     * wipes all preferences including item entries.
     */
    void clear() { activeProfile = ""; if (!supported()) return; worker.execute(() -> { for (String key : prefs.getAll().keySet()) if (key.startsWith("id:")) try { context.getContentResolver().delete(TvContract.buildWatchNextProgramUri(prefs.getLong(key, -1)), null, null); } catch (RuntimeException ignored) { } prefs.edit().clear().apply(); }); }
    /**
     * Preference entries are dropped even when the provider delete fails or no row was stored.
     */
    private void remove(String key) { long row = prefs.getLong("id:" + key, -1); if (row >= 0) try { context.getContentResolver().delete(TvContract.buildWatchNextProgramUri(row), null, null); } catch (RuntimeException ignored) { } prefs.edit().remove("id:" + key).remove("item:" + key).apply(); }
    private void save(String key, long row, JSONObject item) { prefs.edit().putLong("id:" + key, row).putString("item:" + key, item.toString()).apply(); }
    /**
     * Returns true or false from the browsable column, or null when the row is gone or the query
     * fails.
     */
    private Boolean browsable(Uri row) { try (Cursor cursor = context.getContentResolver().query(row, new String[] { TvContract.WatchNextPrograms.COLUMN_BROWSABLE }, null, null, null)) { return cursor != null && cursor.moveToFirst() ? cursor.getInt(0) != 0 : null; } catch (RuntimeException ignored) { return null; } }
}
