/*
 * Switch handler for turning the corner overlay on or off. It first checks overlay permission.
 * When the permission is missing on SDK 25 and up, or in the brand and ROM-version case, it shows
 * a dialog leading to the system settings and forces the switch off. Otherwise it shows or hides
 * the corners and saves the enabled flag. It restarts the service only when that service is
 * enabled.
 */
package rounded.corners.roundcorner;

import android.app.AlertDialog;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.widget.CompoundButton;

import rounded.corners.roundcorner.config.CornerSettings;
import rounded.corners.roundcorner.config.RomVersion;

final class OverlayPermissionToggleListener implements CompoundButton.OnCheckedChangeListener
{

  final MainActivity activity;

  OverlayPermissionToggleListener(MainActivity mainActivity)
  {
    activity = mainActivity;
  }

  @Override
  public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
    // Without overlay permission, ask for it and turn the switch back off
    if (((Build.VERSION.SDK_INT >= 25 && !Settings.canDrawOverlays(this.activity))
        || (TextUtils.equals("Xiaomi", Build.BRAND) && RomVersion.getMiuiVersion() > 8 && !RomVersion.canDrawOverlays(this.activity))))
    {
      // The brand string decides which message the dialog shows. Each message gets its own
      // listener class, though all of them open the same settings screen.
      if (TextUtils.equals("Xiaomi", Build.BRAND))
      {
        (new AlertDialog.Builder(this.activity)).setMessage(R.string.xiaomi_permission_message).setPositiveButton(R.string.open_settings, new OverlaySettingsDialogListener(this)).show();
      }
      else
      {
        (new AlertDialog.Builder(this.activity)).setMessage(R.string.overlay_permission_message).setPositiveButton(R.string.open_settings, new OverlaySettingsRetryListener(this)).show();
      }

      // The switch is forced back to off, so no corner change is made and no setting is saved
      // while permission is missing.
      this.activity.enableSwitch.setChecked(false);
    }
    else {
      // On SDK 23 and 24 a missing permission only triggers a prompt. Execution still continues,
      // so the corners are toggled anyway. For example, SDK 24 without permission fails the first
      // test (outside the brand case), shows this dialog, and then still runs show or hide.
      if (Build.VERSION.SDK_INT >= 23 && Build.VERSION.SDK_INT < 25 && !Settings.canDrawOverlays(this.activity))
      {
        (new AlertDialog.Builder(this.activity)).setMessage(R.string.overlay_permission_message).setPositiveButton(R.string.open_settings, new OverlaySettingsPromptListener(this)).show();
      }

      if (isChecked)
      {
        this.activity.cornerController.show();
      }
      else
      {
        this.activity.cornerController.hide();
      }

      // The enabled flag is saved only on this path, after the corners have been shown or hidden.
      CornerSettings.setEnabled(this.activity.getApplicationContext(), isChecked);
      if (CornerSettings.isServiceEnabled(this.activity.getApplicationContext()))
      {
        RadiusCornerService.start(this.activity, true);
      }
    }
  }
}
