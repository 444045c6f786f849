package com.ixdelin.mobile.module.business.adapters.chainstores;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.common.models.BusinessShop;

import java.util.List;

/**
 * The chain stores near the user: name, address and distance; a tap on the row's content area
 * picks the store.
 */
public class StoreListAdapter extends BaseQuickAdapter<BusinessShop, BaseViewHolder> {

    public StoreListAdapter(int layoutResId, List<BusinessShop> data) {
        super(layoutResId, data);
    }

    @Override
    protected void convert(BaseViewHolder helper, BusinessShop item) {
        helper.setText(R.id.title, item.getTitle());
        helper.setText(R.id.tv_address, item.getAddress());
        helper.setText(R.id.tv_distance, String.format(mContext.getString(R.string.store_distance_km), item.getDistance() / 1000));
        helper.addOnClickListener(R.id.content_area);
    }
}
