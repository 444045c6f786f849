/*
 * Lists an order's items through an editable OrderRemarkAdapter. onActivityResult reads the
 * request code as REQUEST_EDIT plus a row position, stores the returned remark on that item and
 * refreshes its row. finish packs the local item list as the result, so leaving by the toolbar's
 * navigation click also hands edits back.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.OrderRemarkAdapter;
import com.ixdelin.mobile.module.product.models.Order;

import java.util.ArrayList;

/**
 * The items of an order ("intent_key_product"), each with its remark, edited one at a time in
 * OrderRemarkInputActivity. Closing returns the items, with the saved remarks, under
 * "intent_key_product_list".
 */
public class OrderRemarkActivity extends BaseProductActivity {
    private ArrayList<Item> items;
    private OrderRemarkAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_order_remark);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.remarks_dialog_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Order order = (Order) getIntent().getSerializableExtra("intent_key_product");
        // A new list around the order's items; this list is what finish returns.
        items = new ArrayList<>(order.getItems());
        RecyclerView list = (RecyclerView) findViewById(R.id.recycler_view);
        list.setLayoutManager(new LinearLayoutManager(this));
        adapter = new OrderRemarkAdapter(this, order, items);
        adapter.setEditable(true);
        list.setAdapter(adapter);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Example: a request code of REQUEST_EDIT + 2 gives row 2; codes below REQUEST_EDIT or
        // past the list, and cancelled results, are ignored.
        int position = requestCode - OrderRemarkAdapter.REQUEST_EDIT;
        if (resultCode == RESULT_OK && data != null && position >= 0 && position < items.size()) {
            items.get(position).setRemark(data.getStringExtra("intent_key_remark_txt"));
            adapter.notifyItemChanged(position);
        }
    }

    @Override
    public void finish() {
        // Runs on every finish, so the caller gets RESULT_OK with the list even when nothing was
        // edited.
        setResult(RESULT_OK, new Intent().putExtra("intent_key_product_list", items));
        super.finish();
    }
}
