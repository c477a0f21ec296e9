/*
 * Serves as the base for vertical tiles that subclasses refill through bind. Calling recycle
 * clears focus and recycles a PosterCard held as the first child.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.widget.LinearLayout;

import org.json.JSONObject;

abstract class RebindableTile extends LinearLayout {
    RebindableTile(Context context) { super(context); setOrientation(VERTICAL); }
    abstract void bind(JSONObject item, int index);
    void recycle() {
        clearFocus();
        if (getChildCount() > 0 && getChildAt(0) instanceof PosterCard) ((PosterCard) getChildAt(0)).recycle();
    }
}
