/*
 * Records every Player.Listener and AnalyticsListener attached through it to one bound ExoPlayer,
 * so clear() can detach them all together. bind() clears first, which detaches everything from the
 * previous player before switching. add needs a prior bind, because it calls the owner directly.
 */
package tv.nova.privateapp;

import androidx.media3.common.Player;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.analytics.AnalyticsListener;

import java.util.ArrayList;

/** Tracks the listeners added to a player so they can be removed together. */
final class PlaybackListeners {
  private ExoPlayer owner;
  private final ArrayList<Player.Listener> listeners = new ArrayList<>();
  private final ArrayList<AnalyticsListener> analytics = new ArrayList<>();

  /**
   * Rebinding to the same player also drops every listener that was registered earlier.
   */
  void bind(ExoPlayer player) { clear(); owner = player; }

  void add(Player.Listener listener) {
    listeners.add(listener);
    owner.addListener(listener);
  }

  void add(AnalyticsListener listener) {
    analytics.add(listener);
    owner.addAnalyticsListener(listener);
  }

  /**
   * With no owner bound, this only empties the lists.
   */
  void clear() {
    if (owner != null) {
      for (Player.Listener listener : listeners) owner.removeListener(listener);
      for (AnalyticsListener listener : analytics) owner.removeAnalyticsListener(listener);
    }
    listeners.clear();
    analytics.clear();
    owner = null;
  }
}
