/*
 * Shared look and behaviour for the interface: colour constants, dp conversion, framed panels,
 * text and button factories, dialog restyling, search highlighting and remote-key activation.
 * Accessibility settings (scale, high contrast, strong focus, reduced motion) are read only when
 * the context is a MainActivity; any other context gets the defaults. button ties the pieces
 * together: it installs the confirm-key listener, touch feedback and a focus listener. That focus
 * listener recolours the text via gold and goldText and rebuilds the panel stroke on every focus
 * change.
 */
package tv.nova.privateapp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Locale;

final class NovaStyle {
    static final int BLACK = 0xff000000;
    static final int GOLD = 0xffd8b875;
    static final int LIGHT = 0xfff4f5f7;
    static final int MUTED = 0xffa3a3a3;
    /**
     * Loaded once on first use by display(Context) and reused afterwards.
     */
    private static Typeface displayFace;

    /**
     * 1 outside MainActivity, so text sizes there are unscaled.
     */
    static float scale(Context context) {
        return context instanceof MainActivity ? ((MainActivity) context).interfaceScale() : 1f;
    }

    /**
     * Rounds to whole pixels, e.g. 42 dp at density 2.0 gives 84 px.
     */
    static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    /**
     * A stroke of 0 means no border. A white border becomes 3 dp instead of 1 dp when strong focus
     * is on.
     */
    static GradientDrawable panel(Context context, int fill, int stroke, int radiusDp) {
        GradientDrawable value = new GoldFrame(context.getResources().getDisplayMetrics().density);
        value.setColor(fill);
        value.setCornerRadius(dp(context, radiusDp));
        if (stroke != 0)
            value.setStroke(dp(context, strong(context) && stroke == 0xffffffff ? 3 : 1), stroke);
        return value;
    }

    /**
     * Under high contrast, moves each channel 70% of the way to 255, while GOLD is left unchanged.
     * E.g. MUTED's 163 becomes 163 + 92*7/10 = 227 with integer division. Color.rgb makes the
     * result fully opaque.
     */
    static int contrast(Context context, int color) {
        if (!(context instanceof MainActivity) || !((MainActivity) context).highContrastEnabled()
                || color == GOLD) return color;
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return Color.rgb(red + (255 - red) * 7 / 10, green + (255 - green) * 7 / 10,
                blue + (255 - blue) * 7 / 10);
    }

    /**
     * Falls back to the default bold face if the font resource fails to load.
     */
    static Typeface display(Context context) {
        if (displayFace == null) {
            try {
                displayFace = context.getResources().getFont(R.font.nova_display);
            } catch (RuntimeException ignored) {
                displayFace = Typeface.DEFAULT_BOLD;
            }
        }
        return displayFace;
    }

    /**
     * Tests for a warm gold colour. GOLD (216, 184, 117) passes: 184 > 117 + 25 and 216 - 117 >
     * 45. LIGHT fails because its red is not above its green.
     */
    static boolean gold(int color) {
        int red = Color.red(color), green = Color.green(color), blue = Color.blue(color);
        return Color.alpha(color) >= 128 && red >= 150 && green >= 105 && red > green
                && green > blue + 25 && red - blue > 45;
    }

    static void goldText(TextView view, int color) {
        view.setTextColor(color);
        // Adds a soft 3 dp gold glow for gold colours and removes any glow otherwise, so a view
        // that loses the gold colour loses the glow too.
        if (gold(color)) view.setShadowLayer(dp(view.getContext(), 3), 0, 0, 0x55d8b875);
        else view.setShadowLayer(0, 0, 0, 0);
    }

    /**
     * Reapplies the glow rule on every colour change, so colours passed through contrast in text()
     * get the glow automatically.
     */
    static final class AccentText extends TextView {
        AccentText(Context context) { super(context); }
        @Override public void setTextColor(int color) {
            super.setTextColor(color);
            if (gold(color)) setShadowLayer(dp(getContext(), 3), 0, 0, 0x55d8b875);
            else setShadowLayer(0, 0, 0, 0);
        }
    }

    static final class AccentButton extends Button {
        AccentButton(Context context) { super(context); }
        @Override public void setTextColor(int color) {
            super.setTextColor(color);
            if (gold(color)) setShadowLayer(dp(getContext(), 3), 0, 0, 0x55d8b875);
            else setShadowLayer(0, 0, 0, 0);
        }
    }

    static void sharpText(TextView view) {
        // Adds antialiasing and subpixel positioning to the existing paint flags without clearing
        // others.
        view.setPaintFlags(view.getPaintFlags() | Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        view.setFontFeatureSettings("kern");
    }

    static void display(TextView view) {
        sharpText(view);
        view.setTypeface(display(view.getContext()));
        view.setLetterSpacing(.03f);
        view.setIncludeFontPadding(false);
    }

    /** Marks each query word in gold bold; returns the plain text when nothing matched. */
    static CharSequence highlight(String text, String query) {
        // A null or blank query returns the text unchanged.
        if (text == null || query == null || query.trim().isEmpty()) return text;
        android.text.SpannableString value = new android.text.SpannableString(text);
        boolean changed = false;
        String lower = text.toLowerCase(java.util.Locale.ROOT);
        for (String word : query.toLowerCase(java.util.Locale.ROOT).trim().split("\\s+")) {
            if (word.length() < 1) continue;
            // Matching is case-insensitive, and each search resumes after the previous match, so
            // matches never overlap; e.g. "hero hero" with query "HERO" marks offsets 0 and 5. If
            // lowercasing changed the text's length, offsets would not line up, and the loop adds
            // no spans.
            for (int offset = lower.indexOf(word); offset >= 0 && lower.length() == text.length();
                 offset = lower.indexOf(word, offset + word.length())) {
                value.setSpan(new android.text.style.ForegroundColorSpan(GOLD), offset,
                        offset + word.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                value.setSpan(new android.text.style.StyleSpan(Typeface.BOLD), offset,
                        offset + word.length(), android.text.Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                changed = true;
            }
        }
        return changed ? value : text;
    }

    /**
     * Size is multiplied by the interface scale, and colour goes through contrast before the glow
     * rule applies.
     */
    static TextView text(Context context, String value, int sp, int color, boolean bold) {
        TextView view = new AccentText(context);
        sharpText(view);
        view.setText(value);
        view.setTextSize(sp * scale(context));
        view.setTextColor(contrast(context, color));
        view.setIncludeFontPadding(false);
        view.setTypeface(Typeface.create("sans-serif", bold ? Typeface.BOLD : Typeface.NORMAL));
        return view;
    }

    static void categoryList(ListView view) {
        view.setBackgroundColor(BLACK);
        view.setCacheColorHint(BLACK);
        view.setDrawSelectorOnTop(true);
        view.setDivider(new ColorDrawable(BLACK));
        view.setDividerHeight(0);
        // Transparent selector with a gold 5 dp frame, drawn above items, so the focused row is
        // outlined rather than filled.
        view.setSelector(panel(view.getContext(), 0x00000000, GOLD, 5));
    }

    /** Paints the framework dialog panels black and restyles its list and buttons. */
    static void dialogSurface(Dialog dialog) {
        // Looks up the framework panel ids by name in the "android" package; an id of 0 means the
        // name is unknown and is skipped. For AlertDialog, getButton returns null until the dialog
        // is created, and those buttons are skipped.
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setBackgroundDrawable(new ColorDrawable(BLACK));
        View root = window.getDecorView();
        for (String name : new String[]{"parentPanel", "topPanel", "contentPanel",
                "customPanel", "buttonPanel"}) {
            int id = root.getResources().getIdentifier(name, "id", "android");
            View part = id == 0 ? null : root.findViewById(id);
            if (part != null) part.setBackgroundColor(BLACK);
        }
        if (dialog instanceof android.app.AlertDialog) {
            android.app.AlertDialog alert = (android.app.AlertDialog) dialog;
            if (alert.getListView() != null) categoryList(alert.getListView());
            for (int which : new int[]{Dialog.BUTTON_POSITIVE, Dialog.BUTTON_NEGATIVE, Dialog.BUTTON_NEUTRAL}) {
                Button button = alert.getButton(which);
                if (button != null) button(button, false, reduced(button.getContext()));
            }
        }
    }

    /** Activates the view on remote and keyboard confirm keys. */
    static boolean confirm(View view, int code, KeyEvent event) {
        // Other keys return false so navigation keys keep their normal handling.
        if (view == null || !view.isEnabled() || !view.isClickable()
                || (code != KeyEvent.KEYCODE_DPAD_CENTER && code != KeyEvent.KEYCODE_ENTER
                && code != KeyEvent.KEYCODE_NUMPAD_ENTER && code != KeyEvent.KEYCODE_BUTTON_A))
            return false;
        // Fires only on the first key-down, so holding the key does not repeat clicks. The
        // matching key-up is still consumed.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            flash(view);
            view.performClick();
        }
        return true;
    }

    /**
     * False outside MainActivity.
     */
    static boolean strong(Context context) {
        return context instanceof MainActivity && ((MainActivity) context).strongFocusEnabled();
    }

    static boolean reduced(Context context) {
        return context instanceof MainActivity && ((MainActivity) context).reducedMotionEnabled();
    }

    static void feedback(View view) {
        view.setOnTouchListener((tile, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) flash(tile);
            // Returning false lets the normal click and touch handling continue after the pulse.
            return false;
        });
    }

    static void flash(View view) {
        BrowseMotion.pulse(view);
    }

    static void remoteClick(View view) {
        view.setOnKeyListener((target, code, event) -> confirm(target, code, event));
    }

    static void button(Button view, boolean primary, boolean reduced) {
        sharpText(view);
        Context context = view.getContext();
        // Motion is reduced if either the caller asks for it or the activity setting is on.
        boolean calm = reduced || reduced(context);
        remoteClick(view);
        feedback(view);
        view.setAllCaps(false);
        view.setTextSize(13 * scale(context));
        view.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        view.setMinHeight(dp(context, 42));
        // Both the TextView and View minimum heights are set because the larger of the two
        // applies.
        view.setMinimumHeight(dp(context, 42));
        view.setMinWidth(0);
        view.setMinimumWidth(0);
        view.setPadding(dp(context, 20), dp(context, 8), dp(context, 20), dp(context, 8));
        // Removes the default press elevation animation.
        view.setStateListAnimator(null);
        view.setDefaultFocusHighlightEnabled(false);
        // Base colour that the text returns to when focus leaves.
        int text = primary ? GOLD : LIGHT;
        goldText(view, text);
        view.setBackground(panel(context, BLACK, primary ? GOLD : 0, 5));
        view.setOnFocusChangeListener((tile, focus) -> {
            goldText(view, focus ? GOLD : text);
            // Primary buttons keep their gold border even without focus. BrowseMotion.focus
            // receives 1.02 when BrowseMotion.television reports true, and 1.04 otherwise.
            tile.setBackground(panel(context, BLACK, focus || primary ? GOLD : 0, 5));
            BrowseMotion.focus(tile, focus, calm, BrowseMotion.television(context) ? 1.02f : 1.04f);
        });
    }
}
