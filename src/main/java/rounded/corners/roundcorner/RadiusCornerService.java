/*
 * Background service that shows the overlay on creation when enabled and shows it again on each
 * configuration change. Started through start(), it becomes a foreground service with an ongoing
 * notification when the intent asks for one. Like the activity, it keeps a ProcessMonitor bound
 * until it is destroyed.
 */
package rounded.corners.roundcorner;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.IBinder;

import rounded.corners.roundcorner.config.CornerSettings;
import rounded.corners.roundcorner.protectprocess.ProcessClient;
import rounded.corners.roundcorner.protectprocess.ProcessMonitor;

/**
 * Keeps the corners up while the app is in the background, with an ongoing notification when it
 * runs in the foreground.
 */
public class RadiusCornerService extends Service
{
    private static final String EXTRA_FOREGROUND = "foreground";
    private static final String CHANNEL_ID = "corners";
    RoundCornerManager cornerController;
    private ProcessMonitor processMonitor;

    /** Starts the service; with foreground true it runs in the foreground with its notification. */
    public static void start(Context context, boolean foreground)
    {
        Intent intent = new Intent(context, RadiusCornerService.class).putExtra(EXTRA_FOREGROUND, foreground);
        // From API 26, a service started with startForegroundService must soon call
        // startForeground, which onStartCommand does when the extra is true.
        if (foreground && Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent);
        else context.startService(intent);
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        cornerController = RoundCornerManager.getInstance(this);
        if (CornerSettings.isEnabled(this)) cornerController.show();
        processMonitor = new ProcessMonitor(this, new ServiceProcessListener(this, new ProcessClient(this)));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // A START_STICKY restart can deliver a null intent; that case, like a false extra, skips
        // the notification.
        if (intent != null && intent.getBooleanExtra(EXTRA_FOREGROUND, false)) {
            Notification.Builder builder;
            if (Build.VERSION.SDK_INT >= 26) {
                // Creating a channel whose ID already exists does not make a second channel, so
                // repeating this on every start is harmless.
                getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_MIN));
                builder = new Notification.Builder(this, CHANNEL_ID);
            } else builder = new Notification.Builder(this);
            // Notification ID 1; the ongoing flag stops the user from swiping the notification
            // away.
            startForeground(1, builder.setSmallIcon(R.drawable.corner_default).setOngoing(true)
                    .setContentTitle(getString(R.string.app_name)).setContentText(getString(R.string.notification_text)).build());
        }
        return START_STICKY;
    }

    /** A shown overlay is laid out again for the new orientation. */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        if (CornerSettings.isEnabled(this)) cornerController.show();
    }

    @Override
    public void onDestroy()
    {
        processMonitor.unbind();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Null, so the service can only be started, never bound.
        return null;
    }
}
