/*
 * Supplies section headers to the sticky header widget for the takeaway product list. Each
 * product's head index is both its header id and the index of its category in the category list.
 * Products are read by row position, so the product list must be the one the product adapter
 * shows.
 */
package com.ixdelin.mobile.module.business.adapters.waimai;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.WaimaiProductCategory;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.widget.sticky.StickyHeaderAdapter;

import java.util.List;

/**
 * The takeaway menu's section headers: one section a category, headed by its name.
 */
public class WaimaiSectionAdapter implements StickyHeaderAdapter<WaimaiSectionAdapter.HeaderHolder> {
    private final Context context;
    private final List<Product> products;
    private final List<WaimaiProductCategory> categories;

    public WaimaiSectionAdapter(Context context, List<Product> products, List<WaimaiProductCategory> categories) {
        this.context = context;
        this.products = products;
        this.categories = categories;
    }

    @Override
    public long getHeaderId(int position) {
        // The head index doubles as the header id, so all rows of one category give one id.
        return products.get(position).getHeadIndex();
    }

    @Override
    public HeaderHolder onCreateHeaderViewHolder(ViewGroup parent) {
        return new HeaderHolder(LayoutInflater.from(context).inflate(R.layout.mbusiness_item_waimai_section, parent, false));
    }

    @Override
    public void onBindHeaderViewHolder(HeaderHolder holder, int position) {
        // The head index must be a valid index into categories: with head index 2 the header reads
        // the name of categories.get(2).
        holder.title.setText(categories.get(products.get(position).getHeadIndex()).getName());
    }

    static class HeaderHolder extends RecyclerView.ViewHolder {
        final TextView title;

        HeaderHolder(View itemView) {
            super(itemView);
            title = (TextView) itemView.findViewById(R.id.section_title);
        }
    }
}
