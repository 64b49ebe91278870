/*
 * Copies each check-box change into the chooser's checkedStates array at the position fixed when
 * the listener was built. That position must lie within the array's bounds.
 */
package rounded.corners.roundcorner;

import android.widget.CompoundButton;

final class CheckedIndexListener implements CompoundButton.OnCheckedChangeListener
{
  final MainActivity.CornerChooser parent;
  final int index;

  CheckedIndexListener(MainActivity.CornerChooser chooser, int position)
  {
    this.parent = chooser;
    this.index = position;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    this.parent.checkedStates[this.index] = isChecked;
  }
}
