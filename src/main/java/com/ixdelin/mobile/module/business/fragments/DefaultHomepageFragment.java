package com.ixdelin.mobile.module.business.fragments;

/**
 * The business tab's default home page (R.integer.business_homepage_type 0): the server's page
 * as a list, one entry a row.
 */
public class DefaultHomepageFragment extends HomepageFragment {
}
