/*
 * Lists the colour choices from two resource arrays in a dialog and passes the picked colour to
 * the preference change listener rather than persisting it itself. The summary reads the stored
 * value back through CornerSettings each time it is asked for.
 */
package rounded.corners.roundcorner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.preference.Preference;
import android.util.AttributeSet;

import rounded.corners.roundcorner.config.CornerSettings;

/**
 * Offers the corner colours in a list and hands the chosen one, as an Integer, to the change
 * listener, which stores it. The summary shows the stored colour.
 */
public final class ColorPreference extends Preference
{
    public ColorPreference(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    @Override
    public CharSequence getSummary()
    {
        // Eight hex digits with alpha first; for example -1 prints as #FFFFFFFF.
        return String.format("#%08X", CornerSettings.getCornerColor(getContext()));
    }

    @Override
    protected void onClick()
    {
        final int[] colors = getContext().getResources().getIntArray(R.array.corner_colors);
        new AlertDialog.Builder(getContext()).setTitle(getTitle()).setItems(R.array.corner_color_names, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // which indexes both arrays, so corner_colors and corner_color_names must list the
                // same colours in the same order; notifyChanged runs only when the listener
                // accepts, and that refreshes the summary.
                if (callChangeListener(colors[which])) notifyChanged();
            }
        }).show();
    }
}
