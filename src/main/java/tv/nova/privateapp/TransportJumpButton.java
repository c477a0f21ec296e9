/*
 * A button for player skip controls that turns plain-number text into a signed seconds label.
 */
package tv.nova.privateapp;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.TextView;

public final class TransportJumpButton extends Button {
  public TransportJumpButton(Context context, AttributeSet attrs) { super(context, attrs); }

  @Override public void setText(CharSequence text, TextView.BufferType type) {
    String value = text == null ? "" : text.toString();
    // Only all-digit text is rewritten: "10" becomes "−10s" on the rewind id and "+10s" on any
    // other id, and other text is left unchanged.
    if (value.matches("[0-9]+")) {
      int rewind = androidx.media3.ui.R.id.exo_rew_with_amount;
      value = (getId() == rewind ? "−" : "+") + value + "s";
    }
    super.setText(value, type);
  }
}
