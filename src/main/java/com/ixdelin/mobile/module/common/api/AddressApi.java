package com.ixdelin.mobile.module.common.api;

import com.ixdelin.mobile.module.common.models.HPVisualConfig;

/**
 * The common module's calls to the backend (addresses, categories, settings, payment),
 * answering through ApiCallbacks on the main thread.
 */
public class AddressApi extends BaseApi {
    private static AddressApi instance;
    private final CommonApi api = create(CommonApi.class);

    public static synchronized AddressApi getInstance() {
        if (instance == null) {
            instance = new AddressApi();
        }
        return instance;
    }

    public void getHomeVisualConfig(ApiCallbacks.ApiCallback<HPVisualConfig> callback) {
        enqueue(api.getHPVisualConfig(), callback);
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
