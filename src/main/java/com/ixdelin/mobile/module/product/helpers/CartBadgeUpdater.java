package com.ixdelin.mobile.module.product.helpers;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.PostedProduct;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The cart badge: fetches the number of items in the signed-in member's cart (none for a guest)
 * and shows it on a badge button, hidden at 0. Also the cart side of "buy again": the confirmation
 * and the cart lines built from an order.
 */
public class CartBadgeUpdater {
    /** The count last fetched. */
    private static int cartCount;

    private final Context context;

    public interface OnConfirmListener {
        void onConfirm();
    }

    public CartBadgeUpdater(Context context) {
        this.context = context;
    }

    /** Refreshes the count without a badge to show it on. */
    public void update() {
        update(null);
    }

    /** Refreshes the count and shows it on the badge; a failed request leaves the badge as it was. */
    public void update(final Button badge) {
        if (context == null) {
            return;
        }
        if (LocalStore.getInstance().isGuest(context)) {
            cartCount = 0;
            show(badge);
            return;
        }
        ProductApi2.getInstance().getCartCount(new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    cartCount = Integer.parseInt(body.string().trim());
                } catch (Exception e) {
                    return;
                }
                show(badge);
            }

            @Override
            public void onFail(Throwable error) {
            }
        });
    }

    private static void show(Button badge) {
        if (badge == null) {
            return;
        }
        if (cartCount > 0) {
            badge.setText(cartCount > 99 ? "99+" : String.valueOf(cartCount));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }

    public static int dpToPx(Context context, int dp) {
        return ScreenUtils.dpToPx(context, dp);
    }

    /** A horizontal row for a product list nested in another list, laying out visibleCount items ahead. */
    public static RecyclerView.LayoutManager createLayoutManager(Context context, int visibleCount) {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
        layoutManager.setInitialPrefetchItemCount(visibleCount);
        return layoutManager;
    }

    /** Asks whether the order's items should go into the cart again; confirming calls the listener. */
    public static void confirmBuyAgain(Context context, Order order, final OnConfirmListener listener) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.home_buy_again_confirm)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        listener.onConfirm();
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create()
                .show();
    }

    /** The cart lines of an order's items, gifts left out (the cart adds them by its promotions). */
    public static List<PostedProduct> buildCartBody(Order order) {
        List<PostedProduct> products = new ArrayList<>();
        if (order == null || order.getItems() == null) {
            return products;
        }
        for (Item item : order.getItems()) {
            if (item.isGift()) {
                continue;
            }
            PostedProduct product = new PostedProduct();
            product.setProductId(item.getProductId());
            product.setTitle(item.getTitle());
            product.setProductIcon(item.getCoverIcon());
            product.setPrice(item.getPrice());
            product.setCount(item.getCount());
            product.setCustomAttrKey(item.getCustomAttrKey());
            products.add(product);
        }
        return products;
    }
}
