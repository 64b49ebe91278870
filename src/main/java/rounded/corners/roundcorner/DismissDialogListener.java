/*
 * Click handler that closes the dialog it was given. If the dialog is null, the click does
 * nothing.
 */
package rounded.corners.roundcorner;

import android.app.AlertDialog;
import android.view.View;

final class DismissDialogListener implements View.OnClickListener
{
  final MainActivity activity;
  final AlertDialog dialog;

  DismissDialogListener(MainActivity mainActivity, AlertDialog alertDialog)
  {
    activity = mainActivity;
    dialog = alertDialog;
  }

  @Override
  public final void onClick(View view)
  {
    if (this.dialog != null)
    {
      this.dialog.dismiss();
    }
  }
}
