/*
 * Turns the ripple view's onRipple callback into a click on the holder's clickTarget. A tap on the
 * ripple therefore runs whatever click handler that target already has.
 */
package rounded.corners.roundcorner;

import rounded.corners.roundcorner.Views.RippleView;

final class RippleClickListener implements RippleView.OnRippleListener
{
  final MainActivity.CornerChooser parent;
  final MainActivity.CornerChooser.ItemHolder target;

  RippleClickListener(MainActivity.CornerChooser chooser, MainActivity.CornerChooser.ItemHolder holder)
  {
    this.parent = chooser;
    this.target = holder;
  }

  @Override
  public final void onRipple()
  {
    this.target.clickTarget.performClick();
  }
}
