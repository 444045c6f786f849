/*
 * Shows the signed-in member's card next to a list of VIP discounts. The profile comes from
 * LocalStore: with no user id the card is hidden. Otherwise it is filled with the avatar,
 * nickname, phone and level, and any exception while doing so also hides it. The discounts come
 * ready-made in the "vip_discount_list" serializable extra and are handed to VipDiscountAdapter.
 * No network call is made here.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.VipDiscount;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.VipDiscountAdapter;

import java.util.ArrayList;

public class VipDiscountActivity extends BaseProductActivity {
    private Context context;
    private ArrayList<VipDiscount> discounts;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_vip_discount);
        initViews();
    }

    private void initViews() {
        context = this;
        initToolbar();

        RelativeLayout memberLayout = (RelativeLayout) findViewById(R.id.member_layout);
        ImageView avatar = (ImageView) findViewById(R.id.avatar);
        TextView name = (TextView) findViewById(R.id.name);
        TextView level = (TextView) findViewById(R.id.level);
        TextView tel = (TextView) findViewById(R.id.tel);
        // An empty or missing user id means nobody is signed in, so the member card is never
        // shown.
        if (TextUtils.isEmpty(LocalStore.getInstance().getUserId(this))) {
            memberLayout.setVisibility(View.GONE);
        } else {
            try {
                String url = LocalStore.getInstance().getAvatar(context);
                String nameText = LocalStore.getInstance().getNickname(context);
                // The casts are unchecked. A stored value of another type throws
                // ClassCastException, which the catch below handles by hiding the card.
                String telText = (String) LocalStore.getInstance().getValue(context, "phone");
                String levelText = (String) LocalStore.getInstance().getValue(context, "level", "name");
                memberLayout.setVisibility(View.VISIBLE);
                // The avatar URL is resized to 50 by 50 and drawn as a circle. The default head
                // drawable is shown while the image loads and if loading fails.
                ImageLoader.with(this).load(ImageUrlUtils.getResizedUrl(context, url, 50, 50)).error(R.drawable.ic_timeline_head).placeholder(R.drawable.ic_timeline_head).circle().into(avatar);
                name.setText(nameText);
                tel.setText(telText);
                // With no level name, the level line is hidden. Otherwise the name is inserted
                // into the level format string.
                if (TextUtils.isEmpty(levelText)) {
                    level.setVisibility(View.GONE);
                } else {
                    level.setText(String.format(context.getString(R.string.pro_vip_discount_level), levelText));
                }
            } catch (Exception e) {
                e.printStackTrace();
                memberLayout.setVisibility(View.GONE);
            }
        }

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // The extra is cast without a check and passed to the adapter exactly as received.
        discounts = (ArrayList<VipDiscount>) getIntent().getSerializableExtra("vip_discount_list");
        recyclerView.setAdapter(new VipDiscountAdapter(discounts));
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pro_vip_discount_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }


}
