/*
 * Shows shipment tracking for one parcel: the carrier type and tracking number come from the
 * launching intent and are shown in the header, then ExpressClient is queried with them. A
 * progress bar is visible while the query runs and is hidden in both callbacks. On success the
 * returned entries fill a vertical list through ExpressAdapter and the numeric state picks a
 * status string. On failure a server error toast is shown.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ExpressAdapter;
import com.ixdelin.mobile.module.product.api.ExpressClient;
import com.ixdelin.mobile.module.product.models.ExpressInfo;

public class ExpressActivity extends BaseActivity {
    private TextView statusText;
    private TextView vendorText;
    private TextView expressNoText;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private Toolbar toolbar;
    private Context context;
    private String expressType;
    /**
     * Both values come from the intent extras "type" and "id" and are null when an extra is
     * absent; they are used unchanged for the header text and the query.
     */
    private String expressNo;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.morder_activity_express);
        // The application context, not the activity, is handed to the adapter and to the toasts in
        // the callbacks.
        context = getApplicationContext();
        expressType = getIntent().getStringExtra("type");
        expressNo = getIntent().getStringExtra("id");
        // initViews must run first because it assigns progressBar; calling setVisibility before it
        // would throw a NullPointerException.
        initViews();
        progressBar.setVisibility(View.VISIBLE);
        fetchExpress(expressType, expressNo);
    }

    private void initViews() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(getString(R.string.activity_express_title));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        statusText = (TextView) findViewById(R.id.express_status_info);
        vendorText = (TextView) findViewById(R.id.express_vendor);
        expressNoText = (TextView) findViewById(R.id.express_no);
        // The header is filled from the intent values at once, before any tracking data arrives.
        expressNoText.setText(String.format(getString(R.string.activity_express_no), expressNo));
        vendorText.setText(String.format(getString(R.string.activity_express_vendor), expressType));
        recyclerView = (RecyclerView) findViewById(R.id.express_recyclerview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // With nested scrolling off, the list does not scroll on its own inside an enclosing
        // scrolling parent.
        recyclerView.setNestedScrollingEnabled(false);
        recyclerView.setHasFixedSize(false);
        progressBar = (ProgressBar) findViewById(R.id.progress_bar);
    }

    private void fetchExpress(String type, String id) {
        ExpressClient.getInstance().queryExpressInfo(type, id, new ExpressClient.ExpressCallback<ExpressInfo>() {
            @Override
            public void onSuccess(ExpressInfo expressInfo) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.log("fetch express success" + expressInfo.getCom() + "  " + expressInfo.getState());
                // A new adapter is built from the returned entries and replaces any previous one.
                ExpressAdapter adapter = new ExpressAdapter(expressInfo.getData(), context);
                recyclerView.setAdapter(adapter);
                showExpressState(expressInfo);

            }

            @Override
            public void onError(Throwable e) {
                ToastUtil.log("fetch express onFail");
                progressBar.setVisibility(View.GONE);
                ToastUtil.show(context, R.string.server_error);
            }
        });
    }

    /**
     * Maps the state code to a status string: 0 process, 1 ship, 2 issue, 3 delived, 4 return. Any
     * other code matches no case, so the status text keeps whatever it already showed.
     */
    private void showExpressState(ExpressInfo expressInfo) {
        int state = expressInfo.getState();
        switch (state) {
            case 0:
                statusText.setText(com.ixdelin.mobile.module.product.R.string.activity_express_state_prcess);
                break;
            case 1:
                statusText.setText(com.ixdelin.mobile.module.product.R.string.activity_express_state_ship);
                break;
            case 2:
                statusText.setText(com.ixdelin.mobile.module.product.R.string.activity_express_state_issue);
                break;
            case 3:
                statusText.setText(com.ixdelin.mobile.module.product.R.string.activity_express_state_delived);
                break;
            case 4:
                statusText.setText(com.ixdelin.mobile.module.product.R.string.activity_express_state_return);
                break;
        }
    }
}
