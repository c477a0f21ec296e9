/*
 * Static helpers that adapt a Media3 PlayerView for remote use. create inflates the layout and
 * sets controller behaviour. availability adjusts seek controls, the back-to-live button, the time
 * bar and a hint line to the player's seekability and state. style paints gold focus rings and
 * label colours. reveal and focusPlay show the controller and focus play/pause. Each lookup by id
 * skips controls that the layout lacks or that have an unexpected type.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.media3.common.Player;
import androidx.media3.ui.DefaultTimeBar;
import androidx.media3.ui.PlayerView;

/** Gives Media3 enough explicit controls to remain usable with a TV remote. */
final class PlayerChrome {
  private PlayerChrome() {}

  static PlayerView create(Context context) {
    PlayerView view = (PlayerView) LayoutInflater.from(context)
        .inflate(R.layout.nova_playback_view, null, false);
    view.setUseController(true);
    view.setControllerAnimationEnabled(false);
    view.setControllerAutoShow(false);
    // Without auto-show, the controller appears only on reveal() and then hides after 6 s idle.
    view.setControllerShowTimeoutMs(6_000);
    view.setShowPreviousButton(false);
    view.setShowNextButton(false);
    view.setShowRewindButton(true);
    view.setShowFastForwardButton(true);
    View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
    // Each DPAD left/right on the time bar moves 10 s.
    if (progress instanceof DefaultTimeBar) ((DefaultTimeBar) progress).setKeyTimeIncrement(10_000L);
    return view;
  }

  static void reveal(PlayerView view, boolean focusMedia) {
    if (view == null) return;
    view.showController();
    if (focusMedia) focusPlay(view);
  }

  static void focusPlay(PlayerView view) {
    if (view == null) return;
    View primary = view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
    if (primary == null) return;
    // Allow focus in touch mode so the play control can take focus either way.
    primary.setFocusableInTouchMode(true);
    primary.requestFocus();
  }

  static void availability(PlayerView view, Player player, boolean live) {
    if (view == null || player == null) return;
    boolean seekable = player.isCurrentMediaItemSeekable();
    // Seek buttons are hidden only for live sources that cannot seek.
    view.setShowRewindButton(!live || seekable);
    view.setShowFastForwardButton(!live || seekable);
    View back = view.findViewById(R.id.nova_back_to_live);
    if (back != null) back.setVisibility(live ? View.VISIBLE : View.GONE);
    View time = view.findViewById(androidx.media3.ui.R.id.exo_time);
    if (time != null) time.setVisibility(live && !seekable ? View.GONE : View.VISIBLE);
    View progress = view.findViewById(androidx.media3.ui.R.id.exo_progress);
    if (progress != null) progress.setVisibility(live && !seekable ? View.GONE : View.VISIBLE);
    TextView status = view.findViewById(R.id.nova_seek_status);
    if (status != null) {
      boolean ready = player.getPlaybackState() == Player.STATE_READY;
      // Text choice: live and not seekable gives "LIVE"; not seekable once ready gives the
      // unavailable message; any other case gives the remote hint.
      status.setText(live && !seekable ? "LIVE"
          : !seekable && ready ? "Seeking unavailable for this source"
          : "\u2193 Timeline \u00b7 \u2190 / \u2192 Seek \u00b7 OK Confirm");
      // Visible on screens at least 700 dp wide, for live sources, or when a ready source cannot
      // seek. A seekable film on a 600 dp phone hides the hint, while a 960 dp TV shows it.
      status.setVisibility(!wide(view) && !live && (seekable || !ready) ? View.GONE : View.VISIBLE);
    }
  }

  private static boolean wide(View view) {
    return view.getResources().getConfiguration().screenWidthDp >= 700;
  }

  static void style(Context context, PlayerView view) {
    if (view == null) return;
    // Density is rounded to a whole multiplier, e.g. 2.625 gives 3, so the play button becomes 180
    // px square with a 9 px ring.
    int scale = Math.round(context.getResources().getDisplayMetrics().density);
    View play = view.findViewById(androidx.media3.ui.R.id.exo_play_pause);
    if (play instanceof ImageButton) {
      ImageButton button = (ImageButton) play;
      // Amber focus ring around the play control.
      StateListDrawable focused = new StateListDrawable();
      focused.addState(new int[] {android.R.attr.state_focused},
          oval(context, 0xFF000000, NovaStyle.GOLD, scale * 3));
      // The unfocused state keeps the black fill without a stroke, so only the ring appears on
      // focus.
      focused.addState(new int[] {}, oval(context, 0xFF000000, 0x00000000, 0));
      button.setBackground(focused);
      button.setColorFilter(NovaStyle.GOLD, PorterDuff.Mode.SRC_IN);
      ViewGroup.LayoutParams iconLayout = button.getLayoutParams();
      if (iconLayout != null) {
        iconLayout.width = scale * 60;
        iconLayout.height = scale * 60;
        button.setLayoutParams(iconLayout);
      }
      int pad = scale * 14;
      button.setPadding(pad, pad, pad, pad);
      button.setScaleType(ImageView.ScaleType.FIT_CENTER);
    }
    // Secondary controls stay transparent until focused, then get a thinner ring of 2 × scale px,
    // with LIGHT-tinted icons.
    int[] subIds = {
        androidx.media3.ui.R.id.exo_prev, androidx.media3.ui.R.id.exo_next,
        androidx.media3.ui.R.id.exo_rew, androidx.media3.ui.R.id.exo_ffwd };
    for (int sid : subIds) {
      View control = view.findViewById(sid);
      if (control instanceof ImageButton) {
        StateListDrawable focus = new StateListDrawable();
        focus.addState(new int[] { android.R.attr.state_focused },
            oval(context, 0xFF000000, NovaStyle.GOLD, scale * 2));
        focus.addState(new int[] {}, oval(context, 0x00000000, 0x00000000, 0));
        control.setBackground(focus);
        ((ImageButton) control).setColorFilter(NovaStyle.LIGHT, PorterDuff.Mode.SRC_IN);
      }
    }
    View bar = view.findViewById(androidx.media3.ui.R.id.exo_bottom_bar);
    if (bar != null) {
      GradientDrawable fade = new GradientDrawable(
          GradientDrawable.Orientation.TOP_BOTTOM,
          new int[] { 0x00000000, 0xDC000000, 0xF4000000 });
      fade.setCornerRadius(0);
      bar.setBackground(fade);
      if (bar.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
        ViewGroup.MarginLayoutParams layout = (ViewGroup.MarginLayoutParams) bar.getLayoutParams();
        // Insets the bar 8 × scale px from the sides and bottom.
        layout.setMargins(scale * 8, 0, scale * 8, scale * 8);
        bar.setLayoutParams(layout);
      }
    }
    int[] labels = {
        androidx.media3.ui.R.id.exo_position, androidx.media3.ui.R.id.exo_duration };
    for (int id : labels) {
      View label = view.findViewById(id);
      if (label instanceof TextView) {
        ((TextView) label).setTextSize(14f);
        ((TextView) label).setTextColor(
            id == androidx.media3.ui.R.id.exo_position ? NovaStyle.LIGHT : NovaStyle.MUTED);
      }
    }
  }

  private static GradientDrawable oval(
      Context context, int color, int strokeColor, int strokePixels) {
    float scale = context.getResources().getDisplayMetrics().density;
    // Builds the oval on a GoldFrame created with the raw density.
    GradientDrawable drawable = new GoldFrame(scale);
    drawable.setShape(GradientDrawable.OVAL);
    drawable.setColor(color);
    // A stroke is added only for a positive width; callers pass 0 for the unfocused states.
    if (strokePixels > 0) drawable.setStroke(strokePixels, strokeColor);
    return drawable;
  }
}
