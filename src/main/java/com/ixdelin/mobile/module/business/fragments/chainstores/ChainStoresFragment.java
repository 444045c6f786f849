/*
 * Shows one store's title and address and a button that opens the store list. On first build it
 * asks for the nearest store only when no sticky pick exists yet. Each time the fragment becomes
 * visible, a sticky pick, if there is one, replaces what is shown. The shop field records what is
 * displayed, so a late nearest-store answer never overwrites a store already shown.
 */
package com.ixdelin.mobile.module.business.fragments.chainstores;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.activities.chainstores.StoreListActivity;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.chainstores.OnStoreItemClickEvent;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.models.BusinessShop;
import com.ixdelin.mobile.module.common.models.MaxResponse;

import org.greenrobot.eventbus.EventBus;

/**
 * The chain-store home: the chosen store (at first the nearest one) and the way to choose another
 * in StoreListActivity, which hands the pick back as a sticky OnStoreItemClickEvent.
 */
public class ChainStoresFragment extends BaseFragment {
    private TextView titleView;
    private TextView addressView;
    private BusinessShop shop;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mchainstores_fragment_chain_stores, container, false);
        titleView = (TextView) view.findViewById(R.id.store_title);
        addressView = (TextView) view.findViewById(R.id.store_address);
        view.findViewById(R.id.btn_choose_store).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(getContext(), StoreListActivity.class));
            }
        });
        // A sticky pick already on the bus means a store was chosen before; it is shown when the
        // fragment becomes visible, so the nearest lookup is skipped.
        if (EventBus.getDefault().getStickyEvent(OnStoreItemClickEvent.class) == null) {
            loadNearestShop();
        }
        return view;
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        super.onVisibilityChanged(visible);
        OnStoreItemClickEvent event = EventBus.getDefault().getStickyEvent(OnStoreItemClickEvent.class);
        // titleView is null until onCreateView has run, and showShop writes into the views.
        if (visible && event != null && titleView != null) {
            showShop(event.getShop());
        }
    }

    /** The nearest store to the located position; nothing before the app has located the user. */
    private void loadNearestShop() {
        // With no location yet no request is sent, and the card stays empty until a store is
        // picked.
        LatLng location = AppConfigManager.getInstance().getLocation();
        if (location == null) {
            return;
        }
        // skip 0 and limit 1 ask for only the first, nearest store.
        BusinessApi.getInstance().getNearbyShops(location.latitude, location.longitude, 0, 1, new ApiCallbacks.ApiCallback<MaxResponse<BusinessShop>>() {
            @Override
            public void onSuccess(MaxResponse<BusinessShop> response) {
                // The answer is dropped if a store is already shown, if the views were never
                // built, or if the list came back empty.
                if (shop == null && titleView != null && response.getResults() != null && !response.getResults().isEmpty()) {
                    showShop(response.getResults().get(0));
                }
            }

            @Override
            public void onFail(Throwable e) {
            }
        });
    }

    private void showShop(BusinessShop shop) {
        this.shop = shop;
        titleView.setText(shop.getTitle());
        addressView.setText(shop.getAddress());
    }
}
