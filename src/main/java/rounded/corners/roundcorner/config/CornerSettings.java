/*
 * Static accessors over the default SharedPreferences, each with its own key and default. Writes
 * use commit, so the value is saved by the time the call returns.
 */
package rounded.corners.roundcorner.config;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import rounded.corners.roundcorner.R;

/**
 * Reads and writes the corner settings in the default SharedPreferences, under the keys that the
 * listeners write.
 */
public final class CornerSettings
{
    /** The drawable of each style, by the index stored under pref_style_selected. */
    public static final int[] CORNER_STYLES = {R.drawable.corner_default, R.drawable.corner_cut};

    private static SharedPreferences prefs(Context context)
    {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static boolean isEnabled(Context context)
    {
        return prefs(context).getBoolean("pref_corner_enabled", false);
    }

    public static void setEnabled(Context context, boolean enabled)
    {
        prefs(context).edit().putBoolean("pref_corner_enabled", enabled).commit();
    }

    public static boolean isServiceEnabled(Context context)
    {
        return prefs(context).getBoolean("pref_show_notification", false);
    }

    public static int getCornerRadius(Context context)
    {
        return prefs(context).getInt("pref_corner_radius", 20);
    }

    public static int getCornerColor(Context context)
    {
        return prefs(context).getInt("pref_corner_color", Color.BLACK);
    }

    /** One flag per corner, comma-separated: top left, top right, bottom left, bottom right. */
    public static String getCornerSides(Context context)
    {
        // The default has four entries, matching what CornerChooser parses and writes.
        return prefs(context).getString("pref_corner_sides", "true,true,true,true");
    }

    public static int getCornerDrawableRes(Context context)
    {
        // The stored index goes straight into CORNER_STYLES, so it must be 0 or 1; the default 0
        // picks corner_default.
        return CORNER_STYLES[prefs(context).getInt("pref_style_selected", 0)];
    }
}
