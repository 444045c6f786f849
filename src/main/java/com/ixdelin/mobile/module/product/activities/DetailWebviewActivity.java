/*
 * Shows a product's detail content in a web fragment built from the "content" and "simple_detail"
 * intent extras. The fragment is added only on a fresh start. The toolbar, with a fixed title and
 * an up arrow that closes the activity, is configured in a task posted to a Handler, so it runs
 * after onCreate returns. Unlike the product screens that extend BaseProductActivity, this one
 * extends AppCompatActivity directly.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.WebDetailFragment;

public class DetailWebviewActivity extends AppCompatActivity {
    private String content;
    private String simpleDetail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_product_detail_web);

        // Either extra is null when absent, and both are passed to the fragment as they are.
        content = getIntent().getStringExtra("content");
        simpleDetail = getIntent().getStringExtra("simple_detail");
                // Only a fresh start adds the fragment, since the fragment manager restores it
                // after recreation. The toolbar is set up on every creation.
                if (savedInstanceState == null) {
            WebDetailFragment fragment = WebDetailFragment.newInstance(content, simpleDetail);
            getSupportFragmentManager().
                    beginTransaction().
                    add(R.id.fragment_container, fragment).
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
        toolbar.setTitle(R.string.activity_product_detail_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }
}
