/*
 * Hosts one swappable homepage child fragment in business_container. The first onCreateView
 * inflates and caches the layout and adds the initial child; showBusiness swaps in a child built
 * from a title and data, and refresh passes down to the current child.
 */
package com.ixdelin.mobile.module.business.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

public class BusinessFragment extends BaseFragment {

    private BaseFragment contentFragment;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ToastUtil.log("BusinessFragment onCreateView ");
        // The view is cached, so later calls return it without inflating again or adding a second
        // child.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mbusiness_fragment_main, container, false);

            // The homepage layout is chosen by a build-time integer resource
            contentFragment = new DefaultHomepageFragment();
            switch (getActivity().getResources().getInteger(R.integer.business_homepage_type)) {
                case 0:
                    contentFragment = new DefaultHomepageFragment();
                    break;
                case 1:
                    contentFragment = HomepageFragment.newInstance();
                    break;
                case 2:
                    contentFragment = new AlternativeHomepageFragment();
                    break;
                // Any value other than 0, 1 or 2 keeps the DefaultHomepageFragment assigned before
                // the switch.
                default:
                    break;
            }

            getChildFragmentManager().beginTransaction().replace(R.id.business_container, contentFragment, "childFragment").commitAllowingStateLoss();
        }
        return rootView;
    }

    public void showBusiness(String title, String data) {
        // contentFragment is reassigned before the swap so refresh reaches the new child.
        contentFragment = HomepageFragment.newInstance(title, data);
        getChildFragmentManager().beginTransaction().replace(R.id.business_container, contentFragment, "childFragment").commitAllowingStateLoss();
    }

    @Override
    public void refresh() {
        super.refresh();
        // Null until onCreateView or showBusiness has run.
        if (contentFragment != null) {
            contentFragment.refresh();
        }
    }

}
