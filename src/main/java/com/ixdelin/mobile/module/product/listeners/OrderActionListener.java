package com.ixdelin.mobile.module.product.listeners;

/**
 * Receives the taps on an order row of OrderAdapter. The type names the action: 0 delete, 1 pay,
 * 2 cancel, 3 review, 4 buy again, 5 confirm receipt, 6 group detail, 7 group invite, 8 track the
 * delivery, 9 open the order's detail, 10 pay the presale balance.
 */
public interface OrderActionListener {
    void onOrderAction(int position, int type);
}
