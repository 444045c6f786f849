/*
 * Shows the balance packages from the server in a three-column grid and lets the user pick one. It
 * then opens the payment screen for that package. The packages are loaded through AddressApi. A
 * tap on an item's layout stores the package and its position and moves the highlight in the
 * adapter. The recharge button sends that package's title, price and id to PayActivity, with a new
 * random bill number. When PayActivity returns RESULT_OK for request 1, the package's integral is
 * added to the locally stored balance and the screen finishes with the payment data. The chosen
 * position and package survive recreation through the saved instance state, with the package
 * stored as JSON.
 */
package com.ixdelin.mobile.module.common.activities.knowledge;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.BuyBalance;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.google.gson.Gson;

import java.util.List;
import java.util.UUID;

/**
 * 余额充值界面
 */
public class KnowledgeBalanceFillMoneyActivity extends BaseActivity {

    private Button rechargeButton;
    private RecyclerView recyclerView;
    private BalanceAdapter adapter;
    /**
     * -1 means nothing has been picked yet. The item click callback sets it, and a recreated
     * screen highlights that item again.
     */
    private int selectedPosition = -1;
    /**
     * Stays null until the user taps an item. While it is null, the recharge button refuses to
     * open the payment screen; onPaySuccess credits its integral.
     */
    private BuyBalance selectedBalance;

    private LinearLayout infoLayout;
    private TextView totalPayText;
    /**
     * The amount to show in the info row, read from the launching intent and divided by 100 for
     * display. It is -1 when the extra is absent, and then the row is hidden.
     */
    private int totalRealPrice;
    private int lastSelectedPosition = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbusiness_activity_knowledge_balance_recharge);
        // The package chosen before the screen was recreated (while the payment screen was open):
        // the payment result can come back before the list has loaded again.
        if (savedInstanceState != null) {
            // onSaveInstanceState writes a null package as the JSON text "null", and Gson reads
            // that back as null. So a screen saved before any pick restores with nothing selected.
            selectedPosition = savedInstanceState.getInt("selected_position", -1);
            selectedBalance = new Gson().fromJson(savedInstanceState.getString("selected_balance"), BuyBalance.class);
        }
        initToolbar();
        initViews();
    }

    private void initViews() {
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view_recharge);
        infoLayout = (LinearLayout) findViewById(R.id.layout_recharge_info);
        totalPayText = (TextView) findViewById(R.id.tv_total_pay);
        totalRealPrice = getIntent().getIntExtra("total_real_price", -1);
        if (totalRealPrice>-1){
            infoLayout.setVisibility(View.VISIBLE);
            // The cast to float comes before the division, so 1250 becomes 12.5 rather than the
            // integer 12. The format pattern is the two string resources joined together, and this
            // value is its only argument.
            totalPayText.setText(String.format(getString(R.string.text_knowledge_gold_count)
                    +getResources().getString(R.string.balance_unit),(float)totalRealPrice/ 100));
        }else {
            infoLayout.setVisibility(View.GONE);
        }
        // Three packages per row.
        GridLayoutManager layoutManager = new GridLayoutManager(this, 3);
        recyclerView.setLayoutManager(layoutManager);
        rechargeButton = (Button) findViewById(R.id.btn_recharge_now);
        rechargeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // With no tapped package there is nothing to pay for. The button is also made
                // non-clickable; the item child-click handler makes it clickable again when a
                // package is tapped.
                if (selectedBalance == null) {
                    ToastUtil.show(KnowledgeBalanceFillMoneyActivity.this, "当前没有可支付项");
                    rechargeButton.setClickable(false);
                    return;
                }
                Intent intent = new Intent(KnowledgeBalanceFillMoneyActivity.this, PayActivity.class);
                intent.putExtra("payType", 10);
                // A new random UUID is made on each tap, so each launch of the payment screen
                // carries its own bill number.
                intent.putExtra("bilNum", UUID.randomUUID().toString());
                intent.putExtra("order_subject", selectedBalance.getTitle());
                // The price is widened to long, so it travels as a long extra.
                intent.putExtra("order_price", (long)selectedBalance.getPrice());
                intent.putExtra("objectId", selectedBalance.getObjectId());
                // Request code 1 is the value onActivityResult checks before crediting the
                // balance.
                startActivityForResult(intent, 1);
            }
        });
        // This call comes after the button is wired, so the grid can bind whenever the
        // asynchronous result arrives.
        loadBalances();
    }

    private void loadBalances() {
        AddressApi.getInstance().getBuyBalanceItems(new ApiCallbacks.ApiCallback<MaxResponse<BuyBalance>>() {
            @Override
            public void onSuccess(MaxResponse<BuyBalance> balanceMaxResponse) {
                // A null response or a null results list leaves the grid as it was. An empty list
                // still goes to bindBalances so the empty view can be shown.
                if (balanceMaxResponse != null && balanceMaxResponse.getResults() != null) {
                    bindBalances(balanceMaxResponse.getResults());
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                // A failure is logged and also shown to the user as its message.
                ToastUtil.log(throwable.getMessage());
                ToastUtil.show(KnowledgeBalanceFillMoneyActivity.this, throwable.getMessage());
            }
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("selected_position", selectedPosition);
        // Gson serializes the whole package, so onCreate can rebuild it even if the list has not
        // loaded again by the time the payment result arrives.
        outState.putString("selected_balance", new Gson().toJson(selectedBalance));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

    }

    /**
     * On the first call this builds the adapter, restores a saved highlight, adds an empty view
     * for an empty list and installs the click listeners. Later calls replace the adapter's list
     * contents in place and redraw every item.
     */
    private void bindBalances(List<BuyBalance> datas) {
        if (adapter == null) {
            adapter = new BalanceAdapter(R.layout.mbusiness_item_recharge, datas);
            recyclerView.setAdapter(adapter);
            // The highlight is restored only when a package survived recreation. The saved
            // position is then applied as an index into the newly loaded list.
            if (selectedBalance != null) {
                adapter.setSelectedIndex(selectedPosition);
            }
            if (adapter.getData().isEmpty() || adapter.getData().size() == 0) {
                if (adapter.getEmptyView() == null) {
                    View emptyView = LayoutInflater.from(this).inflate(R.layout.mcommon_item_empty_view, null);
                    adapter.setEmptyView(emptyView);
                }


            }
            // A plain item click only logs. Selection happens in the child-click listener, because
            // convert registers layout_balance_item as a clickable child.
            adapter.setOnItemClickListener(new com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener() {
                @Override
                public void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
                    ToastUtil.log("onItemClick");
                }
            });

            adapter.setOnItemChildClickListener(new com.chad.library.adapter.base.BaseQuickAdapter.OnItemChildClickListener() {
                @Override
                public void onItemChildClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {
                    // selectedPosition changes on any child click. The chosen package and the
                    // highlight change only when the item layout itself was clicked.
                    selectedPosition = position;
                    int viewId = view.getId();
                    //判断是否是单独的条目布局
                    if (viewId == R.id.layout_balance_item) {
                        if (selectedPosition >= 0) {
                            lastSelectedPosition = selectedPosition;
                        }
                        // The package is taken from the adapter's list at the clicked position, so
                        // it matches the item the user sees.
                        selectedBalance = (BuyBalance) adapter.getData().get(position);
                        rechargeButton.setClickable(true);

                        // The outer field is named explicitly because the callback's adapter
                        // parameter shadows it. The typed setSelectedIndex lives on
                        // BalanceAdapter.
                        KnowledgeBalanceFillMoneyActivity.this.adapter.setSelectedIndex(position);
                    }
                }
            });
        } else {
            // On a refresh the adapter keeps its listeners, and the existing list is emptied and
            // refilled before a full redraw.
            adapter.getData().clear();
            adapter.getData().addAll(datas);
            adapter.notifyDataSetChanged();
        }
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("余额充值");
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationIcon(R.mipmap.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The toolbar's back arrow behaves like the system back key.
                onBackPressed();
            }
        });

    }

    /**
     * Adds the bought item's integral to the locally cached "balance", then returns RESULT_OK with
     * the payment data to the caller. The item is the one the last item tap chose.
     */
    public void onPaySuccess(Intent data) {
        // The stored balance may come back as an Integer or a Long, and any other type counts as
        // 0. For example, a stored Integer 300 plus an integral of 50 is written back as the long
        // 350.
        Object obj = LocalStore.getInstance().getValue(KnowledgeBalanceFillMoneyActivity.this, "balance");
        long balance = 0;

        if (obj != null) {
            if (obj instanceof Integer)
                balance = (Integer)obj;
            else if(obj instanceof Long)
                balance = (Long)obj;
        }
        BuyBalance buyBalance = selectedBalance;
        balance += buyBalance.getIntegral();
        LocalStore.getInstance().putValue(KnowledgeBalanceFillMoneyActivity.this, "balance", balance);
        // The caller receives PayActivity's result data unchanged.
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed payment, or any other request code, leaves the balance untouched
        // and keeps the screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == 1) {
                onPaySuccess(data);
            }
        }
    }

    /**
     * Renders one package per cell and draws the cell at selectedIndex with the selected colors
     * and background. Both indexes start at -1, meaning no cell is highlighted.
     */
    public static class BalanceAdapter extends com.chad.library.adapter.base.BaseQuickAdapter<BuyBalance, com.chad.library.adapter.base.BaseViewHolder> implements com.chad.library.adapter.base.BaseQuickAdapter.OnItemClickListener {

        private int selectedIndex = -1;
        private int previousIndex = -1;

        public BalanceAdapter(int layoutResId, List<BuyBalance> data) {
            super(layoutResId, data);
        }

        /**
         * Only the old and the new cells are redrawn. For example, moving from 2 to 5 notifies 2
         * and then 5. On the first pick, previousIndex is -1 and only the new cell is notified.
         */
        public void setSelectedIndex(int index) {
            previousIndex = selectedIndex;
            selectedIndex = index;
            if (previousIndex >= 0) {
                notifyItemChanged(previousIndex);
            }
            notifyItemChanged(selectedIndex);
        }

        @Override
        protected void convert(com.chad.library.adapter.base.BaseViewHolder helper, BuyBalance item) {
            // Registering the item layout as a clickable child on every bind routes its taps to
            // the activity's child-click listener.
            helper.addOnClickListener(R.id.layout_balance_item);
            // Both amounts pass through ScreenUtils.centsToYuan. The price is then shown with two
            // decimals and a 元 suffix.
            helper.setText(R.id.tv_item_recharge_gold, String.format(mContext.getString(R.string.text_knowledge_gold_count)
            +mContext.getResources().getString(R.string.balance_unit), ScreenUtils.centsToYuan(item.getBalance())));
            helper.setText(R.id.tv_item_recharge_money, String.format("%1$.2f元", ScreenUtils.centsToYuan(item.getPrice())));
            // Both branches set all three properties, so a recycled cell never keeps an earlier
            // highlight.
            if (helper.getLayoutPosition() == selectedIndex) {
                helper.setTextColor(R.id.tv_item_recharge_money, mContext.getResources().getColor(R.color.shop_manjian_label));
                helper.setTextColor(R.id.tv_item_recharge_gold, mContext.getResources().getColor(R.color.shop_manjian_label));
                helper.setBackgroundRes(R.id.layout_balance_item, R.drawable.item_recharge_selected);
            } else {
                helper.setTextColor(R.id.tv_item_recharge_money, mContext.getResources().getColor(R.color.text_color_gray));
                helper.setTextColor(R.id.tv_item_recharge_gold, mContext.getResources().getColor(R.color.text_color_black));
                helper.setBackgroundRes(R.id.layout_balance_item, R.drawable.item_recharge_normal);
            }
        }

        @Override
        public void onItemClick(com.chad.library.adapter.base.BaseQuickAdapter adapter, View view, int position) {

        }

    }
}
