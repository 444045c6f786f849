package com.ixdelin.mobile.module.common;

import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.common.models.CachedProduct;
import com.ixdelin.mobile.module.common.models.HPVisualConfig;
import com.ixdelin.mobile.module.common.models.SupportProduct;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's run-time settings and shared state, kept for the life of the process: the category
 * layout styles that the server sets, the last located position, the home visual config, the
 * product asked about in customer service, the products of the last orders and whether the cart
 * changed since its counts were saved.
 */
public class AppConfigManager {
    /** b2c_category_layout_style: the category tab's layout (1-4). */
    public static int categoryLayoutStyle = 1;
    /** b2c_third_category_layout_style: 1 shows the category/sort bar of the style-4 product lists. */
    public static int thirdCategoryLayoutStyle = 0;

    private static AppConfigManager instance;

    private LatLng location;
    private HPVisualConfig visualConfig;
    private SupportProduct supportProduct;
    private final List<CachedProduct> cachedProducts = new ArrayList<>();
    private boolean cartChanged;
    private String productFilter;

    public static synchronized AppConfigManager getInstance() {
        if (instance == null) {
            instance = new AppConfigManager();
        }
        return instance;
    }

    /** The last located position, null until a location has been found. */
    public LatLng getLocation() {
        return location;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    public HPVisualConfig getVisualConfig() {
        return visualConfig;
    }

    public void setVisualConfig(HPVisualConfig visualConfig) {
        this.visualConfig = visualConfig;
    }

    public void setSupportProduct(SupportProduct supportProduct) {
        this.supportProduct = supportProduct;
    }

    public void cacheProduct(CachedProduct product) {
        cachedProducts.add(product);
    }

    public void setCartChanged(boolean cartChanged) {
        this.cartChanged = cartChanged;
    }

    /** The app-wide extra "where" filter of product lists; null (none) unless one is configured. */
    public String getProductFilter() {
        return productFilter;
    }
}
