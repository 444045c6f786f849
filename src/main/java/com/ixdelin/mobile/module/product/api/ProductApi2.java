package com.ixdelin.mobile.module.product.api;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.product.models.HomeArea;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.List;

/**
 * The product module's calls to the backend, answering through ApiCallbacks on the main thread.
 */
public class ProductApi2 extends BaseApi {
    private static ProductApi2 instance;
    private final ProductApi api = create(ProductApi.class);

    public static synchronized ProductApi2 getInstance() {
        if (instance == null) {
            instance = new ProductApi2();
        }
        return instance;
    }

    public void getHomeArea(ApiCallbacks.ApiCallback<HomeArea> callback) {
        enqueue(api.getHomeArea(true), callback);
    }

    public void getRollBanners(ApiCallbacks.ApiCallback<List<NewBanner>> callback) {
        enqueue(api.getRollAdvertArea(), callback);
    }

    /** One recommend area by its key, with a page of its products. */
    public void getProductArea(String areaKey, int skip, int limit, ApiCallbacks.ApiCallback<ProductArea> callback) {
        enqueue(api.getProductArea(areaKey, null, skip, limit), callback);
    }

    // [home] methods above this line

    // [category] methods above this line

    // [search] methods above this line

    // [detail] methods above this line

    // [cart] methods above this line

    // [checkout] methods above this line

    // [orders] methods above this line

    // [business] methods above this line

}
