/*
 * Robolectric tests of the notification switch, RadiusCornerService and the keep-alive link,
 * reusing SettingsScreenTest's setup and helpers. startService follows the real start path: it
 * calls RadiusCornerService.start with foreground true, takes the intent that start produced from
 * the shadow application, and drives onCreate and then onStartCommand with it.
 */
package rounded.corners.roundcorner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rounded.corners.roundcorner.SettingsScreenTest.app;
import static rounded.corners.roundcorner.SettingsScreenTest.launch;
import static rounded.corners.roundcorner.SettingsScreenTest.overlay;
import static rounded.corners.roundcorner.SettingsScreenTest.store;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.WindowManager;
import android.widget.CompoundButton;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import rounded.corners.roundcorner.protectprocess.KeepAliveService;

/** The notification switch, the service and the keep-alive link. */
@RunWith(RobolectricTestRunner.class)
public class ServiceTest
{
    @Before
    public void setUp() throws Exception
    {
        // Runs the settings test's setUp, so both classes begin from the same state.
        new SettingsScreenTest().setUp();
    }

    private static ServiceController<RadiusCornerService> startService()
    {
        RadiusCornerService.start(app(), true);
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Using the recorded intent keeps the foreground extra, so onStartCommand posts the
        // notification.
        return Robolectric.buildService(RadiusCornerService.class, started).create().startCommand(0, 1);
    }

    @Test
    public void notificationSwitchStartsAndStopsServiceAndStoresChoice() throws Exception
    {
        MainActivity activity = launch();
        // Drops services started during launch, so the next started service is the one the switch
        // starts.
        shadowOf(activity).clearStartedServices();
        CompoundButton notificationSwitch = (CompoundButton) activity.findViewById(R.id.notification_switch);

        notificationSwitch.performClick();
        assertEquals(RadiusCornerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_show_notification", false));

        notificationSwitch.performClick();
        // A second click turns the switch off, which stops the service and stores false.
        assertEquals(RadiusCornerService.class.getName(), shadowOf(activity).getNextStoppedService().getComponent().getClassName());
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_show_notification", true));
    }

    @Test
    public void serviceShowsEnabledCornersWithOngoingNotificationAndRelaysThemOnRotation()
    {
        store("pref_corner_enabled", true);
        ServiceController<RadiusCornerService> controller = startService();
        assertTrue(overlay() != null);
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        // FLAG_ONGOING_EVENT is the flag that setOngoing(true) sets.
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);

        // Switches the qualifiers to landscape and calls onConfigurationChanged by hand; the
        // service shows the overlay again, and the test expects it at the left.
        RuntimeEnvironment.setQualifiers("+land");
        controller.get().onConfigurationChanged(app().getResources().getConfiguration());
        assertEquals(Gravity.LEFT, ((WindowManager.LayoutParams) overlay().getLayoutParams()).gravity);

        controller.destroy();
        // Destroying the service removes its foreground notification with it.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void lostLinkStartsKeepAliveServiceAgain() throws Exception
    {
        MainActivity activity = launch();
        // Delivers the pending onServiceConnected before the disconnect, since ProcessClient
        // restarts the service only after a connection.
        ShadowLooper.idleMainLooper();
        shadowOf(activity).clearStartedServices();
        // Takes the first bound connection as the activity's monitor.
        ServiceConnection link = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().get(0);

        link.onServiceDisconnected(new ComponentName(activity, KeepAliveService.class));
        assertEquals(KeepAliveService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void serviceShowsCornersAgainWhenItsLinkDies()
    {
        store("pref_corner_enabled", true);
        RadiusCornerService service = startService().get();
        // Hides the overlay, so that a shown overlay afterwards can only come from the
        // binding-died path.
        service.cornerController.hide();
        assertTrue(overlay() == null);

        List<ServiceConnection> links = shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections();
        // The newest bound connection is the service's monitor, because it was made after any
        // connection bound earlier.
        links.get(links.size() - 1).onBindingDied(new ComponentName(service, KeepAliveService.class));
        assertTrue(overlay() != null);
    }
}
