/*
 * Lets the user pick a delivery point and returns it to the caller, together with the order
 * position the screen was opened for. Points are searched near an address id or, when no id is
 * given, near a latitude and longitude from the intent. An optional keyword from the search screen
 * narrows the results. Results fill one shared list that the adapter reads. The empty-state view
 * appears whenever that list is empty after a load, including a failed load.
 */
package com.ixdelin.mobile.module.product.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.DeliveryPointSearchActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.DeliveryPointAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.DeliveryPoint;

import java.util.ArrayList;

public class DeliveryPointActivity extends BaseProductActivity {
    private RecyclerView recyclerView;
    private DeliveryPointAdapter pointAdapter;
    /**
     * The list is created once and afterwards only cleared and refilled, because the adapter holds
     * this same instance.
     */
    private ArrayList<DeliveryPoint> deliveryPoints;
    private TextView emptyView;
    private String searchKeyword;
    /**
     * Latitude and longitude stay 0.0 when an address id is given, and they also default to 0 when
     * the extras are missing.
     */
    private double latitude;
    private double longitude;
    private String addressId;
    private String selectedId;

    /**
     * Position passed in by the caller and echoed back unchanged under orderPosition; it defaults
     * to 0.
     */
    private int orderPosition;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_delivery_point);
        initViews();
    }

    private void initViews() {
        addressId = getIntent().getStringExtra("address_id");
        if (TextUtils.isEmpty(addressId)) {
            latitude = getIntent().getDoubleExtra("intent_key_latitude", 0);
            longitude = getIntent().getDoubleExtra("intent_key_longitude", 0);
        }
        selectedId = getIntent().getStringExtra("selected_id");
        orderPosition = getIntent().getIntExtra("position", 0);
        setupToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        // initViews runs only from onCreate, where the list is still null, so the list is created
        // here and the load always starts.
        if (deliveryPoints == null) {
            deliveryPoints = new ArrayList<>();
        }
        if (deliveryPoints.isEmpty()) {
            // The request starts before the adapter and the empty view are set up. Its callbacks
            // use both, so both must exist by the time the response is handled.
            loadPoints();
        }
        pointAdapter = new DeliveryPointAdapter(deliveryPoints, new DeliveryPointAdapter.OnPointSelectListener() {
            @Override
            public void onSelect(DeliveryPoint point) {
                Intent intent = new Intent();
                intent.putExtra("point", point);
                intent.putExtra("orderPosition", orderPosition);
                setResult(Activity.RESULT_OK, intent);
                finish();
            }
        });
        // Marks as selected the point whose id the caller passed in as selected_id.
        pointAdapter.setSelectedId(selectedId);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(pointAdapter);
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, 1, 0));
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setText(R.string.activity_delivery_point_empty);
        emptyView.setVisibility(View.GONE);
        emptyView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_site_empty, 0, 0);
        emptyView.setCompoundDrawablePadding(ScreenUtils.dpToPx(this, 24));
    }

    private void loadPoints() {
        // Requests up to 1000 points from offset 0 in a single page. searchKeyword is null on the
        // first load.
        ProductApi2.getInstance().getDeliveryPoints(0, 1000, addressId, searchKeyword, latitude, longitude, new ApiCallbacks.ApiCallback<MaxResponse<DeliveryPoint>>() {
            @Override
            public void onSuccess(MaxResponse<DeliveryPoint> deliveryPointMaxResponse) {
                // A null response or a null result list leaves the current points in place; the
                // empty view is updated either way.
                if (deliveryPointMaxResponse != null && deliveryPointMaxResponse.getResults() != null) {
                    deliveryPoints.clear();
                    deliveryPoints.addAll(deliveryPointMaxResponse.getResults());
                    pointAdapter.notifyDataSetChanged();
                }
                updateEmptyView();
            }

            @Override
            public void onFail(Throwable e) {
                // On failure the list is kept, so the empty view shows only if nothing was loaded
                // before.
                updateEmptyView();
            }
        });
    }

    private void updateEmptyView() {
        if (deliveryPoints.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.activity_delivery_point_title);
        // The search button opens the search screen under request code 1, whose result is handled
        // in onActivityResult.
        toolbar.findViewById(R.id.search).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivityForResult(new Intent(DeliveryPointActivity.this,
                                DeliveryPointSearchActivity.class), 1);
                    }
                });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other outcome, including a cancelled search or another request code, clears the
        // keyword and reloads the full list.
        if (resultCode == RESULT_OK && requestCode == 1) {
            searchKeyword = data.getExtras().getString("intent_key_result_txt");
            loadPoints();
        } else {
            searchKeyword = "";
            loadPoints();
        }
    }
}
