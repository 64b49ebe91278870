/*
 * Seek-bar handler for the corner radius. It saves each new progress value under
 * "pref_corner_radius", refreshes the controller, and shows the raw number in the label. Touch
 * start and stop do nothing.
 */
package rounded.corners.roundcorner;

import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.TextView;

final class RadiusSeekBarListener implements SeekBar.OnSeekBarChangeListener
{
  final MainActivity mainActivity;
  final TextView radiusText;

  RadiusSeekBarListener(MainActivity activity, TextView textView)
  {
    mainActivity = activity;
    radiusText = textView;
  }

  @Override
  public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
  {
    // fromUser is not checked, so a setProgress call from code also writes and commits
    // synchronously on every step.
    PreferenceManager.getDefaultSharedPreferences(this.mainActivity.getApplicationContext()).edit().putInt("pref_corner_radius", progress).commit();
    this.mainActivity.cornerController.update(false, true, false);
    // The label shows the raw progress value, so progress 12 is displayed as "12".
    this.radiusText.setText(String.valueOf(progress));
  }

  @Override
  public final void onStartTrackingTouch(SeekBar seekBar)
  {
  }

  @Override
  public final void onStopTrackingTouch(SeekBar seekBar)
  {
  }
}
