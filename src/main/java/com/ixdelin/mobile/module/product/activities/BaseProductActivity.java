package com.ixdelin.mobile.module.product.activities;

import android.content.res.Configuration;
import android.os.Bundle;

import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.utils.ThemeConfig;

/**
 * The common parent of the product screens: it reads the home page's theme settings (ThemeConfig)
 * once; otherwise both overrides delegate to BaseActivity.
 */
public class BaseProductActivity extends BaseActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ThemeConfig.init(this);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
