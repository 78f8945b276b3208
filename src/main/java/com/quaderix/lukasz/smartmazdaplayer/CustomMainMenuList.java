/*
 * Adapter for the main menu rows. It passes the titles to ArrayAdapter, which gives the item count
 * and getItem. getView inflates a row or reuses a recycled one, then fills its icon, title and
 * description from the arrays at the row's position.
 */
package com.quaderix.lukasz.smartmazdaplayer;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The main menu's tiles: icon, title and description at the same index of the three arrays.
 */
public class CustomMainMenuList extends ArrayAdapter<String> {
    private final Activity context;
    private final Integer[] icons;
    private final String[] descriptions;

    /**
     * icons and descriptions must be at least as long as titles. getView indexes them by the same
     * position.
     */
    public CustomMainMenuList(Activity context, Integer[] icons, String[] titles, String[] descriptions) {
        super(context, R.layout.mainmenu_list_row, titles);
        this.context = context;
        this.icons = icons;
        this.descriptions = descriptions;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Inflates only when no recycled row is offered. A reused row has all three fields
        // overwritten below.
        if (convertView == null) {
            convertView = context.getLayoutInflater().inflate(R.layout.mainmenu_list_row, parent, false);
        }
        ((ImageView) convertView.findViewById(R.id.mainmenu_row_icon)).setImageResource(icons[position]);
        ((TextView) convertView.findViewById(R.id.mainmenu_row_title)).setText(getItem(position));
        ((TextView) convertView.findViewById(R.id.mainmenu_row_description)).setText(descriptions[position]);
        return convertView;
    }
}
