package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.*;
import static com.ixdelin.mobile.module.product.activities.OrderConfirmActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.product.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PreSellOrderConfirmActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
        signIn("13800000001");
    }

    /** Job C5, the deposit: product 109 inside its deposit window; the agreement must be accepted first. */
    @Test
    public void depositOrderNeedsTheAgreementThenPaysTheDeposit() throws Exception {
        // "Pay deposit" on the detail of product 109, at its presell price.
        PreSellOrderConfirmActivity confirm = open(PreSellOrderConfirmActivity.class,
                fromDetail(PreSellOrderConfirmActivity.class, "109", 4200));
        settle(1500);
        assertTrue(texts(confirm).contains("To pay:  ¥10.00"));
        payer(confirm);
        // The arrow is hidden here: the pay method keeps to the right edge, beside its label.
        layout(confirm);
        ViewGroup payRow = confirm.findViewById(R.id.order_confirm_pay_type_area);
        assertTrue(payRow.getChildAt(0).getRight() <= confirm.findViewById(R.id.order_confirm_pay_type).getLeft());

        // Left unaccepted, the agreement stops the order.
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        AlertDialog agreement = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(agreement.getWindow().getDecorView()).contains(confirm.getString(R.string.pre_sell_deposit_agree_dialog_message)));
        agreement.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(500);
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertTrue(newOrders().isEmpty());

        // Accepted from the same notice, the order is made and its deposit paid.
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1500);
        assertTrue(((SwitchCompat) confirm.findViewById(R.id.deposit_agree_switch)).isChecked());
        Intent payIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(21, payIntent.getIntExtra("payType", -1));
        assertTrue(payIntent.getStringExtra("bilNum").endsWith("_dj"));
        assertEquals(1000, payIntent.getLongExtra("order_price", 0));
        payPaid(payIntent);
        JsonObject order = stored("orders", "id", payIntent.getStringExtra("orderId"));
        assertEquals(18, order.get("orderStatus").getAsInt());
        assertEquals(3500, order.get("payPrice").getAsLong()); // the balance: 42.00 less 15.00, and 8.00 shipping
        assertEquals("Tea", order.getAsJsonArray("items").get(0).getAsJsonObject().get("categories").getAsString());

        shadowOf(confirm).receiveResult(payIntent, Activity.RESULT_OK, null);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
    }

    /** Job C5, the balance of order 9301 from the presale list, re-priced with points, then with a voucher. */
    @Test
    public void balanceIsRepricedWithPointsAndVoucherThenPaid() throws Exception {
        PreSellOrderListActivity list = open(PreSellOrderListActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreSellOrderListActivity.class));
        settle(1500);
        View row = row(list, "Order no.: B20259301");
        views(row, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(list.getString(R.string.pre_sell_rest_pay)))
                .get(0).performClick();
        PreSellOrderConfirmActivity confirm = open(PreSellOrderConfirmActivity.class, shadowOf(list).getNextStartedActivity());
        settle(1500);
        assertTrue(texts(confirm).contains("To pay:  ¥77.00"));
        payer(confirm);

        // 500 points make 5.00 (the product takes points for up to half its price).
        ((SwitchCompat) confirm.findViewById(R.id.integral_switch)).setChecked(true);
        settle(1000);
        assertTrue(texts(confirm).contains("To pay:  ¥72.00"));
        // And the ¥5 voucher.
        assertEquals(View.VISIBLE, confirm.findViewById(R.id.voucher_layout).getVisibility());
        confirm.findViewById(R.id.voucher_layout).performClick();
        Intent voucherIntent = shadowOf(confirm).getNextStartedActivity();
        OrderVoucherListActivity vouchers = open(OrderVoucherListActivity.class, voucherIntent);
        settle(800);
        row(vouchers, "¥5 off any order").performClick();
        vouchers.findViewById(R.id.confirm_btn).performClick();
        answer(confirm, voucherIntent, vouchers);
        settle(1000);
        assertTrue(texts(confirm).toString(), texts(confirm).contains("To pay:  ¥67.00"));

        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent payIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(0, payIntent.getIntExtra("payType", -1));
        assertEquals(6700, payIntent.getLongExtra("order_price", 0));
        payPaid(payIntent);
        JsonObject order = stored("orders", "id", "9301");
        assertEquals(2, order.get("orderStatus").getAsInt());
        assertEquals(500, order.get("integral").getAsInt());
        assertEquals("1", order.get("voucherId").getAsString());
        assertEquals(0, stored("members", "objectId", "m1").get("integral").getAsInt());
    }

    static PreSellOrderConfirmActivity balanceOf(String orderId) throws Exception {
        PreSellOrderConfirmActivity confirm = open(PreSellOrderConfirmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PreSellOrderConfirmActivity.class).putExtra("intent_key_order_id", orderId));
        settle(1500);
        payer(confirm);
        return confirm;
    }

    /** Outside their windows nothing is taken: no deposit before the deposit window opens, no balance before the balance window. */
    @Test
    public void depositAndBalanceAreRefusedOutsideTheirWindows() throws Exception {
        // 302 (Mooncakes) takes deposits from 2100; a screen opened on stale product data is refused.
        PreSellOrderConfirmActivity early = open(PreSellOrderConfirmActivity.class,
                fromDetail(PreSellOrderConfirmActivity.class, "302", 5800));
        settle(1500);
        payer(early);
        ((SwitchCompat) early.findViewById(R.id.deposit_agree_switch)).setChecked(true);
        assertEquals("The deposit opens on 2100-01-01 00:00", submitRefused(early));
        assertTrue(newOrders().isEmpty());

        // Order 9301's balance window moved to 2100: not yet.
        JsonObject terms = stored("orders", "id", "9301").getAsJsonArray("items").get(0).getAsJsonObject()
                .getAsJsonObject("presell");
        terms.addProperty("finalPaymentStartAt", 4102444800000L);
        PreSellOrderConfirmActivity balance = balanceOf("9301");
        assertTrue(texts(balance).contains("Balance payment from 2100-01-01 00:00"));
        assertEquals("The balance payment opens on 2100-01-01 00:00", submitRefused(balance));
        assertEquals(18, stored("orders", "id", "9301").get("orderStatus").getAsInt());
    }

    /**
     * A balance re-priced and left unpaid gives back what it took when priced again; an order with
     * no address needs none, and no voucher shows where none can be used; with the server down the order can't be shown.
     */
    @Test
    public void unpaidRepricingGivesBackItsPoints() throws Exception {
        PreSellOrderConfirmActivity first = balanceOf("9301");
        ((SwitchCompat) first.findViewById(R.id.integral_switch)).setChecked(true);
        settle(1000);
        first.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent payIntent = shadowOf(first).getNextStartedActivity();
        PayActivity pay = open(PayActivity.class, payIntent);
        settle(800);
        pay.findViewById(R.id.pay_button).performClick(); // the stand-in answers unpaid
        settle(500);
        pay.finish();
        shadowOf(first).receiveResult(payIntent, shadowOf(pay).getResultCode(), null);
        assertTrue(first.isFinishing());
        assertEquals(0, stored("members", "objectId", "m1").get("integral").getAsInt());

        // Priced again without points: the 500 points come back and the balance is 77.00 again.
        PreSellOrderConfirmActivity again = balanceOf("9301");
        again.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        assertEquals(7700, shadowOf(again).getNextStartedActivity().getLongExtra("order_price", 0));
        assertEquals(500, stored("members", "objectId", "m1").get("integral").getAsInt());

        // An order delivered to no address shows no address row, and needs none to be confirmed;
        // with none of the member's vouchers left to use, no voucher row either.
        stored("orders", "id", "9301").addProperty("receiverAddressId", 0);
        for (JsonObject voucher : server().getStore().list("memberVouchers")) {
            voucher.addProperty("status", 1);
        }
        PreSellOrderConfirmActivity noAddress = balanceOf("9301");
        assertEquals(View.GONE, noAddress.findViewById(R.id.address_layout).getVisibility());
        assertEquals(View.GONE, noAddress.findViewById(R.id.voucher_layout).getVisibility());
        noAddress.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        assertNotNull(shadowOf(noAddress).getNextStartedActivity());

        // Server down: the order can't be loaded, the screen says so.
        stopServer();
        try {
            ShadowToast.reset();
            open(PreSellOrderConfirmActivity.class, new Intent(RuntimeEnvironment.getApplication(), PreSellOrderConfirmActivity.class)
                    .putExtra("intent_key_order_id", "9301"));
            settle(1500);
            assertNotNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server();
        }
    }
}
