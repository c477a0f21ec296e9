/*
 * Stand-in for the TV's channel and programme provider (TvContract, authority android.media.tv),
 * which Robolectric lacks: an in-memory table for each of channel, preview_program and
 * watch_next_program, with rows by id (<table>/<id>) or by table, narrowed by the query parameters
 * TvContract builds (channel?input=<id>, preview_program?channel=<id>), and channel logos
 * (channel/<id>/logo) kept as files. Programme rows start browsable, as the TV's do.
 */
package tv.nova.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.tv.TvContract;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowContentResolver;

public final class TvProvider extends ContentProvider {
    private final Map<String, Map<Long, ContentValues>> tables = new HashMap<>();
    private long next = 1;

    /** The TV's provider: put under its authority, where the app's resolver finds it, once per test. */
    public static TvProvider install() {
        ContentProvider there = ShadowContentResolver.getProvider(TvContract.Channels.CONTENT_URI);
        return there instanceof TvProvider ? (TvProvider) there
                : Robolectric.buildContentProvider(TvProvider.class).create(TvContract.AUTHORITY).get();
    }

    @Override public boolean onCreate() { return true; }

    private Map<Long, ContentValues> table(Uri uri) {
        String name = uri.getPathSegments().isEmpty() ? "" : uri.getPathSegments().get(0);
        if (!name.matches("channel|preview_program|watch_next_program")) throw new IllegalArgumentException("Unknown URI " + uri);
        return tables.computeIfAbsent(name, k -> new LinkedHashMap<>());
    }

    /** The rows a URI names: one by its id, or the table's, narrowed by input or channel. */
    private List<Long> rows(Uri uri) {
        Map<Long, ContentValues> table = table(uri);
        List<Long> out = new ArrayList<>();
        String input = uri.getQueryParameter("input"), channel = uri.getQueryParameter("channel");
        for (Map.Entry<Long, ContentValues> row : table.entrySet()) {
            if (uri.getPathSegments().size() > 1 && row.getKey() != ContentUris.parseId(uri)) continue;
            if (input != null && !input.equals(row.getValue().getAsString(TvContract.Channels.COLUMN_INPUT_ID))) continue;
            if (channel != null && !channel.equals(row.getValue().getAsString(TvContract.PreviewPrograms.COLUMN_CHANNEL_ID))) continue;
            out.add(row.getKey());
        }
        return out;
    }

    @Override public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
        Map<Long, ContentValues> table = table(uri);
        List<Long> ids = rows(uri);
        if (projection == null) {
            List<String> all = new ArrayList<>(List.of(TvContract.BaseTvColumns._ID));
            for (long id : ids) for (String key : table.get(id).keySet()) if (!all.contains(key)) all.add(key);
            projection = all.toArray(new String[0]);
        }
        MatrixCursor cursor = new MatrixCursor(projection);
        for (long id : ids) {
            Object[] row = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                row[i] = projection[i].equals(TvContract.BaseTvColumns._ID) ? id : table.get(id).get(projection[i]);
            cursor.addRow(row);
        }
        return cursor;
    }

    @Override public synchronized Uri insert(Uri uri, ContentValues values) {
        Map<Long, ContentValues> table = table(uri);
        ContentValues row = new ContentValues(values);
        if (!uri.getPathSegments().get(0).equals("channel") && !row.containsKey(TvContract.PreviewPrograms.COLUMN_BROWSABLE))
            row.put(TvContract.PreviewPrograms.COLUMN_BROWSABLE, 1);
        long id = next++;
        table.put(id, row);
        return ContentUris.withAppendedId(uri.buildUpon().clearQuery().build(), id);
    }

    @Override public synchronized int update(Uri uri, ContentValues values, String selection, String[] args) {
        List<Long> ids = rows(uri);
        for (long id : ids) table(uri).get(id).putAll(values);
        return ids.size();
    }

    @Override public synchronized int delete(Uri uri, String selection, String[] args) {
        List<Long> ids = rows(uri);
        for (long id : ids) table(uri).remove(id);
        return ids.size();
    }

    /** channel/<id>/logo: the channel's logo, written and read as a file. */
    @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        List<String> path = uri.getPathSegments();
        if (path.size() != 3 || !path.get(0).equals("channel") || !path.get(2).equals("logo")) throw new FileNotFoundException(uri.toString());
        File logos = new File(getContext().getFilesDir(), "tv-logos");
        logos.mkdirs();
        return ParcelFileDescriptor.open(new File(logos, path.get(1) + ".png"), ParcelFileDescriptor.parseMode(mode));
    }

    @Override public String getType(Uri uri) { return null; }
}
