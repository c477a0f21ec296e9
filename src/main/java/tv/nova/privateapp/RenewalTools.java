/*
 * Shows a dialog where a user can renew a membership. It fetches billing status through the
 * Gateway on one background thread and posts each result back to the main-thread Handler, where
 * render fills in the tiers, price, expiry text, payment link and QR, and decides whether paying
 * is allowed. While the dialog is showing it polls every ten seconds. Once a status shows access
 * renewed beyond what the first status showed, it closes and runs the renewed callback. The
 * closed, paused and inFlight flags gate every request, and show must run first because it creates
 * every view the other methods touch.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

final class RenewalTools {
    /**
     * Takes a path with an optional query string, plus an optional JSON body; the status fetch
     * passes null and checkout passes a request object.
     */
    interface Gateway {
        JSONObject call(String directive, JSONObject request) throws Exception;
    }

    /**
     * Receives a checkout URL that has already passed checkoutUrl, and runs on the main thread;
     * any exception it throws has its message shown in the note.
     */
    interface Opener {
        void open(String url);
    }

    private final Activity activity;
    private final boolean tv;
    private final Gateway api;
    private final Opener opener;
    private final Runnable renewed;
    /**
     * A single worker keeps status loads and checkout calls running one at a time; stop shuts it
     * down.
     */
    private final ExecutorService work = Executors.newSingleThreadExecutor();
    private final Handler ui = new Handler(Looper.getMainLooper());

    private Dialog dialog;
    private LinearLayout body;
    private TextView account;
    private TextView expiry;
    private TextView note;
    private TextView link;
    private LinearLayout tierChoices;
    /**
     * An empty value means no tier parameter is sent, so the server's choice applies.
     */
    private String selectedTier = "";
    private ImageView qr;
    private Button pay;
    private Button refresh;
    private JSONObject status;
    /**
     * Set only by stop and never cleared, so a dismissed instance issues no further requests.
     */
    private boolean closed;
    private boolean paused;
    private boolean completed;
    private boolean inFlight;
    private boolean initialized;
    /**
     * Baseline taken from the first rendered status, so later polls can tell whether access was
     * renewed.
     */
    private boolean initialExpired;
    private long initialExpiry;

    RenewalTools(
        Activity activity,
        boolean tv,
        Gateway api,
        Opener opener,
        Runnable renewed
    ) {
        this.activity = activity;
        this.tv = tv;
        this.api = api;
        this.opener = opener;
        this.renewed = renewed;
    }

    /**
     * Subtracts one millisecond, so an expiry falling exactly on midnight in that zone shows as
     * the previous day, the last full day of access.
     */
    static String expiryDate(long expiresAt) {
        SimpleDateFormat format = new SimpleDateFormat("dd MMM yyyy", Locale.ENGLISH);
        format.setTimeZone(TimeZone.getTimeZone("Africa/Johannesburg"));
        return format.format(new Date(expiresAt - 1));
    }

    static boolean returnIntent(Intent intent) {
        // String.valueOf turns a missing data URI into "null", so an intent without data never
        // matches.
        return intent != null && "nova://renewal".equals(String.valueOf(intent.getData()));
    }

    /**
     * A blocked account is never active. JSONObject.isNull is also true when the key is missing,
     * so a status with no expiry counts as active; otherwise expiry must be strictly later than
     * now.
     */
    static boolean active(JSONObject status, long now) {
        return !status.optBoolean("blocked") && (
            status.isNull("expiresAt") || status.optLong("expiresAt") > now
        );
    }

    /**
     * Accepts only https on the fixed host with the default port, no user info, path /pay and no
     * fragment. It needs exactly one username value of 3 to 32 characters starting with a letter
     * or digit. The only other parameter allowed is a single tier of player, basic or pro. For
     * example, username=ab fails the pattern and username=abc&tier=gold fails the tier check; both
     * throw IllegalArgumentException.
     */
    static String paymentUrl(String value) {
        Uri uri = Uri.parse(value);
        String username = uri.getQueryParameter("username");
        if (!"https".equals(uri.getScheme())
            || !"payments.example".equals(uri.getHost())
            || uri.getPort() != -1
            || uri.getUserInfo() != null
            || !"/pay".equals(uri.getPath())
            || uri.getFragment() != null
            || username == null
            || !username.matches("[a-zA-Z0-9][a-zA-Z0-9._-]{2,31}")
            || uri.getQueryParameterNames().size() != 1
                && (uri.getQueryParameterNames().size() != 2
                    || !uri.getQueryParameterNames().contains("tier")
                    || uri.getQueryParameters("tier").size() != 1
                    || !"player".equals(uri.getQueryParameter("tier"))
                    && !"basic".equals(uri.getQueryParameter("tier"))
                    && !"pro".equals(uri.getQueryParameter("tier")))
            || uri.getQueryParameters("username").size() != 1) {
            throw new IllegalArgumentException("Invalid NOVA payment link");
        }
        return uri.toString();
    }

    /**
     * Allows https links to either of the two checkout hosts, with no user info or explicit port;
     * the path and query are not checked.
     */
    static String checkoutUrl(String value) {
        Uri uri = Uri.parse(value);
        if (!"https".equals(uri.getScheme())
            || (!"c.yoco.com".equals(uri.getHost())
                && !"checkout.stripe.com".equals(uri.getHost()))
            || uri.getUserInfo() != null
            || uri.getPort() != -1) {
            throw new IllegalArgumentException("Invalid payment destination");
        }
        return uri.toString();
    }

    static void browser(Activity sender, String url) {
        // Validates again here, so this method refuses a host outside the allowlist even when
        // called directly.
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(checkoutUrl(url)));
        intent.addCategory(Intent.CATEGORY_BROWSABLE);
        try {
            sender.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            throw new IllegalStateException(
                "No browser is available. Scan the payment QR with another phone."
            );
        }
    }

    void show(JSONObject initial) {
        body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(24), dp(20), dp(24), dp(20));
        body.setBackgroundColor(0xff000000);
        account = text("Loading membership…", 18);
        body.addView(account);
        expiry = text("", 14);
        expiry.setPadding(0, dp(9), 0, dp(9));
        body.addView(expiry);

        tierChoices = new LinearLayout(activity);
        tierChoices.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout content = new LinearLayout(activity);
        // On TV the tiers sit beside a fixed-width payment column; on a phone the two are stacked
        // and fill the width.
        content.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        content.addView(tierChoices, new LinearLayout.LayoutParams(
            tv ? 0 : ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT,
            tv ? 1 : 0
        ));
        LinearLayout paymentColumn = new LinearLayout(activity);
        paymentColumn.setOrientation(LinearLayout.VERTICAL);
        content.addView(paymentColumn, new LinearLayout.LayoutParams(
            tv ? dp(225) : ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        body.addView(content);

        qr = new ImageView(activity);
        qr.setTag("nova-renewal-qr");
        qr.setContentDescription("Scan to renew this NOVA account");
        qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackgroundColor(0xffffffff);
        qr.setPadding(dp(10), dp(10), dp(10), dp(10));
        // Stays hidden until render decodes a valid QR image.
        qr.setVisibility(View.GONE);
        LinearLayout.LayoutParams qrLayout = new LinearLayout.LayoutParams(
            dp(tv ? 215 : 165),
            dp(tv ? 215 : 165)
        );
        qrLayout.gravity = Gravity.CENTER_HORIZONTAL;
        qrLayout.topMargin = dp(8);
        qrLayout.bottomMargin = dp(8);
        paymentColumn.addView(qr, qrLayout);
        link = text("", 12);
        link.setGravity(Gravity.CENTER);
        link.setTextIsSelectable(!tv);
        paymentColumn.addView(link);
        note = text(tv
                ? "Scan the QR with your phone, then sign in to the named NOVA account. "
                    + "Your TV checks for renewed access automatically."
                : "Pay securely in your phone browser. Return to NOVA after payment; "
                    + "the app checks your renewed access.",
            14);
        note.setPadding(0, dp(12), 0, dp(12));
        body.addView(note);

        LinearLayout actions = new LinearLayout(activity);
        actions.setOrientation(LinearLayout.HORIZONTAL);
        pay = button("Pay for one month", this::checkout);
        NovaStyle.button(pay, true, false);
        pay.setTag("nova-renewal-pay");
        // TV users pay by scanning the QR, so the button is hidden there, and checkout also
        // returns early on TV.
        pay.setVisibility(tv ? View.GONE : View.VISIBLE);
        // Remains off until render finds a payable plan.
        pay.setEnabled(false);
        actions.addView(pay);
        refresh = button("Check renewal", () -> load(false));
        if (tv) {
            NovaStyle.button(refresh, true, false);
        }
        actions.addView(refresh);
        actions.addView(button("Close", this::close));
        HorizontalScrollView controls = new HorizontalScrollView(activity);
        controls.addView(actions);
        body.addView(controls);

        ScrollView scroll = new ScrollView(activity);
        scroll.addView(body);
        dialog = new Dialog(activity);
        dialog.setTitle("Pay / renew NOVA");
        dialog.setContentView(scroll);
        // Every way of dismissing the dialog, such as Close, back or close(), goes through stop,
        // which ends polling and the worker.
        dialog.setOnDismissListener(view -> stop());
        dialog.show();
        DialogPolish.apply(dialog, body, activity.getCurrentFocus());
        if (tv) {
            dialog.getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            );
        }
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // The width is the smaller of 600dp (680dp on TV) and the screen width minus a 24dp
        // margin.
        dialog.getWindow().setLayout(
            Math.min(
                dp(tv ? 680 : 600),
                activity.getResources().getDisplayMetrics().widthPixels - dp(24)
            ),
            ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // A caller-supplied status renders at once; otherwise the first load also asks for tier
        // choices.
        if (initial != null) {
            render(initial);
        } else {
            load(true);
        }
        (tv ? refresh : pay).requestFocus();
    }

    private Button button(String label, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setText(label);
        NovaStyle.button(button, false, false);
        button.setOnClickListener(view -> action.run());
        return button;
    }

    private int dp(int value) {
        return NovaStyle.dp(activity, value);
    }

    private TextView text(String value, int size) {
        return NovaStyle.text(activity, value, size, 0xffffffff, false);
    }

    /**
     * The amount is in cents: 4900 gives "R49" and 4950 gives "R49.50".
     */
    static String priceLabel(int amount) {
        return "R" + (amount % 100 == 0
            ? String.valueOf(amount / 100)
            : String.format(Locale.ENGLISH, "%.2f", amount / 100.0));
    }

    private void render(JSONObject current) {
        status = current;
        // A tier named by the server replaces the local choice; otherwise the last tapped tier is
        // kept.
        selectedTier = current.optString("selectedTier", selectedTier);
        JSONObject tiers = current.optJSONObject("tiers");
        JSONArray plans = tiers == null ? null : tiers.optJSONArray("plans");
        MembershipCards.render(activity, tierChoices, current, selectedTier,
                tv, tier -> {
                    // Taps are ignored while a request is running; otherwise the new tier is
                    // fetched together with its choices.
                    if (!inFlight) {
                        selectedTier = tier;
                        load(true);
                    }
                });
        // Later checks in this method may overwrite this explanation with a status warning.
        if (plans != null) {
            note.setText("IPTV Player needs your own source; no content is supplied. " +
                "Basic includes an assigned library. Pro includes movies, episodes and " +
                "live-TV Watch Parties. A confirmed live payment applies the chosen tier " +
                "immediately and adds one month. No automatic card charges or prorated " +
                "credits.");
        }
        long expiresAt = current.optLong("expiresAt", 0L);
        if (!initialized) {
            initialized = true;
            initialExpiry = expiresAt;
            initialExpired = !active(current, System.currentTimeMillis());
        }

        boolean owner = current.optBoolean("owner");
        boolean blocked = current.optBoolean("blocked");
        boolean payable = current.optBoolean("ready") && !owner && !blocked;
        JSONObject plan = current.optJSONObject("plan");
        int amount = plan == null ? 0 : plan.optInt("amount");
        String price = priceLabel(amount);
        // Payment needs a ready, non-owner, unblocked account and a plan in ZAR from 200 to
        // 1,000,000 cents, that is R2 to R10,000.
        boolean payEnabled = payable
            && plan != null
            && amount >= 200
            && amount <= 1_000_000
            && "zar".equalsIgnoreCase(plan.optString("currency"));

        account.setText("NOVA · " + current.optString("username", "Your account")
            + " · " + (plan == null ? "" : plan.optString("name"))
            + " · " + price + " / month");
        expiry.setText(owner ? "Owner access is unrestricted. No payment is needed."
            : blocked ? "Billing is under review. Contact the owner before paying."
            : current.isNull("expiresAt") ? "Your account currently has no expiry date."
            : (expiresAt <= System.currentTimeMillis() ? "Access expired: " : "Access through: ")
                + expiryDate(expiresAt) + " · SAST");

        // Stays off while a request runs, even for a payable plan.
        pay.setEnabled(payEnabled && !inFlight);
        pay.setText(current.optBoolean("livemode")
            ? "Pay " + price + " for one month"
            : "Test payment · " + price);

        if (payEnabled && current.has("paymentUrl")) {
            // Throws when the server link fails the checks in paymentUrl, before anything is
            // shown.
            String address = paymentUrl(current.optString("paymentUrl"));
            link.setText(address);
            if (current.has("paymentQr")) {
                try {
                    String value = current.getString("paymentQr");
                    // Rejects data over 150,000 characters or not beginning data:image/. The
                    // Base64 payload after the first comma is decoded; with no comma, indexOf
                    // gives -1 and the whole string is decoded. Any failure lands in the catch and
                    // only changes the note.
                    if (value.length() > 150_000 || !value.startsWith("data:image/")) {
                        throw new Exception();
                    }
                    byte[] image = Base64.decode(
                        value.substring(value.indexOf(',') + 1),
                        Base64.DEFAULT
                    );
                    Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
                    if (bitmap == null) {
                        throw new Exception();
                    }
                    BitmapDrawable drawable = new BitmapDrawable(
                        activity.getResources(),
                        bitmap
                    );
                    // Turns off filtering so scaling keeps the QR modules sharp.
                    drawable.setFilterBitmap(false); // Deliberately preserve sharp QR modules.
                    qr.setImageDrawable(drawable);
                    qr.setImageAlpha(255);
                    qr.setAlpha(1f);
                    qr.setVisibility(View.VISIBLE);
                } catch (Exception ignored) {
                    note.setText("QR unavailable. Open the payment address on your phone.");
                }
            }
        } else {
            qr.setVisibility(View.GONE);
            link.setText("");
        }
        // Runs after the QR step so these warnings take priority: payments not connected comes
        // first, then the sandbox notice.
        if (!payEnabled && !owner && !blocked) {
            note.setText("Payments are not connected. Contact the owner to renew.");
        } else if (!current.optBoolean("livemode") && !owner) {
            note.setText("SANDBOX · No real charges. Test payments do not renew live access.");
        }

        // Counts as renewed when access is now active and either it had expired at first, or the
        // expiry moved past the first one, for example from the initial expiry to one month later.
        // The completed flag makes this happen once. Returning skips schedule, so polling ends.
        if (!completed && !owner && !blocked
            && active(current, System.currentTimeMillis())
            && (initialExpired
                || (initialExpiry > 0L && expiresAt > initialExpiry))) {
            completed = true;
            close();
            renewed.run();
            return;
        }
        // Every render, including the first, queues the next poll.
        schedule();
    }

    /**
     * When choices is false, choices are still requested if no status exists yet or if a non-owner
     * has no QR yet, so a missing QR gets fetched. For example, a first load with tier pro asks
     * for /api/billing?view=renewal&tier=pro.
     */
    private void load(boolean choices) {
        if (closed || paused || inFlight) {
            return;
        }
        inFlight = true;
        boolean refreshChoices = choices || status == null
            || (!status.optBoolean("owner") && qr.getDrawable() == null);
        refresh.setEnabled(false);
        pay.setEnabled(false);
        work.execute(() -> {
            try {
                JSONObject current = api.call("/api/billing?"
                    + (refreshChoices ? "view=renewal&" : "")
                    + (selectedTier.isEmpty() ? "" : "tier="
                        + NovaApi.encode(selectedTier)), null);
                // Results are applied on the main thread and dropped once closed. inFlight is
                // cleared before render so that render can turn the pay button on.
                ui.post(() -> {
                    if (closed) {
                        return;
                    }
                    inFlight = false;
                    refresh.setEnabled(true);
                    render(current);
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed) {
                        return;
                    }
                    inFlight = false;
                    refresh.setEnabled(true);
                    // Server failures show their own message and other errors a generic one;
                    // schedule retries in ten seconds.
                    note.setText(e instanceof NovaApi.Failure
                        ? e.getMessage()
                        : "Unable to check membership. Check your connection and retry.");
                    schedule();
                });
            }
        });
    }

    private void checkout() {
        // The pay button being enabled means the last render judged the plan payable and no
        // request is running.
        if (tv || closed || paused || inFlight || status == null || !pay.isEnabled()) {
            return;
        }
        inFlight = true;
        pay.setEnabled(false);
        refresh.setEnabled(false);
        note.setText("Opening secure checkout…");
        work.execute(() -> {
            try {
                JSONObject request = NovaApi.json(
                    "action", "checkout",
                    "client", "android",
                    "expectedAmount", status.getJSONObject("plan").getInt("amount"),
                    "tier", status.optString("selectedTier", "basic")
                );
                JSONObject response = api.call("/api/billing", request);
                // The link is checked on the worker, so an invalid destination takes the error
                // path below instead of reaching the opener.
                String checkout = checkoutUrl(response.getString("url"));
                ui.post(() -> {
                    if (closed) {
                        return;
                    }
                    inFlight = false;
                    refresh.setEnabled(true);
                    try {
                        opener.open(checkout);
                        note.setText("Complete payment in your browser, then return to NOVA. "
                            + "Access updates after payment confirmation.");
                    } catch (Exception e) {
                        note.setText(e.getMessage());
                    }
                    // The button comes back on whether or not the browser opened, and polling
                    // resumes to detect when payment is confirmed.
                    pay.setEnabled(true);
                    schedule();
                });
            } catch (Exception e) {
                ui.post(() -> {
                    if (closed) {
                        return;
                    }
                    inFlight = false;
                    refresh.setEnabled(true);
                    pay.setEnabled(true);
                    note.setText(e instanceof NovaApi.Failure
                        ? e.getMessage()
                        : "Unable to open checkout. Retry shortly.");
                    schedule();
                });
            }
        });
    }

    private void schedule() {
        // Clearing the queued poll first keeps at most one poll pending.
        ui.removeCallbacks(poll);
        if (!closed && !paused && dialog != null && dialog.isShowing()) {
            ui.postDelayed(poll, 10_000L);
        }
    }

    /**
     * A single Runnable instance is required so that removeCallbacks can find and cancel the
     * queued poll.
     */
    private final Runnable poll = () -> load(false);

    private void stop() {
        closed = true;
        // Removing every callback also drops results that were posted but not yet run; shutdownNow
        // interrupts the worker.
        ui.removeCallbacksAndMessages(null);
        work.shutdownNow();
    }

    void close() {
        // Dismissing reaches stop through the dismiss listener; if the dialog is not showing, stop
        // is called directly.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            stop();
        }
    }

    void pause() {
        // Only the pending poll is cancelled; a request already running still renders, and its
        // schedule call sees paused and queues nothing.
        paused = true;
        ui.removeCallbacks(poll);
    }

    void resume() {
        paused = false;
        // Fetches at once on return, for example from the checkout browser, instead of waiting for
        // the next poll.
        if (showing()) {
            load(false);
        }
    }

    boolean showing() {
        return !closed && dialog != null && dialog.isShowing();
    }
}
