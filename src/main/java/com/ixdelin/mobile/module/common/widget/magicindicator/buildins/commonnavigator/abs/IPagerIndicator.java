package com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs;

import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.model.PositionData;

import java.util.List;

/**
 * The mark under the selected tab, moved by the page events.
 */
public interface IPagerIndicator {

    void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

    void onPageSelected(int position);

    void onPageScrollStateChanged(int state);

    /** The tab positions, given after each layout of the strip. */
    void onPositionDataProvide(List<PositionData> dataList);
}
