/*
 * Opens this app's store page through a market URI. It first tries the store app package, then any
 * app that can handle the URI, and shows a toast if neither exists. Both failures are caught as
 * plain Exceptions.
 */
package rounded.corners.roundcorner;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

final class OpenMarketListener implements View.OnClickListener
{
  final AboutActivity activity;

  OpenMarketListener(AboutActivity aboutActivity)
  {
    activity = aboutActivity;
  }

  @Override
  public final void onClick(View view)
  {
    Context context = view.getContext();
    String packageName = this.activity.getPackageName();
    Intent intent = new Intent("android.intent.action.VIEW");
    // NEW_TASK is set because the view's context may not be an Activity, and starting an activity
    // from a non-Activity context requires this flag.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    intent.setData(Uri.parse("market://details?id=" + packageName));
    intent.setPackage("com.android.vending");

    try
    {
      context.startActivity(intent);
      return;
    }
    catch (Exception e)
    {
      // Play Store not available: let any market app handle it
      intent.setPackage(null);

      try
      {
        context.startActivity(intent);
      }
      catch (Exception e2)
      {
        Toast.makeText(context, R.string.market_not_found, Toast.LENGTH_SHORT).show();
      }
    }
  }
}
