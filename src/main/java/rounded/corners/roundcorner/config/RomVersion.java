/*
 * Reads a ROM version from a system property through the hidden SystemProperties.get, called by
 * reflection, and checks the overlay app op directly through AppOpsManager.
 */
package rounded.corners.roundcorner.config;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import java.lang.reflect.Method;

/**
 * MIUI facts: its version from the system property that MIUI sets, and its own overlay check.
 */
public final class RomVersion
{
    /**
     * The major MIUI version ("V10" gives 10, "V125" gives 12), or -1 when the property is not set,
     * as on other ROMs.
     */
    public static int getMiuiVersion()
    {
        try {
            // Reflection is used because SystemProperties is not public API; any failure, such as
            // a missing class or method, lands in the catch.
            Method get = Class.forName("android.os.SystemProperties").getMethod("get", String.class);
            String name = (String) get.invoke(null, "ro.miui.ui.version.name");
            String digits = name.replaceAll("\\D", "");
            // Keeps at most the first two digits: V125 gives 125 and then 12, and V9 gives 9; with
            // no digits parseInt throws and -1 is returned.
            return digits.length() > 2 ? Integer.parseInt(digits.substring(0, 2)) : Integer.parseInt(digits);
        } catch (Exception e) {
            return -1;
        }
    }

    /** MIUI grants the overlay through its app op, which can be off even where the API says yes. */
    public static boolean canDrawOverlays(Context context)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts; the default, ignored and errored modes all give false.
        return appOps.checkOpNoThrow(AppOpsManager.OPSTR_SYSTEM_ALERT_WINDOW, Process.myUid(),
                context.getPackageName()) == AppOpsManager.MODE_ALLOWED;
    }
}
