/*
 * Hosts a ChainStoresFragment in the shared fragment-container layout. On first creation it adds
 * the fragment, and after recreation it looks up the restored one, so the field refers to the
 * fragment on screen. Visibility changes are forwarded to that fragment. The toolbar gets a back
 * arrow that finishes the activity.
 */
package com.ixdelin.mobile.module.business.activities.chainstores;

import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.business.fragments.chainstores.ChainStoresFragment;

/**
 * 连锁门店Activity
 */
public class ChainStoresActivity extends BaseActivity {
    // 门店主页
    private ChainStoresFragment fragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mcommon_activity_fragment_container);

        // A null bundle means a fresh start. After recreation the fragment manager has already
        // restored the fragment, so adding another here would stack a second copy in the
        // container.
        if (savedInstanceState == null) {
            fragment = new ChainStoresFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.fragment_container, fragment)
                    .commit();
        } else {
            // Reuses the restored instance so that onVisibilityChanged keeps reaching the fragment
            // actually displayed.
            fragment = (ChainStoresFragment) getSupportFragmentManager()
                    .findFragmentById(R.id.fragment_container);
        }

        // Toolbar setup runs after the current message has been handled
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                initToolbar();
            }
        });
    }

    @Override
    protected void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        // The field is null until the fragment is added or restored.
        if (fragment != null) {
            fragment.onVisibilityChanged(visible);
        }
    }

    private void initToolbar() {
        // 返回按钮
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // setSupportActionBar on the line above is what makes getSupportActionBar non-null here.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
