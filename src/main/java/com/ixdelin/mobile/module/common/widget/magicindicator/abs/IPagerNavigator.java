package com.ixdelin.mobile.module.common.widget.magicindicator.abs;

/**
 * What a MagicIndicator shows: a View that follows the pages of a pager.
 */
public interface IPagerNavigator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** Rebuilds the titles and the indicator from the adapter, keeping the selected page. */
    void notifyDataSetChanged();
}
