package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.OrderFragment;

/**
 * Hosts the "my orders" tabs (OrderFragment), which carry their own toolbar. The optional int
 * extra "index" picks the tab to open.
 */
public class OrderActivity extends BaseProductActivity {

    private OrderFragment orderFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcommon_activity_fragment_container);

        // Only on first creation. After recreation the FragmentManager restores the fragment, and
        // this field is looked up from it.
        if (savedInstanceState == null) {
            orderFragment = OrderFragment.newInstance(getIntent().getIntExtra("index", -1));
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, orderFragment, getString(R.string.module_product_name))
                    .commit();
        } else {
            orderFragment = (OrderFragment) getSupportFragmentManager()
                    .findFragmentByTag(getString(R.string.module_product_name));
        }
    }

    @Override
    protected void onAccessChanged(boolean accessGranted) {
        super.onAccessChanged(accessGranted);

        // Forward only when the fragment is there.
        if (orderFragment != null) {
            orderFragment.updateAccess(accessGranted);
        }
    }
}
