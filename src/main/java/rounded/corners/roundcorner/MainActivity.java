/*
 * Builds the launcher settings screen: each switch, the radius bar and the colour preference are
 * first set from CornerSettings and then given a listener object that stores later changes.
 * Buttons open the style screen, the about screen, or a dialog whose CornerChooser writes
 * pref_corner_sides. The overlay is shown at start when enabled, and the ProcessMonitor bound here
 * is released in onDestroy.
 */
package rounded.corners.roundcorner;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import rounded.corners.roundcorner.Views.RippleView;
import rounded.corners.roundcorner.config.CornerSettings;
import rounded.corners.roundcorner.protectprocess.ProcessClient;
import rounded.corners.roundcorner.protectprocess.ProcessMonitor;

/**
 * The settings screen, the app's launcher activity. Each control shows the stored value and gets
 * the listener that stores its changes.
 */
public class MainActivity extends PreferenceActivity implements View.OnClickListener
{
    RoundCornerManager cornerController;
    CompoundButton enableSwitch;
    private ProcessMonitor processMonitor;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Must come before findPreference below, which otherwise finds no pref_corner_color.
        addPreferencesFromResource(R.xml.preferences);
        cornerController = RoundCornerManager.getInstance(this);

        enableSwitch = (CompoundButton) findViewById(R.id.enable_switch);
        // The stored state is set before the listener is attached, so this initial setChecked does
        // not trigger it.
        enableSwitch.setChecked(CornerSettings.isEnabled(this));
        enableSwitch.setOnCheckedChangeListener(new OverlayPermissionToggleListener(this));

        CompoundButton notificationSwitch = (CompoundButton) findViewById(R.id.notification_switch);
        notificationSwitch.setChecked(CornerSettings.isServiceEnabled(this));
        notificationSwitch.setOnCheckedChangeListener(new NotificationToggleListener(this));

        TextView radiusText = (TextView) findViewById(R.id.radius_text);
        SeekBar radiusSeekBar = (SeekBar) findViewById(R.id.radius_seekbar);
        radiusSeekBar.setProgress(CornerSettings.getCornerRadius(this));
        // The label shows getProgress() rather than the stored value, so it matches any clamping
        // to the bar's range.
        radiusText.setText(String.valueOf(radiusSeekBar.getProgress()));
        radiusSeekBar.setOnSeekBarChangeListener(new RadiusSeekBarListener(this, radiusText));

        findPreference("pref_corner_color").setOnPreferenceChangeListener(new CornerColorChangeListener(this));
        findViewById(R.id.corners_button).setOnClickListener(this);
        findViewById(R.id.style_button).setOnClickListener(this);
        findViewById(R.id.about_button).setOnClickListener(this);

        if (CornerSettings.isEnabled(this)) cornerController.show();
        // Binds the keep-alive service at once; the unbind in onDestroy ends that link together
        // with the activity.
        processMonitor = new ProcessMonitor(this, new MainProcessListener(this, new ProcessClient(this)));
    }

    @Override
    protected void onDestroy()
    {
        processMonitor.unbind();
        super.onDestroy();
    }

    @Override
    public void onClick(View view)
    {
        // Only three views register this listener, so anything other than style or about is the
        // corners button.
        if (view.getId() == R.id.style_button) startActivity(new Intent(this, CornerStyleActivity.class));
        else if (view.getId() == R.id.about_button) startActivity(new Intent(this, AboutActivity.class));
        else showCornerChooser();
    }

    /**
     * Builds a new CornerChooser for each dialog, so the boxes start from the stored flags every
     * time and unapplied changes vanish with the dialog.
     */
    private void showCornerChooser()
    {
        View content = getLayoutInflater().inflate(R.layout.dialog_corners, null);
        AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.corners).setView(content).create();
        CornerChooser chooser = new CornerChooser();
        ((ListView) content.findViewById(R.id.corner_list)).setAdapter(chooser);
        content.findViewById(R.id.apply_button).setOnClickListener(new ApplyAndDismissListener(this, chooser, dialog));
        content.findViewById(R.id.cancel_button).setOnClickListener(new DismissDialogListener(this, dialog));
        dialog.show();
    }

    /** The four corners, each a check box; apply() stores the checked ones as the corner flags. */
    final class CornerChooser extends BaseAdapter
    {
        /**
         * One flag per corner in the stored order; array elements start false, so a stored string
         * with fewer than four entries leaves the rest unchecked.
         */
        final boolean[] checkedStates = new boolean[4];
        private final String[] names = getResources().getStringArray(R.array.corner_names);

        CornerChooser()
        {
            String[] flags = CornerSettings.getCornerSides(MainActivity.this).split(",");
            // Entries beyond four are ignored; parseBoolean is true only for "true" in any case,
            // so "true,x,TRUE" gives true, false, true, false.
            for (int i = 0; i < flags.length && i < checkedStates.length; i++) {
                checkedStates[i] = Boolean.parseBoolean(flags[i]);
            }
        }

        void apply()
        {
            // Joins the four flags with commas, e.g. true,false,true,true, the same format that
            // getCornerSides returns and the constructor parses.
            StringBuilder sides = new StringBuilder();
            for (boolean checked : checkedStates) {
                sides.append(sides.length() == 0 ? "" : ",").append(checked);
            }
            PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).edit().putString("pref_corner_sides", sides.toString()).commit();
        }

        @Override
        public int getCount()
        {
            return checkedStates.length;
        }

        @Override
        public Object getItem(int position)
        {
            return names[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            if (row == null) {
                row = getLayoutInflater().inflate(R.layout.item_corner, parent, false);
                row.setTag(new ItemHolder(row));
            }
            ItemHolder holder = (ItemHolder) row.getTag();
            // Cleared before setChecked because a recycled row still carries the listener for its
            // old position, which would store this row's state under the wrong index.
            holder.clickTarget.setOnCheckedChangeListener(null);
            holder.clickTarget.setText(names[position]);
            holder.clickTarget.setChecked(checkedStates[position]);
            holder.clickTarget.setOnCheckedChangeListener(new CheckedIndexListener(this, position));
            ((RippleView) row).setOnRippleListener(new RippleClickListener(this, holder));
            return row;
        }

        final class ItemHolder
        {
            final CheckBox clickTarget;

            ItemHolder(View row)
            {
                clickTarget = (CheckBox) row.findViewById(R.id.corner_check);
            }
        }
    }
}
