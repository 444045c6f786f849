/*
 * Shows the comment tabs for the item whose id arrives as the "id" intent extra, hosting a
 * CommentTabFragment under a toolbar whose back arrow finishes the activity.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.CommentTabFragment;

public class ReviewActivity extends BaseProductActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_review);

        // The fragment is added only on first creation; after recreation the fragment manager
        // restores the one already there, so adding again would stack a second copy.
        if(savedInstanceState == null) {
            CommentTabFragment fragment = CommentTabFragment.newInstance(getIntent().getStringExtra("id"));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
        }

        // Toolbar setup is posted to this thread's message queue, so it runs after onCreate
        // returns instead of during it.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                setupToolbar();
            }
        });
    }

    /**
     * Sets the title, installs the toolbar as the action bar and makes its back arrow finish the
     * activity.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_review_title);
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
