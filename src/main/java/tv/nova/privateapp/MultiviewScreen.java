/*
 * Shows up to four live channels in a full-screen 2x2 grid, where the focused tile is the only one
 * heard. The first tile plays the caller's running player. Each other tile asks the Source for a
 * grant on a three-thread pool, then builds its own muted ExoPlayer on the main thread. A
 * 20-second heartbeat checks every grant held and stops a tile whose access has ended. Pressing OK
 * on a tile closes the grid and, for any tile but the first, hands its channel to source.watch.
 * close() frees the players it built and every grant, restores the first player's volume and calls
 * source.closed().
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.TextView;

import androidx.media3.common.MediaItem;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.MediaSource;
import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

// A 2x2 grid of live streams.
final class MultiviewScreen {
    /**
     * start calls grant off the main thread, then passes the returned grant, not the channel item,
     * to factory and media on the main thread. heartbeat runs its Runnable when a grant has
     * lapsed.
     */
    interface Source {
        JSONObject grant(JSONObject item) throws Exception;
        MediaItem media(JSONObject item) throws Exception;
        MediaSource.Factory factory(JSONObject item);
        void heartbeat(JSONObject grant, Runnable failed);
        void release(JSONObject grant);
        void watch(JSONObject item);
        void closed();
        String title(JSONObject item);
    }

    /**
     * own marks a player built here and released on close; the first tile's player belongs to the
     * caller and is only unhooked.
     */
    private static final class Tile {
        FrameLayout box; PlayerView view; TextView label;
        ExoPlayer player; JSONObject grant; JSONObject item; boolean own;
    }

    private final Activity activity; private final Source source; private final Dialog dialog;
    private final ArrayList<Tile> tiles = new ArrayList<>();
    /**
     * Three threads, one per extra tile, so all grant requests can run at the same time.
     */
    private final ExecutorService network = Executors.newFixedThreadPool(3);
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean closed;

    MultiviewScreen(Activity a, ExoPlayer first, JSONObject firstChannel,
                    List<JSONObject> picks, Source s) {
        activity = a; source = s;
        dialog = new Dialog(a, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        GridLayout grid = new GridLayout(a); grid.setColumnCount(2); grid.setRowCount(2);
        grid.setBackgroundColor(0xFF000000);

        List<JSONObject> chosen = new ArrayList<>(); chosen.add(firstChannel);
        // Picks beyond the first three are ignored.
        for (JSONObject p : picks) if (chosen.size() < 4) chosen.add(p);

        for (int i = 0; i < 4; i++) {
            Tile t = new Tile(); t.item = i < chosen.size() ? chosen.get(i) : null;
            t.box = new FrameLayout(a); t.box.setBackgroundColor(0xFF000000);
            // Empty tiles cannot take focus, so the D-pad moves only between playing channels.
            t.box.setFocusable(t.item != null); t.box.setPadding(dp(3), dp(3), dp(3), dp(3));
            if (t.item != null) {
                t.view = new PlayerView(a); t.view.setUseController(false);
                t.view.setShowBuffering(PlayerView.SHOW_BUFFERING_ALWAYS);
                t.view.setFocusable(false);
                t.box.addView(t.view, new FrameLayout.LayoutParams(-1, -1));
                t.label = NovaStyle.text(a, source.title(t.item), 13, 0xFFFFFFFF, true);
                t.label.setPadding(dp(10), dp(5), dp(10), dp(5));
                t.label.setBackgroundColor(0xAA000000);
                t.box.addView(t.label, new FrameLayout.LayoutParams(-2, -2, Gravity.TOP | Gravity.START));
                t.box.setOnFocusChangeListener((v, f) -> focus(t, f));
                t.box.setOnClickListener(v -> watch(t));
                t.box.setOnKeyListener((v, k, e) -> NovaStyle.confirm(v, k, e));
            } else {
                TextView empty = NovaStyle.text(a, "Add a channel from the player's options", 12, 0xFF777777, false);
                empty.setGravity(Gravity.CENTER); t.box.addView(empty, new FrameLayout.LayoutParams(-1, -1));
            }
            GridLayout.LayoutParams lp = new GridLayout.LayoutParams(
                GridLayout.spec(i / 2, 1f), GridLayout.spec(i % 2, 1f));
            lp.width = 0; lp.height = 0; grid.addView(t.box, lp);
            tiles.add(t);
        }

        // Tile one reuses the player that is already playing.
        Tile firstTile = tiles.get(0); firstTile.player = first; firstTile.own = false;
        firstTile.view.setPlayer(first);

        for (int i = 1; i < tiles.size(); i++) { if (tiles.get(i).item != null) start(tiles.get(i)); }

        TextView hint = NovaStyle.text(a,
            "Multiview · sound follows the highlighted channel · OK watches it full screen · Back closes",
            12, 0xFFCFCFCF, false);
        hint.setPadding(dp(14), dp(6), dp(14), dp(6)); hint.setBackgroundColor(0xCC000000);
        FrameLayout whole = new FrameLayout(a); whole.addView(grid, new FrameLayout.LayoutParams(-1, -1));
        whole.addView(hint, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
        dialog.setContentView(whole); dialog.setOnDismissListener(d -> close()); dialog.show();
        if (dialog.getWindow() != null) { dialog.getWindow().setLayout(-1, -1); dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON); }
        // Focusing the first tile makes it the audible one.
        firstTile.box.requestFocus(); main.postDelayed(heartbeat, 20_000L);
    }

    private final Runnable heartbeat = new Runnable() { public void run() {
        if (closed) return;
        // Only tiles started here hold a grant, so the first tile is never checked. On failure the
        // tile stops, its grant is released and cleared so later beats skip it. The closed check
        // covers a failure reported after the grid has closed.
        for (Tile t : tiles) if (t.grant != null) source.heartbeat(t.grant, () -> {
            if (closed) return; if (t.player != null) t.player.stop();
            t.label.setText(source.title(t.item) + " · access ended"); source.release(t.grant); t.grant = null; });
        main.postDelayed(this, 20_000L);
    }};

    private void start(Tile t) {
        t.label.setText(source.title(t.item) + " · connecting…");
        network.execute(() -> {
            try {
                JSONObject grant = source.grant(t.item);
                main.post(() -> {
                    // If the grid closed while the grant request ran, the grant goes straight
                    // back.
                    if (closed) { source.release(grant); return; }
                    t.grant = grant;
                    try {
                        ExoPlayer player = new ExoPlayer.Builder(activity, PlaybackDevice.renderers(activity))
                            .setTrackSelector(PlaybackDevice.tracks(activity, false))
                            .setMediaSourceFactory(source.factory(grant)).build();
                        // Held at once, so closing releases it even when it could not start.
                        t.player = player; t.own = true;
                        player.setVolume(0f); player.setMediaItem(source.media(grant));
                        player.prepare(); player.play();
                        t.view.setPlayer(player); t.label.setText(source.title(t.item));
                        // A tile already focused when its player arrives is refocused, so the new
                        // player becomes audible and the others are muted.
                        if (t.box.hasFocus()) focus(t, true);
                    } catch (Exception playbackError) { t.label.setText(source.title(t.item) + " · could not start"); source.release(grant); t.grant = null; }
                });
            } catch (Exception e) {
                // A NovaApi.Failure with status 409 is reported as no spare connection; any other
                // error reads "could not start". No grant is held here, so nothing is released.
                boolean blocked = e instanceof NovaApi.Failure && ((NovaApi.Failure) e).status == 409;
                main.post(() -> { if (!closed) t.label.setText(source.title(t.item)
                    + (blocked ? " · no spare connection" : " · could not start")); });
            }
        });
    }

    // Focus → sound: only the highlighted tile is audible.
    private void focus(Tile t, boolean focused) {
        // Volumes change only when a tile gains focus, so losing focus alone leaves every volume
        // as it was.
        GradientDrawable border = new GradientDrawable(); border.setColor(0xFF000000);
        if (focused) border.setStroke(dp(3), 0xFFFFFFFF);
        t.box.setBackground(border);
        if (focused) for (Tile o : tiles) if (o.player != null) o.player.setVolume(o == t ? 1f : 0f);
    }

    private void watch(Tile t) {
        // The item is read before closing. The first tile's channel is already in the caller's
        // player, so only other tiles call watch.
        JSONObject item = t.item; dismiss();
        if (t != tiles.get(0)) source.watch(item);
    }

    /**
     * close() runs first; the dismiss listener then calls it again, which returns at once because
     * closed is set.
     */
    void dismiss() { close(); dialog.dismiss(); }

    private void close() {
        if (closed) return; closed = true; main.removeCallbacks(heartbeat);
        for (Tile t : tiles) {
            if (t.view != null) t.view.setPlayer(null);
            if (t.own && t.player != null) t.player.release();
            if (t.grant != null) source.release(t.grant);
        }
        // Turns the caller's player back up, since focus on another tile may have muted it.
        Tile first = tiles.get(0); if (first.player != null) first.player.setVolume(1f);
        network.shutdownNow(); source.closed();
    }
    private int dp(int value) { return NovaStyle.dp(activity, value); }
}
