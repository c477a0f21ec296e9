/*
 * Holds every widget and value the kids-mode settings dialog needs, so that saving those settings
 * can be handed around as a Runnable and run later. The constructor only stores the fourteen
 * references. run passes all of them, in constructor order, to MainActivity.saveKidsMode. Nothing
 * is read or checked here, so the widgets' contents are whatever they hold when run executes, not
 * when the object was built.
 */
package tv.nova.privateapp;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

public final class KidsModeRunnable implements Runnable {
    public final MainActivity activity;
    public final HashSet selection;
    public final Spinner rating;
    public final Switch enabled;
    public final ArrayList items;
    public final Switch lock;
    public final EditText newPin;
    public final EditText confirmPin;
    public final int[] values;
    public final Spinner limit;
    public final JSONObject config;
    public final EditText currentPin;
    public final Dialog dialog;
    public final TextView message;

    public KidsModeRunnable(MainActivity activity, HashSet selection, Spinner rating, Switch enabled,
            ArrayList items, Switch lock, EditText newPin, EditText confirmPin, int[] values,
            Spinner limit, JSONObject config, EditText currentPin, Dialog dialog, TextView message) {
        this.activity = activity;
        this.selection = selection;
        this.rating = rating;
        this.enabled = enabled;
        this.items = items;
        this.lock = lock;
        this.newPin = newPin;
        this.confirmPin = confirmPin;
        this.values = values;
        this.limit = limit;
        this.config = config;
        this.currentPin = currentPin;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public final void run() {
        // The argument order must match saveKidsMode's parameter list exactly, because several
        // parameters share a type, such as the three EditTexts and the two Switches and Spinners.
        activity.saveKidsMode(selection, rating, enabled, items,
                lock, newPin, confirmPin, values, limit, config, currentPin, dialog, message);
    }
}
