/*
 * Keeps one full-screen overlay view that draws rounded screen corners, sizing its window from the
 * real display size or from measured metrics plus a navigation bar height. show() either adds the
 * view to the WindowManager with overlay params built by setupWindow and updateLayoutParams, or,
 * when needsToastFallback is set, places it in a Toast and drives the Toast's internal TN object
 * through reflection. Calling show() again while attached re-measures and re-applies the layout,
 * for example after rotation. The attached flag gates update, setCornerResource and hide, and the
 * tall-screen test is computed once and cached.
 */
package rounded.corners.roundcorner;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import rounded.corners.roundcorner.Views.RoundCornerView;
import rounded.corners.roundcorner.config.CornerSettings;
import rounded.corners.roundcorner.config.RomVersion;

public final class RoundCornerManager {
    /**
     * Last portrait window height; landscape sizing reuses it as the window width when the real
     * display size is unavailable, because portrait height equals landscape width. Zero means no
     * portrait pass has run yet.
     */
    static int cachedHeight = 0;
    /**
     * Lazily created by getInstance, which checks and assigns it without locking.
     */
    private static RoundCornerManager instance;
    private RoundCornerView cornerView;
    private Context context;
    /**
     * Built by setupWindow, or in the toast path replaced by the TN object's own params, so edits
     * made there change the window TN creates.
     */
    private WindowManager.LayoutParams layoutParams;
    /**
     * Public show method of the Toast's TN, looked up by hookToast; while it is null, show()
     * returns without displaying anything.
     */
    private Method showMethod;
    // On these Xiaomi builds the corner view is shown through a Toast's window instead of an overlay
    private boolean needsToastFallback = TextUtils.equals("Xiaomi", Build.BRAND) && RomVersion.getMiuiVersion() == 8 && Build.VERSION.SDK_INT < 25;
    private Toast toast;
    private Method hideMethod;
    private Object toastTn;
    /**
     * True while the view counts as displayed; show() sets it before addView and clears it again
     * if permission is missing or addView throws.
     */
    private boolean attached;
    private WindowManager windowManager;
    /**
     * Memo for isTallScreen: once stateChecked is true the display is not measured again.
     */
    private volatile boolean stateChecked, tallScreen;

    private RoundCornerManager(Context context) {
        this.context = context;
    }

    /**
     * Returns the system navigation bar dimension only when the bar is considered shown, else 0.
     * On the brand-matched tall screens it instead uses real minus visible display height, e.g.
     * real 2160 and visible 2030 give 130, and 0 when the visible height is not smaller.
     */
    private int getNavigationBarHeight(Resources resources) {
        int navBarHeight = 0;
        // getIdentifier returns 0 for a missing resource, which the > 0 check treats as no bar.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");

        if (resourceId > 0 && isNavigationBarShown(resources))
            navBarHeight = resources.getDimensionPixelSize(resourceId);

        if (TextUtils.equals("Xiaomi", Build.BRAND) && Build.VERSION.SDK_INT > 17
                && isTallScreen(context)) {

            DisplayMetrics shownMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(shownMetrics);
            int shownHeight = shownMetrics.heightPixels;

            DisplayMetrics realMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getRealMetrics(realMetrics);
            int totalHeight = realMetrics.heightPixels;

            navBarHeight = totalHeight > shownHeight ? totalHeight - shownHeight : 0;
        }
        return navBarHeight;
    }
    /**
     * Stores the application context, so the singleton never holds an activity; the context passed
     * on later calls is ignored.
     */
    public static RoundCornerManager getInstance(Context context) {
        if (instance == null)
            instance = new RoundCornerManager(context.getApplicationContext());
        return instance;
    }
    /**
     * True when any hardware menu, back or home key is reported.
     */
    private static boolean hasPermanentKeys(Context context) {
        boolean hasPermanentMenuKey = ViewConfiguration.get(context).hasPermanentMenuKey();
        boolean deviceHasBackKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_BACK);
        boolean deviceHasHomeKey = KeyCharacterMap.deviceHasKey(KeyEvent.KEYCODE_HOME);
        return hasPermanentMenuKey || deviceHasBackKey || deviceHasHomeKey;
    }
    /**
     * Combines three sources in order, each later one overriding the earlier: the framework
     * boolean resource, the system property, then the brand-specific global setting.
     */
    private boolean isNavigationBarShown(Resources resources) {
        int resourceId = resources.getIdentifier("config_showNavigationBar", "bool", "android");
        boolean shown = false;

	    if (resourceId > 0)
	        shown = resources.getBoolean(resourceId);

	    // the "qemu.hw.mainkeys" system property overrides the resource setting
	    try {
            Class<?> c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class);
            // get is static, so the receiver argument is ignored; any reflection failure leaves
            // the resource value in place.
            String navBarOverride = (String) get.invoke(c, "qemu.hw.mainkeys");
            if ("1".equals(navBarOverride)) shown = false;
            else if ("0".equals(navBarOverride)) shown = true;
        } catch (Exception ignored) { }

        // A setting value of 0 means the bar is shown; any other value means the bar is hidden.
        if (TextUtils.equals("Xiaomi", Build.BRAND) && Build.VERSION.SDK_INT > 17 && isTallScreen(context))
            shown = Settings.Global.getInt(context.getContentResolver(), "force_fsg_nav_bar", 0) == 0;
        return shown;
    }
    /**
     * Height of the status bar from the framework dimen, or 0 when that resource is absent.
     */
    private static int getStatusBarHeight(Context context) {
        int height = 0;

        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0)
            height = context.getResources().getDimensionPixelSize(resourceId);

        return height;
    }
    /**
     * Builds a fresh view from the saved color, radius and drawable settings. The default
     * drawable, or any drawable that is not a BitmapDrawable, clears the bitmap. Sides are not set
     * here; show() sets them on a fresh attach.
     */
    private void createCornerView() {
        cornerView = new RoundCornerView(context);
        int cornerColor = CornerSettings.getCornerColor(context);
        int cornerRadius = CornerSettings.getCornerRadius(context);
        int cornerRes = CornerSettings.getCornerDrawableRes(context);
        cornerView.setCornerColor(cornerColor);
        cornerView.setCornerRadius(cornerRadius);

        if (cornerRes != R.drawable.corner_default) {
            Drawable drawable = context.getResources().getDrawable(cornerRes);
            if (drawable != null && drawable instanceof BitmapDrawable)
                cornerView.setCornerBitmap(((BitmapDrawable) drawable).getBitmap());
            else cornerView.setCornerBitmap(null);
        } else cornerView.setCornerBitmap(null);
    }
    /**
     * Window type follows the API level: 24 and below use TYPE_TOAST, 25 uses TYPE_SYSTEM_OVERLAY,
     * 26 and up use TYPE_APPLICATION_OVERLAY, with a brand-specific override to the last. The
     * flags keep the window from taking focus or touches, so input reaches the windows behind it,
     * and let it extend over the system bar areas.
     */
    private void setupWindow() {
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

        int type = Build.VERSION.SDK_INT > 24 ?
                (Build.VERSION.SDK_INT == 25 ? WindowManager.LayoutParams.TYPE_SYSTEM_OVERLAY :
                        WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY)
                : WindowManager.LayoutParams.TYPE_TOAST;

        if (TextUtils.equals("Xiaomi", Build.BRAND) && RomVersion.getMiuiVersion() > 8)
            type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        layoutParams = new WindowManager.LayoutParams(type, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE
                | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS
                | WindowManager.LayoutParams.FLAG_FULLSCREEN, PixelFormat.TRANSLUCENT);

        // Must run after windowManager is assigned above, because updateLayoutParams reads the
        // display through it.
        updateLayoutParams();
    }
    private static boolean isForceBlack(Context context) {
        return Build.VERSION.SDK_INT >= 17 && Settings.Global.getInt(context.getContentResolver(),
                "force_black", 0) == 1;
    }
    /**
     * Decides whether the navigation bar height is added when the real display size cannot be
     * read. showNavBar is true when no hardware keys exist, or, with keys and a nonzero bar, only
     * for the listed brand and model matches.
     */
    private void updateLayoutParams() {
        Resources resources = context.getResources();
        int navBarHeight = getNavigationBarHeight(resources);
        boolean hasKeys = hasPermanentKeys(context);
        boolean showNavBar = false;

        if (hasKeys) {
            if (navBarHeight == 0) {
                // no navigation bar
            } else {
                if (navBarHeight > 0) {
                    if (TextUtils.equals("Huawei", Build.BRAND) && Build.VERSION.SDK_INT == 19) showNavBar = true;
                    else if (TextUtils.equals("HUAWEI TAG-AL00", Build.MODEL)) showNavBar = true;
                    else if (TextUtils.equals("samsung", Build.BRAND)) {
                        if (TextUtils.equals("SM-G9550", Build.MODEL)) showNavBar = true;
                    }
                } else showNavBar = true;
            }

        } else showNavBar = true;

        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);

        Point point = new Point();
        // getRealSize needs API 17; below that the point stays 0,0 and the metric-based fallbacks
        // are used.
        if (Build.VERSION.SDK_INT >= 17) windowManager.getDefaultDisplay().getRealSize(point);

        boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

        // Landscape covers the full height and takes the real width; without it the width falls
        // back to cachedHeight from an earlier portrait pass, then to metrics width plus the bar
        // when counted.
        if (isLandscape) {
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.LEFT;
            layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
            if (point.x != 0) layoutParams.width = point.x;
            else layoutParams.width = cachedHeight != 0 ? cachedHeight :
                    metrics.widthPixels + (!showNavBar ? 0 : navBarHeight);
        } else {
            layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
            // Portrait takes the real height, e.g. 2160; the fallback is the metrics height plus
            // the bar height when showNavBar is true.
            if (point.y != 0) layoutParams.height = point.y;
            else layoutParams.height = metrics.heightPixels + (showNavBar ? getNavigationBarHeight(context.getResources()) : 0);

            // Saved so a later landscape pass without real size can use it as its width.
            cachedHeight = layoutParams.height;
            layoutParams.y = 0;
            layoutParams.gravity = Gravity.TOP;

	        // With a tall screen and the force_black setting on, the window starts below the
	        // status bar: height 2160 with an 80 pixel status bar gives y = 80 and height 2080.
	        if (TextUtils.equals("Xiaomi", Build.BRAND) && Build.VERSION.SDK_INT > 17
                    && isTallScreen(context) && isForceBlack(context)) {
                int statusBarHeight = getStatusBarHeight(context);

                layoutParams.height = layoutParams.height - statusBarHeight;
                layoutParams.y = statusBarHeight;
            }
        }
    }

    /**
     * Compares the long side to the short side regardless of orientation: 1080x2160 gives 2.0 and
     * counts as tall, while 1080x1920 gives about 1.78 and does not. Below API 21 the result stays
     * false, and the first answer is kept for every later call.
     */
    private boolean isTallScreen(Context context) {
        if (stateChecked) return tallScreen;
        stateChecked = true;
        tallScreen = false;

        if(Build.VERSION.SDK_INT >= 21) {
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            if (wm != null) {
                Display display = wm.getDefaultDisplay();
                Point size = new Point();
                display.getRealSize(size);
                float width, height;
                if (size.x < size.y) {
                    width = size.x;
                    height = size.y;
                } else {
                    width = size.y;
                    height = size.x;
                }

                if (height / width >= 1.97f) {
                    // aspect ratio of about 2:1 or more
                    tallScreen = true;
                }
            }
        }
        return tallScreen;
    }


    // Reuses the Toast's internal TN object to show and hide the corner view in its window
    private void hookToast() {
        // Reads the private Toast fields mTN, mParams and mNextView reflectively. A missing field
        // or method is caught and printed, and showMethod then stays as it was, null on a first
        // call, so show() returns without displaying.
        try {
            Field mTN = toast.getClass().getDeclaredField("mTN");
            mTN.setAccessible(true);
            toastTn = mTN.get(toast);

            showMethod = toastTn.getClass().getMethod("show");
            hideMethod = toastTn.getClass().getMethod("hide");

            Field tnParamsField = toastTn.getClass().getDeclaredField("mParams");
            tnParamsField.setAccessible(true);
            // From here on layoutParams is the TN's own params object, so every edit below changes
            // the window TN will add.
            layoutParams = (WindowManager.LayoutParams) tnParamsField.get(toastTn);

            // Replaces the Toast's flags wholesale with non-focusable, non-touchable, full-screen
            // ones.
            layoutParams.flags = WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                    | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE | WindowManager.LayoutParams.FLAG_FULLSCREEN;
            if (Build.VERSION.SDK_INT >= 19)
                layoutParams.flags |= WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION;

            layoutParams.format = PixelFormat.TRANSLUCENT;
            windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            DisplayMetrics metrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(metrics);

            boolean isLandscape = context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (isLandscape) {
                layoutParams.gravity = Gravity.LEFT;
                layoutParams.height = WindowManager.LayoutParams.MATCH_PARENT;
                // Unlike updateLayoutParams, this path never reads the real display size and adds
                // the navigation bar exactly when no hardware keys exist.
                layoutParams.width = cachedHeight != 0 ? cachedHeight :
                        metrics.widthPixels + (!hasPermanentKeys(context) ? getNavigationBarHeight(context.getResources()) : 0);
            } else {
                layoutParams.width = WindowManager.LayoutParams.MATCH_PARENT;
                layoutParams.height = metrics.heightPixels + (hasPermanentKeys(context) ?
                        0 : getNavigationBarHeight(context.getResources()));

                cachedHeight = layoutParams.height;

                layoutParams.y = 0;
                layoutParams.gravity = Gravity.TOP;

                if (TextUtils.equals("Xiaomi", Build.BRAND) && Build.VERSION.SDK_INT > 17
                        && isTallScreen(context) && isForceBlack(context)) {
                    int statusBarHeight = getStatusBarHeight(context);
                    layoutParams.height = layoutParams.height - statusBarHeight;
                    layoutParams.y = statusBarHeight;
                }
            }


            Field mNextView = toastTn.getClass().getDeclaredField("mNextView");
            mNextView.setAccessible(true);
            // TN displays whatever view is in mNextView when its show method is invoked, so the
            // corner view is placed there.
            mNextView.set(toastTn, toast.getView());

        } catch (NoSuchFieldException | IllegalAccessException | NoSuchMethodException e) {
            e.printStackTrace();
        }
    }
    /**
     * Has three paths: re-layout when already attached, a toast-based first show, or adding the
     * view to a new overlay window.
     */
    public final void show() {
        if (attached) {
            // already shown: refresh the layout for the current configuration
            if (needsToastFallback) {
                cornerView = null;
                createCornerView();

                if (toast == null) toast = new Toast(context);

                toast.setView(cornerView);
                hookToast();

                try {
                    if (showMethod == null) return;
                    showMethod.invoke(toastTn);

                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (InvocationTargetException e) {
                    e.printStackTrace();
                }

                return;
            }

            // updateLayoutParams needs both, so they are created if missing before re-measuring
            // for the current orientation.
            if (windowManager == null || layoutParams == null)
                setupWindow();

            updateLayoutParams();

            if (cornerView == null)
                createCornerView();

            try {
                // Any exception, such as the view not being attached to this window manager, is
                // printed and the old layout stays.
                windowManager.updateViewLayout(cornerView, layoutParams);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }

    	// First show: the view is created only if none is kept from before.
    	if (cornerView == null)
    	    createCornerView();

        if (needsToastFallback) {
            if (toast == null)
                toast = new Toast(context);

            toast.setView(cornerView);
            hookToast();

            try {
                if (showMethod == null) {
                    return;
                }
                showMethod.invoke(toastTn);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }

            // Marked attached even when the reflective call threw, so a later hide() still invokes
            // TN's hide.
            attached = true;
            return;
        }

    	// Rebuilt on every fresh attach so the window type and size match the current device
    	// state.
    	setupWindow();
        
        // Only a view that is not already in a window is added.
        if (cornerView.getParent() == null) {
            attached = true;

            int cornerRadius = CornerSettings.getCornerRadius(context);
            cornerView.setCornerRadius(cornerRadius);

            // Sides are stored as comma-separated booleans, e.g. "true,false,true,true" becomes
            // {true, false, true, true}; parseBoolean maps anything other than "true" (ignoring
            // case) to false.
            String splits[] = CornerSettings.getCornerSides(context).split(",");
            boolean[] sides = new boolean[splits.length];
            for(int i = 0; i < splits.length; i++) {
                sides[i] = Boolean.parseBoolean(splits[i]);
            }
            cornerView.setCornerSides(sides);
            int color = CornerSettings.getCornerColor(context);
            cornerView.setCornerColor(color);

            // On API 26 and up the overlay permission is checked first; without it a message is
            // shown and no view is added.
            if(Build.VERSION.SDK_INT >= 26) {
                if(!Settings.canDrawOverlays(context)) {
                    Toast.makeText(context, R.string.overlay_permission_denied, Toast.LENGTH_LONG).show();
                    attached = false;
                    return;
                }
            }

            try {
                windowManager.addView(cornerView, layoutParams);
            } catch (Exception ignored) {
                // Nothing is shown, so a later show() tries again.
                attached = false;
            }
        }
    }
    /**
     * Acts only while attached. The default resource clears the bitmap, and a drawable that is not
     * a BitmapDrawable leaves the current bitmap unchanged.
     */
    public final void setCornerResource(int cornerRes) {
        if (!attached) return;

        if (cornerView != null) {
            if (cornerRes == R.drawable.corner_default) cornerView.setCornerBitmap(null);
            else {
                Drawable drawable = context.getResources().getDrawable(cornerRes);
                if (drawable != null && drawable instanceof BitmapDrawable)
                    cornerView.setCornerBitmap(((BitmapDrawable)drawable).getBitmap());
            }
        }
    }
    /**
     * Each true flag re-reads that one setting and pushes it to the live view; the window layout
     * itself is not touched.
     */
    public final void update(boolean sides, boolean radius, boolean color) {
        if (!attached) return;
        if (cornerView != null) {
            if (radius) {
                int cornerRadius = CornerSettings.getCornerRadius(context);
                cornerView.setCornerRadius(cornerRadius);
            }
            if (sides) {
                String splits[] = CornerSettings.getCornerSides(context).split(",");
                boolean[] sideFlags = new boolean[splits.length];
                for(int i = 0; i < splits.length; i++) {
                    sideFlags[i] = Boolean.parseBoolean(splits[i]);
                }
                cornerView.setCornerSides(sideFlags);
            }
            if (color) {
                int cornerColor = CornerSettings.getCornerColor(context);
                cornerView.setCornerColor(cornerColor);
            }
        }
    }
    /**
     * In the toast path, attached becomes false even if TN's hide fails, and the view is kept
     * because the next show() rebuilds it anyway.
     */
    public final void hide() {
        if (!attached) return;

        if (needsToastFallback) {
            try {
                if (hideMethod == null) return;
                hideMethod.invoke(toastTn);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
            attached = false;
            return;
        }

        // Removes the view only when it actually has a parent; otherwise attached stays as it is.
        if (windowManager != null && cornerView != null && cornerView.getParent() != null) {
            attached = false;
            try {
                windowManager.removeView(cornerView);
            } catch (Exception ignored) { }
            // Dropped so the next show() creates a fresh view from the current settings.
            cornerView = null;
        }
    }
}
