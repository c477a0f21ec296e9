package tv.nova.privateapp;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashSet;

import org.json.JSONObject;

/**
 * Holds the kidsMode dialog's widgets and state, and passes them to the activity method when run.
 * Collections and widgets are stored as given, so later changes by the caller are seen.
 */
public final class KidsModeRunnable implements Runnable {
    public final MainActivity activity;
    public final HashSet selection;
    public final Spinner firstSpinner;
    public final Switch firstSwitch;
    public final ArrayList items;
    public final Switch secondSwitch;
    public final EditText firstText;
    public final EditText secondText;
    public final int[] values;
    public final Spinner secondSpinner;
    public final JSONObject config;
    public final EditText thirdText;
    public final Dialog dialog;
    public final TextView message;

    public KidsModeRunnable(MainActivity activity, HashSet selection, Spinner firstSpinner, Switch firstSwitch,
            ArrayList items, Switch secondSwitch, EditText firstText, EditText secondText, int[] values,
            Spinner secondSpinner, JSONObject config, EditText thirdText, Dialog dialog, TextView message) {
        this.activity = activity;
        this.selection = selection;
        this.firstSpinner = firstSpinner;
        this.firstSwitch = firstSwitch;
        this.items = items;
        this.secondSwitch = secondSwitch;
        this.firstText = firstText;
        this.secondText = secondText;
        this.values = values;
        this.secondSpinner = secondSpinner;
        this.config = config;
        this.thirdText = thirdText;
        this.dialog = dialog;
        this.message = message;
    }

    @Override
    public final void run() {
        // The argument order must match the method's parameters. Several share a type (Spinner,
        // Switch, EditText), so a swap would still compile.
        activity._lambda$kidsMode$581$tv_nova_privateapp_MainActivity(selection, firstSpinner, firstSwitch, items,
                secondSwitch, firstText, secondText, values, secondSpinner, config, thirdText, dialog, message);
    }
}
