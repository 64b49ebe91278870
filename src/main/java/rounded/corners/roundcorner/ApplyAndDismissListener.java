/*
 * Click handler that applies the chooser's current selection and refreshes the corner controller
 * with only its first flag set. It then dismisses the dialog when one was supplied. A null dialog
 * is simply skipped.
 */
package rounded.corners.roundcorner;

import android.app.AlertDialog;
import android.view.View;

final class ApplyAndDismissListener implements View.OnClickListener
{
  final MainActivity activity;
  final MainActivity.CornerChooser chooser;
  final AlertDialog dialog;

  ApplyAndDismissListener(MainActivity mainActivity, MainActivity.CornerChooser chooser, AlertDialog alertDialog)
  {
    activity = mainActivity;
    this.chooser = chooser;
    dialog = alertDialog;
  }

  @Override
  public final void onClick(View view)
  {
    this.chooser.apply();
    this.activity.cornerController.update(true, false, false);
    if (this.dialog != null)
    {
      this.dialog.dismiss();
    }
  }
}
