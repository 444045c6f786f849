/*
 * Shows a payment-success screen for one order or several: the order data in the launching intent
 * sets the receiver details and the amount, and starts a prize check. A RecyclerView then shows a
 * header row built from those fields and, once the first page arrives, a row of recommended
 * products. Product pages are requested ten at a time, with the count already held as the offset.
 * loadingMore and noMoreData are shared by the scroll listener and the request callback. Together
 * they keep one request out at a time and stop paging once a short or empty page arrives. Back
 * navigation, and the header's order button, open the order detail for a single order or the
 * submitted-order list for several.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.DialogUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.Prize;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.helpers.ProductAreaRenderer;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.ArrayList;
import java.util.List;

public class PaySuccessActivity extends BaseProductActivity {

    /**
     * Taken from the single order, or from the first of several, in loadOrderData, and read when
     * the header row is bound.
     */
    private String receiverName, receiverAddress, receiverTel;
    private Order order;
    private ArrayList<Order> orders;
    private Context context;
    private PaySuccessAdapter adapter;
    /**
     * True while a product page request is out. The bottom-scroll handler starts no request while
     * it is set, and onSuccess uses it to choose between appending and replacing.
     */
    private boolean loadingMore;
    /**
     * Set once the bottom hint has been written, so the footer text is changed a single time.
     */
    private boolean endHintShown;
    /**
     * Number of products held so far, sent as the offset of the next page request.
     */
    private int productCount;
    private ProductArea productArea;
    /**
     * For a single order this is either the deposit or the pay price; for several orders it is the
     * sum of their pay prices.
     */
    private long payPrice;
    /**
     * Screen height in pixels, set in initBackTop; past this scroll offset the back-to-top button
     * shows.
     */
    private int scrollThreshold;
    private boolean noMoreData = false;
    private LinearLayoutManager layoutManager;
    private TextView pageText;
    private ImageButton backTopButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mproduct_activity_pay_success);
        context = this;

        // Runs before the list is built, so the receiver and price fields are set before the
        // header row is bound.
        loadOrderData();

        initRecyclerView();
    }

    //加载订单信息
    private void loadOrderData() {
        Bundle bundle = getIntent().getExtras();
        // finish() only schedules the close; onCreate still goes on to build the list after this
        // returns.
        if (bundle == null || bundle.isEmpty()) {
            finish();
            return;
        }

        if (bundle.containsKey("order")) {//单个订单
            order = (Order) getIntent().getSerializableExtra("order");
            receiverName = order.getName();
            receiverTel = order.getTel();
            receiverAddress = order.getStreet();
            // A presell order of type 2 in status 18 or 1 shows its deposit price in place of its
            // pay price.
            if (order.getPresellType() == 2 && (order.getOrderStatus() == 18 || order.getOrderStatus() == 1)) {//替换成订购金额
                payPrice = order.getDepositPrice();
            } else {
                payPrice = order.getPayPrice();
            }
            loadPrize();
        } else if (bundle.containsKey("orders")) {//多个订单
            orders = (ArrayList<Order>) getIntent().getSerializableExtra("orders");
            // Receiver details come from the first order only, so the list must not be empty:
            // get(0) on an empty list throws IndexOutOfBoundsException.
            Order order = orders.get(0);
            receiverName = order.getName();
            receiverTel = order.getTel();
            receiverAddress = order.getStreet();
            // Example: two orders with pay prices 1500 and 2500 give a payPrice of 4000.
            for (Order od : orders) {
                payPrice += od.getPayPrice();
            }
            loadPrize();
        } else {
            finish();
        }
    }

    //初始化RecyclerView
    private void initRecyclerView() {
        // The toolbar only gets its title here; it is not set as the action bar.
        initToolbar();

        RecyclerView recyclerView = findViewById(R.id.recycler_view);
        adapter = new PaySuccessAdapter();
        recyclerView.setAdapter(adapter);
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);

        // recyclerView添加分页处理
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: on a 1920 px tall screen the button shows once the list has scrolled
                // more than 1920 px and hides again at or below that.
                if ((recyclerView.computeVerticalScrollOffset() - scrollThreshold) > 0) {
                    backTopButton.setVisibility(View.VISIBLE);
                } else {
                    backTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false when the list cannot move further down, so it
                // has reached the bottom.
                if (!recyclerView.canScrollVertically(1)) {//滑动到底部
                    // A bottom reach while a request is out or after the last page starts nothing;
                    // after the last page, it shows the end hint once.
                    if (!loadingMore && !noMoreData) {//加载更多
                        loadingMore = true;
                        loadProducts();
                    } else if (!endHintShown && noMoreData) {//提示到底
                        endHintShown = true;
                        // The footer is looked up in the whole activity view and may not be
                        // present, hence the null check before casting it to TextView.
                        View loadMoreFooter = findViewById(R.id.load_more_footer);
                        if (loadMoreFooter != null) {
                            ((TextView) loadMoreFooter).setText(R.string.all_already_reach_bottom);
                        }
                    }
                }
            }
        });

        // 回到顶部
        initBackTop();

        // 首次加载产品列表
        // Marked in flight as a page load is, so a drag before it answers asks for no second
        // first page.
        loadingMore = true;
        loadProducts();
    }

    //回到顶部，在RecyclerView之后初始化
    private void initBackTop() {
        // backTopButton, which onScrolled uses, is assigned here, so this must run before any
        // scroll event reaches the listener.
        scrollThreshold = ScreenUtils.getScreenHeight(context);
        pageText = findViewById(R.id.page);
        backTopButton = findViewById(R.id.back_top);
        // The page text is hidden here and never shown by this class.
        pageText.setVisibility(View.GONE);//始终隐藏
        backTopButton.setVisibility(View.GONE);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutManager.scrollToPosition(0);
            }
        });
    }

    //加载产品信息
    private void loadProducts() {

        // Asks for the "order_submit" product area, starting at productCount, with a page size of
        // 10.
        ProductApi2.getInstance().getProductArea("order_submit", productCount, 10, new ApiCallbacks.ApiCallback<ProductArea>() {

            @Override
            public void onSuccess(ProductArea productArea) {
                // A null or empty page only sets noMoreData; loadingMore stays as it was, and
                // noMoreData alone stops later requests.
                if (productArea != null && productArea.getProducts() != null && !productArea.getProducts().isEmpty()) {
                    // The first non-empty page becomes the held area. Later pages are appended
                    // when a page load is in flight, or replace the held products otherwise.
                    if (PaySuccessActivity.this.productArea == null) {
                        PaySuccessActivity.this.productArea = productArea;
                    } else {
                        if (loadingMore) {
                            PaySuccessActivity.this.productArea.getProducts().addAll(productArea.getProducts());
                        } else {
                            PaySuccessActivity.this.productArea.getProducts().clear();
                            PaySuccessActivity.this.productArea.getProducts().addAll(productArea.getProducts());
                        }
                    }
                    loadingMore = false;
                    // The adapter reads the held area, so its row count becomes 2 once the first
                    // page has been stored.
                    adapter.notifyDataSetChanged();
                    // A page shorter than the page size is the last one. Example: pages of 10 then
                    // 4 items set noMoreData after the second and leave productCount at 14.
                    if (productArea.getProducts().size() < 10) {
                        noMoreData = true;
                    }
                    productCount = PaySuccessActivity.this.productArea.getProducts().size();
                } else {
                    noMoreData = true;
                }
            }

            @Override
            public void onFail(Throwable e) {
                // Clearing the flag lets the next bottom reach retry the same offset; noMoreData
                // is left unchanged.
                loadingMore = false;
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_pay_success);
    }

    @Override
    public void onBackPressed() {
        // Only the single-order path sets order, so its absence means the screen was opened with a
        // list of orders.
        if (order != null) {
            Intent intent = new Intent(this, OrderDetailActivity.class);
            // CLEAR_TOP brings an existing order detail screen forward and drops the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("id", order.getId());
            startActivity(intent);
        } else {
            Intent intent = new Intent(this, OrderSubmittedActivity.class);
            intent.putExtra("order_list", orders);
            startActivity(intent);
        }

        // The superclass call then closes this screen after the next one has been started.
        super.onBackPressed();
    }

    /**
     * Shows at most two rows: position 0 is the payment header, and position 1 is the product area
     * once a page has been stored.
     */
    private class PaySuccessAdapter extends RecyclerView.Adapter<PaySuccessAdapter.PaySuccessViewHolder> {

        private ProductAreaRenderer productAreaRenderer;

        public PaySuccessAdapter() {
            // Hands the renderer 5dp converted to pixels for this screen's density.
            this.productAreaRenderer = new ProductAreaRenderer(CartBadgeUpdater.dpToPx(PaySuccessActivity.this, 5));
        }

        @Override
        public PaySuccessViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

            // The header layout is inflated for every view type; type 1, the product row, replaces
            // it with the product area layout.
            View topView = LayoutInflater.from(context).inflate(R.layout.mproduct_item_pay_success_head, parent, false);
            View bottomView = topView;

            if (viewType == 1) {
                bottomView = LayoutInflater.from(context).inflate(R.layout.mproduct_item_product_area, parent, false);
            }

            // The holder looks up top_layout and bottom_layout in whichever layout was inflated.
            return new PaySuccessViewHolder(bottomView);
        }

        @Override
        public void onBindViewHolder(PaySuccessViewHolder holder, int position) {

            if (position == 0) {
                TextView receiveUser = holder.topLayout.findViewById(R.id.order_receive_user);
                TextView receiveAddress = holder.topLayout.findViewById(R.id.order_receive_address);
                TextView payPriceText = holder.topLayout.findViewById(R.id.pay_price);
                TextView gotoOrder = holder.topLayout.findViewById(R.id.goto_order);
                TextView gotoMain = holder.topLayout.findViewById(R.id.goto_main);

                // Name and phone are joined with six spaces and inserted into one format string.
                receiveUser.setText(String.format(getString(R.string.activity_order_detail_receive_user), receiverName + "      " + receiverTel));
                // An empty or null address clears the text rather than showing the label with
                // nothing after it.
                if (!TextUtils.isEmpty(receiverAddress)) {
                    receiveAddress.setText(String.format(getString(R.string.activity_order_detail_receive_address), receiverAddress));
                } else {
                    receiveAddress.setText("");
                }
                payPriceText.setText(String.format(getString(R.string.product_price), ScreenUtils.formatPrice(payPrice)));
                ScreenUtils.highlightPrice(payPriceText);

                gotoOrder.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Uses the same route as the back key: order detail for one order,
                        // submitted-order list for several.
                        onBackPressed();
                    }
                });
                gotoMain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Implicit intent: any activity registered for this action and URI scheme
                        // handles it, and CLEAR_TOP drops the activities above it if it is already
                        // in the stack.
                        Intent i = new Intent();
                        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        i.setAction("ixdelin.action.goto");
                        // The URI scheme is the app_id string resource, followed by
                        // "://com.ixdelin.main".
                        i.setData(Uri.parse(getString(R.string.app_id).concat("://com.ixdelin.main")));
                        startActivity(i);
                    }
                });
            } else {
                // The renderer fills the product row from the held area, which holds every page
                // merged so far.
                productAreaRenderer.bind(holder.bottomLayout, productArea);
            }
        }

        @Override
        public int getItemCount() {
            // Only the header shows until the first non-empty page is stored.
            return productArea == null ? 1 : 2;
        }

        @Override
        public int getItemViewType(int position) {
            // The view type equals the position, so position 0 gets type 0 (header) and position 1
            // gets type 1 (products).
            return position;
        }

        public class PaySuccessViewHolder extends RecyclerView.ViewHolder {
            View topLayout;
            View bottomLayout;

            public PaySuccessViewHolder(View itemView) {
                super(itemView);
                topLayout = itemView.findViewById(R.id.top_layout);
                bottomLayout = itemView.findViewById(R.id.bottom_layout);
            }
        }
    }

    // 活动奖品提示
    private void loadPrize() {
        // When both fields could be set, the list of orders is preferred; with neither set, an
        // empty array is sent.
        List<String> orderIds = new ArrayList<>();
        if(orders != null && !orders.isEmpty()){
            for(Order order : orders) {
                orderIds.add(order.getId());
            }
        } else if (order != null){
            orderIds.add(order.getId());
        }
        // The first two arguments are passed as fixed values; the callback opens a dialog only for
        // a non-null result with a non-zero id.
        AddressApi.getInstance().checkPrize(1, 1, orderIds.toArray(new String[0]), new ApiCallbacks.ApiCallback<Prize>() {

            @Override
            public void onSuccess(Prize result) {
                if (result != null && result.getId() != 0) {
                    // 弹窗口提示用户参加了活动且中奖
                    DialogUtils.showPrizeDialog(PaySuccessActivity.this, result.getId());
                }
            }

            // A failed prize check is ignored, and the screen goes on without a dialog.
            @Override
            public void onFail(Throwable e) {

            }
        });
    }

}
