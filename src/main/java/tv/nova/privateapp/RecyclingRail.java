/*
 * A horizontal RecyclerView showing a clamped window of items from a JSON array, with D-pad focus
 * moved by its own key handling rather than default focus search. The adapter binds tiles, reusing
 * RebindableTile views, and puts a RailFocus listener and a key listener on each tile's first
 * child. Left and right call focusAt, which scrolls the target into reach and then requests focus;
 * focusSerial invalidates stale attempts. When a tile gains focus, RailFocus updates selected,
 * notifies Navigation and posts revealSelection. abandonFocus, restore, close and detaching all
 * bump the serial and cancel pending scroll work.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.graphics.Rect;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.function.BiFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/** A bounded, recycling horizontal rail of tiles. */
final class RecyclingRail extends RecyclerView {
    /**
     * key returns true when the caller consumed the key, and the rail then abandons its pending
     * focus work. selected reports each tile that gains focus.
     */
    interface Navigation { boolean key(int index, int keyCode); void selected(int index); }
    /**
     * stride is the tile width plus its two 6 dp margins, the per-item step used to estimate
     * positions in focusAt.
     */
    private final JSONArray data; private final int start, count, stride; private final LinearLayoutManager layout;
    /**
     * pendingFocus is -1 when no focusAt target is outstanding. focusSerial changes whenever focus
     * work starts or is cancelled.
     */
    private int selected, pendingFocus=-1, focusSerial; private final Runnable reveal=this::revealSelection;

    RecyclingRail(Activity activity, JSONArray source, int begin, int itemCount, int width, int height,
                  BiFunction<JSONObject,Integer,View> tile, Navigation navigation) {
        // Clamps the window to the array. Example: length 30, begin 25, itemCount 10 gives 5
        // items; a begin at or past the end gives 0.
        super(activity); stride=NovaStyle.dp(activity,width+12); data=source; start=begin; count=Math.max(0,Math.min(itemCount,source.length()-begin));
        setTag("nova-recycling-rail"); setClipToPadding(false); setClipChildren(false); setPadding(NovaStyle.dp(activity,38),NovaStyle.dp(activity,8),NovaStyle.dp(activity,28),NovaStyle.dp(activity,20));
        setNestedScrollingEnabled(false); setOverScrollMode(View.OVER_SCROLL_NEVER); setItemAnimator(null); setHasFixedSize(true); setItemViewCacheSize(2); setFocusable(false);
        layout=new LinearLayoutManager(activity,RecyclerView.HORIZONTAL,false){
            // Lays out one extra stride before and two after the viewport, so neighbours exist
            // before focus moves onto them.
            protected void calculateExtraLayoutSpace(State state,int[] extra){extra[0]=stride;extra[1]=stride*2;}
            // Returning false stops the layout manager from auto-scrolling to a focused child;
            // revealSelection does that scrolling instead.
            public boolean requestChildRectangleOnScreen(RecyclerView parent,View child,Rect rect,boolean animate,boolean focusedOnly){return false;}
        };
        layout.setInitialPrefetchItemCount(2); setLayoutManager(layout);
        setAdapter(new Adapter<Holder>(){
            public Holder onCreateViewHolder(ViewGroup parent,int type){FrameLayout shell=new FrameLayout(activity);RecyclerView.LayoutParams p=new RecyclerView.LayoutParams(NovaStyle.dp(activity,width),NovaStyle.dp(activity,height));p.setMargins(NovaStyle.dp(activity,6),0,NovaStyle.dp(activity,6),0);shell.setLayoutParams(p);return new Holder(shell);}
            public void onBindViewHolder(Holder holder,int position){
                View existing=holder.shell.getChildCount()==0?null:holder.shell.getChildAt(0); View card;
                // Positions are offset by start. A RebindableTile is rebound in place; any other
                // view is replaced with a fresh tile from the factory.
                if(existing instanceof RebindableTile){ ((RebindableTile)existing).bind(data.optJSONObject(start+position),start+position); card=existing; }
                else { holder.shell.removeAllViews(); card=tile.apply(data.optJSONObject(start+position),start+position); holder.shell.addView(card,new FrameLayout.LayoutParams(-1,-1)); }
                // Listeners go on the card's first child when the card is a ViewGroup, otherwise
                // on the card itself.
                View focus=(card instanceof ViewGroup)?((ViewGroup)card).getChildAt(0):card; View.OnFocusChangeListener previous=focus.getOnFocusChangeListener();
                // A RailFocus from this rail is reused with its index updated. Otherwise, any
                // existing listener is wrapped so it still runs.
                if(previous instanceof RailFocus && ((RailFocus)previous).owner==RecyclingRail.this) ((RailFocus)previous).index=position; else focus.setOnFocusChangeListener(new RailFocus(previous,position,navigation));
                // Acts only on key-down. Navigation sees the key first, with the selected index
                // rather than this tile's position. Left and right move by one through focusAt,
                // which clamps at the ends; other keys fall through.
                focus.setOnKeyListener((v,k,e)->{if(e.getAction()!=KeyEvent.ACTION_DOWN)return false;if(navigation.key(selected,k)){abandonFocus();return true;}if(k==KeyEvent.KEYCODE_DPAD_LEFT||k==KeyEvent.KEYCODE_DPAD_RIGHT){focusAt(selected+(k==KeyEvent.KEYCODE_DPAD_LEFT?-1:1));return true;}return false;});
            }
            public int getItemCount(){return count;}
            // Rebindable tiles are recycled but kept in the shell for the next bind; other tiles
            // are removed.
            public void onViewRecycled(Holder holder){ if(holder.shell.getChildCount()>0&&holder.shell.getChildAt(0) instanceof RebindableTile)((RebindableTile)holder.shell.getChildAt(0)).recycle(); else holder.shell.removeAllViews(); }
        });
    }
    void abandonFocus(){focusSerial++;pendingFocus=-1;removeCallbacks(reveal);stopScroll();}
    /**
     * Returns "" when the selected position has no object.
     */
    int position(){return selected;} String selectedId(){JSONObject item=data.optJSONObject(start+selected);return item==null?"":item.optString("listId");}
    /**
     * Finds a window position by listId. If none matches, the fallback is clamped into range; with
     * an empty window the result is 0.
     */
    int indexOf(String id,int fallback){for(int i=0;i<count;i++){JSONObject item=data.optJSONObject(start+i);if(item!=null&&id.equals(item.optString("listId")))return i;}return Math.max(0,Math.min(count-1,fallback));}
    /**
     * Sets the selection and scroll position without requesting focus, after cancelling any
     * pending focus attempt.
     */
    void restore(int index){focusSerial++;pendingFocus=-1;removeCallbacks(reveal);stopScroll();selected=Math.max(0,Math.min(count-1,index));layout.scrollToPositionWithOffset(selected,0);}
    /**
     * If the target view is laid out, it is focused directly. If the target lies more than one
     * item outside the visible range, the list jumps there; otherwise it scrolls by an estimated
     * delta. Example: first visible is position 4 at left 38, stride 200, target 6, viewport right
     * 600: left 438, right 638, so delta is 38. Focus is then retried for up to 4 animation frames
     * while the serial still matches and the rail is attached.
     */
    void focusAt(int index){if(count==0)return;selected=Math.max(0,Math.min(count-1,index));pendingFocus=selected;int serial=++focusSerial;View visible=layout.findViewByPosition(selected);if(visible!=null){visible.requestFocus();return;}int firstPosition=layout.findFirstVisibleItemPosition(),lastPosition=layout.findLastVisibleItemPosition();View first=firstPosition<0?null:layout.findViewByPosition(firstPosition);if(first==null||selected<firstPosition-1||selected>lastPosition+1)layout.scrollToPositionWithOffset(selected,0);else{int left=first.getLeft()+(selected-firstPosition)*stride,right=left+stride,viewportLeft=getPaddingLeft(),viewportRight=getWidth()-getPaddingRight(),delta=left<viewportLeft?left-viewportLeft:right-viewportRight;stopScroll();scrollBy(delta,0);}postOnAnimation(new Runnable(){int tries;public void run(){if(serial==focusSerial&&isAttachedToWindow()){View next=layout.findViewByPosition(selected);if(next!=null)next.requestFocus();else if(++tries<4)postOnAnimation(this);}}});}
    int scrollOffset(){return computeHorizontalScrollOffset();}
    /**
     * Scrolls only far enough to bring the tile's edges inside the padded viewport. A zero delta
     * stops any settling fling. Reduced-scroll mode jumps instead of running the 125 ms
     * decelerating animation.
     */
    private void revealSelection(){View view=layout.findViewByPosition(selected);if(view==null)return;int delta=0,left=getPaddingLeft(),right=getWidth()-getPaddingRight();if(view.getLeft()<left)delta=view.getLeft()-left;else if(view.getRight()>right)delta=view.getRight()-right;if(delta==0){if(getScrollState()==SCROLL_STATE_SETTLING)stopScroll();return;}stopScroll();if(BrowseMotion.reducedScroll(getContext())){scrollBy(delta,0);return;}smoothScrollBy(delta,0,new DecelerateInterpolator(1.2f),125);}
    /**
     * Detaching cancels pending focus and scroll work like abandonFocus; close also drops the
     * adapter.
     */
    @Override protected void onDetachedFromWindow(){focusSerial++;pendingFocus=-1;removeCallbacks(reveal);stopScroll();super.onDetachedFromWindow();}void close(){focusSerial++;pendingFocus=-1;removeCallbacks(reveal);stopScroll();setAdapter(null);}

    private static final class Holder extends RecyclerView.ViewHolder { final FrameLayout shell; Holder(FrameLayout shell){super(shell);this.shell=shell;} }
    private final class RailFocus implements View.OnFocusChangeListener {
        final RecyclingRail owner=RecyclingRail.this; final View.OnFocusChangeListener prior; int index; final Navigation navigation;
        RailFocus(View.OnFocusChangeListener prior,int index,Navigation navigation){this.prior=prior;this.index=index;this.navigation=navigation;}
        /**
         * While a focusAt target is pending, focus gains on other tiles are ignored, including by
         * the wrapped listener, so tiles passed during scrolling don't change the selection. Focus
         * losses are always forwarded.
         */
        public void onFocusChange(View view,boolean focused){if(!focused||pendingFocus<0||index==pendingFocus){if(prior!=null)prior.onFocusChange(view,focused);if(focused){pendingFocus=-1;selected=index;navigation.selected(index);removeCallbacks(reveal);postOnAnimation(reveal);}}}
    }
}
