/*
 * Shows the app name with the installed version name after it, and hands the rate button a
 * listener that receives this activity.
 */
package rounded.corners.roundcorner;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.TextView;

/** The app's name and version, and a button to rate it in the store. */
public class AboutActivity extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        String version;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // If the lookup of our own package throws, the text becomes the app name followed by a
            // lone space.
            version = "";
        }
        ((TextView) findViewById(R.id.version_text)).setText(getString(R.string.app_name) + " " + version);
        findViewById(R.id.rate_button).setOnClickListener(new OpenMarketListener(this));
    }
}
