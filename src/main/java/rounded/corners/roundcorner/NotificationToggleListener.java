/*
 * Switch handler for the notification setting. Turning it on starts RadiusCornerService, and
 * turning it off stops that service through the activity.
 */
package rounded.corners.roundcorner;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.CompoundButton;

final class NotificationToggleListener implements CompoundButton.OnCheckedChangeListener
{
  final MainActivity activity;

  NotificationToggleListener(MainActivity mainActivity)
  {
    activity = mainActivity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked)
  {
    if (isChecked)
    {
      RadiusCornerService.start(this.activity, true);
    }
    else
    {
      this.activity.stopService(new Intent(this.activity, RadiusCornerService.class));
    }

    // The new state is saved with a synchronous commit in both branches, after the service has
    // been started or stopped.
    PreferenceManager.getDefaultSharedPreferences(this.activity.getApplicationContext()).edit().putBoolean("pref_show_notification", isChecked).commit();
  }
}
