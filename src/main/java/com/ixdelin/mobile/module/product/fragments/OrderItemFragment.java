/*
 * Shows one paged, pull-to-refresh list of the signed-in user's orders for a single tab, picked by
 * the "orderType" argument, and turns row actions from the adapter into dialogs, server calls and
 * screen launches. Loading runs from reloadOrders or the load-more footer into loadOrders. That
 * method builds a status filter, or asks for region orders when orderType is 100, and hands the
 * reply to onOrdersLoaded or onRegionOrdersLoaded. Those fill the orders list the adapter
 * displays. The requesting flag allows one page request at a time, pageOffset counts loaded rows,
 * and loadingMore tells the result handlers whether to append or replace. Screens started for a
 * result store their row in selectedPosition so onActivityResult can patch that row, while sign-in
 * changes, event-bus events and visibility changes all lead into updateLoginState.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.CheckDeliverActivity;
import com.ixdelin.mobile.module.product.activities.CommentActivity;
import com.ixdelin.mobile.module.product.activities.ExpressActivity;
import com.ixdelin.mobile.module.product.activities.OrderDetailActivity;
import com.ixdelin.mobile.module.product.activities.PaySuccessActivity;
import com.ixdelin.mobile.module.product.activities.PreSellOrderConfirmActivity;
import com.ixdelin.mobile.module.product.adapters.OrderAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.listeners.OrderActionListener;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.product.models.RegionAgentOrder;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;
import com.scwang.smartrefresh.layout.listener.OnLoadMoreListener;
import com.scwang.smartrefresh.layout.listener.OnRefreshListener;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements OrderActionListener so the adapter's row buttons call onOrderAction with the row
 * position and an action type.
 */
public class OrderItemFragment extends BaseFragment implements OrderActionListener {


    /**
     * Set at the start of loadOrders and cleared in finishLoading on success or failure; while it
     * is set, loadOrders and reloadOrders return at once, so only one page request is in flight.
     */
    private boolean requesting;

    private RecyclerView recyclerView;
    private TextView emptyView;

    /**
     * The list handed to OrderAdapter when the views are bound; every change to it here is
     * followed by notifyDataSetChanged so the rows stay in step.
     */
    private List<Order> orders = new ArrayList<>();
    private OrderAdapter adapter;
    /**
     * Start offset sent with each page request; after each page it is set to the loaded row count,
     * e.g. 15 after a first full page of 15, so the next load starts at 15.
     */
    private int pageOffset;
    /**
     * Total reported by the server for the current filter; load-more stops asking once
     * orders.size() reaches it.
     */
    private int totalCount;
    /**
     * Tab selector read from the arguments: 100 switches to region orders, 0 to 7 each pick a
     * status filter in loadOrders, and any other value keeps only the hidden=false condition.
     */
    private int orderType = 0;

    /**
     * Row whose screen was started for a result; it is set before every startActivityForResult,
     * and onActivityResult updates this row.
     */
    private int selectedPosition;

    /**
     * Same as the two-argument form with zoneCode 0.
     */
    public static OrderItemFragment newInstance(int type) {
        return newInstance(type, 0);
    }

    /**
     * Both values go into the arguments bundle, which onCreateView reads on its first pass.
     */
    public static OrderItemFragment newInstance(int type, int zoneCode) {
        Bundle args = new Bundle();
        args.putInt("orderType", type);
        args.putInt("zoneCode", zoneCode);

        OrderItemFragment fragment = new OrderItemFragment();
        fragment.setArguments(args);
        return fragment;
    }

    private Context context;
    private LinearLayoutManager layoutManager;
    private View signInLayout;
    private String userToken;
    private View rootView;
    private SmartRefreshLayout refreshLayout;
    /**
     * Set by the load-more listener before loadOrders; the result handlers read it to append
     * instead of replace and then clear it, and reloadOrders clears it as well.
     */
    private boolean loadingMore;

    /**
     * Sent only with the region order request (orderType 100).
     */
    private int zoneCode;

    /**
     * Inflates and binds the view only once and keeps it in rootView, so later calls return the
     * same view with its loaded orders; the arguments are read only on that first pass.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.morder_fragment_order, container, false);
            orderType = getArguments().getInt("orderType");
            zoneCode = getArguments().getInt("zoneCode");
            // initState must run before updateLoginState, because updateLoginState uses
            // signInLayout, emptyView and adapter, which bindViews creates.
            initState(rootView);
            updateLoginState();
        }
        return rootView;
    }

    /**
     * A non-null token from a non-guest user counts as signed in: the sign-in panel is hidden and
     * the first page loaded if needed. Otherwise the panel is shown, the empty message hidden and
     * the list emptied.
     */
    private void updateLoginState() {
        userToken = LocalStore.getInstance().getToken(context);
        if (userToken != null && !LocalStore.getInstance().isGuest(context)) {
            signInLayout.setVisibility(View.GONE);
            // Fetches the first page only when nothing is loaded yet (a sign-out empties the list),
            // so repeated visibility or login events do not refetch a filled list.
            if (orders.isEmpty()) reloadOrders();
        } else {
            signInLayout.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
            orders.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /** The host forwards sign-in and sign-out here; the list follows the new state. */
    @Override
    public void updateAccess(boolean accessGranted) {
        super.updateAccess(accessGranted);
        // Before onCreateView has run, rootView is null and so are the views updateLoginState
        // touches, so the list refresh is skipped.
        if (rootView != null) {
            updateLoginState();
        }
    }

    /**
     * Resets the paging counters and binds the views; only onCreateView calls it, once.
     */
    private void initState(View rootView) {
        pageOffset = 0;
        totalCount = 0;
        bindViews(rootView);
    }

    /**
     * The adapter gets the orders field and this fragment as its action listener, which is how row
     * taps reach onOrderAction.
     */
    private void bindViews(View view) {
        userToken = LocalStore.getInstance().getToken(context);

        recyclerView = (RecyclerView) view.findViewById(R.id.my_order_list);
        emptyView = (TextView) view.findViewById(R.id.my_order_empty_view);
        emptyView.setVisibility(View.GONE);

        layoutManager = new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        adapter = new OrderAdapter(context, orders);
        adapter.setOrderActionListener(this);
        recyclerView.setAdapter(adapter);

        // Must come after recyclerView is assigned, since setupRefreshListeners adds a scroll
        // listener to it.
        setupRefreshListeners();

        signInLayout = view.findViewById(R.id.sign_in_layout);
        signInLayout.findViewById(R.id.do_sign_in).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoginHelper.startLogin(OrderItemFragment.this.context);
            }
        });
    }

    /**
     * Pull-to-refresh reloads from offset 0. Load-more fetches the next page only while fewer rows
     * than totalCount are loaded, and otherwise marks the footer as having no more data.
     */
    private void setupRefreshListeners() {
        refreshLayout = (SmartRefreshLayout) rootView.findViewById(R.id.refresh_layout);
        refreshLayout.autoRefresh();
        refreshLayout.setOnRefreshListener(new OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                reloadOrders();
            }
        });

        refreshLayout.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // Example: with 30 loaded of a totalCount of 42, the next page is requested from
                // offset 30; at 42 of 42 the footer shows no more data instead.
                if (orders.size() < totalCount) {
                    loadingMore = true;
                    loadOrders();
                } else {
                    refreshLayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });

        // Load-more is enabled only while the list sits at its bottom, checked on each scroll
        // state change, so the footer cannot fire mid-list.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (PageIndicatorUtils.reachedBottom(recyclerView)) {
                    refreshLayout.setEnableLoadMore(true);
                } else {
                    refreshLayout.setEnableLoadMore(false);
                }
            }
        });
    }

    /**
     * Returns early while a request is running. Otherwise it sends either the region request or
     * the user's order request with a JSON filter, 15 rows per page, sorted by -createdAt. Replies
     * go to the matching loaded handler or to onLoadError, and both paths release the flag.
     */
    private void loadOrders() {
        if (requesting) return;
        requesting = true;

        // orderType 100 takes the region path with zoneCode and uses no status filter.
        if (orderType == 100) {
            ProductApi2.getInstance().getRegionOrders(pageOffset, 15, "-createdAt", zoneCode, new ApiCallbacks.ApiCallback<MaxResponse<RegionAgentOrder>>() {
                @Override
                public void onSuccess(MaxResponse<RegionAgentOrder> result) {
                    onRegionOrdersLoaded(result);
                }

                @Override
                public void onFail(Throwable e) {
                    onLoadError(e);
                }
            });
        } else {
            // Status filter for the selected order tab
            JSONObject where = new JSONObject();
            // Every filter contains hidden=false; each tab then adds a status condition, using $ne
            // to exclude a value or $in for a set, e.g. tab 2 adds status {"$in":[2,13]}.
            try {
                where.put("hidden", false);
                // Tab 0 lists every status except 20.
                if (orderType == 0) {
                    JSONObject status = new JSONObject();
                    status.put("$ne", 20);
                    where.put("status", status);
                } else if (orderType == 1) {
                    where.put("status", 1);
                    where.put("presellType", 0);
                } else if (orderType == 2) {
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(2);
                    list.put(13);
                    status.put("$in", list);
                    where.put("status", status);
                } else if (orderType == 3) {
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(3);
                    list.put(13);
                    status.put("$in", list);
                    where.put("status", status);
                } else if (orderType == 4) {
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(4);
                    list.put(12);
                    status.put("$in", list);
                    where.put("status", status);
                } else if (orderType == 5) {
                    where.put("status", 8);
                } else if (orderType == 6) {
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(6);
                    list.put(7);
                    list.put(9);
                    status.put("$in", list);
                    where.put("status", status);
                } else if (orderType == 7) {
                    // Tab 7 matches statuses 1, 18 and 19 and also requires presellType not equal
                    // to 0, whereas tab 1 requires status 1 with presellType exactly 0.
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(1);
                    list.put(18);
                    list.put(19);
                    status.put("$in", list);
                    where.put("status", status);

                    JSONObject groupFlag = new JSONObject();
                    groupFlag.put("$ne", 0);
                    where.put("presellType", groupFlag);
                }

            } catch (Exception e) {
                // A JSON error is only logged; the request still goes out with whatever keys were
                // added before the error.
                e.printStackTrace();
            }

            if (orderType == 1) {
                // Count the unpaid pre-sale orders so the adapter can point to them
                JSONObject presellWhere = new JSONObject();
                // Uses the same status and presellType conditions as tab 7, so the count equals
                // that tab's total.
                try {
                    presellWhere.put("hidden", false);
                    JSONObject status = new JSONObject();
                    JSONArray list = new JSONArray();
                    list.put(1);
                    list.put(18);
                    list.put(19);
                    status.put("$in", list);
                    presellWhere.put("status", status);

                    JSONObject groupFlag = new JSONObject();
                    groupFlag.put("$ne", 0);
                    presellWhere.put("presellType", groupFlag);
                } catch (Exception e) {
                }

                // Offset 0 and limit 0, since only the count in the reply is used. This request
                // runs alongside the page request without touching requesting, and a zero count or
                // a failure leaves the adapter unchanged.
                ProductApi2.getInstance().getOrders(LocalStore.getInstance().getUserId(context), 0, 0, "-createdAt",
                        Uri.encode(presellWhere.toString(), ":"), new ApiCallbacks.ApiCallback<MaxResponse<Order>>() {
                            @Override
                            public void onSuccess(MaxResponse<Order> result) {
                                if (result != null && result.getCount() > 0) {
                                    adapter.setPresellCount(true, result.getCount());
                                    adapter.notifyDataSetChanged();
                                }
                            }

                            @Override
                            public void onFail(Throwable e) {
                            }
                        });
            }
            // Uri.encode leaves ':' as is and percent-encodes braces, quotes, commas and other
            // reserved characters of the JSON filter for the query.
            ProductApi2.getInstance().getOrders(LocalStore.getInstance().getUserId(context), pageOffset, 15, "-createdAt",
                    Uri.encode(where.toString(), ":"), new ApiCallbacks.ApiCallback<MaxResponse<Order>>() {
                        @Override
                        public void onSuccess(MaxResponse<Order> result) {
                            onOrdersLoaded(result);
                        }

                        @Override
                        public void onFail(Throwable e) {
                            onLoadError(e);
                        }
                    });
        }
    }

    /**
     * totalCount is updated even when the results are null. A refresh then replaces the list, a
     * load-more appends to it, and pageOffset becomes the new row count. finishLoading runs in
     * every case and releases requesting.
     */
    private void onOrdersLoaded(MaxResponse<Order> result) {
        totalCount = result.getCount();
        if (result.getResults() != null) {
            if (!loadingMore) {
                refreshLayout.finishRefresh(true);
                orders.clear();
            } else {
                refreshLayout.finishLoadMore(true);
                loadingMore = false;
            }
            orders.addAll(result.getResults());
            pageOffset = orders.size();
            adapter.notifyDataSetChanged();
        }
        finishLoading();
    }

    /**
     * Same flow as onOrdersLoaded, except that each region entry is unwrapped to its Order, given
     * the region income entity and flagged as a region-agent order before being added.
     */
    private void onRegionOrdersLoaded(MaxResponse<RegionAgentOrder> result) {
        totalCount = result.getCount();
        if (result.getResults() != null) {
            if (!loadingMore) {
                refreshLayout.finishRefresh(true);
                orders.clear();
            } else {
                refreshLayout.finishLoadMore(true);
                loadingMore = false;
            }
            for(RegionAgentOrder regionOrder : result.getResults()) {
                Order order = regionOrder.getOrder();
                order.setRegionOrderIncome(regionOrder.getRegionAgentIncomeEntity());
                order.setRegionAgentOrder(true);
                orders.add(order);
            }
            pageOffset = orders.size();
            adapter.notifyDataSetChanged();
        }
        finishLoading();
    }


    /**
     * The toast shows only while the fragment is visible. Both the refresh and load-more
     * indicators are finished as failed, since either one may be running.
     */
    private void onLoadError(Throwable e) {
        if (isUserVisible()) {
            ToastUtil.showErrorWithMessage(context, e, getString(R.string.toast_get_order_error));
        }
        finishLoading();
        refreshLayout.finishRefresh(false);
        refreshLayout.finishLoadMore(false);
    }

    /**
     * Releases the request guard and shows the empty message whenever no rows are loaded.
     */
    private void finishLoading() {
        requesting = false;
        if (orders.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Writes the new status on the row and removes the row when the status is 20, e.g. a detail
     * screen returning 20 drops that order from the list.
     */
    private void updateOrderStatus(int position, int status) {
        orders.get(position).setOrderStatus(status);
        if (status == 20)
            orders.remove(position);
        adapter.notifyDataSetChanged();
    }

    /**
     * Records the row so that a RESULT_OK for request code 10 sets it to status 5.
     */
    public void startCommentActivity(Intent i, int position) {
        selectedPosition = position;
        startActivityForResult(i, 10);
    }

    /**
     * Records the row for request code 12, which onActivityResult handles after payment.
     */
    public void startPayActivity(Intent i, int position) {
        selectedPosition = position;
        startActivityForResult(i, 12);
    }

    /**
     * Only RESULT_OK is handled. Code 10 from the comment screen sets status 5. Code 11 from the
     * detail screen applies the returned state, defaulting to 0. Code 12 from the pay screen
     * either reloads the list or patches the row and opens the success screen.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 10) {
                updateOrderStatus(selectedPosition, 5);
            } else if (requestCode == 11) {
                int state = data.getIntExtra("intent_order_state_key", 0);
                ToastUtil.log("state " + state);
                updateOrderStatus(selectedPosition, state);
            } else if (requestCode == 12) {
                // When the thridPay extra is true, the list is reloaded from the server instead of
                // being patched locally.
                if (data != null && data.getExtras() != null && data.getExtras().containsKey("thridPay")
                        && data.getExtras().getBoolean("thridPay")) {
                    reloadOrders();
                } else {
                    Order order = orders.get(selectedPosition);
                    // A presellType 2 order at status 1 moves to status 18; every other paid order
                    // moves to status 2.
                    if (order.getPresellType() == 2 && order.getOrderStatus() == 1) {
                        updateOrderStatus(selectedPosition, 18);
                    } else {
                        updateOrderStatus(selectedPosition, 2);
                    }

                    // order is the same object updateOrderStatus just changed, so the success
                    // screen receives it with its new status.
                    Intent i = new Intent(context, PaySuccessActivity.class);
                    i.putExtra("order", order);
                    startActivity(i);
                }
            }
        }
    }

    /**
     * Ignored while a request is running; otherwise it resets paging so the next result replaces
     * the list starting from offset 0.
     */
    private void reloadOrders() {
        if (requesting) {
            return;
        }

        pageOffset = 0;
        totalCount = 0;
        loadingMore = false;
        loadOrders();
    }

    /**
     * Dispatches on type: 0 delete and 2 cancel after a confirm dialog, 1 and 10 pay, 3 comment, 4
     * buy again, 5 set status 4, 6 and 7 group detail, 8 delivery tracking, 9 detail. The Order is
     * fetched before any dialog opens, so the confirm buttons act on that object even if rows
     * shift meanwhile.
     */
    @Override
    public void onOrderAction(final int position, int type) {
        final Order order = orders.get(position);
        if (type == 0) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.ord_dialog_delete_content);
            builder.setPositiveButton(R.string.ord_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    deleteOrder(order);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.ord_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (type == 4) {
            // If the first item has a group id, that product's detail screen opens through the
            // app-id scheme deep link; other orders ask for confirmation and then put their items
            // back in the cart.
            if (order.getItems().get(0).getGroupId() > 0) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.detail"));
                intent.setAction("ixdelin.action.goto");
                intent.putExtra("id", order.getItems().get(0).getProductId());
                context.startActivity(intent);
            } else {
                CartBadgeUpdater.confirmBuyAgain(context, order, new CartBadgeUpdater.OnConfirmListener() {
                    @Override
                    public void onConfirm() {
                        reorderToCart(order);
                    }
                });
            }
        } else if (type == 2) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.ord_dialog_cancel_content);
            builder.setPositiveButton(R.string.ord_dialog_confirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    changeOrderStatus(order, 6);
                    dialog.dismiss();
                }
            });
            builder.setNegativeButton(R.string.ord_dialog_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        } else if (type == 1) {
            Intent i = new Intent(context, PayActivity.class);
            i.putExtra("orderId", order.getId());
            i.putExtra("bilNum", order.getBillNum());
            i.putExtra("order_subject", buildOrderSubject(order));

            // Price and payType depend on the order. A group order pays payPrice with payType 5. A
            // pre-sale order whose deposit pay time is 0 pays depositPrice with payType 21 and the
            // bill number suffixed "_dj". Anything else pays payPrice with payType 0.
            if (order.getItems().get(0).getGroupId() > 0) {
                i.putExtra("order_price", order.getPayPrice());
                i.putExtra("payType", 5);
            } else if (order.getPresellType() > 0 && order.getDepositPayTime() == 0) {
                i.putExtra("order_price", order.getDepositPrice());
                i.putExtra("payType", 21);
                i.putExtra("bilNum", order.getBillNum() + "_dj");
            } else {
                i.putExtra("order_price", order.getPayPrice());
                i.putExtra("payType", 0);
            }
            startPayActivity(i, position);
        } else if (type == 3) {
            // Copies each item into a ProductData for the comment screen; the integral shop flag
            // comes from the order, the other fields from the item.
            ArrayList<ProductData> data = new ArrayList<>();
            for (int i = 0; i < order.getItems().size(); i++) {
                Item item = order.getItems().get(i);
                ProductData productData = new ProductData();
                productData.setId(item.getProductId() + "");
                productData.setPrice(item.getPrice());
                productData.setCount(item.getCount());
                productData.setTitle(item.getTitle());
                productData.setImageUrl(item.getCoverIcon());
                productData.setAttrContent(item.getCustomAttrInfo());
                productData.setIntegralShopFlag(order.isIntegralShopFlag());
                productData.setIntegralShopAmount(item.getIntegralShopAmount());
                data.add(productData);
            }
            Intent intent = new Intent(context, CommentActivity.class);
            intent.putExtra("intent_order_id_key", order.getId());
            intent.putExtra("intent_order_bill_num", order.getBillNum());
            intent.putExtra("intent_product_data_key", data);
            startCommentActivity(intent, position);
        } else if (type == 5) {
            changeOrderStatus(order, 4);
        } else if (type == 6) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.group.detail"));
            intent.setAction("ixdelin.action.goto");
            intent.putExtra("group_id", order.getItems().get(0).getGroupId());
            intent.putExtra("product_id", order.getItems().get(0).getProductId());
            context.startActivity(intent);
        } else if (type == 7) {
            Intent intent = new Intent();
            intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.group.detail"));
            intent.setAction("ixdelin.action.goto");
            intent.putExtra("group_id", order.getItems().get(0).getGroupId());
            intent.putExtra("product_id", order.getItems().get(0).getProductId());
            // Same deep link as type 6, but it also asks the group screen to open its share
            // dialog.
            intent.putExtra("show_share_dialog", true);
            context.startActivity(intent);
        } else if (type == 8) {
            // An order with split type 1 opens CheckDeliverActivity with only the order id; any
            // other order opens ExpressActivity with the express number and company code.
            if(order.getOrderSplitType() == 1) {
                Intent intent = new Intent(context, CheckDeliverActivity.class);
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            } else {
                Intent intent = new Intent(context, ExpressActivity.class);
                intent.putExtra("id", order.getExpressNum());
                intent.putExtra("type", order.getExpressCompanyCode());
                intent.putExtra("order_id", order.getId());
                startActivity(intent);
            }
        } else if (type == 9) {
            // The detail screen returns the order's last status under request code 11.
            Intent intent = new Intent(context, OrderDetailActivity.class);
            intent.putExtra("id", order.getId());
            selectedPosition = position;
            startActivityForResult(intent, 11);
        } else if (type == 10) {
            // At status 18 the pre-sale confirm screen opens without a result. Otherwise the full
            // payPrice is paid with payType 0, and the result returns under code 12.
            if (order.getOrderStatus() == 18) {
                Intent intent = new Intent(context, PreSellOrderConfirmActivity.class);
                intent.putExtra("intent_key_order_id", order.getId());
                startActivity(intent);
            } else {
                Intent i = new Intent(context, PayActivity.class);
                i.putExtra("orderId", order.getId());
                i.putExtra("bilNum", order.getBillNum());
                i.putExtra("order_price", order.getPayPrice());
                i.putExtra("order_subject", buildOrderSubject(order));
                i.putExtra("payType", 0);
                startPayActivity(i, position);
            }
        }
    }

    /**
     * Appends, for each item, its title, a space, the formatted count text and a comma, then runs
     * replaceUnit with the productUnit string; an order with no items yields an empty string.
     */
    private String buildOrderSubject(Order order) {
        String orderSubject = "";
        for (Item item : order.getItems()) {
            orderSubject += item.getTitle()
                    + " " + String.format(getString(R.string.activity_my_order_product_pay), item.getCount())
                    + ",";
        }
        orderSubject = ScreenUtils.replaceUnit(context, orderSubject, context.getString(R.string.productUnit));
        // Drop the trailing separator
        return orderSubject.length() == 0 ? "" : orderSubject.substring(0, orderSubject.length() - 1);
    }

    /**
     * Removes the row only after the server accepts the call, and it matches by object rather than
     * index, so list changes made in between cannot hit another row; a failure changes nothing.
     */
    private void deleteOrder(final Order order) {
        ProductApi2.getInstance().deleteOrder(LocalStore.getInstance().getUserId(context), order.getId(), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                orders.remove(order);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Throwable e) {
            }
        });
    }

    /**
     * Writes the new status on the Order only after the server accepts it, without reloading; a
     * failure changes nothing.
     */
    private void changeOrderStatus(final Order order, final int status) {
        ProductApi2.getInstance().updateOrderStatus(LocalStore.getInstance().getUserId(context), order.getId(), status, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                order.setOrderStatus(status);
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onFail(Throwable e) {
            }
        });
    }

    /**
     * On becoming visible, a prepared, idle fragment with an empty list rechecks login, which
     * loads the first page when the user is signed in.
     */
    @Override
    public void onVisibilityChanged(boolean isVisibleToUser) {
        super.onVisibilityChanged(isVisibleToUser);
        if (isVisibleToUser) {
            if (isPrepared && orders.isEmpty() && !requesting) {
                updateLoginState();
            }
        }
    }

    /**
     * Posts the order's items as a cart body. On success a toast shows, then the cart screen opens
     * through the deep link; a failure shows an error toast.
     */
    private void reorderToCart(Order order) {
        ProductApi2.getInstance().addToCart(CartBadgeUpdater.buildCartBody(order), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody result) {
                ToastUtil.showAddToCartSuccess(context);
                // A screen left before the answer came opens no cart.
                if (!isAdded()) return;
                Intent intent = new Intent();
                intent.setData(Uri.parse(getString(R.string.app_id) + "://module.product.cart"));
                intent.setAction("ixdelin.action.goto");
                startActivity(intent);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
            }
        });
    }

    /**
     * The fragment listens only between onStart and onStop; on each register, EventBus delivers
     * the latest stored sticky event to the sticky subscribers below.
     */
    @Override
    public void onStart() {
        super.onStart();
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    /**
     * Runs for each BCOrder, including a sticky one delivered at registration, and reloads only
     * while a sticky BCOrder is stored; a plain post with none stored does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onBusEvent(AMEvent.BCOrder event) {
        try {
            AMEvent.BCOrder stickyEvent = EventBus.getDefault().getStickyEvent(AMEvent.BCOrder.class);
            if (stickyEvent != null) reloadOrders();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rechecks login while a sticky Logined event is stored; because updateLoginState fetches only
     * into an empty list, repeated delivery on each onStart triggers no extra fetch.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginedEvent(AMEvent.Logined event) {
        try {
            AMEvent.Logined stickyEvent = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
            if (stickyEvent != null) updateLoginState();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same pattern as the Logined handler but without the try; with no stored LoginOut event it
     * does nothing.
     */
    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginOutEvent(AMEvent.LoginOut event) {
        AMEvent.LoginOut stickyEvent = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
        if (stickyEvent != null) updateLoginState();
    }

}
