package com.ixdelin.mobile.module.business.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.fragments.BusinessFragment;
import com.ixdelin.mobile.module.business.fragments.ThirdCategoryDetailFragment;
import com.ixdelin.mobile.module.business.fragments.VoucherCenterListFragment;
import com.ixdelin.mobile.module.business.fragments.WaimaiProductFragment;
import com.ixdelin.mobile.module.common.activities.BaseActivity;

/**
 * Host of the business fragments, in ProductActivity's pattern (with its own toolbar, as the
 * fragments have none): the business tab (no extras), or
 * by the "page" extra a category's children or products, a voucher-centre category, or a
 * takeaway shop's menu, each with the arguments of its newInstance.
 */
public class BusinessActivity extends BaseActivity {
    public static final String EXTRA_PAGE = "page";
    public static final String PAGE_THIRD_CATEGORY = "third_category";
    public static final String PAGE_VOUCHER_CENTER = "voucher_center";
    public static final String PAGE_WAIMAI = "waimai";

    public static Intent intent(Context context, String page) {
        return new Intent(context, BusinessActivity.class).putExtra(EXTRA_PAGE, page);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbusiness_activity_host);
        initToolbar();

        // Only on a first start; after recreation the fragment manager restores the fragment.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.fragment_container, createFragment(getIntent()))
                    .commit();
        }
    }

    private Fragment createFragment(Intent intent) {
        String page = intent.getStringExtra(EXTRA_PAGE);
        if (PAGE_THIRD_CATEGORY.equals(page)) {
            return ThirdCategoryDetailFragment.newInstance(intent.getStringExtra("categoryID"), intent.getBooleanExtra("hasSecondary", false));
        } else if (PAGE_VOUCHER_CENTER.equals(page)) {
            return VoucherCenterListFragment.newInstance(intent.getStringExtra("category_id"));
        } else if (PAGE_WAIMAI.equals(page)) {
            return WaimaiProductFragment.newInstance(intent.getStringExtra("shopID"), intent.getBooleanExtra("shopClosed", false));
        }
        return new BusinessFragment();
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (getIntent().getStringExtra("title") != null) {
            getSupportActionBar().setTitle(getIntent().getStringExtra("title"));
        }
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
