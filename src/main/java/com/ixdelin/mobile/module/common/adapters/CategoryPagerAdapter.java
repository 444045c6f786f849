package com.ixdelin.mobile.module.common.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.List;

/**
 * The pages of a category pager. It reads the caller's own list, so the caller adds the pages and
 * then calls notifyDataSetChanged.
 */
public class CategoryPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> fragments;

    public CategoryPagerAdapter(FragmentManager fm, List<Fragment> fragments) {
        super(fm);
        this.fragments = fragments;
    }

    @Override
    public Fragment getItem(int position) {
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
