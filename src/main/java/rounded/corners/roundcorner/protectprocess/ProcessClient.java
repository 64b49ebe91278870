/*
 * Sets a connected flag through handleConnected; on the first disconnect after a connection it
 * clears the flag and starts KeepAliveService from the application context.
 */
package rounded.corners.roundcorner.protectprocess;

import android.content.Context;
import android.content.Intent;

/** Notes whether the keep-alive link is up, and starts the keep-alive service again when it is lost. */
public final class ProcessClient
{
    private final Context context;
    private boolean connected;

    public ProcessClient(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public void handleConnected()
    {
        connected = true;
    }

    public void handleDisconnected()
    {
        // Repeated disconnects, or one that comes before any connection, start nothing.
        if (!connected) return;
        connected = false;
        context.startService(new Intent(context, KeepAliveService.class));
    }
}
