/*
 * Hosts a ProductCategoryFragment in a generic fragment-container layout, tagged with the category
 * module name. The toolbar is set up after onCreate has returned. Network state changes are passed
 * on to the fragment, and both save-state callbacks are overridden with empty bodies.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.os.PersistableBundle;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.ProductCategoryFragment;

public class TypeModuleActivity extends BaseProductActivity {
    private BaseFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_fragment_container);

        fragment = ProductCategoryFragment.newInstance();
        // The commit uses commitAllowingStateLoss, so it does not throw if state has already been
        // saved.
        if (!isFinishing()) {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment
                    , getString(R.string.module_category_name)).commitAllowingStateLoss();
        }
        // The Handler is created on this thread, so the post makes initToolbar run on a later pass
        // of its message loop, after onCreate has finished.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initToolbar();
            }
        });
    }

    @Override
    protected void onNetworkStateChanged(boolean visible) {
        super.onNetworkStateChanged(visible);
        // Guards against calls that arrive before onCreate has assigned the fragment.
        if (fragment != null) {
            fragment.onNetworkStateChanged(visible);
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    // Instance state is intentionally not saved.
    @Override
    protected void onSaveInstanceState(Bundle outState) {

    }

    /**
     * Neither override calls super, so no view or fragment state is written to either bundle.
     */
    @Override
    public void onSaveInstanceState(Bundle outState, PersistableBundle outPersistentState) {

    }
}
