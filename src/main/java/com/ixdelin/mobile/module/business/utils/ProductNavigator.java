/*
 * Starts ProductDetailActivity with the product id as the String extra "id", using the caller's
 * context.
 */
package com.ixdelin.mobile.module.business.utils;

import android.content.Context;
import android.content.Intent;

import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;

/**
 * Opens a product's detail page from the business screens.
 */
public class ProductNavigator {

    /**
     * Sets no FLAG_ACTIVITY_NEW_TASK, so Android needs an Activity context here to start the
     * screen.
     */
    public static void openProduct(Context context, String productId) {
        Intent intent = new Intent(context, ProductDetailActivity.class);
        intent.putExtra("id", productId);
        context.startActivity(intent);
    }
}
