package com.ixdelin.mobile.module.product.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ixdelin.mobile.module.common.activities.BaseActivity;

/**
 * Both overrides only delegate to BaseActivity. This class is the common parent of the product
 * screens.
 */
public class BaseProductActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
