/*
 * Binds a list of option names to rows of the shared select-area layout and shows the row at
 * selectedPosition in the highlight colour with its tick icon. setData swaps the list and the
 * selection at once and redraws.
 */
package com.ixdelin.mobile.module.common.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;

import java.util.ArrayList;

/**
 * The one-choice list of a drop-down menu (child categories or sort orders). The selected row is
 * highlighted and ticked; -1 selects none.
 */
public class ItemSelectAdapter extends BaseAdapter {
    private final Context context;
    private ArrayList<String> items;
    /**
     * A row index into items, or -1, which matches no row, so nothing is highlighted or ticked.
     */
    private int selectedPosition;

    public ItemSelectAdapter(Context context, ArrayList<String> items, int selectedPosition) {
        this.context = context;
        this.items = items;
        this.selectedPosition = selectedPosition;
    }

    /** Shows another list (the menu is shared by two drop-downs) with its own selection. */
    public void setData(ArrayList<String> items, int selectedPosition) {
        this.items = items;
        this.selectedPosition = selectedPosition;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list, from the constructor or setData, shows as empty.
        return items == null ? 0 : items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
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
        ImageView selectIcon = (ImageView) convertView.findViewById(R.id.select);
        titleText.setText(items.get(position));
        // Colour and icon are both set for every row because rows are recycled: with
        // selectedPosition 2, row 2 gets the highlight and tick, and a recycled row reused for
        // position 0 loses them.
        boolean selected = position == selectedPosition;
        titleText.setTextColor(context.getResources().getColor(selected ? R.color.text_color_high_light : R.color.r_color_major));
        selectIcon.setVisibility(selected ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
