/*
 * Lists the vouchers the server offers for the products of an order being confirmed, lets the user
 * tick them, and returns the ticked ids to the caller. The launching Intent supplies the products,
 * a product position to echo back and any previously chosen ids as a comma-joined string, which
 * are ticked again after loading. Vouchers load at setup and again whenever
 * VoucherExchangeActivity returns RESULT_OK for request 22. The confirm button returns RESULT_OK
 * with the ticked ids joined by commas under "voucherId" and the position under "position".
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.VoucherAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.MemberVoucher;
import com.ixdelin.mobile.module.product.models.ReqOrderFee;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 订单的可用优惠券列表
 */
public class OrderVoucherListActivity extends BaseProductActivity {
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private View emptyView;
    private Button confirmButton;

    /**
     * Shared with the adapter by reference: loads clear and refill this same list, so the adapter
     * sees new data after notifyDataSetChanged.
     */
    private List<MemberVoucher> vouchers;
    private VoucherAdapter voucherAdapter;

    private ArrayList<ReqOrderFee.Item> products;
    /**
     * Earlier choices as comma-joined ids, e.g. "7,9"; null or empty means none.
     */
    private String voucherId;
    /**
     * 0 when the extra is absent; returned unchanged with the result.
     */
    private int productPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_order_voucher_list);
        init();
    }

    private void init() {
        productPosition = getIntent().getIntExtra("product_position", 0);
        voucherId = getIntent().getStringExtra("voucher_id");
        products = getIntent().getParcelableArrayListExtra("products");
        setupToolbar();
        setupViews();
    }

    private void setupViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        emptyView = findViewById(R.id.empty);
        confirmButton = (Button) findViewById(R.id.confirm_btn);
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                StringBuilder voucher = new StringBuilder();
                // Example: ticked ids "7" and "9" build "7,9,", and the trailing comma is cut
                // below; with none ticked the result is "".
                for (MemberVoucher memberVoucher : vouchers) {
                    if (memberVoucher.isChecked()) {
                        voucher.append(memberVoucher.getVoucherId()).append(",");
                    }
                }
                if (voucher.length() > 0) {
                    voucher = new StringBuilder(voucher.substring(0, voucher.length() - 1));
                }

                // This Intent only carries the result extras; setResult hands it back and nothing
                // is started with it.
                Intent intent = new Intent(OrderVoucherListActivity.this, OrderConfirmActivity.class);
                intent.putExtra("voucherId", voucher.toString());
                intent.putExtra("position", productPosition);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        // init runs from onCreate, so the field is still null here and a fresh list is made, which
        // then triggers the first load with the spinner shown.
        if (vouchers == null) {
            vouchers = new ArrayList<>();
        }
        if (vouchers.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            loadVouchers();
        }
        voucherAdapter = new VoucherAdapter(this, vouchers);
        recyclerView.setAdapter(voucherAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
    }

    private void loadVouchers() {
        // Sends the products with 0, 1000 and the sort string "+voucherSort,-createdAt".
        ProductApi2.getInstance().getOrderVouchers(products, 0, 1000,
                "+voucherSort,-createdAt", new ApiCallbacks.ApiCallback<MaxResponse<MemberVoucher>>() {
                    @Override
                    public void onSuccess(MaxResponse<MemberVoucher> result) {
                        // The batch-use flag from each successful load is handed to the adapter.
                        voucherAdapter.setBatchUse(result.isBatchUse());
                        // An empty or missing result keeps the current list, so a reload that
                        // returns nothing leaves earlier vouchers on screen.
                        if (result.getResults() != null && result.getResults().size() > 0) {
                            vouchers.clear();
                            vouchers.addAll(result.getResults());
                        }

                        // Every voucher whose id is one of the comma-joined ids passed in is
                        // checked again.
                        if (!TextUtils.isEmpty(voucherId)) {
                            for (MemberVoucher voucher : vouchers) {
                                // Example: voucherId "7,9" ticks vouchers 7 and 9. A non-empty
                                // reload replaces the objects, so ticks made on screen but not in
                                // voucherId are lost.
                                if (Arrays.asList(voucherId.split(",")).contains(voucher.getVoucherId())) {
                                    voucher.setChecked(true);
                                }
                            }
                        }
                        progressBar.setVisibility(View.GONE);
                        if(vouchers.isEmpty()){
                            confirmButton.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }else {
                            confirmButton.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                        voucherAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onFail(Throwable err) {
                        // The list is left as it was and visibility is set from it, as on success;
                        // no error is shown.
                        progressBar.setVisibility(View.GONE);
                        if(vouchers.isEmpty()){
                            confirmButton.setVisibility(View.GONE);
                            emptyView.setVisibility(View.VISIBLE);
                        }else {
                            confirmButton.setVisibility(View.VISIBLE);
                            emptyView.setVisibility(View.GONE);
                        }
                    }
                });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        ImageView search = (ImageView) toolbar.findViewById(R.id.search);
        title.setText(R.string.pro_activity_order_voucher_list_title);
        search.setImageResource(R.drawable.ic_change_voucher);
        search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(OrderVoucherListActivity.this, VoucherExchangeActivity.class);
                // A RESULT_OK from the exchange screen triggers a reload in onActivityResult.
                startActivityForResult(intent, 22);
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode != RESULT_OK) {
            return;
        }
        switch (requestCode) {
            case 22:
                loadVouchers();
                break;
        }
    }
}
