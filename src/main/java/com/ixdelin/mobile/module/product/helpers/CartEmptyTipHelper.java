/*
 * Puts a formatted empty-cart tip into the given text view. The cart's nav title is used, or the
 * tab title when the nav string is empty. A null view is ignored.
 */
package com.ixdelin.mobile.module.product.helpers;

import android.content.Context;
import android.text.TextUtils;
import android.widget.TextView;

import com.ixdelin.mobile.module.product.R;

public class CartEmptyTipHelper {
    public static void setEmptyCartText(TextView emptyTipView) {
        if (emptyTipView == null) {
            return;
        }
        Context context = emptyTipView.getContext();
        String cartNav = context.getResources().getString(R.string.activity_main_nav_pcart);
        String cartTab = context.getResources().getString(R.string.activity_main_tab_pcart);
        String cartTitle = TextUtils.isEmpty(cartNav) ? cartTab : cartNav;
        emptyTipView.setText(String.format(context.getResources().getString(R.string.activity_cart_empty_tip), cartTitle));
    }
}
