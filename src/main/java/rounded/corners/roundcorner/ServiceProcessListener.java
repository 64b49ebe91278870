/*
 * Relays the process monitor's connect and disconnect callbacks from the service side to the
 * ProcessClient. On an error it shows the corners again.
 */
package rounded.corners.roundcorner;

import rounded.corners.roundcorner.config.CornerSettings;
import rounded.corners.roundcorner.protectprocess.ProcessClient;
import rounded.corners.roundcorner.protectprocess.ProcessMonitor;

final class ServiceProcessListener implements ProcessMonitor.Callback
{
  final RadiusCornerService service;
  final ProcessClient processClient;

  ServiceProcessListener(RadiusCornerService radiusCornerService, ProcessClient client)
  {
    service = radiusCornerService;
    processClient = client;
  }

  @Override
  public final void onConnected()
  {
    processClient.handleConnected();
  }

  @Override
  public final void onDisconnected()
  {
    processClient.handleDisconnected();
  }

  @Override
  public final void onError()
  {
    // The corners are shown again only if the enabled setting is on and the service already has a
    // cornerController. The null check guards against a service that has not created its
    // controller yet.
    if (CornerSettings.isEnabled(service.getApplicationContext()) && this.service.cornerController != null)
    {
      service.cornerController.show();
    }
  }
}
