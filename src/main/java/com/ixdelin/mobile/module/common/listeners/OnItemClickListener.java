package com.ixdelin.mobile.module.common.listeners;

/**
 * A click on a list row, reported with the row's adapter position.
 */
public interface OnItemClickListener {
    void onItemClick(int position);
}
