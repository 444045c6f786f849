package com.ixdelin.mobile.module.product.listeners;

import com.ixdelin.mobile.module.common.models.ProductType;

/**
 * A category (product type) row was tapped.
 */
public interface OnProductTypeClickListener {
    void onItemClick(ProductType productType);
}
