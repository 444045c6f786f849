/*
 * Hosts a ProductFragment in the common fragment-container layout, tagged with the module name
 * string. On recreation, the activity finds the fragment by that tag instead of adding it again.
 * The reference it keeps is used to pass access changes on to the fragment. The toolbar becomes
 * the action bar in a task posted to the main thread, which runs after onCreate returns. Its up
 * arrow finishes the activity.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.ProductFragment;

public class ProductActivity extends BaseProductActivity {

    /**
     * Set either by creating the fragment or by finding the restored one by tag; onAccessChanged
     * checks it for null before use.
     */
    private ProductFragment productFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcommon_activity_fragment_container);

        // Only on first creation. After recreation the FragmentManager restores the fragment, and
        // this field is looked up from it.
        if (savedInstanceState == null) {
            // product fragment
            productFragment = new ProductFragment();
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, productFragment, getString(R.string.module_product_name))
                    .commit();
        } else {
            productFragment = (ProductFragment) getSupportFragmentManager()
                    .findFragmentByTag(getString(R.string.module_product_name));
        }

        // top bar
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
        if (productFragment != null) {
            productFragment.updateAccess(accessGranted);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        // The toolbar must be the support action bar before getSupportActionBar() is called, or
        // that call has no bar to change.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // finish the activity on navigation click
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
