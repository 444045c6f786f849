package com.ixdelin.mobile.module.business.fragments;

/**
 * The business tab's alternative home page (R.integer.business_homepage_type 2): the server's
 * page as a grid, two entries a row.
 */
public class AlternativeHomepageFragment extends HomepageFragment {

    @Override
    protected int getColumnCount() {
        return 2;
    }
}
