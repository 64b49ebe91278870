/*
 * Binds KeepAliveService in its constructor and forwards connect, disconnect and binding-died
 * events to the Callback. A failed bind is reported as an error before the constructor returns, so
 * the callback must already be usable then.
 */
package rounded.corners.roundcorner.protectprocess;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Binds the keep-alive service from the moment it is created until unbind(), and reports the state
 * of that link to its Callback.
 */
public final class ProcessMonitor implements ServiceConnection
{
    public interface Callback
    {
        void onConnected();

        void onDisconnected();

        /** The binding could not be made, or it died. */
        void onError();
    }

    private final Context context;
    private final Callback callback;
    private boolean bound;

    public ProcessMonitor(Context context, Callback callback)
    {
        this.context = context;
        this.callback = callback;
        // BIND_AUTO_CREATE creates the service if it is not running.
        bound = context.bindService(new Intent(context, KeepAliveService.class), this, Context.BIND_AUTO_CREATE);
        if (!bound) callback.onError();
    }

    public void unbind()
    {
        // The bound flag guards against unbinding twice or unbinding a bind that failed, either of
        // which would throw IllegalArgumentException.
        if (bound) context.unbindService(this);
        bound = false;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service)
    {
        callback.onConnected();
    }

    @Override
    public void onServiceDisconnected(ComponentName name)
    {
        callback.onDisconnected();
    }

    @Override
    public void onBindingDied(ComponentName name)
    {
        callback.onError();
    }
}
