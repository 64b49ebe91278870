/*
 * Click handler that stores the adapter's selected style under "pref_style_selected". It then
 * notifies the activity's style listener with the same value and closes the activity.
 */
package rounded.corners.roundcorner;

import android.preference.PreferenceManager;
import android.view.View;

final class ApplyStyleListener implements View.OnClickListener
{
  final CornerStyleActivity activity;

  ApplyStyleListener(CornerStyleActivity cornerStyleActivity)
  {
    activity = cornerStyleActivity;
  }

  @Override
  public final void onClick(View view)
  {
    int selectedStyle = this.activity.styleAdapter.getSelectedStyle();
    // commit writes synchronously, so the value is saved before the listener is called and the
    // activity finishes.
    PreferenceManager.getDefaultSharedPreferences(this.activity).edit().putInt("pref_style_selected", selectedStyle).commit();
    this.activity.styleListener.onStyleSelected(this.activity.styleAdapter.getSelectedStyle());
    this.activity.finish();
  }
}
