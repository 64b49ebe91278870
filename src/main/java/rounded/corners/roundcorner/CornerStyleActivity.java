/*
 * Shows every entry of CornerSettings.CORNER_STYLES in a grid, with the index stored under
 * pref_style_selected highlighted at start. The adapter is also the grid's click listener, so a
 * tap only moves the highlight in memory. The Apply button's listener is given this activity to
 * act on the choice.
 */
package rounded.corners.roundcorner;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import rounded.corners.roundcorner.config.CornerSettings;

/** Lists the corner styles; a tap selects one and Apply puts it on the overlay. */
public class CornerStyleActivity extends Activity
{
    StyleAdapter styleAdapter;
    final StyleListener styleListener = new StyleListener();

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_style);
        // Read once at creation; an index outside CORNER_STYLES matches no position, so getView
        // then highlights nothing.
        styleAdapter = new StyleAdapter(PreferenceManager.getDefaultSharedPreferences(this).getInt("pref_style_selected", 0));
        GridView grid = (GridView) findViewById(R.id.style_grid);
        grid.setAdapter(styleAdapter);
        // The same object is adapter and listener, so onItemClick changes the field that getView
        // reads.
        grid.setOnItemClickListener(styleAdapter);
        findViewById(R.id.apply_style).setOnClickListener(new ApplyStyleListener(this));
    }

    /** The styles' pictures; the selected one on a blue ground. */
    final class StyleAdapter extends BaseAdapter implements AdapterView.OnItemClickListener
    {
        /**
         * Index of the highlighted style, changed only by taps.
         */
        private int selected;

        StyleAdapter(int selectedStyle)
        {
            selected = selectedStyle;
        }

        int getSelectedStyle()
        {
            return selected;
        }

        @Override
        public int getCount()
        {
            return CornerSettings.CORNER_STYLES.length;
        }

        @Override
        public Object getItem(int position)
        {
            return CornerSettings.CORNER_STYLES[position];
        }

        @Override
        public long getItemId(int position)
        {
            return position;
        }

        @Override
        public View getView(int position, View row, ViewGroup parent)
        {
            // A recycled view is one this adapter made, so it is always an ImageView.
            ImageView image = row != null ? (ImageView) row : new ImageView(CornerStyleActivity.this);
            // A 96 dp square; at density 2 that is 192 px, with 24 px of padding on each side.
            int size = (int) (96 * getResources().getDisplayMetrics().density);
            image.setLayoutParams(new AbsListView.LayoutParams(size, size));
            image.setPadding(size / 8, size / 8, size / 8, size / 8);
            image.setImageResource(CornerSettings.CORNER_STYLES[position]);
            image.setBackgroundColor(position == selected ? 0xff90caf9 : Color.TRANSPARENT);
            return image;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            selected = position;
            // Redraws every cell, so the old highlight clears and the new one appears.
            notifyDataSetChanged();
        }
    }

    /** Puts the chosen style's drawable on the running overlay. */
    final class StyleListener
    {
        void onStyleSelected(int style)
        {
            // style indexes CORNER_STYLES directly, so it must be within that array's length.
            RoundCornerManager.getInstance(CornerStyleActivity.this).setCornerResource(CornerSettings.CORNER_STYLES[style]);
        }
    }
}
