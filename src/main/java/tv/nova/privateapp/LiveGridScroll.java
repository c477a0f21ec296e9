/*
 * A ScrollView that replaces focus-driven scrolling with its own. When a descendant takes focus,
 * revealFocus is posted for the next animation frame and scrolls just enough to show the focused
 * view with a 12dp margin. focusTo clamps the target and animates over 125 ms, or jumps when
 * motion is reduced. restoreTo and detachment cancel both the queued reveal and any running
 * animation.
 */
package tv.nova.privateapp;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.ScrollView;

final class LiveGridScroll extends ScrollView{
  private final boolean reduced;
  private final Runnable reveal=this::revealFocus;
  private ValueAnimator motion;
  /**
   * Destination of the running animator, so a repeated request for the same target does not
   * restart it.
   */
  private int motionTarget=-1;

  LiveGridScroll(Activity activity,boolean reduceMotion){super(activity);reduced=reduceMotion;setOverScrollMode(OVER_SCROLL_NEVER);setVerticalScrollBarEnabled(false);}

  /**
   * Removing before posting keeps a single reveal queued even when focus changes several times in
   * one frame.
   */
  @Override public void requestChildFocus(View child,View focused){super.requestChildFocus(child,focused);removeCallbacks(reveal);postOnAnimation(reveal);}

  /**
   * With scrollY 400, height 600 and a focused bottom edge at 1100, the target is 1100−600+12dp,
   * clamped to the child's scroll range.
   */
  private void revealFocus(){View focused=findFocus();if(focused==null||focused==this||getChildCount()==0)return;Rect bounds=new Rect();focused.getDrawingRect(bounds);offsetDescendantRectToMyCoords(focused,bounds);int current=getScrollY(),edge=NovaStyle.dp(getContext(),12),target=current;if(bounds.top<current)target=bounds.top-edge;else if(bounds.bottom>current+getHeight())target=bounds.bottom-getHeight()+edge;int max=Math.max(0,getChildAt(0).getHeight()-getHeight());focusTo(Math.max(0,Math.min(target,max)));}

  /**
   * Drops a queued reveal so a caller's own scroll position is not overridden.
   */
  void suppressReveal(){removeCallbacks(reveal);}

  void focusTo(int y){removeCallbacks(reveal);int max=Math.max(0,getChildCount()==0?0:getChildAt(0).getHeight()-getHeight());int target=Math.max(0,Math.min(y,max));if(motion!=null&&motion.isRunning()&&motionTarget==target)return;if(motion!=null){motion.cancel();motion=null;}if(target==getScrollY())return;motionTarget=target;if(reduced){super.scrollTo(0,target);return;}motion=ValueAnimator.ofInt(getScrollY(),target);motion.setDuration(125);motion.setInterpolator(new DecelerateInterpolator(1.2f));motion.addUpdateListener(value->super.scrollTo(0,(Integer)value.getAnimatedValue()));motion.start();}

  /** Jumps to the given coordinates without animating. */
  void restoreTo(int x,int y){removeCallbacks(reveal);if(motion!=null){motion.cancel();motion=null;}super.scrollTo(x,y);}

  /** Focus scrolling is handled by revealFocus instead. */
  @Override protected int computeScrollDeltaToGetChildRectOnScreen(Rect rect){return 0;}

  /**
   * Stops the queued reveal and animator so no scroll updates run after detachment.
   */
  @Override protected void onDetachedFromWindow(){removeCallbacks(reveal);if(motion!=null){motion.cancel();motion=null;}super.onDetachedFromWindow();}
}
