/*
 * Virtualized grid that attaches only the rows near the ScrollView's visible area. Top and bottom
 * spacer views take the height of the rows outside that range, so the scroll height stays right.
 * Scroll, size and attach events call schedule, which folds them into one updateWindow per
 * animation frame. updateWindow picks a row range with a slack row on each side, and render
 * attaches, recycles and reorders rows to match it. Removed rows return to a small pool, and
 * RebindableTile children go to a bounded queue for reuse. D-pad keys go through navigate to
 * focusAt, which holds the target in forced until focus lands there; a left press in the first
 * column runs the menu instead.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.IntFunction;

final class ViewportGrid extends LinearLayout {
    private final int columns;
    private final int rowHeight;
    private final int edge;
    private final int gap;
    private final IntFunction<View> tile;
    private final Runnable menu;
    private final View top;
    private final View bottom;
    /**
     * Attached rows keyed by row number. The TreeMap keeps them in order, so render can place them
     * between the spacers by iterating values.
     */
    private final TreeMap<Integer, LinearLayout> attached = new TreeMap<>();
    /**
     * Recycled tiles waiting to be rebound; recycleRow caps this queue at six rows' worth.
     */
    private final ArrayDeque<RebindableTile> tiles = new ArrayDeque<>();
    /**
     * Empty row containers; render trims this pool to two.
     */
    private final ArrayDeque<LinearLayout> pool = new ArrayDeque<>();
    /**
     * The listener and the update runnable are held as fields, so the same instances can be
     * removed later.
     */
    private final ViewTreeObserver.OnScrollChangedListener observer = this::schedule;
    private final Runnable update = this::updateWindow;
    private ScrollView scroll;
    private int count;
    private int selected;
    private boolean restoreFocus;
    /**
     * Bumped by focusAt, on detach and on a menu exit, so a posted focus task can tell it is
     * stale.
     */
    private int focusSerial;
    /**
     * Index whose focus is still pending, or -1 if none. While it is set, navigation starts from
     * it and GridFocus ignores focus gained by other tiles.
     */
    private int forced = -1;
    /**
     * first and last hold the rendered row range; -1 means none, so the next render cannot skip
     * its work.
     */
    private int first = -1;
    private int last = -1;
    /**
     * Counts row containers built new rather than taken from the pool.
     */
    private int createdRows;

    ViewportGrid(Activity activity, ScrollView scroll, int columns, int rowHeight, int count,
            int edge, IntFunction<View> tile, Runnable menu) {
        super(activity);
        this.scroll = scroll;
        this.columns = columns;
        this.rowHeight = rowHeight;
        this.count = count;
        this.tile = tile;
        this.menu = menu;
        this.edge = edge;
        this.gap = NovaStyle.dp(activity, 6.0F);
        setOrientation(VERTICAL);
        setTag("nova-viewport-grid");
        setClipChildren(false);
        setClipToPadding(false);
        setFocusable(true);
        setFocusableInTouchMode(false);
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
        // Keys reach the grid itself when it holds focus, for example after focusShell, and
        // navigate then starts from selected.
        setOnKeyListener((ignored, keyCode, event) -> navigate(selected, keyCode, event));
        top = new View(activity);
        bottom = new View(activity);
        // The top spacer stays child 0, and the bottom spacer starts at the full grid height;
        // render places rows between them.
        addView(top, new LayoutParams(LayoutParams.MATCH_PARENT, 0));
        addView(bottom, new LayoutParams(LayoutParams.MATCH_PARENT, totalRows() * rowHeight));
    }

    private int totalRows() {
        // Ceiling division: 10 items in 4 columns give 3 rows.
        return (count + columns - 1) / columns;
    }

    int attachedRows() {
        return attached.size();
    }

    int createdRows() {
        return createdRows;
    }

    void scroller(ScrollView nextScroll) {
        this.scroll = nextScroll;
    }

    /** Updates the item count and drops the previously partial last row so it is rebuilt. */
    void count(int updatedCount) {
        int previousCount = count;
        count = updatedCount;

        // Only a row left partly filled by the old count is dropped, so new items can fill its
        // placeholder cells. For example, old count 10 with 4 columns drops row 2.
        if (previousCount % columns != 0) {
            int row = previousCount / columns;
            LinearLayout rowView = attached.remove(row);
            if (rowView != null) {
                // Focus moves to the grid shell before the row is removed. restoreFocus then makes
                // updateWindow refocus selected after the rebuild.
                if (rowView.hasFocus()) {
                    restoreFocus = true;
                    focusShell();
                }
                removeView(rowView);
                recycleRow(rowView);
                pool.addLast(rowView);
            }
        }

        // Clearing the range defeats render's early return, so the dropped row is rebuilt even if
        // the range is unchanged.
        first = -1;
        last = -1;
        schedule();
    }

    void schedule() {
        // Removing the pending update first keeps at most one queued per frame, however many
        // scroll events arrive.
        removeCallbacks(update);
        postOnAnimation(update);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(observer);
        schedule();
    }

    @Override
    protected void onDetachedFromWindow() {
        if (getViewTreeObserver().isAlive()) {
            getViewTreeObserver().removeOnScrollChangedListener(observer);
        }
        // Invalidates any posted focus task and any pending focus target.
        focusSerial++;
        forced = -1;
        removeCallbacks(update);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        schedule();
    }

    /** Offset of the grid's top within the ScrollView's content. */
    private int gridTop() {
        Rect rect = new Rect(0, 0, 1, 1);
        scroll.offsetDescendantRectToMyCoords(this, rect);
        return rect.top;
    }

    private void updateWindow() {
        if (!isAttachedToWindow() || totalRows() == 0) return;
        // Distance from the grid top to the viewport top; it is negative while the grid starts
        // below the viewport.
        int offset = scroll.getScrollY() - gridTop();
        int viewport = Math.max(rowHeight, scroll.getHeight());
        // Keeps one slack row above and below. With rowHeight 200, offset 900 and viewport 1000,
        // this gives rows 3 to 10 if the grid has that many rows.
        int nextFirst = Math.max(0, Math.min(totalRows() - 1, offset / rowHeight - 1));
        int nextLast = Math.min(totalRows() - 1,
                Math.max(nextFirst, (offset + viewport) / rowHeight + 1));
        // If a focus target is pending outside the computed range, the range moves to surround it.
        // Once that target's row holds focus, the pending target is cleared.
        if (forced >= 0) {
            int focusedRow = forced / columns;
            if (focusedRow < nextFirst || focusedRow > nextLast) {
                nextFirst = Math.max(0, focusedRow - 1);
                // The range covers one row above, a screenful of rows and two more.
                nextLast = Math.min(totalRows() - 1,
                        nextFirst + (viewport + rowHeight - 1) / rowHeight + 2);
            } else if (attached.containsKey(focusedRow) && attached.get(focusedRow).hasFocus()) {
                forced = -1;
            }
        }
        render(nextFirst, nextLast);
        // Runs after render, so the selected tile is attached before focus is requested.
        if (restoreFocus) {
            restoreFocus = false;
            focusAt(selected);
        }
    }

    private void render(int nextFirst, int nextLast) {
        // An unchanged range skips all work, which is why callers reset first and last to force a
        // rebuild.
        if (nextFirst == first && nextLast == last) return;
        first = nextFirst;
        last = nextLast;

        for (Iterator<Map.Entry<Integer, LinearLayout>> iterator =
                attached.entrySet().iterator(); iterator.hasNext(); ) {
            Map.Entry<Integer, LinearLayout> entry = iterator.next();
            if (entry.getKey() >= nextFirst && entry.getKey() <= nextLast) continue;
            LinearLayout row = entry.getValue();
            // Focus moves to the shell before a focused row is detached, so it does not fall to an
            // unrelated view.
            if (row.hasFocus()) focusShell();
            removeView(row);
            recycleRow(row);
            pool.addLast(row);
            iterator.remove();
        }

        // Each missing row comes from the pool, or is built new when the pool is empty.
        for (int row = nextFirst; row <= nextLast; row++) {
            if (attached.containsKey(row)) continue;
            LinearLayout rowView = pool.pollFirst();
            if (rowView == null) {
                rowView = new LinearLayout(getContext());
                rowView.setOrientation(HORIZONTAL);
                rowView.setClipChildren(false);
                rowView.setClipToPadding(false);
                rowView.setPadding(edge, 0, edge, 0);
                createdRows++;
            }
            rowView.setTag("nova-catalogue-grid-row");
            int rowEnd = Math.min(count, row * columns + columns);
            for (int index = row * columns; index < rowEnd; index++) {
                RebindableTile recycled = tiles.pollFirst();
                View child = recycled;
                if (child != null) {
                    // A queued tile is rebound to the new index; tile.apply runs only when the
                    // queue is empty.
                    recycled.bind(null, index);
                } else {
                    child = tile.apply(index);
                }
                wire(child, index);
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        0, LayoutParams.MATCH_PARENT, 1);
                params.setMargins(gap, NovaStyle.dp(getContext(), 8.0F), gap,
                        NovaStyle.dp(getContext(), 8.0F));
                rowView.addView(child, params);
            }
            // Blank filler cells with equal weight keep the tiles of a short last row as wide as
            // those in full rows.
            for (int index = rowEnd; index < row * columns + columns; index++) {
                rowView.addView(new View(getContext()),
                        new LinearLayout.LayoutParams(0, 1, 1));
            }
            attached.put(row, rowView);
        }

        // Child 0 is the top spacer, so rows start at index 1. Any row out of position is
        // reinserted, which leaves the bottom spacer last.
        int childIndex = 1;
        for (LinearLayout row : attached.values()) {
            if (indexOfChild(row) != childIndex) {
                if (row.getParent() == this) removeView(row);
                addView(row, childIndex, new LayoutParams(LayoutParams.MATCH_PARENT, rowHeight));
            }
            childIndex++;
        }

        // The spacers take the height of the unrendered rows, so the scroll range and offsets stay
        // constant.
        top.getLayoutParams().height = first * rowHeight;
        bottom.getLayoutParams().height = Math.max(0, (totalRows() - last - 1) * rowHeight);
        top.requestLayout();
        bottom.requestLayout();
        while (pool.size() > 2) pool.removeLast();
    }

    /** Re-wires focus and key handling of the attached tiles to their current indices. */
    void rebind() {
        for (Map.Entry<Integer, LinearLayout> row : attached.entrySet()) {
            for (int column = 0; column < row.getValue().getChildCount(); column++) {
                // Cells at or past count are placeholders, so the loop stops there.
                int index = row.getKey() * columns + column;
                if (index >= count) break;
                wire(row.getValue().getChildAt(column), index);
            }
        }
    }

    private void wire(View child, int index) {
        // When the tile is a ViewGroup, listeners go on its first child.
        View target = child instanceof ViewGroup ? ((ViewGroup) child).getChildAt(0) : child;
        OnFocusChangeListener previous = target.getOnFocusChangeListener();
        // A GridFocus from this grid is reused with its index updated, so repeated wiring does not
        // stack wrappers. Any other listener is wrapped.
        if (previous instanceof GridFocus && ((GridFocus) previous).owner == this) {
            ((GridFocus) previous).index = index;
        } else {
            target.setOnFocusChangeListener(new GridFocus(
                    previous, index));
        }
        // The key listener captures index, so it is replaced on every wire.
        target.setOnKeyListener((ignored, keyCode, event) -> navigate(index, keyCode, event));
    }

    private boolean navigate(int index, int keyCode, KeyEvent event) {
        if (event.getAction() != KeyEvent.ACTION_DOWN) return false;
        // A pending target wins over the key's own tile, so rapid presses continue from where
        // focus is headed.
        if (forced >= 0) index = forced;
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT && index % columns == 0) {
            focusSerial++;
            forced = -1;
            BrowseMotion.suppressReveal(scroll);
            menu.run();
            return true;
        }
        // A negative target means no move. In that case right and down are consumed at the edge,
        // and other keys are passed on.
        int target = LiveChannelSurf.gridTarget(index, columns, count, keyCode);
        if (target < 0) return keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_DOWN;
        focusAt(target);
        return true;
    }

    private void recycleRow(LinearLayout rowView) {
        for (int index = 0; index < rowView.getChildCount(); index++) {
            View child = rowView.getChildAt(index);
            if (child instanceof RebindableTile) {
                RebindableTile recycled = (RebindableTile) child;
                recycled.recycle();
                // Every tile is recycled, but at most six rows' worth are kept for reuse.
                if (tiles.size() < columns * 6) tiles.addLast(recycled);
            }
        }
        rowView.removeAllViews();
    }

    private void focusShell() {
        // Blocking descendants makes requestFocus land on the grid itself rather than a tile. The
        // normal setting is then restored.
        setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        requestFocus();
        setDescendantFocusability(ViewGroup.FOCUS_AFTER_DESCENDANTS);
    }

    void focusAt(int index) {
        if (index < 0 || index >= count || scroll == null) return;
        int previous = selected;
        int serial = ++focusSerial;
        selected = index;
        forced = index;
        int row = index / columns;
        // A move of more than one row, e.g. from row 0 to row 5, sets the scroll position directly
        // instead of revealing.
        boolean jump = Math.abs(row - previous / columns) > 1;
        int visibleRows = Math.max(1, (scroll.getHeight() + rowHeight - 1) / rowHeight);
        // Renders the target row plus a screenful below it, so the tile exists before focus is
        // requested.
        if (!attached.containsKey(row)) {
            render(Math.max(0, row - 1), Math.min(totalRows() - 1, row + visibleRows));
        }
        int targetTop = gridTop() + row * rowHeight;
        // Reveal is needed when any part of the target row lies outside the viewport.
        boolean reveal = targetTop < scroll.getScrollY()
                || targetTop + rowHeight > scroll.getScrollY() + scroll.getHeight();
        // Aims to put the row a fifth of the viewport height below the top.
        int targetY = Math.max(0, targetTop - scroll.getHeight() / 5);
        if (jump) BrowseMotion.restore(scroll, 0, targetY);
        LinearLayout rowView = attached.get(row);
        View target = rowView == null ? null : rowView.getChildAt(index % columns);
        // Focuses now only if the tile is laid out; otherwise the posted task retries.
        if (target != null && target.isLaidOut() && target.getWidth() > 0) target.requestFocus();
        // requestFocus can scroll the ScrollView, so the intended position is applied again after
        // it.
        if (jump) BrowseMotion.restore(scroll, 0, targetY);
        else if (reveal) BrowseMotion.reveal(scroll, targetY);
        else BrowseMotion.suppressReveal(scroll);
        // On the next frame, retries focus and scrolling unless a newer focusAt, a detach or a
        // menu exit has changed focusSerial.
        postOnAnimation(() -> {
            if (serial != focusSerial || !isAttachedToWindow() || scroll == null) return;
            if (target != null) target.requestFocus();
            if (jump) BrowseMotion.restore(scroll, 0, targetY);
            else if (reveal) BrowseMotion.reveal(scroll, targetY);
            else BrowseMotion.suppressReveal(scroll);
            schedule();
        });
    }

    /**
     * Wraps a tile's earlier focus listener and forwards to it only when the change matches the
     * pending target.
     */
    private final class GridFocus implements OnFocusChangeListener {
        final ViewportGrid owner = ViewportGrid.this;
        final OnFocusChangeListener prior;
        int index;

        GridFocus(OnFocusChangeListener prior, int index) {
            this.prior = prior;
            this.index = index;
        }

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            // While a target is pending, focus gained by another tile is neither forwarded nor
            // recorded as selected. Focus loss is always forwarded.
            if (!hasFocus || forced < 0 || index == forced) {
                if (prior != null) prior.onFocusChange(view, hasFocus);
                if (hasFocus) selected = index;
            }
        }
    }
}
