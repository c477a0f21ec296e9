/*
 * Builds a modal watch-party lobby dialog from a JSON room state and keeps it updated. show
 * creates the whole view tree once, keeps the views in fields, opens the dialog and then calls
 * render. Each later render call rewrites the texts, member cards, QR image and button states from
 * the new state without rebuilding the views. User choices leave only through the Actions
 * callbacks. The lobby keeps just the last state in room, which the copy and primary button
 * handlers read. Once the dialog is dismissed or close runs, closed stays true and render ignores
 * further states.
 */
package tv.nova.privateapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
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
import android.widget.Toast;

import org.json.JSONArray;
import org.json.JSONObject;

final class PartyLobby {
    /**
     * Callbacks fired by the buttons: ready carries the toggled ready flag from a non-host, start
     * comes only from the host's primary button, and next and end come from their own buttons.
     */
    interface Actions { void ready(boolean value); void start(); void next(); void end(); }

    final Activity activity;
    final Actions actions;
    /**
     * room holds the last state passed to render and is null until then. signature caches the
     * member list together with the lobby flag, so member cards are rebuilt only when either one
     * changes. closed is set by dismissal or close.
     */
    Dialog dialog; boolean closed; JSONObject room; String signature = "";
    TextView title; TextView subtitle; LinearLayout people; TextView code; ImageView qr; TextView note;
    Button primary; Button next; Button end; Button back;

    PartyLobby(Activity activity, Actions actions) { this.activity = activity; this.actions = actions; }

    /**
     * Every button flashes before running its action and starts with the non-primary style; show
     * restyles the primary button afterwards.
     */
    Button button(String text, Runnable action) {
        Button button = new NovaStyle.AccentButton(activity);
        button.setFocusable(true); button.setFocusableInTouchMode(true); button.setText(text); NovaStyle.button(button, false, false);
        button.setOnClickListener(v -> { NovaStyle.flash(button); action.run(); });
        return button;
    }
    LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    int dp(float value) { return NovaStyle.dp(activity, value); }
    TextView label(String value, int size, int color) { return NovaStyle.text(activity, value, size, color, false); }

    /**
     * show must run before render, because render writes into the views assigned here and the
     * fields are null until then.
     */
    void show(JSONObject state, boolean canNext) {
        LinearLayout root = column(); root.setPadding(dp(24), dp(22), dp(24), dp(18));
        root.setBackground(NovaStyle.panel(activity, 0xFF000000, 0xFF625032, 14));
        TextView kicker = label("NOVA PRO  /  WATCH TOGETHER", 10, NovaStyle.GOLD); kicker.setLetterSpacing(.16f); root.addView(kicker);
        title = label("Watch party", 26, NovaStyle.LIGHT); title.setMaxLines(2); title.setPadding(0, dp(14), 0, dp(8)); root.addView(title);
        subtitle = label("", 13, NovaStyle.MUTED); root.addView(subtitle);
        // Screens at least 600dp wide put the member strip and the invite column side by side,
        // with the members taking the remaining width through weight 1. Narrower screens stack
        // both at full width.
        boolean wide = activity.getResources().getConfiguration().screenWidthDp >= 600;
        LinearLayout body = new LinearLayout(activity); body.setOrientation(wide ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        body.setPadding(0, dp(18), 0, dp(12));
        LinearLayout members = column();
        people = new LinearLayout(activity); people.setPadding(0, dp(6), dp(4), dp(6));
        HorizontalScrollView memberScroller = new HorizontalScrollView(activity); memberScroller.setHorizontalScrollBarEnabled(false);
        memberScroller.addView(people); members.addView(memberScroller);
        note = label("", 12, NovaStyle.MUTED); note.setPadding(0, dp(10), dp(12), 0); members.addView(note);
        body.addView(members, new LinearLayout.LayoutParams(wide ? 0 : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, wide ? 1 : 0));
        LinearLayout invite = column(); invite.setGravity(Gravity.CENTER);
        qr = new ImageView(activity); qr.setContentDescription("Scan to join this Watch Party on your phone or send it to your TV"); qr.setScaleType(ImageView.ScaleType.FIT_CENTER);
        qr.setBackgroundColor(Color.WHITE); qr.setPadding(dp(8), dp(8), dp(8), dp(8));
        invite.addView(qr, new LinearLayout.LayoutParams(dp(142), dp(142)));
        code = label("", 26, NovaStyle.GOLD); code.setTypeface(null, android.graphics.Typeface.BOLD); code.setLetterSpacing(.14f); code.setPadding(0, dp(10), 0, dp(6)); invite.addView(code);
        // Copy invite prefers the room's inviteUrl and falls back to the bare code when that is
        // empty. It does nothing until the first render has set room.
        invite.addView(label("SCAN OR ENTER CODE", 10, NovaStyle.MUTED)); Button copy = button("Copy invite", () -> { if (room == null) return; String link = room.optString("inviteUrl"); if (link.isEmpty()) link = room.optString("code"); ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(android.content.Context.CLIPBOARD_SERVICE); if (clipboard != null) { clipboard.setPrimaryClip(ClipData.newPlainText("NOVA watch party", link)); Toast.makeText(activity, "Invite copied", Toast.LENGTH_SHORT).show(); } }); copy.setTag("nova-copy-party-invite"); invite.addView(copy);
        body.addView(invite, new LinearLayout.LayoutParams(wide ? dp(158) : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)); root.addView(body);
        // For the host, the primary button disables itself and shows a requesting label before
        // calling start, so repeated presses do not resend. The next render restores its text and
        // enabled state. A non-host instead sends the opposite of the current selfReady flag.
        LinearLayout controls = new LinearLayout(activity); NovaStyle.button(primary = button("I’m ready", () -> { if (room == null) return; boolean host = room.optBoolean("host"); if (host) { primary.setEnabled(false); primary.setText("Requesting start…"); actions.start(); } else actions.ready(!room.optBoolean("selfReady")); }), true, false); controls.addView(primary);
        controls.addView(next = button("Play next episode together", actions::next));
        // Back only dismisses the dialog; the dismiss listener below then marks the lobby closed.
        controls.addView(back = button("Back to player", () -> dialog.dismiss()));
        controls.addView(end = button("Leave party", actions::end));
        HorizontalScrollView controlScroller = new HorizontalScrollView(activity); controlScroller.setHorizontalScrollBarEnabled(false);
        controlScroller.addView(controls); root.addView(controlScroller);
        // The dismiss listener sets closed, so later render calls and the posted focus request
        // below do nothing once the dialog is gone.
        ScrollView scroll = new ScrollView(activity); scroll.addView(root); dialog = new Dialog(activity); dialog.setContentView(scroll); dialog.setOnDismissListener(value -> closed = true); dialog.show();
        DialogPolish.apply(dialog, root, activity.getCurrentFocus());
        // Width is the smaller of dp(950) and the screen width minus dp(32). Height is the smaller
        // of dp(520) and 92% of the screen height, so a short screen keeps a margin.
        dialog.getWindow().setLayout(Math.min(dp(950), activity.getResources().getDisplayMetrics().widthPixels - dp(32)), Math.min(dp(520), (int) (activity.getResources().getDisplayMetrics().heightPixels * .92)));
        // The focus request is posted so it runs after layout. It lands on the primary button
        // while the room is in the lobby and that button is enabled, otherwise on Back.
        render(state, canNext); root.post(() -> { if (closed) return; (state.optBoolean("lobby") && primary.isEnabled() ? primary : back).requestFocus(); });
    }

    void render(JSONObject state, boolean canNext) {
        if (closed) return; room = state; boolean waiting = state.optBoolean("lobby"); boolean host = state.optBoolean("host");
        title.setText(state.optString("title", "Watch party"));
        // When the state has no members array, the viewer count shows 1.
        JSONArray members = state.optJSONArray("members"); subtitle.setText((waiting ? "Gathering your group" : "Watching together") + " · " + (members == null ? 1 : members.length()) + " viewers · " + (host ? "You’re the host" : "Following host"));
        // Changing only the lobby flag also rebuilds the cards, because the status labels depend
        // on it. For example, the same members moving from lobby to playback switch from Ready to
        // Watching.
        String nextSignature = members + "" + waiting;
        if (!signature.equals(nextSignature)) {
            signature = nextSignature; people.removeAllViews();
            for (int i = 0; members != null && i < members.length(); i++) {
                JSONObject member = members.optJSONObject(i); LinearLayout card = column(); card.setGravity(Gravity.CENTER); card.setPadding(dp(8), dp(8), dp(8), dp(10));
                // The avatar defaults to "fox". When the activity is MainActivity, portraitPicture
                // is applied on top of the default resource image.
                ImageView icon = new ImageView(activity); icon.setImageResource(ViewerUpgrades.avatar(activity, member.optString("avatar", "fox"))); if (activity instanceof MainActivity) ((MainActivity) activity).portraitPicture(icon, member.optString("avatar", "fox")); card.addView(icon, new LinearLayout.LayoutParams(dp(64), dp(64)));
                TextView name = label(member.optString("name", "Viewer"), 13, NovaStyle.LIGHT); name.setMaxLines(1); name.setEllipsize(TextUtils.TruncateAt.END); name.setGravity(Gravity.CENTER); card.addView(name);
                // Status colour checks buffering first (amber), then ready (green), and otherwise
                // uses muted. The card's content description joins the name and the status for
                // accessibility.
                TextView status = label((member.optBoolean("host") ? "HOST · " : "") + state(member, waiting), 10, member.optString("status").equals("buffering") ? 0xFFE5AF62 : member.optBoolean("ready") ? 0xFFB9D8AB : NovaStyle.MUTED); status.setPadding(0, dp(5), 0, 0); card.addView(status); card.setContentDescription(member.optString("name") + " · " + status.getText()); people.addView(card, new LinearLayout.LayoutParams(dp(132), ViewGroup.LayoutParams.WRAP_CONTENT));
            }
        }
        end.setText(host ? "End party" : "Leave party"); code.setText(state.optString("code"));
        // The QR image is replaced only when the state carries inviteQr; otherwise the previous
        // image stays.
        if (state.has("inviteQr")) setQr(qr, state.optString("inviteQr"));
        primary.setVisibility(waiting ? View.VISIBLE : View.GONE);
        if (host) primary.setText(state.optBoolean("startRequested") ? "Waiting for viewers…" : "Start together");
        else primary.setText(state.optBoolean("selfReady") ? "Not ready" : "I’m ready");
        // In device mode the host is blocked once a start has been requested; in other modes the
        // host is blocked until canStart is true. Only the host's button is disabled, so non-hosts
        // can always toggle ready. For example, mode "device" with startRequested true leaves the
        // host with a disabled "Waiting for viewers…".
        boolean blocked = state.optString("mode").equals("device") ? state.optBoolean("startRequested") : !state.optBoolean("canStart");
        primary.setEnabled(!(host && blocked));
        // Play next is shown only to the host, only when the caller allows it, and only after the
        // lobby has ended.
        next.setVisibility(host && canNext && !waiting ? View.VISIBLE : View.GONE);
        // The note is chosen in this order: a pending start request in the lobby, then the
        // device-mode text (across-homes when deviceShare.internet is true, otherwise same Wi-Fi),
        // then the generic lobby text, and finally the server's own note.
        note.setText(waiting && state.optBoolean("startRequested") ? "Start requested. Playback begins automatically when the connected screens finish preparing."
            : state.optString("mode").equals("device") ? (state.optJSONObject("deviceShare") != null && state.optJSONObject("deviceShare").optBoolean("internet") ? "Across homes · direct connection only. Keep the host open. Some networks block joining; there is no media relay fallback." : "Same Wi-Fi · one source connection. Keep the host open. Screens become ready automatically; the host selects Start together.")
            : waiting ? "When everyone is ready, the host starts the movie or episode. Your source and account stay private." : state.optString("note"));
    }

    /**
     * Buffering and joining override every other status. In the lobby the label reflects the ready
     * flag; after the lobby it shows Paused for "paused" and Watching for anything else.
     */
    static String state(JSONObject member, boolean joining) {
        String status = member.optString("status"); if (status.equals("buffering")) return "Buffering"; if (status.equals("joining")) return "Connecting"; if (joining) return member.optBoolean("ready") ? "Ready" : "Not ready"; return status.equals("paused") ? "Paused" : "Watching";
    }
    /**
     * Only strings of at most 150000 characters that start with "data:image/" are accepted, and
     * the Base64 after the first comma is decoded. Bitmap filtering is turned off so the QR
     * modules stay sharp when scaled, and the alpha is reset to fully opaque on success.
     */
    static void setQr(ImageView view, String dataUrl) { try { if (dataUrl.length() > 150000 || !dataUrl.startsWith("data:image/")) return; byte[] bytes = Base64.decode(dataUrl.substring(dataUrl.indexOf(',') + 1), Base64.DEFAULT); Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length); if (bitmap != null) { BitmapDrawable drawable = new BitmapDrawable(view.getResources(), bitmap); drawable.setFilterBitmap(false); view.setImageDrawable(drawable); view.setAlpha(1); view.setImageAlpha(255); } } catch (Exception ignored) { /* Keep the previous image. */ } }
    /**
     * close sets closed before dismissing, so render stops even if show never created a dialog.
     */
    void close() { closed = true; if (dialog != null) dialog.dismiss(); }
}
