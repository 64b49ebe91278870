/*
 * Walks from the settings screen into the style chooser and the about screen. Each step clicks a
 * button on MainActivity, reads the intent it started and builds that activity from it, since
 * Robolectric does not start activities by itself. Style tests check the stored
 * pref_style_selected index and the overlay pixel at (1,1). The rate test checks which market
 * intent the about screen opens as market apps are registered in the shadow package manager. setUp
 * reuses SettingsScreenTest's reset, so the singleton is fresh here too.
 */
package rounded.corners.roundcorner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static rounded.corners.roundcorner.SettingsScreenTest.app;
import static rounded.corners.roundcorner.SettingsScreenTest.drawOverlay;
import static rounded.corners.roundcorner.SettingsScreenTest.launch;
import static rounded.corners.roundcorner.SettingsScreenTest.store;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.widget.GridView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

/** The style chooser and the about screen, opened from the settings screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StyleAndAboutTest
{
    /**
     * The pixel colour that style 1 paints at (1,1) of the overlay.
     */
    private static final int STYLE_BLUE = 0xff1565c0;

    @Before
    public void setUp() throws Exception
    {
        new SettingsScreenTest().setUp();
    }

    private static <T extends android.app.Activity> T open(MainActivity main, int button, Class<T> type)
    {
        main.findViewById(button).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        // Idles so that work the new activity posted during setup has run before the caller uses
        // it.
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static void chooseStyle(MainActivity main, int style)
    {
        CornerStyleActivity activity = open(main, R.id.style_button, CornerStyleActivity.class);
        GridView grid = (GridView) activity.findViewById(R.id.style_grid);
        // Position and id are both the style index.
        grid.performItemClick(grid.getChildAt(style), style, style);
        activity.findViewById(R.id.apply_style).performClick();
        // -1 as the default tells a style that was never stored apart from style 0.
        assertEquals(style, PreferenceManager.getDefaultSharedPreferences(app()).getInt("pref_style_selected", -1));
        // Applying a style also finishes the chooser.
        assertTrue(activity.isFinishing());
    }

    @Test
    public void chosenStyleIsStoredAndDrawnOnTheOverlayAndStyleZeroClearsIt() throws Exception
    {
        store("pref_corner_enabled", true);
        MainActivity main = launch();
        assertEquals(Color.BLACK, drawOverlay().getPixel(1, 1));

        chooseStyle(main, 1);
        assertEquals(STYLE_BLUE, drawOverlay().getPixel(1, 1));
        // A new overlay comes up in the stored style
        main.cornerController.hide();
        main.cornerController.show();
        assertEquals(STYLE_BLUE, drawOverlay().getPixel(1, 1));

        // Style 0 drops the style, and the corner goes back to the plain default black.
        chooseStyle(main, 0);
        assertEquals(Color.BLACK, drawOverlay().getPixel(1, 1));
    }

    @Test
    public void rateButtonOpensStoreThenAnyMarketElseShowsToast() throws Exception
    {
        AboutActivity about = open(launch(), R.id.about_button, AboutActivity.class);
        // With activity checking on, starting an activity that nothing resolves throws
        // ActivityNotFoundException, which the rate button turns into the toast.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri page = Uri.parse("market://details?id=rounded.corners.roundcorner");

        about.findViewById(R.id.rate_button).performClick();
        assertEquals(app().getString(R.string.market_not_found), ShadowToast.getTextOfLatestToast());

        ShadowPackageManager packages = shadowOf(app().getPackageManager());
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addDataScheme("market");
        market.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName otherMarket = new ComponentName("other.market", "other.market.Details");
        // A market: handler outside the Play Store package makes the intent open with no package
        // set, so any market app may take it.
        packages.addActivityIfNotPresent(otherMarket);
        packages.addIntentFilterForActivity(otherMarket, market);
        about.findViewById(R.id.rate_button).performClick();
        Intent opened = shadowOf(about).getNextStartedActivity();
        assertEquals(page, opened.getData());
        assertEquals(null, opened.getPackage());

        // Once com.android.vending handles market: URIs, the intent is pinned to that package.
        ComponentName store = new ComponentName("com.android.vending", "com.android.vending.Details");
        packages.addActivityIfNotPresent(store);
        packages.addIntentFilterForActivity(store, market);
        about.findViewById(R.id.rate_button).performClick();
        opened = shadowOf(about).getNextStartedActivity();
        assertEquals(page, opened.getData());
        assertEquals("com.android.vending", opened.getPackage());
    }
}
