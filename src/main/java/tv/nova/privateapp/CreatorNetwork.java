/*
 * Shows a full-screen browser of creator programmes. show builds the tab strip, status line and
 * list inside a dialog. load then fetches items and channels on one background thread and hands
 * them to render on the main thread. render filters by the current tab and channel, then sets a
 * fresh Cards adapter. A row opens details, which leads either to Host.play with the reshaped item
 * or to the ticket dialog. Background tasks touch no views and only post back through ui.
 * Dismissing the dialog sets closed, stops the executor and drops pending posts, and the posted
 * callbacks check closed before touching views.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class CreatorNetwork {
    /**
     * Callbacks into the screen that opened this browser: play receives an item already reshaped
     * by playbackItem, and artwork fills a row's poster.
     */
    interface Host {
        void play(JSONObject item);
        void artwork(ImageView image, JSONObject item);
    }

    final Activity activity;
    final NovaApi api;
    final Host host;
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so a ticket QR fetch queues behind any load in progress instead of running
     * beside it.
     */
    final ExecutorService work = Executors.newSingleThreadExecutor();
    /**
     * Cookie captured at construction; load discards a response that arrives after api.cookie has
     * changed.
     */
    final String auth;
    Dialog dialog;
    TextView status;
    RecyclerView list;
    JSONArray items = new JSONArray();
    JSONArray channels = new JSONArray();
    /**
     * Tab filter read by render; "all" lets every item through.
     */
    String filter = "all";
    /**
     * Either "all" or a creator channel id picked in chooseChannel.
     */
    String channel = "all";
    /**
     * Set while a fetch is outstanding, so repeated Refresh presses do not queue duplicate
     * requests.
     */
    boolean loading;
    /**
     * Set on dismiss and never cleared, so an instance cannot be reused after closing.
     */
    boolean closed;

    CreatorNetwork(Activity activity, NovaApi api, Host host) {
        this.activity = activity;
        this.api = api;
        this.host = host;
        auth = api.cookie;
    }

    void show() {
        LinearLayout page = new LinearLayout(activity);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setPadding(dp(30), dp(22), dp(30), dp(16));
        page.setBackgroundColor(Color.BLACK);
        TextView eyebrow = NovaStyle.text(activity, "NOVA CREATOR NETWORK", 12, NovaStyle.GOLD, true);
        eyebrow.setLetterSpacing(0.15f);
        page.addView(eyebrow);
        TextView heading = NovaStyle.text(activity, "New voices. Shared moments.", 28, NovaStyle.LIGHT, true);
        heading.setPadding(0, dp(10), 0, dp(14));
        page.addView(heading);
        LinearLayout tabs = new LinearLayout(activity);
        tabs.setOrientation(LinearLayout.HORIZONTAL);
        String[] labels = {"Discover", "Films & episodes", "Live & upcoming", "YouTube", "Channels", "Refresh", "Back"};
        for (String label : labels) {
            Button button = new NovaStyle.AccentButton(activity);
            button.setText(label);
            NovaStyle.button(button, false, NovaStyle.reduced(activity));
            // Each button's label decides its action; labels that reach the final branch only
            // change filter and re-render the cached items, without a new fetch.
            button.setOnClickListener(view -> {
                if (label.equals("Back")) close();
                else if (label.equals("Refresh")) load();
                else if (label.equals("YouTube")) new YoutubeBrowser(activity, api, host).show();
                else if (label.equals("Channels")) chooseChannel();
                else {
                    filter = label.equals("Discover") ? "all"
                        : label.equals("Films & episodes") ? "library"
                        : label.equals("YouTube") ? "youtube" : "live";
                    render();
                }
            });
            tabs.addView(button, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, dp(48)));
        }
        HorizontalScrollView strip = new HorizontalScrollView(activity);
        strip.setHorizontalScrollBarEnabled(false);
        strip.addView(tabs);
        page.addView(strip);
        status = NovaStyle.text(activity, "Loading creator programmes…", 14, NovaStyle.MUTED, false);
        status.setPadding(0, dp(12), 0, dp(12));
        page.addView(status);
        list = new RecyclerView(activity);
        list.setTag("nova-creator-list");
        list.setLayoutManager(new LinearLayoutManager(activity));
        list.setHasFixedSize(true);
        list.setItemAnimator(null);
        list.setItemViewCacheSize(4);
        // Height 0 with weight 1 gives the list whatever height the header rows leave.
        page.addView(list, new LinearLayout.LayoutParams(-1, 0, 1f));
        dialog = new Dialog(activity, android.R.style.Theme_Material_NoActionBar_Fullscreen);
        dialog.setContentView(page);
        // Runs on any dismissal, including the Back tab, so the executor and pending posts are
        // cleaned up whichever way the dialog closes.
        dialog.setOnDismissListener(finished -> {
            closed = true;
            work.shutdownNow();
            ui.removeCallbacksAndMessages(null);
        });
        dialog.show();
        // The layout is set after show, once the dialog window exists, so the dialog fills the
        // screen.
        dialog.getWindow().setLayout(-1, -1);
        // The first tab takes focus, so remote or key navigation starts on Discover.
        tabs.getChildAt(0).requestFocus();
        load();
    }

    void close() {
        if (dialog != null) dialog.dismiss();
    }

    void load() {
        // Skips while closed or while a fetch is running; loading is reset inside the posted
        // callbacks on both success and failure.
        if (closed || loading) return;
        loading = true;
        work.execute(() -> {
            try {
                JSONObject response = api.call("/api/creator-network", null);
                ui.post(() -> {
                    loading = false;
                    // Ignore results fetched for an account that has since signed out or changed.
                    if (closed || !auth.equals(api.cookie)) return;
                    // optJSONArray gives null when the key is missing or not an array; render and
                    // chooseChannel both check for null.
                    items = response.optJSONArray("items");
                    channels = response.optJSONArray("channels");
                    render();
                });
            } catch (Exception failed) {
                ui.post(() -> {
                    loading = false;
                    if (closed) return;
                    // A NovaApi.Failure message is shown as it is; any other exception gets a
                    // generic retry hint.
                    status.setText(failed instanceof NovaApi.Failure ? failed.getMessage()
                        : "Creator programmes could not load. Select Refresh to retry.");
                });
            }
        });
    }

    void chooseChannel() {
        ArrayList<String> labels = new ArrayList<>();
        ArrayList<String> values = new ArrayList<>();
        labels.add("All creator channels");
        values.add("all");
        // Only channels with a non-zero enabled value are offered; labels and values grow
        // together, so a picked index maps straight to an id.
        if (channels != null) for (int i = 0; i < channels.length(); i++) {
            JSONObject value = channels.optJSONObject(i);
            if (value.optInt("enabled") != 0) {
                labels.add(value.optString("name"));
                values.add(value.optString("id"));
            }
        }
        new AlertDialog.Builder(activity).setTitle("Creator channels")
            .setItems(labels.toArray(new String[0]), (dialogInterface, which) -> {
                // Index 0 is the "All creator channels" row and maps to "all".
                channel = values.get(which);
                render();
            })
            .setNegativeButton("Back", null).show();
    }

    void render() {
        // Example: with channel "all" and filter "live", an item of kind "event" is kept and one
        // of kind "film" is skipped; a chosen channel keeps only items whose creatorId equals its
        // id.
        ArrayList<JSONObject> visible = new ArrayList<>();
        if (items != null) for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            String kind = item.optString("kind");
            if (!channel.equals("all") && !channel.equals(item.optString("creatorId"))) continue;
            if (filter.equals("youtube") && !item.optString("playback").equals("youtube")) continue;
            if (filter.equals("live") && !kind.equals("live") && !kind.equals("event")) continue;
            if (filter.equals("library") && !kind.equals("film") && !kind.equals("episode")) continue;
            visible.add(item);
        }
        status.setText(visible.isEmpty()
            ? "No published programmes in this view. The owner can add creator films and broadcasts in Creator Network."
            : visible.size() + " programmes · Times shown in South Africa · Select a programme for details");
        // A new adapter is set on every render instead of updating rows in place; with the item
        // animator off, the list simply redraws.
        list.setAdapter(new Cards(visible));
    }

    String when(JSONObject item) {
        // startsAt is in epoch milliseconds; 0 or a missing value means the item has no scheduled
        // time.
        if (item.optLong("startsAt") == 0) return "On demand";
        SimpleDateFormat format = new SimpleDateFormat("EEE d MMM · HH:mm", Locale.ROOT);
        // Always formatted in Johannesburg time, which matches the status line's promise that
        // times are shown in South Africa.
        format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        return format.format(new Date(item.optLong("startsAt"))) + " SAST";
    }

    // Maps a creator item onto the shape the main player expects.
    JSONObject playbackItem(JSONObject creatorItem) {
        try {
            // Copied through toString, so the changes below do not alter the creator item still
            // held in items.
            JSONObject item = new JSONObject(creatorItem.toString());
            String kind = creatorItem.optString("kind");
            // "live" and "event" map to "live"; every other kind, including film and episode, maps
            // to "movies".
            item.put("kind", kind.equals("live") || kind.equals("event") ? "live" : "movies");
            item.put("listId", creatorItem.optString("id"));
            item.put("image", creatorItem.optString("artwork"));
            return item;
        } catch (Exception invalid) { throw new IllegalArgumentException(invalid); }
    }

    void details(JSONObject item) {
        boolean ended = item.optString("availability").equals("ended");
        boolean pending = item.optString("availability").equals("upcoming");
        // A priced item needs a ticket unless ticketOwned is true.
        boolean ticketed = item.optInt("price") > 0 && !item.optBoolean("ticketOwned");
        // price is in hundredths of a rand: 15000 gives "R150.00 event ticket", and 0 means the
        // item is included with access.
        String price = item.optInt("price") == 0 ? "Included with active access"
            : String.format(Locale.ROOT, "R%.2f event ticket", item.optInt("price") / 100.0);
        AlertDialog.Builder dialog = new AlertDialog.Builder(activity)
            .setTitle(item.optString("title"))
            .setMessage(item.optString("creator") + " · " + item.optString("rating") + "\n"
                + when(item) + "\n" + price + "\n\n" + item.optString("description") + "\n\n"
                + (ended ? "This broadcast has ended." : pending ? "Playback opens at the scheduled start time." : ""));
        // An item that has not ended and needs a ticket gets the ticket button. One that has not
        // ended, is not upcoming and needs no ticket gets Watch now, which dismisses the browser
        // before calling play. Otherwise only Back is offered.
        if (!ended && ticketed) dialog.setPositiveButton("Get event ticket", (box, which) -> ticket(item));
        else if (!ended && !pending) dialog.setPositiveButton("Watch now", (box, which) -> { close(); host.play(playbackItem(item)); });
        dialog.setNegativeButton("Back", null).show();
    }

    void ticket(JSONObject item) {
        // The link is shown as text beside the QR image, which the server fills in later.
        String ticketUrl = "https://tickets.example/creators?event="
            + NovaApi.encode(item.optString("contentId"));
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(25), dp(18), dp(25), dp(18));
        body.addView(NovaStyle.text(activity,
            "Scan with your phone, sign in to this same NOVA account and select Get event ticket. "
            + "Return here and Refresh after payment. Event tickets are separate from monthly access.\n\n" + ticketUrl,
            15, NovaStyle.LIGHT, false));
        ImageView qr = new ImageView(activity);
        qr.setBackgroundColor(Color.WHITE);
        LinearLayout.LayoutParams code = new LinearLayout.LayoutParams(dp(220), dp(220));
        code.gravity = Gravity.CENTER_HORIZONTAL;
        code.topMargin = dp(20);
        body.addView(qr, code);
        // The dialog appears at once with an empty white square; the QR arrives asynchronously.
        AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(item.optString("title"))
            .setView(body).setPositiveButton("Refresh ticket status", (box, which) -> load())
            .setNegativeButton("Back", null).show();
        work.execute(() -> {
            try {
                JSONObject response = api.call("/api/creator-network?view=ticket&id="
                    + NovaApi.encode(item.optString("contentId")), null);
                String uri = response.optString("qr");
                // The QR code arrives as a data URI; decode the part after the comma.
                byte[] png = Base64.decode(uri.substring(uri.indexOf(',') + 1), Base64.DEFAULT);
                // With no comma, indexOf gives -1 and the whole string is decoded; decodeByteArray
                // returns null for bytes that are not an image, which leaves the square blank.
                Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
                // The image is set only while the browser is open and this dialog is still
                // showing, since the fetch can finish after either has closed.
                ui.post(() -> { if (!closed && dialog.isShowing()) qr.setImageBitmap(bitmap); });
            } catch (Exception ignored) {}
        });
    }

    final class Cards extends RecyclerView.Adapter<Holder> {
        final ArrayList<JSONObject> rows;
        /**
         * Stable ids let the RecyclerView keep views and focus on the same programme when rows are
         * bound again.
         */
        Cards(ArrayList<JSONObject> rows) { this.rows = rows; setHasStableIds(true); }
        @Override public int getItemCount() { return rows.size(); }
        /**
         * The id is the hash of contentId, so two items with the same contentId share an id.
         */
        @Override public long getItemId(int position) { return rows.get(position).optString("contentId").hashCode(); }

        @Override public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            LinearLayout row = new LinearLayout(activity);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(dp(12), dp(12), dp(12), dp(12));
            RecyclerView.LayoutParams layout = new RecyclerView.LayoutParams(-1, dp(150));
            layout.setMargins(0, 0, 0, dp(12));
            row.setLayoutParams(layout);
            row.setFocusable(true);
            row.setClickable(true);
            row.setDefaultFocusHighlightEnabled(false);
            PosterImage image = new PosterImage(activity);
            // Screens 600dp or wider get a 200dp poster; narrower ones get 110dp.
            row.addView(image, new LinearLayout.LayoutParams(dp(activity.getResources()
                .getConfiguration().screenWidthDp >= 600 ? 200 : 110), dp(126)));
            LinearLayout text = new LinearLayout(activity);
            text.setOrientation(LinearLayout.VERTICAL);
            text.setPadding(dp(20), 0, dp(10), 0);
            row.addView(text, new LinearLayout.LayoutParams(0, -2, 1));
            TextView title = NovaStyle.text(activity, "", 20, NovaStyle.LIGHT, true);
            TextView meta = NovaStyle.text(activity, "", 13, NovaStyle.GOLD, false);
            TextView description = NovaStyle.text(activity, "", 14, NovaStyle.MUTED, false);
            description.setMaxLines(2);
            description.setEllipsize(TextUtils.TruncateAt.END);
            text.addView(title); text.addView(meta); text.addView(description);
            // Focus turns the panel border gold; without focus it has a dark grey border.
            row.setOnFocusChangeListener((view, focus) -> view.setBackground(NovaStyle.panel(
                activity, Color.BLACK, focus ? NovaStyle.GOLD : 0xff27303e, 8)));
            return new Holder(row, image, title, meta, description);
        }

        @Override public void onBindViewHolder(Holder holder, int position) {
            JSONObject item = rows.get(position);
            holder.title.setText(item.optString("title"));
            holder.meta.setText(item.optString("creator") + " · " + when(item)
                + " · " + item.optString("availability"));
            holder.description.setText(item.optString("description"));
            holder.itemView.setContentDescription(item.optString("title") + " · " + when(item));
            // Listeners are set on every bind because a recycled view may now show a different
            // item.
            holder.itemView.setOnClickListener(view -> details(item));
            // Key presses are handed to NovaStyle.confirm, which decides whether each one is
            // consumed.
            holder.itemView.setOnKeyListener((view, code, key) -> NovaStyle.confirm(view, code, key));
            // Artwork receives the reshaped item, whose image key holds the creator artwork.
            host.artwork(holder.image, playbackItem(item));
        }
    }

    static final class Holder extends RecyclerView.ViewHolder {
        final PosterImage image; final TextView title, meta, description;
        Holder(View root, PosterImage image, TextView title, TextView meta, TextView description) {
            super(root); this.image = image; this.title = title; this.meta = meta; this.description = description;
        }
    }

    /**
     * Converts dp units to pixels for this activity through NovaStyle.
     */
    int dp(int value) { return NovaStyle.dp(activity, value); }
}
