/*
 * Runs the in-app signup as a dialog that replaces its own contents step by step: it loads plan
 * prices, then shows the details form, then the emailed-code and password screen, then fetches
 * payment options. Every network step goes through run(), which calls the Gateway on one worker
 * thread and hands the JSON result back on the main thread. The busy, closed and activated flags
 * are shared by all steps and stop overlapping requests and late callbacks. A successful billing
 * lookup is passed to the Complete callback; close() ends everything, whether the user backs out
 * or the dialog is dismissed.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/** Native public signup: account details, emailed verification, password, then payment. */
final class NativeSignup implements AutoCloseable { final Activity activity; final boolean tv;
    /**
     * Network work runs one task at a time on the single worker thread, and results come back
     * through the main-looper handler, so views are only touched on the UI thread.
     */
    final Gateway api; final Complete complete; final Handler ui = new Handler(Looper.getMainLooper());
    final java.util.concurrent.ExecutorService work = java.util.concurrent.Executors.newSingleThreadExecutor();
    Dialog d; LinearLayout box; EditText name, username, email, code, password, confirmation;
    CheckBox consent; android.widget.RadioGroup plans; android.widget.Button submit;
    /**
     * The reference and nativeKey from the signup response identify the pending account on
     * activation, and clearSecrets() wipes them. The tier starts as "player" to match the radio
     * button that form() checks by default.
     */
    TextView note; boolean busy, closed, activated; String reference = "", nativeKey = "", tier = "player";
    /**
     * Monthly prices in cents from the join endpoint, formatted by RenewalTools.priceLabel in
     * form().
     */
    int player, basic, pro;
    interface Gateway { JSONObject call(String path, JSONObject body) throws Exception; }
    interface Task { JSONObject run() throws Exception; } interface Done { void run(JSONObject response); }
    interface Complete { void ready(JSONObject status); }

    NativeSignup(Activity activity, boolean tv, Gateway api, Complete complete) {
        this.activity = activity; this.tv = tv; this.api = api; this.complete = complete;
    }

    /**
     * Builds the dialog, then loads prices and checks that email delivery is available before the
     * form can appear.
     */
    void show() {
        d = new Dialog(activity); ScrollView scroll = new ScrollView(activity); box = new LinearLayout(activity);
        box.setOrientation(LinearLayout.VERTICAL); box.setPadding(dp(26),dp(20),dp(26),dp(20)); box.setBackgroundColor(0xff000000);
        // Dismissing the dialog, for example with Back, also calls close(). The closed flag stops
        // the loop when close() itself dismisses the dialog.
        scroll.addView(box); d.setContentView(scroll); d.setOnDismissListener(x -> close()); d.show();
        DialogPolish.apply(d, box, activity.getCurrentFocus());
        d.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // Example: on a phone the width is 520dp, unless the screen is narrower than 544dp, in
        // which case it is the screen width minus 24dp.
        d.getWindow().setLayout(Math.min(dp(tv?640:520), activity.getResources().getDisplayMetrics().widthPixels-dp(24)),
                Math.min(dp(tv?470:680), activity.getResources().getDisplayMetrics().heightPixels-dp(36)));
        title("Join NOVA"); note = label("Getting the current plans…", 15, NovaStyle.MUTED); box.addView(note);
        Button close = button("Back to browsing", this::close, false); box.addView(close); close.requestFocus();
        // Both calls run on the worker thread. If the signup endpoint does not report email as
        // true, the thrown Failure's message appears in the note and only the Back button stays.
        run(() -> { JSONObject public_ = api.call("/api/public-library/join", null);
            if (!api.call("/api/signup", null).optBoolean("email"))
                throw new NovaApi.Failure(503, "Account email delivery is temporarily unavailable. Please try again later.");
            // A missing price makes getInt throw a JSONException, which run() shows as the generic
            // connection message.
            player = public_.getInt("player"); basic = public_.getInt("basic"); pro = public_.getInt("pro"); return public_; }, result -> form());
    }

    int dp(int value) { return NovaStyle.dp(activity,value); }
    TextView label(String value, int size, int color) { TextView t=NovaStyle.text(activity,value,size,color,false); t.setPadding(0,dp(5),0,dp(8)); return t; }
    void title(String value) { box.addView(label(value, 26, 0xffffffff)); }
    Button button(String text, Runnable action, boolean primary) { Button b=new NovaStyle.AccentButton(activity); b.setText(text);
        NovaStyle.button(b,primary,false); NovaStyle.remoteClick(b); b.setOnClickListener(v -> action.run()); return b; }
    /**
     * Adds a hint label above a single-line field. The tag names the field, and the length filter
     * caps what can be typed.
     */
    EditText field(String hint,String test,int input,int max) {
        box.addView(label(hint,14,NovaStyle.MUTED)); EditText edit=new EditText(activity); edit.setTag(test); edit.setContentDescription(hint);
        edit.setSingleLine(true); edit.setTextColor(0xffffffff); edit.setTextSize(16);
        edit.setPadding(dp(14),dp(8),dp(14),dp(8)); edit.setInputType(input); edit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(max)});
        edit.setBackground(NovaStyle.panel(activity,0xff000000,0xff46403a,7));
        LinearLayout.LayoutParams p=new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dp(48)); p.bottomMargin=dp(9); box.addView(edit,p); return edit; }

    void form() {
        box.removeAllViews(); title("Your next great watch starts here.");
        plans=new android.widget.RadioGroup(activity); plans.setTag("signup-plans"); final String[] tiers={"player","basic","pro"};
        // Any tier other than "player" or "pro" uses the basic price.
        for(String tierValue:tiers){int cents=tierValue.equals("player")?player:tierValue.equals("pro")?pro:basic;
            android.widget.RadioButton r=new android.widget.RadioButton(activity);r.setId(View.generateViewId());
            r.setTag("signup-plan-"+tierValue);
            r.setText((tierValue.equals("player")?"IPTV Player · ":tierValue.equals("pro")?"Pro · ":"Basic · ")+RenewalTools.priceLabel(cents)+" / month"+
                    (tierValue.equals("player")?" · Bring your own source, no content included":tierValue.equals("pro")?" · Watch Party":""));
            r.setTextColor(0xffffffff);r.setTextSize(16);r.setPadding(dp(8),dp(8),dp(8),dp(8));plans.addView(r);
            // The listener is attached before setChecked, so checking "player" also sets tier.
            r.setOnCheckedChangeListener((b,on)->{if(on)tier=tierValue;});
            if(tierValue.equals("player"))r.setChecked(true);}
        box.addView(plans);
        name=field("Your name","signup-name",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_CAP_WORDS,48);
        username=field("Choose a username","signup-username",
                InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD,32);
        email=field("Email address","signup-email",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,254);
        consent=new CheckBox(activity);consent.setTag("signup-consent");consent.setText("Email my verification code and account instructions.");consent.setTextColor(0xffffffff);consent.setTextSize(14);box.addView(consent);
        note=label(tv?"Create your account here. You’ll scan a QR code with your phone for secure payment.":"Create your account here, then continue to secure checkout. Viewing starts after payment is confirmed.",14,NovaStyle.MUTED);note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);box.addView(note);
        submit=button("Email my verification code",this::register,true);submit.setTag("signup-submit");box.addView(submit);box.addView(button("Back to browsing",this::close,false));
        name.requestFocus(); }

    /**
     * Requires a non-empty name and username, an email that matches the platform pattern and the
     * consent box before sending anything.
     */
    void register() { if(busy)return; String n=name.getText().toString().trim(),u=username.getText().toString().trim(),e=email.getText().toString().trim();
        if(n.isEmpty()||u.isEmpty()||!android.util.Patterns.EMAIL_ADDRESS.matcher(e).matches()||!consent.isChecked()){
            note.setText("Enter your name, a username and a valid email, then agree to receive the verification code.");return;}
        JSONObject body=NovaApi.json("client","android","name",n,"username",u,"email",e,"channel","email","tier",tier
                ,"consent",true);final String selected=tier;
        // If either value is missing, the user stays on the form and is pointed to the emailed
        // setup link instead of the code screen.
        run(()->api.call("/api/signup",body),response->{tier=selected;reference=response.optString("reference");nativeKey=
            response.optString("nativeKey");if(reference.isEmpty()||nativeKey.isEmpty())note.setText(
                "Registration could not be confirmed. Please check your email for a setup link.");else verify(e);}); }

    void verify(String e) {
        box.removeAllViews();title("Check your email");box.addView(label("We sent a six-digit code to "+e+". Check spam too. The code expires in 15 minutes.",15,NovaStyle.MUTED));
        code=field("Verification code","signup-code",InputType.TYPE_CLASS_NUMBER,6);
        password=field("Choose a password (12–128 characters)","signup-password",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,128);
        confirmation=field("Confirm password","signup-confirmation",InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD,128);
        note=label("Your password belongs only to your NOVA account.",14,NovaStyle.MUTED);note.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);box.addView(note);
        submit=button("Verify & continue to payment",this::activate,true);submit.setTag("signup-activate");box.addView(submit);
        box.addView(label("If the code expires, use the secure setup link in the same email, then sign in here. No payment has been taken.",13,NovaStyle.MUTED));
        box.addView(button("Back to browsing",this::close,false));code.requestFocus(); }

    /**
     * Once activated, the submit action only retries billing.
     */
    void activate() { if(busy)return;if(activated){billing();return;}String pass=password.getText().toString();
        final String entered=code.getText().toString();
        if(entered.length()!=6){note.setText("Enter the six-digit verification code from your email.");return;}
        // Only the trimmed length must reach 12, but the untrimmed password is sent. For example,
        // "  abcdefghij  " fails because it trims to 10 characters.
        if(pass.trim().length()<12||!pass.equals(confirmation.getText().toString())){
            note.setText("Use at least 12 characters and make sure both passwords match.");return;}
        JSONObject body=NovaApi.json("reference",reference,"nativeKey",nativeKey,"code",entered,"password",pass,
            "confirmation",confirmation.getText().toString());
        // run() clears busy before calling this callback, so the billing() call at the end can
        // start a new request at once.
        run(()->api.call("/api/signup/activate",body),response->{activated=true;clearSecrets();box.removeAllViews();title("Your account is ready");
            box.addView(label("Email verified · password saved securely. Complete payment to start watching.",16,NovaStyle.MUTED));
            note=label("Getting your payment options…",14,NovaStyle.MUTED);box.addView(note);
            submit=button("Continue to payment",this::billing,true);submit.setTag("signup-payment");box.addView(submit);
            box.addView(button("Back to browsing",this::close,false));submit.requestFocus();billing();}); }

    /**
     * The tier is the one confirmed by register(). A response without "plan" keeps the dialog open
     * so the Continue button can retry.
     */
    void billing() { run(()->api.call("/api/billing?view=renewal&tier="+tier,null),result->{if(!result.has("plan")){
        note.setText("Payment options are unavailable. Retry Continue to payment.");return;}complete.ready(result);}); }

    /**
     * Drops the call if a request is in flight or the dialog is closed. The submit button stays
     * disabled until the result or the error is handled.
     */
    void run(Task task, Done done) { if(closed||busy)return;busy=true;if(submit!=null)submit.setEnabled(false);if(note!=null)note.setText(
        activated?"Getting secure payment options…":"Please wait…");work.execute(()->{try{JSONObject result=task.run();ui.post(()->{if(closed)return;
        // Only a NovaApi.Failure shows its own message. Any other exception, including JSON
        // parsing errors, shows the connection text.
        busy=false;if(submit!=null)submit.setEnabled(true);done.run(result);});}catch(Exception error){ui.post(()->{if(closed)return;busy=false;
        if(submit!=null)submit.setEnabled(true);note.setText(error instanceof NovaApi.Failure?error.getMessage():"Could not connect. Check your connection and retry.");});}}); }

    /**
     * Null checks are needed because the code and password fields exist only after verify() has
     * run.
     */
    void clearSecrets() { nativeKey="";reference="";if(code!=null)code.setText("");if(password!=null)password.setText("");
        if(confirmation!=null)confirmation.setText(""); }
    /**
     * Can be called more than once. It wipes secrets, drops pending UI posts, interrupts the
     * worker and dismisses the dialog if it is still showing.
     */
    @Override public void close() { if(closed)return;closed=true;clearSecrets();ui.removeCallbacksAndMessages(null);
        work.shutdownNow();if(d!=null&&d.isShowing())d.dismiss(); }
}
