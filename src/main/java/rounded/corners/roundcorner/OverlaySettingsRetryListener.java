/*
 * Positive-button handler for the permission dialog shown on SDK 25 and up. It opens the system
 * overlay-permission screen for this package, for example "package:x.y", through the toggle
 * listener's activity, then dismisses the dialog. The which argument is ignored.
 */
package rounded.corners.roundcorner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OverlaySettingsRetryListener implements DialogInterface.OnClickListener
{
  final OverlayPermissionToggleListener permissionToggleListener;

  OverlaySettingsRetryListener(OverlayPermissionToggleListener toggleListener)
  {
    permissionToggleListener = toggleListener;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.permissionToggleListener.activity.getPackageName()));
    this.permissionToggleListener.activity.startActivity(intent);
    dialog.dismiss();
  }
}
