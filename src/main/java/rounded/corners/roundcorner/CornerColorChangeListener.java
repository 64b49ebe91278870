/*
 * Preference change handler for the corner color. It saves the new color under "pref_corner_color"
 * and refreshes the corner controller, but only when the color differs from the one CornerSettings
 * reports.
 */
package rounded.corners.roundcorner;

import android.preference.Preference;
import android.preference.PreferenceManager;

import rounded.corners.roundcorner.config.CornerSettings;

final class CornerColorChangeListener implements Preference.OnPreferenceChangeListener
{
  final MainActivity activity;

  CornerColorChangeListener(MainActivity mainActivity)
  {
    activity = mainActivity;
  }

  @Override
  public final boolean onPreferenceChange(Preference preference, Object newValue)
  {
    int currentColor = CornerSettings.getCornerColor(activity.getApplicationContext());
    // newValue must be an Integer, or the cast throws.
    Integer color = (Integer) newValue;
    if (currentColor == color.intValue())
    {
      // An unchanged color skips both the write and the overlay refresh, yet still returns true so
      // the preference accepts the value.
      return true;
    }
    else
    {
      PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()).edit().putInt("pref_corner_color", color.intValue()).commit();
      // Only the third update flag is set, so this refresh is limited to the color change.
      activity.cornerController.update(false, false, true);
      return true;
    }
  }
}
