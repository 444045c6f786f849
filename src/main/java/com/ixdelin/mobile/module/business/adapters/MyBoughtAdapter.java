/*
 * Binds each bought product's title and cover into a row and registers two child views for clicks,
 * leaving what a click does to whoever listens on the adapter.
 */
package com.ixdelin.mobile.module.business.adapters;

import android.widget.ImageView;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.MyBought;
import com.ixdelin.mobile.module.common.utils.ImageLoader;

/**
 * The member's bought knowledge products: cover and title open the product, "review" writes a
 * review of it.
 */
public class MyBoughtAdapter extends BaseQuickAdapter<MyBought, BaseViewHolder> {

    public MyBoughtAdapter(int layoutResId) {
        super(layoutResId);
    }

    @Override
    protected void convert(BaseViewHolder helper, MyBought item) {
        helper.setText(R.id.tv_bought_title, item.getTitle());
        // One image serves while the cover loads and when it fails, so a failed load looks like a
        // pending one.
        ImageLoader.with(mContext).load(item.getCoverIcon()).placeholder(R.mipmap.def_item_details)
                .error(R.mipmap.def_item_details).into((ImageView) helper.getView(R.id.iv_bought_cover));
        // Both ids go to the adapter's child click listener, which tells the review button from
        // the row by the clicked view's id.
        helper.addOnClickListener(R.id.tv_goto_remark);
        helper.addOnClickListener(R.id.layout_item_bought);
    }
}
