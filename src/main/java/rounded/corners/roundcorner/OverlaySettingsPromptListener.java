/*
 * Positive-button handler for the dialog shown on SDK 23 and 24. It opens the system
 * overlay-permission screen for this package, for example "package:x.y", through the toggle
 * listener's activity, then dismisses the dialog. The which argument is ignored.
 */
package rounded.corners.roundcorner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

final class OverlaySettingsPromptListener implements DialogInterface.OnClickListener
{
  final OverlayPermissionToggleListener permissionToggleListener;

  OverlaySettingsPromptListener(OverlayPermissionToggleListener listener)
  {
    this.permissionToggleListener = listener;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + this.permissionToggleListener.activity.getPackageName()));
    this.permissionToggleListener.activity.startActivity(intent);
    dialog.dismiss();
  }
}
