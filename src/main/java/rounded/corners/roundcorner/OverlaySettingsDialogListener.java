package rounded.corners.roundcorner;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Positive button of the brand-specific dialog. It opens the overlay-permission screen for this
 * package, then closes the dialog.
 */
final class OverlaySettingsDialogListener implements DialogInterface.OnClickListener
{
  final OverlayPermissionToggleListener eventListener;

  OverlaySettingsDialogListener(OverlayPermissionToggleListener toggleListener)
  {
    eventListener = toggleListener;
  }

  @Override
  public final void onClick(DialogInterface dialog, int which)
  {
    // The package: URI limits the settings screen to this app.
    Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse(String.valueOf("package:".concat(String.valueOf(this.eventListener.activity.getPackageName())))));
    this.eventListener.activity.startActivity(intent);
    dialog.dismiss();
  }
}
