/*
 * Binds a list of area names to rows of the shared select-area layout and marks the row at
 * selectedPosition by text and background colour; setSelectedPosition moves the mark and redraws.
 */
package com.ixdelin.mobile.module.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;

import java.util.ArrayList;

/**
 * The left list of a two-level drop-down menu: the selected area shows on white in the highlight
 * colour, the others on the page background.
 */
public class AreaListAdapter extends BaseAdapter {
    private final Context context;
    private final ArrayList<String> names;
    private int selectedPosition;

    public AreaListAdapter(Context context, ArrayList<String> names, int selectedPosition) {
        this.context = context;
        this.names = names;
        this.selectedPosition = selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list shows as empty instead of failing.
        return names == null ? 0 : names.size();
    }

    @Override
    public String getItem(int position) {
        return names.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mcommon_item_select_area, parent, false);
        }
        TextView titleText = (TextView) convertView.findViewById(R.id.title);
        // The layout's tick icon belongs to the item list; area rows mark selection by colour
        // only, so the icon is hidden on every bind.
        convertView.findViewById(R.id.select).setVisibility(View.GONE);
        titleText.setText(names.get(position));
        boolean selected = position == selectedPosition;
        // Both colours are set on every bind, for selected and unselected rows alike, because a
        // recycled row may still carry the highlight of an earlier position.
        titleText.setTextColor(context.getResources().getColor(selected ? R.color.text_color_high_light : R.color.r_color_major));
        convertView.setBackgroundColor(context.getResources().getColor(selected ? R.color.white : R.color.bg_main));
        return convertView;
    }
}
