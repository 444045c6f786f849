package com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs;

/**
 * One tab title; told when it becomes the selected tab, stops being it, and how far a page
 * scroll has moved toward or away from it (0 to 1).
 */
public interface IPagerTitleView {

    void onSelected(int index, int totalCount);

    void onDeselected(int index, int totalCount);

    void onLeave(int index, int totalCount, float leavePercent, boolean leftToRight);

    void onEnter(int index, int totalCount, float enterPercent, boolean leftToRight);
}
