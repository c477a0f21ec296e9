/*
 * Lets the user pick a cover theme, accent colour and optional title artwork for one collection,
 * previews the choice and posts it back through the API. show builds the dialog and loads the
 * collection on the single worker thread. render then swaps the loading text for spinners and a
 * save button, and each spinner change drives refreshPreview. Results come back through the
 * main-thread handler, where the closed flag and the generation counter drop anything that arrives
 * after close or after a newer preview request. The static art helper draws a collection tile for
 * other dialogs.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

/** Dialog for a collection's cover theme, accent colour and title artwork. */
final class CollectionDesign {
    /**
     * Entries are both the theme ids sent to the server and the suffixes of cover_ drawable names;
     * the theme spinner lists them in this order, so a spinner position indexes this array
     * directly.
     */
    static final String[] PRESETS = {"cinema", "cosmos", "stadium", "family", "noir", "coast"};
    static final String[] COLOURS = {"gold", "blue", "green", "rose", "purple"};
    /**
     * Parallel to COLOURS: VALUES[i] is the colour for COLOURS[i], so both arrays must keep the
     * same length and order.
     */
    static final int[] VALUES = {0xffd8b66f, 0xff6aa9d6, 0xff75b99a, 0xffcc8f9d, 0xffa99bd0};
    final Activity activity;
    final NovaApi api;
    final String profile;
    final String id;
    final Runnable changed;
    final ExecutorService work = Executors.newSingleThreadExecutor();
    final android.os.Handler ui = new android.os.Handler(android.os.Looper.getMainLooper());
    Dialog dialog;
    boolean closed;
    /**
     * Bumped by each refreshPreview and by close; a preview download applies its bitmap only if
     * the value it captured is still current.
     */
    int generation;
    JSONObject collection;
    JSONArray items;
    ImageView preview;
    TextView status;
    LinearLayout content;
    Spinner theme;
    Spinner colour;
    Spinner title;

    CollectionDesign(Activity activity, NovaApi api, String profile, String id, Runnable changed) {
        this.activity = activity;
        this.api = api;
        this.profile = profile;
        this.id = id;
        this.changed = changed;
    }

    /**
     * Linear lookup by accent name; an unknown or empty name falls back to the first value, the
     * same one "gold" gets.
     */
    static int colour(String id) {
        for (int i = 0; i < COLOURS.length; i++) {
            if (COLOURS[i].equals(id)) return VALUES[i];
        }
        return VALUES[0];
    }

    /**
     * Resolves the drawable named cover_ plus the id at runtime, e.g. "noir" looks up cover_noir;
     * getIdentifier returns 0 when no such drawable exists, and that case falls back to the cinema
     * cover.
     */
    static int preset(Activity activity, String id) {
        int resource = activity.getResources().getIdentifier(
                "cover_" + id,
                "drawable",
                activity.getPackageName());
        return resource == 0 ? R.drawable.cover_cinema : resource;
    }

    /**
     * Adds a 125dp cover tile to parent, showing the theme artwork at once and, for a provider-art
     * cover URL, swapping in the downloaded image on the given executor. The active supplier lets
     * the caller refuse the late update, such as after its own dialog closed.
     */
    static void art(
            Activity activity,
            NovaApi api,
            JSONObject folder,
            LinearLayout parent,
            ExecutorService executor,
            android.os.Handler ui,
            java.util.function.BooleanSupplier active
    ) {
        ImageView cover = new ImageView(activity);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        cover.setImageResource(preset(activity, folder.optString("preset", "cinema")));
        int height = Math.round(125f * activity.getResources().getDisplayMetrics().density);
        android.graphics.drawable.GradientDrawable frame =
                new android.graphics.drawable.GradientDrawable();
        // Fill and stroke share the accent colour, so the 4 px padding below shows as a coloured
        // border around the artwork.
        frame.setColor(colour(folder.optString("colour", "gold")));
        frame.setCornerRadius(12f);
        frame.setStroke(4, colour(folder.optString("colour", "gold")));
        cover.setBackground(frame);
        cover.setPadding(4, 4, 4, 4);
        parent.addView(cover, new LinearLayout.LayoutParams(-1, height));

        String url = folder.optString("cover");
        // Only relative provider-art URLs are fetched; anything else, including the empty string
        // optString gives for a missing key, keeps the theme artwork.
        if (url.startsWith("/api/provider-art?")) {
            executor.execute(() -> {
                try {
                    byte[] bytes = api.artwork(url);
                    android.graphics.BitmapFactory.Options options =
                            new android.graphics.BitmapFactory.Options();
                    // A sample size of 2 decodes at half width and half height, a quarter of the
                    // pixels.
                    options.inSampleSize = 2;
                    android.graphics.Bitmap bitmap =
                            android.graphics.BitmapFactory.decodeByteArray(
                                    bytes, 0, bytes.length, options);
                    ui.post(() -> {
                        // The attachment check drops the bitmap when the tile was removed
                        // meanwhile, as when the caller cleared its list.
                        if (active.getAsBoolean() && cover.isAttachedToWindow()
                                && bitmap != null) {
                            cover.setImageBitmap(bitmap);
                        }
                    });
                } catch (Exception ignored) {
                    // The theme artwork set above stays as the cover.
                }
            });
        }
    }

    void show() {
        LinearLayout root = col();
        content = root;
        root.setBackgroundColor(0xff000000);
        root.addView(status = text("Loading collection…"));
        ScrollView scroll = new ScrollView(activity);
        scroll.addView(root);
        dialog = new AlertDialog.Builder(activity)
                .setTitle("Collection cover & colour")
                .setView(scroll)
                .setNegativeButton("Close", null)
                .create();
        // Every dismissal, whether from Close, the back key or a successful save, ends in close.
        dialog.setOnDismissListener(ignored -> close());
        dialog.show();
        // The load runs off the main thread; both outcomes are posted back and skipped if the
        // dialog closed in the meantime.
        work.execute(() -> {
            try {
                JSONObject result = api.call("/api/curation?view=collection&profile="
                        + NovaApi.encode(profile) + "&id=" + NovaApi.encode(id), null);
                ui.post(() -> {
                    if (closed) return;
                    render(root, result);
                });
            } catch (Exception failure) {
                ui.post(() -> {
                    if (!closed) status.setText("Could not load this collection. Please retry.");
                });
            }
        });
    }

    /**
     * Seeds each spinner from the stored preset, colour and coverTitle. collection and items stay
     * in fields because the save handler and refreshPreview read them later.
     */
    void render(LinearLayout root, JSONObject result) {
        collection = result.optJSONObject("collection");
        items = result.optJSONArray("items");
        root.removeAllViews();
        preview = new ImageView(activity);
        preview.setImageResource(preset(activity, collection.optString("preset", "cinema")));
        preview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        root.addView(preview, new LinearLayout.LayoutParams(
                -1, (int) (160 * activity.getResources().getDisplayMetrics().density)));
        root.addView(text("Cover theme"));
        theme = choice("Collection cover theme", PRESETS,
                java.util.Arrays.asList(PRESETS).indexOf(collection.optString("preset", "cinema")));
        root.addView(theme);
        root.addView(text("Accent colour"));
        colour = choice("Collection accent colour", COLOURS,
                java.util.Arrays.asList(COLOURS).indexOf(collection.optString("colour", "gold")));
        root.addView(colour);

        // Positions are offset by one: position 0 means theme artwork and position i + 1 is
        // items[i].
        ArrayList<String> labels = new ArrayList<>();
        labels.add("Use theme artwork");
        int selected = 0;
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            labels.add(item.optString("title"));
            // The item whose listId equals the stored coverTitle is preselected; a match at
            // items[2] selects position 3, no match keeps 0, and if several match the last wins.
            if (item.optString("listId").equals(collection.optString("coverTitle"))) selected = i + 1;
        }
        root.addView(text("Artwork from this collection"));
        title = choice("Collection title artwork", labels.toArray(new String[0]), selected);
        root.addView(title);
        AdapterView.OnItemSelectedListener refresh = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View selectedView, int position, long id) {
                refreshPreview();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        };
        theme.setOnItemSelectedListener(refresh);
        colour.setOnItemSelectedListener(refresh);
        title.setOnItemSelectedListener(refresh);

        // The loading line went with removeAllViews, so a fresh status line is made for save
        // messages.
        root.addView(status = text(""));
        root.addView(button("Save collection design", () -> {
            // Selections are read on the main thread before the save is queued, so the worker
            // never touches views; position 0 saves an empty coverTitle.
            String coverTitle = title.getSelectedItemPosition() <= 0
                    ? "" : items.optJSONObject(title.getSelectedItemPosition() - 1)
                    .optString("listId");
            String chosenTheme = PRESETS[theme.getSelectedItemPosition()];
            String chosenColour = COLOURS[colour.getSelectedItemPosition()];
            status.setText("Saving…");
            work.execute(() -> {
                try {
                    api.call("/api/curation", NovaApi.json(
                            "profileId", profile,
                            "action", "style",
                            "id", id,
                            "preset", chosenTheme,
                            "colour", chosenColour,
                            "coverTitle", coverTitle));
                    // The caller's changed callback runs first, then dismiss reaches close through
                    // the dismiss listener.
                    ui.post(() -> {
                        if (!closed) {
                            changed.run();
                            dialog.dismiss();
                        }
                    });
                } catch (Exception failure) {
                    ui.post(() -> {
                        if (!closed) status.setText("Could not save. Please retry.");
                    });
                }
            });
        }));
    }

    void refreshPreview() {
        // Returns early if called before render has created all four views.
        if (preview == null || theme == null || colour == null || title == null) return;
        // Every call claims a new generation even when no download follows, so choosing theme
        // artwork also discards a pending bitmap from an earlier title.
        int marker = ++generation;
        preview.setImageResource(preset(activity, PRESETS[theme.getSelectedItemPosition()]));
        preview.setBackgroundColor(VALUES[colour.getSelectedItemPosition()]);
        preview.setPadding(5, 5, 5, 5);
        int index = title.getSelectedItemPosition() - 1;
        if (index >= 0) {
            String url = items.optJSONObject(index).optString("image");
            if (url.startsWith("/api/provider-art?")) {
                work.execute(() -> {
                    try {
                        byte[] bytes = api.artwork(url);
                        android.graphics.BitmapFactory.Options options =
                                new android.graphics.BitmapFactory.Options();
                        options.inSampleSize = 2;
                        android.graphics.Bitmap bitmap =
                                android.graphics.BitmapFactory.decodeByteArray(
                                        bytes, 0, bytes.length, options);
                        ui.post(() -> {
                            // Picking title A then B quickly starts two downloads; A's bitmap is
                            // dropped because generation has moved on to B's marker.
                            if (!closed && marker == generation && bitmap != null) {
                                preview.setImageBitmap(bitmap);
                            }
                        });
                    } catch (Exception ignored) { }
                });
            }
        }
    }

    Button button(String label, Runnable action) {
        Button result = new NovaStyle.AccentButton(activity);
        result.setText(label);
        result.setAllCaps(false);
        result.setOnClickListener(view -> action.run());
        return result;
    }

    Spinner choice(String name, String[] values, int selected) {
        Spinner result = new Spinner(activity);
        result.setContentDescription(name);
        result.setAdapter(new ArrayAdapter<>(
                activity, R.layout.nova_spinner_dropdown_item, values));
        result.setSelection(Math.max(0, selected));
        result.setFocusable(true);
        return result;
    }

    LinearLayout col() {
        LinearLayout result = new LinearLayout(activity);
        result.setOrientation(LinearLayout.VERTICAL);
        result.setPadding(20, 12, 20, 16);
        return result;
    }

    TextView text(String value) {
        TextView result = new NovaStyle.AccentText(activity);
        result.setText(value);
        result.setTextSize(16f);
        result.setTextColor(0xffe8d4ae);
        return result;
    }

    /**
     * The early return matters because dismiss below fires the dismiss listener, which calls close
     * again. shutdownNow discards queued tasks and interrupts the running one, and removing this
     * handler's messages drops results already posted.
     */
    void close() {
        if (closed) return;
        closed = true;
        generation++;
        work.shutdownNow();
        ui.removeCallbacksAndMessages(null);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }
}
