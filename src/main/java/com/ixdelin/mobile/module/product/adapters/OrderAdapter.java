/*
 * Positions are shifted by offset(). When the presale tip is on, position 0 is the tip and
 * position p shows orders.get(p - 1), and that shifted index is what every action passes to the
 * listener. Each order row is rebuilt on every bind: product rows are inflated into a
 * LinearLayout, all three buttons are hidden, and then the order status picks action codes and
 * labels through showButtons. getStateText maps the same status codes to the state label. Action
 * codes are plain ints shared with OrderActionListener, and 9 is a tap on the whole row.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.PreSellOrderListActivity;
import com.ixdelin.mobile.module.product.helpers.OrderSplitUtils;
import com.ixdelin.mobile.module.product.listeners.OrderActionListener;
import com.ixdelin.mobile.module.product.models.Order;

import java.util.List;

/**
 * The rows of a "my orders" list: bill number, state, items, total and the actions that the
 * order's status allows, which go to the OrderActionListener with the order's index in the list.
 * When presale orders wait for payment, a first row says so and opens the presale order list.
 */
public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_ORDER = 0;
    private static final int TYPE_PRESELL_TIP = 1;

    private final Context context;
    private final List<Order> orders;
    private OrderActionListener listener;
    /**
     * Set only through setPresellCount, together with presellCount. That method does not notify,
     * so the change appears at the next notify call or rebind.
     */
    private boolean showPresellTip;
    private int presellCount;

    public OrderAdapter(Context context, List<Order> orders) {
        this.context = context;
        this.orders = orders;
    }

    public void setOrderActionListener(OrderActionListener listener) {
        this.listener = listener;
    }

    /** Shows (or hides) the first row telling how many presale orders wait for payment. */
    public void setPresellCount(boolean show, int count) {
        this.showPresellTip = show;
        this.presellCount = count;
    }

    /**
     * Returns 1 when the tip row is on, else 0. getItemCount, getItemViewType and onBindViewHolder
     * all read it, so toggling the tip shifts every order by one position.
     */
    private int offset() {
        return showPresellTip ? 1 : 0;
    }

    @Override
    public int getItemCount() {
        return orders.size() + offset();
    }

    @Override
    public int getItemViewType(int position) {
        // Only position 0 can be the tip, because offset() is never more than 1.
        return position < offset() ? TYPE_PRESELL_TIP : TYPE_ORDER;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_PRESELL_TIP) {
            return new TipHolder(inflater.inflate(R.layout.morder_item_order_presell_tip, parent, false));
        }
        return new OrderHolder(inflater.inflate(R.layout.morder_item_order, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Tip rows return early because they have no order and no index.
        if (holder instanceof TipHolder) {
            TextView tip = ((TipHolder) holder).tip;
            tip.setText(String.format(context.getString(R.string.morder_pre_sell_unpaid_tip), presellCount));
            tip.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context, PreSellOrderListActivity.class));
                }
            });
            return;
        }
        // The index into orders: with the tip on, position 3 maps to orders.get(2). The click
        // listeners capture it, so actions name the order rather than the adapter position.
        final int index = position - offset();
        Order order = orders.get(index);
        OrderHolder orderHolder = (OrderHolder) holder;
        orderHolder.billNum.setText(String.format(context.getString(R.string.morder_activity_my_order_no), order.getBillNum()));
        orderHolder.state.setText(getStateText(order));

        // Cleared first because a recycled holder still holds the previous order's product rows.
        orderHolder.products.removeAllViews();
        int count = 0;
        // getItems() is iterated without a null check, so every order must carry a non-null item
        // list.
        for (Item item : order.getItems()) {
            // count adds quantities, not rows: items of 2 and 3 show 5 in the summary.
            count += item.getCount();
            View row = LayoutInflater.from(context).inflate(R.layout.morder_item_order_product, orderHolder.products, false);
            ImageView cover = (ImageView) row.findViewById(R.id.item_order_product_icon);
            // Requests the cover resized to 86 × 86 through ImageUrlUtils, with def_item as the
            // placeholder.
            ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, item.getCoverIcon(), 86, 86)).placeholder(R.mipmap.def_item).into(cover);
            ((TextView) row.findViewById(R.id.item_order_product_title)).setText(item.getTitle());
            ((TextView) row.findViewById(R.id.item_order_product_attr)).setText(item.getCustomAttrInfo());
            ((TextView) row.findViewById(R.id.item_order_product_no)).setText(String.format(context.getString(R.string.activity_my_order_product_no), item.getCount()));
            ((TextView) row.findViewById(R.id.item_order_product_price)).setText(String.format(context.getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(item.getPrice())));
            orderHolder.products.addView(row);
        }
        orderHolder.summary.setText(String.format(context.getString(R.string.morder_order_summary), count, ScreenUtils.formatPrice(order.getPayPrice())));

        // The row tap is cleared and every button hidden before the status decides, so a recycled
        // holder never keeps the previous order's actions. Region agent orders stop right after
        // this with no actions at all.
        orderHolder.itemView.setOnClickListener(null);
        for (Button button : orderHolder.buttons) {
            button.setVisibility(View.GONE);
        }
        // Region agent orders belong to other members: they are listed, not acted on.
        if (order.isRegionAgentOrder()) {
            return;
        }
        orderHolder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    // Code 9 stands for a tap on the row itself rather than on a button.
                    listener.onOrderAction(index, 9);
                }
            }
        });
        // Reviewing is offered only when the integer resource order_is_comment_available is 1.
        boolean comment = context.getResources().getInteger(R.integer.order_is_comment_available) == 1;
        // A split order gets the see-express action (8) placed first in statuses 3 and 13.
        boolean track = OrderSplitUtils.isSplitOrder(order);
        // Statuses with no case here, such as 10 or 11, show no buttons but keep the row tap.
        switch (order.getOrderStatus()) {
            case 1:
                // A deposit presale (presell type 2) whose deposit pay time is still 0 gets the
                // deposit-pay label. The action code stays 1 either way.
                boolean deposit = order.getPresellType() == 2 && order.getDepositPayTime() == 0;
                showButtons(orderHolder, index, new int[]{2, 1},
                        new int[]{R.string.morder_cancel_order, deposit ? R.string.pre_sell_reserve_pay : R.string.pay_button_title});
                break;
            case 2:
                showButtons(orderHolder, index, new int[]{4}, new int[]{R.string.morder_buy_again});
                break;
            case 3:
                // For example, a split order in status 3 fills the three buttons with see-express
                // (8), buy-again (4) and confirm-receipt (5), in that order.
                showButtons(orderHolder, index, track ? new int[]{8, 4, 5} : new int[]{4, 5},
                        track ? new int[]{R.string.morder_see_express, R.string.morder_buy_again, R.string.morder_received_confirm}
                                : new int[]{R.string.morder_buy_again, R.string.morder_received_confirm});
                break;
            case 13:
                showButtons(orderHolder, index, track ? new int[]{8, 4} : new int[]{4},
                        track ? new int[]{R.string.morder_see_express, R.string.morder_buy_again} : new int[]{R.string.morder_buy_again});
                break;
            case 4:
            case 12:
                // Statuses 4 and 12 share delete (0) and buy-again (4), with review (3) added when
                // reviewing is enabled.
                showButtons(orderHolder, index, comment ? new int[]{0, 4, 3} : new int[]{0, 4},
                        comment ? new int[]{R.string.morder_delete_order, R.string.morder_buy_again, R.string.morder_review_order}
                                : new int[]{R.string.morder_delete_order, R.string.morder_buy_again});
                break;
            case 5:
                showButtons(orderHolder, index, new int[]{0, 4}, new int[]{R.string.morder_delete_order, R.string.morder_buy_again});
                break;
            case 6:
            case 7:
            case 9:
                showButtons(orderHolder, index, new int[]{0, 4}, new int[]{R.string.morder_delete_order, R.string.morder_group_join_again});
                break;
            case 8:
                showButtons(orderHolder, index, new int[]{6, 7}, new int[]{R.string.morder_group_detail, R.string.morder_group_invite});
                break;
            case 18:
            case 19:
                // Both 18 and 19 offer only the rest-of-presale payment, code 10.
                showButtons(orderHolder, index, new int[]{10}, new int[]{R.string.pre_sell_rest_pay});
                break;
        }
    }

    /**
     * Fills buttons starting from the first. types and labels must have the same length, at most
     * three, to fit holder.buttons. Buttons past types.length stay hidden from the reset in
     * onBindViewHolder.
     */
    private void showButtons(OrderHolder holder, final int index, int[] types, int[] labels) {
        for (int i = 0; i < types.length; i++) {
            Button button = holder.buttons[i];
            // Copied to a final local so each button's listener keeps its own code.
            final int type = types[i];
            button.setVisibility(View.VISIBLE);
            button.setText(labels[i]);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The listener is read at tap time, so one set after binding is still used.
                    if (listener != null) {
                        listener.onOrderAction(index, type);
                    }
                }
            });
        }
    }

    /**
     * Uses the same status codes as the buttons. Every status not listed here, including 4, 5 and
     * 12, gets the commented label.
     */
    private int getStateText(Order order) {
        switch (order.getOrderStatus()) {
            case 1:
                // The same deposit test as the pay button, so the state text and the button label
                // agree.
                return order.getPresellType() == 2 && order.getDepositPayTime() == 0
                        ? R.string.morder_activity_my_order_state_need_pay_deposit : R.string.morder_activity_my_order_state_need_pay;
            case 2:
                return R.string.morder_activity_my_order_state_deliver;
            case 3:
                return R.string.morder_activity_my_order_state_delivered;
            case 13:
                return R.string.morder_activity_my_order_state_half_shipped;
            case 8:
                return R.string.morder_activity_my_order_state_wait_group;
            case 9:
                return R.string.morder_activity_my_order_state_canceled;
            case 6:
            case 7:
                return R.string.morder_activity_my_order_state_canceled_self;
            case 18:
            case 19:
                return R.string.morder_activity_my_order_state_need_pay_rest;
            default:
                return R.string.morder_activity_my_order_state_commented;
        }
    }

    static class TipHolder extends RecyclerView.ViewHolder {
        final TextView tip;

        TipHolder(View itemView) {
            super(itemView);
            tip = (TextView) itemView.findViewById(R.id.order_presell_tip);
        }
    }

    /**
     * buttons holds the three action buttons in display order, and showButtons fills them from
     * index 0.
     */
    static class OrderHolder extends RecyclerView.ViewHolder {
        final TextView billNum;
        final TextView state;
        final LinearLayout products;
        final TextView summary;
        final Button[] buttons;

        OrderHolder(View itemView) {
            super(itemView);
            billNum = (TextView) itemView.findViewById(R.id.order_item_no);
            state = (TextView) itemView.findViewById(R.id.order_item_state);
            products = (LinearLayout) itemView.findViewById(R.id.order_item_products);
            summary = (TextView) itemView.findViewById(R.id.order_item_summary);
            buttons = new Button[]{(Button) itemView.findViewById(R.id.order_item_btn1),
                    (Button) itemView.findViewById(R.id.order_item_btn2),
                    (Button) itemView.findViewById(R.id.order_item_btn3)};
        }
    }
}
