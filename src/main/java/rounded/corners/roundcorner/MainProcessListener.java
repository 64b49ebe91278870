/*
 * Relays the process monitor's connect and disconnect callbacks from the main activity's side to
 * the ProcessClient. Errors reported by the monitor get no handling here, unlike the service-side
 * listener, which re-shows the corners.
 */
package rounded.corners.roundcorner;

import rounded.corners.roundcorner.protectprocess.ProcessClient;
import rounded.corners.roundcorner.protectprocess.ProcessMonitor;

final class MainProcessListener implements ProcessMonitor.Callback
{
  final MainActivity mainActivity;
  final ProcessClient processClient;

  MainProcessListener(MainActivity activity, ProcessClient client)
  {
    this.mainActivity = activity;
    this.processClient = client;
  }

  @Override
  public final void onConnected()
  {
    this.processClient.handleConnected();
  }

  @Override
  public final void onError()
  {
  }

  @Override
  public final void onDisconnected()
  {
    this.processClient.handleDisconnected();
  }
}
