package com.ixdelin.mobile.module.common.widget.sticky;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

/**
 * The section headers of a list: rows with the same header id form one section, whose header
 * shows above its first row and sticks to the top while the section scrolls under it.
 */
public interface StickyHeaderAdapter<VH extends RecyclerView.ViewHolder> {

    long getHeaderId(int position);

    VH onCreateHeaderViewHolder(ViewGroup parent);

    void onBindHeaderViewHolder(VH holder, int position);
}
