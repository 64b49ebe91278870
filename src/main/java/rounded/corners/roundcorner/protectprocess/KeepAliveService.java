/*
 * Answers every bind with a fresh, empty Binder; a non-null binder is what lets ProcessMonitor's
 * onServiceConnected be called.
 */
package rounded.corners.roundcorner.protectprocess;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

/** Runs in a process of its own, so that each side of the link notices when the other dies. */
public final class KeepAliveService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return new Binder();
    }
}
