/*
 * Shows the shopping cart in a single fragment container, and only for signed-in members: a guest
 * is sent to the login flow and the activity closes before any layout is set. After the layout is
 * in place, the cart fragment is added under a tag taken from a string resource. The toolbar is
 * configured later, in a task posted to a Handler, so it runs only after onCreate has returned.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.CartFragment;

public class CartActivity extends BaseProductActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guest check comes after super.onCreate but before setContentView, so a guest never
        // inflates the layout. The return keeps the fragment and toolbar steps from running on an
        // activity that is already finishing.
        if (LocalStore.getInstance().isGuest(this)) {
            LoginHelper.startLogin(this);
            finish();
            return;
        }
        setContentView(R.layout.mcommon_activity_fragment_container);
        // Only a fresh start adds the fragment, because the fragment manager restores it after
        // recreation. The toolbar is set up on every creation.
        if (savedInstanceState == null) {
            CartFragment fragment = new CartFragment();
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.fragment_container, fragment, getString(R.string.module_cart_name)).
                    commit();
        }
        // Set up the toolbar once the fragment transaction has been queued.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupToolbar();
            }
        });
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) findViewById(R.id.title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The up arrow only closes this activity; it does not navigate to a parent screen.
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }
}
