/*
 * Shows the order screen: a toolbar and a tab strip over a pager that holds one OrderItemFragment
 * per tab. newInstance stores a starting tab position in the arguments. onCreateView inflates the
 * layout, refreshes the cart badge and then calls initViews, which builds the tabs and selects
 * that position if it exists. Becoming visible and changes in access are both passed down to the
 * child fragments that extend BaseFragment.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixdelin.mobile.module.common.adapters.FragmentTabAdapter;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.NavTitleHelper;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;

import java.util.List;

public class OrderFragment extends BaseFragment {
    /**
     * Stays at -1 when no index argument is given, so the range check below skips selection and
     * the pager keeps its first page.
     */
    private int selectedIndex = -1;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    private ViewPager viewPager;
    private FragmentTabAdapter pagerAdapter;

    public OrderFragment() {
    }

    public static OrderFragment newInstance(int index) {
        OrderFragment fragment = new OrderFragment();
        Bundle args = new Bundle();
        args.putInt("index", index);
        fragment.setArguments(args);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.morder_fragment_container, container, false);
        // Runs each time the view is created, so the badge is refreshed whenever this screen is
        // rebuilt.
        new CartBadgeUpdater(getActivity()).update();
        initViews(root);
        return root;
    }

    private void initViews(View root) {
        Bundle bundle = getArguments();
        if (bundle != null) {
            if (bundle.containsKey("index")) {
                selectedIndex = bundle.getInt("index");
            }
        }
        toolbar = (Toolbar) root.findViewById(R.id.toolbar);
        NavTitleHelper.setupTitle(getActivity(), toolbar, R.bool.hidden_nav_title_order, R.string.activity_main_tab_order, R.string.activity_main_nav_order);
        tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        viewPager = (ViewPager) root.findViewById(R.id.container);
        pagerAdapter = new FragmentTabAdapter(getChildFragmentManager());
        pagerAdapter.addFragment(OrderItemFragment.newInstance(0), getString(R.string.morder_tab_title_all));
        pagerAdapter.addFragment(OrderItemFragment.newInstance(1), getString(R.string.morder_tab_title_need_pay));
        if (getResources().getInteger(R.integer.hidden_bc_wait_group_status) != 1) {
            pagerAdapter.addFragment(OrderItemFragment.newInstance(5), getString(R.string.morder_tab_title_group_wait));
        }
        pagerAdapter.addFragment(OrderItemFragment.newInstance(2), getString(R.string.morder_tab_title_need_deliver));
        pagerAdapter.addFragment(OrderItemFragment.newInstance(3), getString(R.string.morder_tab_title_need_receive));
        //for comment wait tab
        if (getResources().getInteger(R.integer.order_is_comment_available) == 1) {
            // Added only when this resource equals 1, so the pager holds between five and seven
            // tabs.
            pagerAdapter.addFragment(OrderItemFragment.newInstance(4), getString(R.string.text_wait_comment));
        }
        pagerAdapter.addFragment(OrderItemFragment.newInstance(6), getString(R.string.morder_tab_title_fail));
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);
        // Checked against the final tab count, so an index past the tabs actually added is ignored
        // rather than passed to the pager.
        if (selectedIndex >= 0 && selectedIndex < pagerAdapter.getCount()) {
            viewPager.setCurrentItem(selectedIndex);
        }
    }

    @Override
    public void dispatchUserVisible(boolean visible) {
        super.dispatchUserVisible(visible);
        // 分发可见至子fragment
        if (visible && pagerAdapter != null) {
            // Only a change to visible is forwarded. Becoming hidden, or any call before initViews
            // has set pagerAdapter, reaches no child. Only fragments that the child manager
            // currently holds get the call.
            List<Fragment> fragments = getChildFragmentManager().getFragments();
            if (fragments != null && !fragments.isEmpty()) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof BaseFragment) {
                        BaseFragment baseFragment = (BaseFragment) fragment;
                        baseFragment.dispatchUserVisible(visible);
                    }
                }
            }
        }
    }

    @Override
    public void updateAccess(boolean accessGranted) {
        // Unlike visibility, both granted and revoked access are forwarded, and there is no check
        // that initViews has run.
        super.updateAccess(accessGranted);
        // The host's sign-in change goes on to every order list.
        for (Fragment fragment : getChildFragmentManager().getFragments()) {
            if (fragment instanceof BaseFragment) {
                ((BaseFragment) fragment).updateAccess(accessGranted);
            }
        }
    }
}
