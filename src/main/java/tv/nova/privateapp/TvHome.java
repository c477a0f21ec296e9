/*
 * Builds a home screen with a featured "hero" stage above rows of catalogue cards, and routes what
 * the user does back to the host through the Actions callbacks. The stage stacks the artwork and
 * its crossfade ghost, a colour wash, a silent preview player and two gradients, with a text
 * column and buttons on top; select fills that column from an item's JSON fields. Rails are added
 * through addRail and kept in four parallel lists ordered by rank, which D-pad handlers use to
 * move focus between the hero buttons, an optional bridge view and the rows. snapshot records the
 * focused row and each row's column; a state given to restorePosition before rails are added is
 * reapplied to each matching rail as addRail creates it.
 */
package tv.nova.privateapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.media3.ui.PlayerView;

import java.util.ArrayList;
import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

final class TvHome {
    /**
     * Callbacks supplied by the host screen; menu, playSomething and rebind have defaults, and
     * rebind returning null makes each tile fall back to the builder passed to addRail.
     */
    interface Actions {
        void play(JSONObject item);
        void details(JSONObject item);
        void save(JSONObject item);
        boolean saved(JSONObject item);
        String title(JSONObject item);
        void focused(JSONObject item);
        void previews();
        boolean spoilers();
        void charts();
        void lounge();
        void choose();
        default void menu() {}
        default void playSomething() {}
        void artwork(ImageView target, JSONObject item);
        default FrameLayout rebind(FrameLayout recycled, JSONObject item, int index) { return null; }
    }

    private final Activity activity;
    private final Actions actions;
    /**
     * Set when the screen is at least 700dp wide; it widens padding, enlarges the title and
     * narrows the art and text columns.
     */
    private final boolean wide;
    private final boolean reduced;
    final FrameLayout stage;
    private final ImageView artwork;
    private final View tint;
    private final GradientDrawable tintShape;
    /**
     * tintMotion is the running colour glide, if any; tintColour is the last target colour, and 0
     * until the first tint so that one is applied instantly.
     */
    private ValueAnimator tintMotion;
    private int tintColour;
    final androidx.media3.ui.PlayerView preview;
    private final TextView eyebrow;
    private final TextView title;
    private final TextView meta;
    private final TextView plot;
    private final Button play;
    private final Button info;
    private final Button list;
    private final Button previews;
    private final Button something;
    private final Button more;
    private final TextView note;
    /**
     * Item currently shown in the hero; null until the first select, and the Play, More info and
     * My List clicks do nothing while it is null.
     */
    private JSONObject selected;
    /**
     * Dialog opened by showOptions, reset to null when it is dismissed.
     */
    private Dialog options;
    /**
     * Optional view that D-pad up from the first row and D-pad down from the hero buttons go to;
     * when null they jump straight between play and the first row.
     */
    private View bridge;

    TvHome(Activity activity, boolean reducedMotion, Actions actions) {
        this.activity = activity;
        this.actions = actions;
        reduced = reducedMotion;
        wide = activity.getResources().getConfiguration().screenWidthDp >= 700;
        stage = new FrameLayout(activity);
        stage.setTag("nova-site-hero");
        stage.setBackgroundColor(0xFF000000);
        // The hero image is given tintFrom as its colour callback, so the wash below follows the
        // artwork it shows.
        CrossfadeImage hero = new CrossfadeImage(activity, reduced, this::tintFrom);
        hero.featureFraming();
        artwork = hero;
        artwork.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // On wide screens the art covers the right 70% of the screen, e.g. a 960dp screen gives
        // dp(672); otherwise it spans the full width.
        int stageWidth = wide
            ? dp(activity.getResources().getConfiguration().screenWidthDp * 70 / 100)
            : ViewGroup.LayoutParams.MATCH_PARENT;
        stage.addView(artwork, new FrameLayout.LayoutParams(stageWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // The ghost layer uses the same size and gravity as the artwork so the two crossfading
        // images line up exactly.
        stage.addView(hero.ghost, new FrameLayout.LayoutParams(stageWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // Radial wash tinted by each artwork's dominant colour (see tintFrom).
        tintShape = new GradientDrawable();
        tintShape.setGradientType(GradientDrawable.RADIAL_GRADIENT);
        // Centres the wash near the right-hand art, 76% across and 70% down, with a radius of 64%
        // of the display width in pixels.
        tintShape.setGradientCenter(0.76f, 0.70f);
        tintShape.setGradientRadius(activity.getResources().getDisplayMetrics().widthPixels * 0.64f);
        // Both stops start transparent, so no wash shows until tintFrom supplies a colour.
        tintShape.setColors(new int[]{Color.TRANSPARENT, Color.TRANSPARENT});
        tint = new View(activity);
        tint.setBackground(tintShape);
        tint.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        stage.addView(tint, new FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        ));
        // Silent preview surface with no controls, zoomed to fill; it is non-focusable and blocks
        // its children so D-pad focus never lands in it, and stays hidden until a caller shows it.
        preview = new androidx.media3.ui.PlayerView(activity);
        preview.setUseController(false);
        preview.setResizeMode(androidx.media3.ui.AspectRatioFrameLayout.RESIZE_MODE_ZOOM);
        preview.setShutterBackgroundColor(Color.TRANSPARENT);
        preview.setFocusable(false);
        preview.setDescendantFocusability(android.view.ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        preview.setVisibility(View.GONE);
        stage.addView(preview, new FrameLayout.LayoutParams(stageWidth, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.RIGHT));
        // Views added later draw on top, so this left-to-right black fade covers the art, wash and
        // preview and keeps the text column readable.
        View scrim = new View(activity);
        scrim.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, new int[]{0xFF000000, 0xEF000000, 0x50000000, 0x00000000}));
        stage.addView(scrim, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        View lower = new View(activity);
        lower.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[]{0xFF000000, 0x00000000}));
        stage.addView(lower, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        copy.setGravity(Gravity.CENTER_VERTICAL);
        copy.setPadding(dp(wide ? 40 : 24), dp(20), dp(24), dp(14));
        eyebrow = text("FEATURED ON NOVA", 10, NovaStyle.GOLD);
        eyebrow.setLetterSpacing(.18f);
        eyebrow.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        copy.addView(eyebrow);
        title = text("Your next great watch", wide ? 50 : 34, NovaStyle.LIGHT);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setLetterSpacing(-.035f);
        title.setMaxLines(2);
        title.setLineSpacing(0, 1);
        title.setEllipsize(TextUtils.TruncateAt.END);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT.
        LinearLayout.LayoutParams titleParams = new LinearLayout.LayoutParams(-1, -2);
        titleParams.topMargin = dp(10);
        titleParams.bottomMargin = dp(10);
        copy.addView(title, titleParams);
        meta = text("", 12, 0xFFC1C5CD);
        copy.addView(meta);
        plot = text("", 14, 0xFFB7BDC6);
        plot.setMaxLines(2);
        plot.setEllipsize(TextUtils.TruncateAt.END);
        plot.setLineSpacing(dp(3), 1);
        LinearLayout.LayoutParams plotParams = new LinearLayout.LayoutParams(-1, -2);
        plotParams.topMargin = dp(12);
        plotParams.bottomMargin = dp(18);
        copy.addView(plot, plotParams);

        play = button("▶ Play", true, () -> { if (selected != null) this.actions.play(selected); });
        play.setContentDescription("Play selected title");
        info = button("More info", false, () -> { if (selected != null) this.actions.details(selected); });
        list = button("＋ My List", false, () -> { if (selected != null) this.actions.save(selected); });
        previews = button("Previews on", false, this.actions::previews);
        previews.setContentDescription("Toggle title previews");
        // The button lives inside the options dialog, so the dialog is closed before handing off.
        something = button("Play something", false, () -> {
            if (options != null) options.dismiss();
            this.actions.playSomething();
        });
        something.setContentDescription("Play something picked for you");
        more = button("•••", false, this::showOptions);
        more.setContentDescription("More title actions");
        more.setTag("nova-hero-more");
        // Only play, info and more sit in the hero row; list, previews and something are created
        // here but placed into the options dialog by showOptions.
        LinearLayout buttonRow = new LinearLayout(activity);
        buttonRow.setTag("nova-hero-actions");
        buttonRow.addView(play, new LinearLayout.LayoutParams(-2, dp(44)));
        Button[] visibleHero = new Button[]{info, more};
        for (Button button : visibleHero) {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, dp(44));
            params.leftMargin = dp(8);
            buttonRow.addView(button, params);
        }
        copy.addView(buttonRow);
        note = text("", 11, NovaStyle.MUTED);
        note.setVisibility(View.GONE);
        note.setPadding(0, dp(10), 0, 0);
        copy.addView(note);
        // The text column takes the left 52% on wide screens, e.g. 960dp gives dp(499),
        // overlapping the art where the scrim is darkest.
        stage.addView(copy, new FrameLayout.LayoutParams(wide
            ? dp(activity.getResources().getConfiguration().screenWidthDp * 52 / 100)
            : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.LEFT));

        // D-pad down from any hero button is consumed so the default focus search never runs; it
        // goes to the bridge when set, otherwise to the first row at its remembered column.
        for (Button heroButton : new Button[]{play, info, more}) {
            heroButton.setOnKeyListener((view, keyCode, event) -> {
                if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                    if (bridge != null) bridge.requestFocus();
                    else firstRow();
                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Passed to CataloguePresentation.railWidth, so a change only affects rails added afterwards.
     */
    private String density = "balanced";
    void density(String value) { density = value; }
    private String profileLabel = "";
    /**
     * A null label is stored as an empty string.
     */
    void profileLabel(String value) { profileLabel = value == null ? "" : value; }

    /**
     * Closes every rail, dismisses the dialog, stops the tint glide and hero animations, resets
     * the parallax offset and detaches the preview player; the row lists themselves are kept.
     */
    void close() {
        for (RecyclingRail row : rows) row.close();
        if (options != null) {
            options.dismiss();
            options = null;
        }
        if (tintMotion != null) {
            tintMotion.cancel();
            tintMotion = null;
        }
        artwork.animate().cancel();
        title.animate().cancel();
        artwork.setTranslationY(0);
        stopPreview();
    }

    void showOptions() {
        // Ignores repeat presses while the dialog is already up.
        if (options != null && options.isShowing()) return;
        LinearLayout panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setPadding(dp(22), dp(16), dp(22), dp(16));
        for (Button button : new Button[]{list, previews, something}) {
            // A view can only have one parent, so each button is detached from the previous
            // dialog's panel before it is added again; addView would throw otherwise.
            if (button.getParent() instanceof ViewGroup) ((ViewGroup) button.getParent()).removeView(button);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, dp(46));
            params.bottomMargin = dp(8);
            panel.addView(button, params);
        }
        options = new AlertDialog.Builder(activity)
            .setTitle("For this title")
            .setView(panel)
            .setNegativeButton("Done", null)
            .create();
        // Clearing the field lets the next press build a fresh dialog, and focus returns to the
        // ••• button if it is still on screen.
        options.setOnDismissListener(dialog -> {
            options = null;
            if (more.isAttachedToWindow()) more.requestFocus();
        });
        options.show();
        DialogPolish.apply(options, panel, more);
    }

    /**
     * Every hero button gets the shared accent style and simply runs the given action on click.
     */
    private Button button(String label, boolean primary, Runnable run) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, primary, reduced);
        button.setOnClickListener(view -> run.run());
        return button;
    }

    private int dp(int value) { return NovaStyle.dp(activity, value); }
    private TextView text(String value, int sp, int color) { return NovaStyle.text(activity, value, sp, color, false); }

    void bridge(View bridge) { this.bridge = bridge; }

    // The cards are built by the caller; rows share one
    // right-aligned position counter that shows the focused column.
    private final ArrayList<RecyclingRail> rows = new ArrayList<>();
    /**
     * positions holds each row's last selected column and ranks its sort key, both at the same
     * index as rows.
     */
    private final ArrayList<Integer> positions = new ArrayList<>();
    private final ArrayList<Integer> ranks = new ArrayList<>();
    // Labels parallel rows[]; a pending restore state is
    // applied to each row as it is created.
    private final ArrayList<String> rowLabels = new ArrayList<>();
    /**
     * Label of the row that last reported a selection; saved as "row" by snapshot.
     */
    private String focusedRow = "";
    /**
     * Pending state from restorePosition; focusRestored makes sure only one row receives focus
     * from it.
     */
    private JSONObject restoreState;
    private boolean focusRestored;

    /**
     * Rows added without a rank get 100.
     */
    void addRail(LinearLayout host, String headline, JSONArray items, int start, int count,
                 java.util.function.BiFunction<JSONObject, Integer, FrameLayout> builder) {
        addRail(host, headline, items, start, count, builder, 100);
    }

    void addRail(LinearLayout host, String label, JSONArray items, int start, int count,
                 java.util.function.BiFunction<JSONObject, Integer, FrameLayout> builder, int rank) {
        // No row or heading is created when items is null or has nothing at or after start.
        if (items == null || items.length() <= start) return;
        // The insertion point is after every row whose rank is less than or equal to this one, so
        // equal ranks keep their adding order; e.g. ranks [10, 100, 100] with a new rank 100 give
        // index 3, and rank 50 gives index 1.
        int index = 0;
        while (index < ranks.size() && ranks.get(index) <= rank) index++;
        // Row title and position counter share a line: the counter dims out
        // of focus via alpha.
        TextView heading = text(label, wide ? 21 : 20, NovaStyle.LIGHT);
        heading.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        heading.setPadding(dp(wide ? 40 : 24), dp(16), dp(32), dp(10));
        LinearLayout headingRow = new LinearLayout(activity);
        headingRow.setGravity(Gravity.CENTER_VERTICAL);
        headingRow.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        // The counter stays invisible until a card in this row takes focus or is selected.
        TextView counter = text("", 12, 0xFFD9BD80);
        counter.setPadding(0, dp(23), dp(30), dp(8));
        counter.setContentDescription("Row position");
        counter.setAlpha(0f);
        headingRow.addView(counter);
        host.addView(headingRow);
        // Card widths follow the screen width, the row's kind and the density.
        boolean live = items.optJSONObject(start).optString("kind").equals("live");
        int width = CataloguePresentation.railWidth(activity.getResources().getConfiguration().screenWidthDp, live, density);
        int imageHeight = live ? width * 9 / 16 : width * 3 / 2;
        int stable = imageHeight + 62;
        // The navigation callback needs its own row, which does not exist until the constructor
        // returns, so it reads it through this one-slot array; looking it up in rows each time
        // gives the current slot even after higher-ranked rows are inserted above.
        RecyclingRail[] box = new RecyclingRail[1];
        RecyclingRail row = new RecyclingRail(activity, items, start, count, width, stable, (item, at) -> {
            RebindableTile tile = new RebindableTile(activity) {
                FrameLayout card;
                final TextView name = text("", 12, 0xFFE5E5E0);
                final TextView sub = text("", 10, NovaStyle.MUTED);
                {
                    name.setSingleLine();
                    name.setEllipsize(TextUtils.TruncateAt.END);
                    name.setPadding(0, dp(8), 0, 0);
                    sub.setSingleLine();
                    sub.setAlpha(0f);
                }
                @Override
                void bind(JSONObject data, int index) {
                    // The host first gets a chance to reuse or rebuild the current card; only when
                    // it returns null is a new card made by builder.
                    FrameLayout replacement = actions.rebind(card, data, index);
                    if (replacement == null) replacement = builder.apply(data, index);
                    if (replacement != card) {
                        if (card != null) removeView(card);
                        card = replacement;
                        // Inserted at child 0 so the card sits above the name and sub lines.
                        addView(replacement, 0, new LinearLayout.LayoutParams(-1, dp(data.optString("kind").equals("live") ? width * 9 / 16 : width * 3 / 2)));
                    } else {
                        // A reused card keeps its container; resize it for the
                        // current item's kind.
                        card.getLayoutParams().height = dp(data.optString("kind").equals("live") ? width * 9 / 16 : width * 3 / 2);
                    }
                    // Name and sub are added once per tile, on its first bind.
                    if (name.getParent() == null) {
                        addView(name);
                        addView(sub);
                    }
                    name.setText(actions.title(data));
                    // The sub line prefers recommendationReason, then progress for rows whose
                    // label starts with "Continue", then the year.
                    sub.setText(!data.optString("recommendationReason").isEmpty()
                        ? data.optString("recommendationReason")
                        : label.startsWith("Continue")
                            ? InterfacePolish.progress(data)
                            : data.optString("year"));
                    sub.setAlpha(0f);
                    // Keeps whatever focus listener the card already had and runs it first, then
                    // shows the sub line and row counter only while the card is focused.
                    View.OnFocusChangeListener original = card.getOnFocusChangeListener();
                    card.setOnFocusChangeListener((ignored, focused) -> {
                        if (original != null) original.onFocusChange(ignored, focused);
                        sub.setAlpha(focused ? 1f : 0f);
                        counter.setAlpha(focused ? 1f : 0f);
                    });
                }
            };
            tile.bind(item, at);
            return tile;
        }, new RecyclingRail.Navigation() {
            @Override public void selected(int column) {
                focusedRow = label;
                // Counts the cards actually shown, e.g. column 2 with count 20, 30 items and start
                // 15 gives "3 of 15".
                counter.setText((column + 1) + " of " + Math.min(count, items.length() - start));
                int slot = rows.indexOf(box[0]);
                // slot is -1 while the row is not in rows, so nothing is stored then.
                if (slot >= 0) positions.set(slot, column);
                counter.setAlpha(1f);
            }
            @Override public boolean key(int column, int keyCode) {
                int slot = rows.indexOf(box[0]);
                // D-pad left on the first card opens the host menu instead of doing nothing.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_LEFT && column == 0) {
                    actions.menu();
                    return true;
                }
                // Up from the top row leaves the rails for the bridge or the Play button; from
                // lower rows it moves to the same column one row up.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_UP) {
                    if (slot == 0) {
                        if (bridge != null) bridge.requestFocus();
                        else play.requestFocus();
                    } else {
                        focus(slot - 1, column);
                    }
                    return true;
                }
                // Down on the last row is not consumed, leaving it to default focus handling.
                if (keyCode == android.view.KeyEvent.KEYCODE_DPAD_DOWN && slot + 1 < rows.size()) {
                    focus(slot + 1, column);
                    return true;
                }
                return false;
            }
        });
        box[0] = row;
        // All four lists insert at the same index so they stay aligned.
        rows.add(index, row);
        positions.add(index, 0);
        ranks.add(index, rank);
        rowLabels.add(index, label);
        // Row height is the image height plus 90 for the text lines and margins.
        host.addView(row, new LinearLayout.LayoutParams(-1, dp(imageHeight + 90)));
        // The restored column comes from row.indexOf, given the id saved under this row's label
        // and the saved column for it; if the state has no ids or columns, an empty id and column
        // 0 are passed.
        JSONObject pending = restoreState;
        if (pending != null) {
            JSONObject columns = pending.optJSONObject("columns");
            JSONObject ids = pending.optJSONObject("ids");
            int restored = row.indexOf(ids == null ? "" : ids.optString(label), columns == null ? 0 : columns.optInt(label));
            positions.set(index, restored);
            row.restore(restored);
            // Only the first rail whose label matches the saved row takes focus, and the focus is
            // posted so it runs after the row is laid out.
            if (!focusRestored && label.equals(pending.optString("row"))) {
                focusRestored = true;
                row.post(() -> row.focusAt(restored));
            }
        }
    }

    /**
     * Keys everything by row label, so two rows with the same label overwrite each other; if a put
     * fails the state built so far is returned.
     */
    JSONObject snapshot() {
        JSONObject state = new JSONObject();
        JSONObject columns = new JSONObject();
        JSONObject ids = new JSONObject();
        JSONObject offsets = new JSONObject();
        try {
            state.put("row", focusedRow);
            for (int i = 0; i < rows.size(); i++) {
                columns.put(rowLabels.get(i), rows.get(i).position());
                ids.put(rowLabels.get(i), rows.get(i).selectedId());
                offsets.put(rowLabels.get(i), rows.get(i).scrollOffset());
            }
            state.put("ids", ids);
            state.put("columns", columns);
            state.put("offsets", offsets);
        } catch (Exception ignored) {}
        return state;
    }

    /**
     * Call this before adding rails, since addRail applies it only as each row is created.
     */
    void restorePosition(JSONObject state) {
        restoreState = state;
        focusRestored = false;
    }

    /**
     * False when no row was focused when the state was saved, since focusedRow starts empty.
     */
    boolean hasRestorePosition() { return restoreState != null && !restoreState.optString("row").isEmpty(); }

    /**
     * Out-of-range rows are ignored.
     */
    private void focus(int row, int column) {
        if (row >= 0 && row < rows.size()) rows.get(row).focusAt(column);
    }

    /** Focuses the first catalogue row at its remembered column. */
    void firstRow() { if (!rows.isEmpty()) focus(0, positions.get(0)); }

    void focusPlay() { play.requestFocus(); }

    /** Focuses the last catalogue row at its remembered column. */
    void lastRow() { if (!rows.isEmpty()) focus(rows.size() - 1, positions.get(rows.size() - 1)); }

    void refreshSaved() { list.setText(selected != null && actions.saved(selected) ? "✓ My List" : "＋ My List"); }
    JSONObject selected() { return selected; }

    /**
     * Reselecting an item with the same listId only refreshes the My List label and notifies the
     * host, leaving the text, artwork, animations and preview untouched.
     */
    void select(JSONObject item) {
        if (item == null) return;
        JSONObject previous = selected;
        if (previous != null && previous.optString("listId").equals(item.optString("listId"))) { refreshSaved(); actions.focused(item); return; }
        selected = item;
        stopPreview();
        // Any kind other than series or live is labelled MOVIE.
        eyebrow.setText("FEATURED · " + (item.optString("kind").equals("series") ? "SERIES" :
            item.optString("kind").equals("live") ? "LIVE CHANNEL" : "MOVIE"));
        title.setText(actions.title(item));
        // Wide screens use 50sp, or 38sp for titles over 28 characters, and narrow screens 34sp,
        // each scaled by NovaStyle.scale; e.g. a 30-character title on a wide screen gets 38.
        title.setTextSize((wide ? actions.title(item).length() > 28 ? 38 : 50 : 34) * NovaStyle.scale(activity));
        // Year and rating are joined by three spaces; the star prefix appears only for numeric
        // ratings such as "7" or "7.5", not "PG-13".
        meta.setText((item.optString("year").isEmpty() ? "" : item.optString("year") + "   ") +
            (item.optString("rating").isEmpty() ? "" : (item.optString("rating").matches("[0-9]+(\\.[0-9]+)?") ? "★ " : "") + item.optString("rating")));
        // With spoilers on, live descriptions are hidden; an empty description falls back to a
        // generic line.
        plot.setText(actions.spoilers() && item.optString("kind").equals("live") ? "Programme details hidden" :
            item.optString("description").isEmpty() ? "Explore your connected NOVA library." : item.optString("description"));
        play.setText(item.optString("kind").equals("series") ? "▶ Play episode" : item.optString("kind").equals("live") ? "▶ Watch live" : "▶ Play");
        refreshSaved();
        // A placeholder banner is shown only when there is no image yet, before the host loads the
        // real artwork.
        if (artwork.getDrawable() == null) artwork.setImageResource(R.drawable.nova_banner);
        actions.artwork(artwork, item);
        drift();
        note.setText("");
        note.setVisibility(View.GONE);
        // A short fade from 85% opacity marks the title change unless motion is reduced.
        if (!reduced) {
            title.animate().cancel();
            title.setAlpha(.85f);
            title.animate().alpha(1f).setDuration(110).start();
        }
        actions.focused(item);
    }

    /**
     * Ignored unless listId matches the current selection, so a result for an earlier item cannot
     * overwrite the hero; an empty provenance hides the note.
     */
    void resumeMetadata(String listId, String provenance) {
        if (selected == null || !selected.optString("listId").equals(listId)) return;
        play.setText("▶ " + provenance);
        note.setText(provenance);
        note.setVisibility(provenance.isEmpty() ? View.GONE : View.VISIBLE);
    }

    void initial(JSONObject item) { select(item); }

    void previewsEnabled(boolean enabled) { previews.setText(enabled ? "Previews on" : "Previews off"); }

    /**
     * Some status messages are blanked and the muted-preview one is shortened; a blank message
     * hides the note.
     */
    void status(String message) {
        if (message.startsWith("Select Play") || message.startsWith("Previews off") || message.equals("READY TO PLAY")) message = "";
        else if (message.startsWith("MUTED PREVIEW")) message = "Preview · sound off";
        note.setText(message);
        note.setVisibility(message.isEmpty() ? View.GONE : View.VISIBLE);
    }

    /** A slow glide toward the new artwork's dominant colour.
     *  Instant when motion is reduced, on television, or for the first colour. */
    private void tintFrom(int color) {
        if (tintMotion != null) { tintMotion.cancel(); tintMotion = null; }
        // Keeps the artwork colour's RGB at a fixed alpha of 0x6E, about 43% opaque.
        int target = Color.argb(0x6E, Color.red(color), Color.green(color), Color.blue(color));
        int previous = tintColour;
        tintColour = target;
        // previous is 0 before the first tint, so that one is applied without a glide.
        boolean instant = reduced || BrowseMotion.television(activity) || previous == 0;
        if (instant) {
            tintShape.setColors(new int[]{target, Color.TRANSPARENT});
            return;
        }
        // Glides from the last target colour, not the colour on screen, since the cancelled
        // animator's value is not kept.
        tintMotion = ValueAnimator.ofArgb(previous, target);
        tintMotion.setDuration(450);
        tintMotion.addUpdateListener(animation -> tintShape.setColors(new int[]{
            (Integer) animation.getAnimatedValue(), Color.TRANSPARENT}));
        tintMotion.start();
    }

    /** The hero recedes as the catalogue rises - an art
     *  parallax plus fade, motion-gated. */
    void parallax(int scrollY) {
        // Negative scroll counts as 0. Art, wash and preview move down at 42% of the scroll, e.g.
        // 500 gives 210px, and the stage fades as 1 - y / (1.1 × height), floored at 0.25; with
        // height 1000 and y 550 that is 0.5. guard stops a division by zero before layout.
        if (reduced || BrowseMotion.television(activity)) return;
        int y = Math.max(0, scrollY);
        float travel = y * 0.42f;
        artwork.setTranslationY(travel);
        tint.setTranslationY(travel);
        preview.setTranslationY(travel);
        float guard = Math.max(1, stage.getHeight());
        stage.setAlpha(Math.max(0.25f, 1f - (y / (guard * 1.1f))));
    }

    // A very slow Ken Burns drift on the hero art over a 22s cycle.
    private void drift() {
        if (reduced || BrowseMotion.television(activity)) return;
        artwork.animate().cancel();
        // Scale and shift resets come first so each selection restarts the drift from the original
        // framing rather than where the last one stopped.
        artwork.setPivotX(artwork.getWidth() * 0.75f);
        artwork.setPivotY(artwork.getHeight() * 0.40f);
        artwork.setScaleX(1f);
        artwork.setScaleY(1f);
        artwork.setTranslationX(0f);
        artwork.animate()
            .scaleX(1.07f)
            .scaleY(1.07f)
            .translationX(-NovaStyle.dp(activity, 18f))
            .setDuration(22_000)
            .setInterpolator(new android.view.animation.LinearInterpolator())
            .start();
    }

    /**
     * A preview counts as playing whenever a player is attached to the view.
     */
    boolean previewing() { return preview.getPlayer() != null; }

    /**
     * Detaching the player and hiding the view together keep previewing() and the stage in step.
     */
    void stopPreview() {
        preview.setPlayer(null);
        preview.setVisibility(View.GONE);
    }
}
