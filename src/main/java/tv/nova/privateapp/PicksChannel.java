package tv.nova.privateapp;

import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.media.tv.TvContract;
import android.net.Uri;

import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Publishes recommended titles as a preview channel on the Android TV home screen. */
final class PicksChannel {
    private static final String PREFS = "nova-picks";
    private static final String SCHEME = "nova";
    private static final String HOST = "open";
    private static final int MAX = 12;
    private static final long REFRESH = 6L * 60L * 60L * 1_000L;
    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    private final Context context;
    private final SharedPreferences prefs;

    PicksChannel(Context context) {
        this.context = context.getApplicationContext();
        this.prefs = this.context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * refresh(), clear() and due() do nothing or report false unless the device has the leanback
     * feature.
     */
    boolean supported() {
        return context.getPackageManager().hasSystemFeature("android.software.leanback");
    }

    static String openKey(Intent intent) {
        Uri uri = intent == null ? null : intent.getData();
        if (uri == null || !SCHEME.equals(uri.getScheme()) || !HOST.equals(uri.getHost())) return null;
        String key = uri.getLastPathSegment();
        return key == null || key.isEmpty() ? null : key;
    }

    static String profileOf(String key) {
        int bar = key.indexOf('|');
        // Returns the text before the first bar, or empty when there is none; "kids|42" gives
        // "kids".
        return bar < 0 ? "" : key.substring(0, bar);
    }

    JSONObject item(String key) {
        try { return new JSONObject(prefs.getString("item:" + key, "")); }
        catch (Exception ignored) { return null; }
    }

    boolean due(String profile) {
        // Due when the profile changed or more than six hours have passed. A first run has no
        // stored time, so the elapsed time counts from 0 and the refresh is due at once.
        return supported()
                && (!profile.equals(prefs.getString("profile", ""))
                || System.currentTimeMillis() - prefs.getLong("updated", 0L) > REFRESH);
    }

    void refresh(Activity activity, String profile, JSONObject data) {
        if (!supported() || profile.isEmpty() || data == null) return;
        JSONArray selected = new JSONArray();
        Set<String> seen = new HashSet<>();
        String[] buckets = {"recommended", "series", "recent"};
        for (String bucket : buckets) {
            JSONArray rows = data.optJSONArray(bucket);
            // Buckets are scanned in order until 12 rows are chosen, so later buckets only fill
            // what earlier ones leave.
            for (int i = 0; rows != null && i < rows.length() && selected.length() < MAX; i++) {
                JSONObject row = rows.optJSONObject(i);
                if (row == null || row.optString("kind").equals("live")) continue;
                String image = row.optString("image");
                // Only rows with an https image are kept, and the listId is recorded only after
                // that check, so a rejected row doesn't block a later copy of the same title. Rows
                // lacking a listId all share one entry.
                if (!image.startsWith("https://") || !seen.add(row.optString("listId"))) continue;
                selected.put(row);
            }
        }
        boolean requestOnce = !prefs.getBoolean("asked", false);
        worker.execute(() -> {
            try {
                long id = channel();
                if (id < 0) return;
                // Earlier programs and stored items are dropped first, so picks from a previous
                // profile or refresh don't linger.
                context.getContentResolver().delete(TvContract.buildPreviewProgramsUriForChannel(id), null, null);
                SharedPreferences.Editor editor = prefs.edit();
                for (String key : prefs.getAll().keySet()) {
                    if (key.startsWith("item:")) editor.remove(key);
                }
                for (int i = 0; i < selected.length(); i++) {
                    JSONObject row = selected.getJSONObject(i);
                    String kind = row.optString("kind");
                    String key = profile + '|' + row.optString("listId");
                    ContentValues values = new ContentValues();
                    values.put(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID, id);
                    values.put(TvContract.PreviewPrograms.COLUMN_TYPE,
                            kind.equals("series") ? TvContract.PreviewPrograms.TYPE_TV_SERIES
                                    : kind.equals("episode") ? TvContract.PreviewPrograms.TYPE_TV_EPISODE
                                    : TvContract.PreviewPrograms.TYPE_MOVIE);
                    values.put(TvContract.PreviewPrograms.COLUMN_TITLE, row.optString("title"));
                    String description = row.optString("description");
                    if (!description.isEmpty()) {
                        values.put(TvContract.PreviewPrograms.COLUMN_SHORT_DESCRIPTION,
                                description.length() > 200 ? description.substring(0, 199) + '…' : description);
                    }
                    values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_URI, row.optString("image"));
                    values.put(TvContract.PreviewPrograms.COLUMN_POSTER_ART_ASPECT_RATIO,
                            TvContract.PreviewPrograms.ASPECT_RATIO_2_3);
                    values.put(TvContract.PreviewPrograms.COLUMN_INTENT_URI, new Intent(context, MainActivity.class)
                            .setAction(Intent.ACTION_VIEW)
                            .setData(new Uri.Builder().scheme(SCHEME).authority(HOST).appendPath(key).build())
                            .toUri(Intent.URI_INTENT_SCHEME));
                    values.put(TvContract.PreviewPrograms.COLUMN_INTERNAL_PROVIDER_ID, key);
                    // Weight falls from 12 for the first row, so earlier picks carry higher
                    // weights.
                    values.put(TvContract.PreviewPrograms.COLUMN_WEIGHT, MAX - i);
                    Uri inserted = context.getContentResolver().insert(TvContract.PreviewPrograms.CONTENT_URI, values);
                    // A row is stored only when the provider accepted its program, so item()
                    // resolves only links present on the channel.
                    if (inserted != null) editor.putString("item:" + key, row.toString());
                }
                // Everything is committed in this one apply. An exception before it skips the
                // commit, so a failed run doesn't advance the refresh time.
                editor.putString("profile", profile).putLong("updated", System.currentTimeMillis()).apply();
                if (requestOnce) activity.runOnUiThread(() -> requestBrowsable(activity, id));
            } catch (Exception ignored) {
            }
        });
    }

    void clear() {
        if (!supported()) return;
        worker.execute(() -> {
            long id = prefs.getLong("channel", -1);
            if (id >= 0) {
                try {
                    // A provider failure is ignored so the stored items are still removed below.
                    context.getContentResolver().delete(TvContract.buildPreviewProgramsUriForChannel(id), null, null);
                } catch (RuntimeException ignored) {
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            for (String key : prefs.getAll().keySet()) {
                if (key.startsWith("item:")) editor.remove(key);
            }
            // The channel id and the "asked" flag survive, so a later refresh reuses the channel
            // without asking again.
            editor.remove("profile").remove("updated").apply();
        });
    }

    private long channel() {
        long existing = prefs.getLong("channel", -1);
        if (existing >= 0) return existing;
        ContentValues values = new ContentValues();
        values.put(TvContract.Channels.COLUMN_TYPE, TvContract.Channels.TYPE_PREVIEW);
        values.put(TvContract.Channels.COLUMN_DISPLAY_NAME, "NOVA picks");
        values.put(TvContract.Channels.COLUMN_APP_LINK_INTENT_URI,
                new Intent(context, MainActivity.class).toUri(Intent.URI_INTENT_SCHEME));
        values.put(TvContract.Channels.COLUMN_INTERNAL_PROVIDER_ID, "nova-picks");
        Uri uri = context.getContentResolver().insert(TvContract.Channels.CONTENT_URI, values);
        if (uri == null) return -1;
        long id = ContentUris.parseId(uri);
        prefs.edit().putLong("channel", id).apply();
        writeLogo(id);
        return id;
    }

    private void writeLogo(long id) {
        try {
            Drawable drawable = context.getDrawable(R.drawable.nova_monogram);
            if (drawable == null) return;
            // Renders the monogram into a 256×256 bitmap and writes it as PNG to the channel's
            // logo URI. Any failure leaves the channel without a logo.
            Bitmap bitmap = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
            drawable.setBounds(0, 0, 256, 256);
            drawable.draw(new Canvas(bitmap));
            try (OutputStream output = context.getContentResolver()
                    .openOutputStream(TvContract.buildChannelLogoUri(id))) {
                if (output != null) bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
            }
        } catch (Exception ignored) {
        }
    }

    private void requestBrowsable(Activity activity, long id) {
        // Marked before the request starts, so it isn't repeated even when no activity handles the
        // intent.
        prefs.edit().putBoolean("asked", true).apply();
        try {
            activity.startActivity(new Intent(TvContract.ACTION_REQUEST_CHANNEL_BROWSABLE)
                    .putExtra(TvContract.EXTRA_CHANNEL_ID, id));
        } catch (RuntimeException ignored) {
        }
    }
}
