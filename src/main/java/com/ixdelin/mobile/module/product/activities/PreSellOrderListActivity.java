/*
 * Shows the presell order list inside an OrderItemFragment created with 7 and tagged with the
 * module name string. On recreation, the activity finds the fragment by that tag instead of adding
 * a second one. The stored reference is used to pass access changes on to the fragment. The
 * toolbar is set up in a task posted to the main thread, so it runs after onCreate returns. It
 * carries the presell title, and its up arrow finishes the activity.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.OrderItemFragment;

/**
 * 预售订单列表界面
 */
public class PreSellOrderListActivity extends BaseProductActivity {

    /**
     * Either the instance added here or the one the FragmentManager restored, found by tag; it is
     * null if that lookup finds nothing.
     */
    private OrderItemFragment orderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mproduct_activity_pre_sell_order_list);

        // Only on first creation. A recreated activity gets its fragment back from the
        // FragmentManager, and this field is looked up from it.
        if (savedInstanceState == null) {
            orderFragment = OrderItemFragment.newInstance(7);
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, orderFragment, getString(R.string.module_product_name))
                    .commit();
        } else {
            orderFragment = (OrderItemFragment) getSupportFragmentManager()
                    .findFragmentByTag(getString(R.string.module_product_name));
        }

        // The posted task runs on the main looper after the current message, and so after onCreate
        // has returned.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initToolbar();
            }
        });

    }

    @Override
    protected void onAccessChanged(boolean accessGranted) {
        super.onAccessChanged(accessGranted);

        // Forward only when the fragment is there.
        if (orderFragment != null) {
            orderFragment.updateAccess(accessGranted);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pre_sell_title);
        // The toolbar must become the support action bar first, or getSupportActionBar() has no
        // bar to set the up arrow on.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

}
