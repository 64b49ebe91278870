/*
 * Drives the app through Robolectric the way a user would: it launches the settings screen from
 * the package's launch intent, then works its switches, seek bar, colour list and corner dialog.
 * It checks both the default SharedPreferences and the RoundCornerView that lands in the shadow
 * window manager. The helpers store, launch, overlay and drawOverlay are static so that
 * StyleAndAboutTest can reuse them. Every test depends on setUp clearing RoundCornerManager's
 * singleton first. Pixel checks read the overlay drawn into a 100 x 100 bitmap, where a corner
 * pixel is either the stored colour or transparent.
 */
package rounded.corners.roundcorner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.os.Process;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowSystemProperties;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import rounded.corners.roundcorner.Views.RippleView;
import rounded.corners.roundcorner.Views.RoundCornerView;

/** The settings screen, as the launcher starts it, and the overlay it drives. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsScreenTest
{
    /**
     * Opaque ARGB value that the colour list's third item stores; the preference summary shows it
     * as "#FFD32F2F".
     */
    static final int RED = 0xffd32f2f;

    @Before
    public void setUp() throws Exception
    {
        // The static singleton outlives a single test, so it is nulled by reflection; otherwise
        // getInstance could hand back a manager built on an earlier test's application and window
        // manager.
        Field instance = RoundCornerManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Overlay permission is granted by default; only the permission test turns it off.
        ShadowSettings.setCanDrawOverlays(true);
    }

    static Context app()
    {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Picks the typed put by the value's runtime class; anything that is neither Boolean nor
     * Integer is cast to String, so another type throws ClassCastException.
     */
    static void store(String key, Object value)
    {
        android.content.SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(app()).edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else editor.putString(key, (String) value);
        // commit writes synchronously, so the value is in place before launch() reads it.
        editor.commit();
    }

    /** Starts the app the way the launcher does: the package's launch intent. */
    static MainActivity launch() throws Exception
    {
        // Resolves the launcher activity from the manifest; this is null, and the next line
        // throws, if the package declares no launcher activity.
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        Class<?> launcher = Class.forName(intent.getComponent().getClassName());
        // asSubclass fails unless the launcher class is MainActivity or a subclass of it; setup()
        // runs create, start and resume.
        return (MainActivity) Robolectric.buildActivity(launcher.asSubclass(MainActivity.class), intent).setup().get();
    }

    /** The corner overlay in the window manager, or null. */
    static RoundCornerView overlay()
    {
        // The shadow window manager records the views passed to addView, so an overlay that was
        // removed or refused is absent here.
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        for (View view : views) if (view instanceof RoundCornerView) return (RoundCornerView) view;
        return null;
    }

    /** The overlay drawn at 100 x 100 px. */
    static Bitmap drawOverlay()
    {
        RoundCornerView view = overlay();
        // The view is never laid out by a real window, so it gets a 100 x 100 frame by hand;
        // without a present overlay this line throws NullPointerException.
        view.layout(0, 0, 100, 100);
        Bitmap bitmap = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void launcherOpensSettingsWithStoredStateAndShowsCorners() throws Exception
    {
        store("pref_corner_enabled", true);
        store("pref_show_notification", true);
        store("pref_corner_radius", 30);
        MainActivity activity = launch();

        assertTrue(((CompoundButton) activity.findViewById(R.id.enable_switch)).isChecked());
        assertTrue(((CompoundButton) activity.findViewById(R.id.notification_switch)).isChecked());
        assertEquals(30, ((SeekBar) activity.findViewById(R.id.radius_seekbar)).getProgress());
        assertEquals("30", ((TextView) activity.findViewById(R.id.radius_text)).getText().toString());
        // No colour is stored here, so the summary shows the default opaque black as uppercase
        // ARGB hex.
        assertEquals("#FF000000", activity.findPreference("pref_corner_color").getSummary());
        assertTrue(activity.findViewById(R.id.corners_button).isShown());
        assertTrue(activity.findViewById(R.id.style_button).isShown());
        assertTrue(activity.findViewById(R.id.about_button).isShown());
        // The overlay is present only because pref_corner_enabled was stored as true.
        assertTrue(overlay() != null);

        // What the screen shows, for a person to look at
        View decor = activity.getWindow().getDecorView();
        // The decor view has its size only after setup() has resumed the activity.
        Bitmap screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(screen));
        // The target folder must already exist, or FileOutputStream throws FileNotFoundException.
        try (FileOutputStream out = new FileOutputStream("target/settings-screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void cornersSwitchShowsAndHidesOverlayStoresItAndStartsService() throws Exception
    {
        store("pref_show_notification", true);
        MainActivity activity = launch();
        // pref_corner_enabled is unstored, so the screen starts with the corners off.
        assertTrue(overlay() == null);

        // Clears services started during launch, so the next check sees only the one started by
        // the click.
        shadowOf(activity).clearStartedServices();
        activity.enableSwitch.performClick();
        assertTrue(overlay() != null);
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_corner_enabled", false));
        assertEquals(RadiusCornerService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());

        // A second click on the same switch turns the overlay off and stores false.
        activity.enableSwitch.performClick();
        assertTrue(overlay() == null);
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app()).getBoolean("pref_corner_enabled", true));
    }

    @Test
    public void withoutPermissionTheDialogOpensOverlaySettingsAndTheSwitchGoesOff() throws Exception
    {
        ShadowSettings.setCanDrawOverlays(false);
        MainActivity activity = launch();
        activity.enableSwitch.performClick();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.overlay_permission_message), shadowOf(dialog).getMessage().toString());
        // Without permission the switch is turned back off and no overlay is added.
        assertFalse(activity.enableSwitch.isChecked());
        assertTrue(overlay() == null);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The dialog's button handler runs through a posted message, so the looper must idle
        // before the started activity is read.
        ShadowLooper.idleMainLooper();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, settings.getAction());
        // The settings intent targets this app's own package through a package: URI.
        assertEquals("package:rounded.corners.roundcorner", settings.getDataString());
        assertFalse(dialog.isShowing());

        // MIUI 9 and up: its own app op can refuse what the API allows, and Xiaomi has its own message
        ShadowSettings.setCanDrawOverlays(true);
        ShadowBuild.setBrand("Xiaomi");
        ShadowSystemProperties.override("ro.miui.ui.version.name", "V10");
        // The shadow matches the app op by uid and package name, so both must be this process's;
        // MODE_ERRORED marks the refusal.
        shadowOf((AppOpsManager) activity.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(), activity.getPackageName(), AppOpsManager.MODE_ERRORED);
        activity.enableSwitch.performClick();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.xiaomi_permission_message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        assertFalse(activity.enableSwitch.isChecked());
        assertTrue(overlay() == null);
    }

    @Test
    public void overlayDrawsOutsideQuarterCirclesOfStoredCornersOnly()
    {
        // Flags other than "true" are off, and missing ones are off too
        store("pref_corner_sides", "TRUE,no");
        // With radius 20 the arc is centred at (20,20): pixel (1,1) lies about 26.9 px away,
        // outside the arc, so it is painted; (10,10) lies about 14.1 px away, inside, so it stays
        // transparent.
        store("pref_corner_radius", 20);
        store("pref_corner_color", RED);
        // Shows the overlay straight through the manager, with no activity involved.
        RoundCornerManager.getInstance(app()).show();

        Bitmap corners = drawOverlay();
        assertEquals(RED, corners.getPixel(1, 1));
        assertEquals(Color.TRANSPARENT, corners.getPixel(10, 10));
        assertEquals(Color.TRANSPARENT, corners.getPixel(98, 1));
        assertEquals(Color.TRANSPARENT, corners.getPixel(98, 98));
    }

    @Test
    public void overlayRefusedByTheWindowManagerIsAddedOnTheNextShow()
    {
        final WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        // A one-element array lets the lambda below see the flag change during the test.
        final boolean[] refuse = {true};
        // The wrapper returns itself as its application context, so a manager that takes the
        // application context still reaches the overridden getSystemService.
        RoundCornerManager corners = RoundCornerManager.getInstance(new ContextWrapper(app()) {
            @Override
            public Context getApplicationContext() { return this; }

            @Override
            public Object getSystemService(String name)
            {
                if (!WINDOW_SERVICE.equals(name)) return super.getSystemService(name);
                // Every window manager call is forwarded to the real one, except addView while
                // refuse is set, which throws BadTokenException as a refused window would.
                return Proxy.newProxyInstance(getClassLoader(), new Class<?>[] {WindowManager.class}, (proxy, method, args) -> {
                    if (refuse[0] && method.getName().equals("addView")) throw new WindowManager.BadTokenException();
                    return method.invoke(windows, args);
                });
            }
        });
        corners.show();
        // The first show must swallow the exception and leave no overlay behind.
        assertTrue(overlay() == null);
        refuse[0] = false;
        // The second show adds the view, so a failed add must not leave the manager treating the
        // overlay as shown.
        corners.show();
        assertTrue(overlay() != null);
    }

    @Test
    public void radiusSeekBarStoresRadiusRefreshesCornersAndShowsNumber() throws Exception
    {
        store("pref_corner_enabled", true);
        store("pref_corner_radius", 20);
        MainActivity activity = launch();
        // With radius 20, pixel (10,10) lies inside the arc, about 14.1 px from (20,20).
        assertEquals(Color.TRANSPARENT, drawOverlay().getPixel(10, 10));

        ((SeekBar) activity.findViewById(R.id.radius_seekbar)).setProgress(40);
        assertEquals(40, PreferenceManager.getDefaultSharedPreferences(app()).getInt("pref_corner_radius", 0));
        // With radius 40 the centre moves to (40,40), and (10,10) now lies about 42.4 px away,
        // outside the arc, so it is painted in the default black.
        assertEquals(Color.BLACK, drawOverlay().getPixel(10, 10));
        assertEquals("40", ((TextView) activity.findViewById(R.id.radius_text)).getText().toString());
    }

    @Test
    public void colourPreferenceStoresChosenColourAndRefreshesCorners() throws Exception
    {
        store("pref_corner_enabled", true);
        MainActivity activity = launch();
        ListView preferences = activity.getListView();
        // The colour preference is the first row of the preference list.
        preferences.performItemClick(preferences.getChildAt(0), 0, 0);
        AlertDialog colours = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 2 of the colour list is the value RED holds.
        shadowOf(colours).clickOnItem(2);

        assertEquals(RED, PreferenceManager.getDefaultSharedPreferences(app()).getInt("pref_corner_color", 0));
        assertEquals(RED, drawOverlay().getPixel(1, 1));
        assertEquals("#FFD32F2F", activity.findPreference("pref_corner_color").getSummary());
        // The stored colour again: nothing to write, and the preference keeps it
        assertTrue(activity.findPreference("pref_corner_color").getOnPreferenceChangeListener()
                .onPreferenceChange(activity.findPreference("pref_corner_color"), RED));
    }

    @Test
    public void cornerChooserStoresTappedCornersOnApplyAndCancelStoresNothing() throws Exception
    {
        store("pref_corner_enabled", true);
        MainActivity activity = launch();
        activity.findViewById(R.id.corners_button).performClick();
        // Idling lets the dialog finish showing before its views are looked up.
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView corners = (ListView) dialog.findViewById(R.id.corner_list);
        // Child 1 is the top-right corner; the stored order below puts it second.
        RippleView topRight = (RippleView) corners.getChildAt(1);
        topRight.performClick();
        // Advancing the clock a second lets any delayed work from the RippleView click run before
        // the checkbox is read.
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // All four corners start checked, and the tap cleared only this one.
        assertFalse(((CheckBox) topRight.findViewById(R.id.corner_check)).isChecked());
        dialog.findViewById(R.id.apply_button).performClick();

        assertEquals("true,false,true,true", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_corner_sides", ""));
        // The top-right corner is no longer drawn, while the top-left keeps the default black.
        assertEquals(Color.TRANSPARENT, drawOverlay().getPixel(98, 1));
        assertEquals(Color.BLACK, drawOverlay().getPixel(1, 1));
        assertFalse(dialog.isShowing());

        activity.findViewById(R.id.corners_button).performClick();
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((ListView) dialog.findViewById(R.id.corner_list)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        dialog.findViewById(R.id.cancel_button).performClick();
        assertFalse(dialog.isShowing());
        assertEquals("true,false,true,true", PreferenceManager.getDefaultSharedPreferences(app()).getString("pref_corner_sides", ""));
    }
}
