package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.support.v7.widget.SwitchCompat;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.models.PreSell;
import com.ixdelin.mobile.module.common.activities.AddressActivity;
import com.ixdelin.mobile.module.common.activities.DeliveryPointSearchActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.pay.PayProvider;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class OrderConfirmActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
        signIn("13800000001");
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    static void layout(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
    }

    /** Picks an entry of the single-choice dialog that is showing. */
    static void choose(int which) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getListView().performItemClick(null, which, which);
    }

    /** Hands the result of the started screen back to the screen that started it. */
    static void answer(Activity caller, Intent started, Activity callee) {
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /** The views with this id under a parent, in layout order. */
    static List<View> all(View parent, int id) {
        List<View> found = new ArrayList<>();
        if (parent.getId() == id) {
            found.add(parent);
        }
        if (parent instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) parent).getChildCount(); i++) {
                found.addAll(all(((ViewGroup) parent).getChildAt(i), id));
            }
        }
        return found;
    }

    static EditText firstEdit(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEdit(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** A product as the detail screen hands it to the order screens (ProductInfoFragment.buildProductData). */
    static Intent fromDetail(Class<? extends Activity> screen, String id, long price) throws Exception {
        JsonObject product = server().getStore().find("products", "id", id);
        ProductData data = new ProductData();
        data.setId(id);
        data.setTitle(product.get("title").getAsString());
        data.setCount(1);
        data.setPrice(price);
        data.setValid(true);
        data.setChecked(true);
        data.setStock(product.get("stock").getAsInt());
        data.setFreightId(product.get("freightId").getAsString());
        data.setNeedPost(product.get("needPost").getAsBoolean());
        if (product.has("presell")) {
            data.setPresell(new Gson().fromJson(product.get("presell"), PreSell.class));
        }
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("intent_key_product_data", data);
    }

    static List<JsonObject> ordersOf(String memberId) throws Exception {
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : server().getStore().list("orders")) {
            if (memberId.equals(order.get("memberId").getAsString()) && !order.get("id").getAsString().startsWith("9")) {
                found.add(order);
            }
        }
        return found;
    }

    /** Signs the order: real name, ID number and online payment, as the member types and picks them. */
    static void fillPayer(Activity confirm) {
        ((EditText) confirm.findViewById(R.id.et_real_name)).setText("Lin Wei");
        ((EditText) confirm.findViewById(R.id.et_identity)).setText("11010119900307803X");
        confirm.findViewById(R.id.order_confirm_pay_type_area).performClick();
        choose(1);
    }

    /** Job C3: the cart's ticked lines, two freight templates, become two orders, each priced on its own. */
    @Test
    public void cartCheckoutMakesOneOrderPerFreightGroup() throws Exception {
        // Besides the lines already ticked, the member ticks the laundry liquid (freight template 2).
        server().getStore().find("cartItems", "objectId", "ci11").addProperty("checked", true);
        CartActivity cart = open(CartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ixdelin://module.product.cart"))
                .setClass(RuntimeEnvironment.getApplication(), CartActivity.class));
        settle(1500);
        cart.findViewById(R.id.pay_button).performClick();
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, shadowOf(cart).getNextStartedActivity());
        RecyclerView groups = (RecyclerView) confirm.findViewById(R.id.order_confirm_product);
        settle(1500);
        layout(confirm.getWindow().getDecorView());
        assertEquals(2, groups.getAdapter().getItemCount());
        List<String> shown = texts(confirm);
        // 237.40 of goods less the level price of the apples (2.00) and the cart's offers (8.00 +
        // 5.00 + 3.18), shipping free from 99.00; the laundry liquid with 15.00 courier shipping.
        assertTrue(shown.toString(), shown.contains("Subtotal ¥219.22") && shown.contains("Subtotal ¥47.90"));

        // No real name and ID number yet: refused with the notice.
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(confirm.getString(R.string.text_order_identity_number_detail_extra)));
        ShadowDialog.getLatestDialog().dismiss();
        fillPayer(confirm);
        ((Spinner) all(groups, R.id.custom_field_choice).get(0)).setSelection(2); // the coffee's grind

        // The ¥20 voucher (from ¥99) for the first group.
        all(groups, R.id.voucher_layout).get(0).performClick();
        Intent voucherIntent = shadowOf(confirm).getNextStartedActivity();
        OrderVoucherListActivity vouchers = open(OrderVoucherListActivity.class, voucherIntent);
        settle(800);
        RecyclerView voucherList = (RecyclerView) vouchers.findViewById(R.id.recycler_view);
        layout(voucherList);
        voucherList.getChildAt(2).performClick();
        vouchers.findViewById(R.id.confirm_btn).performClick();
        answer(confirm, voucherIntent, vouchers);

        // A company invoice.
        confirm.findViewById(R.id.order_confirm_receipt_rl).performClick();
        Intent receiptIntent = shadowOf(confirm).getNextStartedActivity();
        ReceiptActivity receipt = open(ReceiptActivity.class, receiptIntent);
        settle(300);
        receipt.findViewById(R.id.receipt_info_need).performClick();
        ((RadioGroup) receipt.findViewById(R.id.radio_group_receipt_head)).check(R.id.receipt_radio_company);
        ((EditText) receipt.findViewById(R.id.receipt_edit_company)).setText("Acme Ltd");
        ((EditText) receipt.findViewById(R.id.receipt_edit_number)).setText("91110000X");
        receipt.findViewById(R.id.receipt_confirm).performClick();
        answer(confirm, receiptIntent, receipt);

        // A remark.
        confirm.findViewById(R.id.order_confirm_remarks_rl).performClick();
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        firstEdit(remark.getWindow().getDecorView()).setText("Ring twice");
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        layout(confirm.getWindow().getDecorView());
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Subtotal ¥199.22"));

        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent submitted = shadowOf(confirm).getNextStartedActivity();
        assertEquals(OrderSubmittedActivity.class.getName(), submitted.getComponent().getClassName());
        List<JsonObject> orders = ordersOf("m1");
        assertEquals(2, orders.size());
        JsonObject goods = orders.get(0).getAsJsonArray("items").size() > 1 ? orders.get(0) : orders.get(1);
        JsonObject laundry = goods == orders.get(0) ? orders.get(1) : orders.get(0);
        assertEquals(19922, goods.get("payPrice").getAsLong());
        assertEquals("12", goods.get("voucherId").getAsString());
        assertEquals(4790, laundry.get("payPrice").getAsLong());
        assertEquals("", laundry.get("voucherId").getAsString());
        for (JsonObject order : orders) {
            assertEquals("Acme Ltd", order.get("receiptHeading").getAsString());
            assertEquals("Ring twice", order.get("remarks").getAsString());
            assertEquals("11010119900307803X", order.get("payerIdentity").getAsString());
            assertEquals(1, order.get("orderStatus").getAsInt());
        }
        assertTrue(goods.toString().contains("{\\\"grind\\\":\\\"Coarse\\\"}"));
        assertNull(server().getStore().find("cartItems", "objectId", "ci11"));

        // The list of the submitted orders offers to pay them together.
        OrderSubmittedActivity list = open(OrderSubmittedActivity.class, submitted);
        settle(800);
        layout(list.getWindow().getDecorView());
        String listed = texts(list).toString();
        assertTrue(listed, listed.contains("To pay ¥47.90") && listed.contains("To pay ¥199.22"));
        assertEquals(list.getString(R.string.pay_button_title), ((TextView) list.findViewById(R.id.order_btn)).getText().toString());
    }

    /** Job C4: one order bought now is paid; the stand-in answers unpaid until the test sets paid. */
    @Test
    public void buyNowPaysTheOrderThenShowsSuccess() throws Exception {
        // "Buy now" on the detail of product 101, at the member's Gold price.
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1190));
        settle(1500);
        fillPayer(confirm);
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent payIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(0, payIntent.getIntExtra("payType", -1));
        assertEquals(1990, payIntent.getLongExtra("order_price", 0)); // 11.90 at the Gold level, 8.00 shipping
        String orderId = payIntent.getStringExtra("orderId");

        PayActivity pay = open(PayActivity.class, payIntent);
        settle(800);
        pay.findViewById(R.id.pay_button).performClick();
        settle(500);
        assertFalse(pay.isFinishing());
        assertEquals(pay.getString(R.string.pay_not_paid), ((TextView) pay.findViewById(R.id.pay_status)).getText().toString());
        assertEquals(1, server().getStore().find("orders", "id", orderId).get("orderStatus").getAsInt());
        PayProvider.setPaidForTest(true);
        try {
            pay.findViewById(R.id.pay_button).performClick();
            waitUntil(pay::isFinishing);
        } finally {
            PayProvider.setPaidForTest(false);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        assertEquals(2, server().getStore().find("orders", "id", orderId).get("orderStatus").getAsInt());

        answer(confirm, payIntent, pay);
        PaySuccessActivity success = open(PaySuccessActivity.class, shadowOf(confirm).getNextStartedActivity());
        settle(1000);
        layout(success.getWindow().getDecorView());
        String shown = texts(success).toString();
        assertTrue(shown, shown.contains("¥19.90") && shown.contains("Garden Road 12"));
        assertTrue(confirm.isFinishing());
    }

    /** Two lines of two freight templates, as the cart hands its ticked lines over. */
    static Intent fromCart() {
        ArrayList<CartProductItem> lines = new ArrayList<>();
        for (String[] line : new String[][]{{"101", "1", "1290"}, {"113", "2", "3290"}}) {
            CartProductItem item = new CartProductItem();
            item.setProductId(Integer.parseInt(line[0]));
            item.setFreightId(line[1]);
            item.setPrice(Long.parseLong(line[2]));
            item.setCount(1);
            item.setValid(true);
            item.setCustomAttrKey("");
            lines.add(item);
        }
        return new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class).putExtra("cart_data", lines);
    }

    static String submitRefused(Activity confirm) throws Exception {
        ShadowToast.reset();
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(800);
        assertNull(shadowOf(confirm).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    /** Refused before sending: a wrong ID number, no pay method, a pickup without its point, an address out of reach, none at all. */
    @Test
    public void refusesOrdersItCannotSend() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1190));
        settle(1500);
        ((EditText) confirm.findViewById(R.id.et_real_name)).setText("Lin Wei");
        ((EditText) confirm.findViewById(R.id.et_identity)).setText("110101199003078031");
        assertEquals(confirm.getString(R.string.text_indentity_number_error), submitRefused(confirm));
        ((EditText) confirm.findViewById(R.id.et_identity)).setText("11010119900307803X");
        assertEquals(confirm.getString(R.string.activity_order_confirm_no_pay_chose), submitRefused(confirm));
        confirm.findViewById(R.id.order_confirm_pay_type_area).performClick();
        choose(1);

        RecyclerView groups = (RecyclerView) confirm.findViewById(R.id.order_confirm_product);
        layout(groups);
        all(groups, R.id.freight_layout).get(0).performClick();
        choose(1); // self pickup
        settle(800);
        assertEquals(confirm.getString(R.string.activity_order_confirm_toast_self_fetch), submitRefused(confirm));

        // The Urumqi address: template 1 does not deliver there.
        confirm.findViewById(R.id.address_layout).performClick();
        Intent pick = shadowOf(confirm).getNextStartedActivity();
        AddressActivity addresses = open(AddressActivity.class, pick);
        settle(800);
        layout(addresses.getWindow().getDecorView());
        PreSellOrderConfirmActivityTest.rowOf(PreSellOrderConfirmActivityTest.withText(addresses.getWindow().getDecorView(),
                "Urumqi Tianshan District Renmin Road 8")).performClick();
        answer(confirm, pick, addresses);
        settle(1000);
        assertEquals(confirm.getString(R.string.mproduct_activity_detail_address_choose_not_support), submitRefused(confirm));
        assertTrue(ordersOf("m1").isEmpty());

        // Member m2 has no address yet.
        signIn("13800000002");
        OrderConfirmActivity noAddress = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1290));
        settle(1500);
        assertEquals(confirm.getString(R.string.activity_order_confirm_no_address), submitRefused(noAddress));
    }

    /** A group fetched from a pickup point ships free; with the balance switch on nothing is left to pay, so no payment. */
    @Test
    public void pickupPointAndBalancePriceTheGroup() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1190));
        settle(1500);
        fillPayer(confirm);
        RecyclerView groups = (RecyclerView) confirm.findViewById(R.id.order_confirm_product);
        layout(groups);
        all(groups, R.id.freight_layout).get(0).performClick();
        choose(1);
        settle(800);
        layout(groups);
        all(groups, R.id.self_fetch_layout).get(0).performClick();
        Intent pointsIntent = shadowOf(confirm).getNextStartedActivity();
        DeliveryPointActivity points = open(DeliveryPointActivity.class, pointsIntent);
        settle(800);
        layout(points.getWindow().getDecorView());
        String listed = texts(points).toString();
        assertTrue(listed, listed.indexOf("Garden Road Pickup Station, 0.2 km") < listed.indexOf("Wangfujing Pickup Point, 1.6 km"));
        assertFalse(listed, listed.contains("Lujiazui")); // Shanghai is out of reach
        // Searching narrows the list.
        points.findViewById(R.id.search).performClick();
        Intent searchIntent = shadowOf(points).getNextStartedActivity();
        DeliveryPointSearchActivity search = open(DeliveryPointSearchActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.search_input)).setText("wangfu");
        search.findViewById(R.id.search_button).performClick();
        answer(points, searchIntent, search);
        settle(800);
        layout(points.getWindow().getDecorView());
        assertFalse(texts(points).contains("Garden Road Pickup Station"));
        PreSellOrderConfirmActivityTest.rowOf(PreSellOrderConfirmActivityTest.withText(points.getWindow().getDecorView(),
                "Wangfujing Pickup Point")).performClick();
        answer(confirm, pointsIntent, points);
        settle(1000);
        layout(confirm.getWindow().getDecorView());
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Wangfujing Pickup Point") && texts(confirm).contains("Subtotal ¥11.90"));

        ((SwitchCompat) all(groups, R.id.balance_switch).get(0)).setChecked(true);
        settle(1000);
        assertTrue(texts(confirm).contains("To pay:  ¥0.00"));
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(PaySuccessActivity.class.getName(), next.getComponent().getClassName());
        JsonObject order = ordersOf("m1").get(0);
        assertEquals("dp2", order.get("deliveryPointId").getAsString());
        assertEquals(2, order.get("orderStatus").getAsInt());
        assertEquals(1190, order.get("balanceFee").getAsLong());
        assertEquals(10000 - 1190, server().getStore().find("members", "objectId", "m1").get("balance").getAsLong());
    }

    /** Paid on delivery: several orders go to the submitted list, which buys them again into the cart once; one order to its detail. */
    @Test
    public void onDeliveryOrdersGoToTheListOrTheDetail() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromCart());
        settle(1500);
        fillPayer(confirm);
        confirm.findViewById(R.id.order_confirm_pay_type_area).performClick();
        choose(0); // on delivery
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(OrderSubmittedActivity.class.getName(), next.getComponent().getClassName());
        for (JsonObject order : ordersOf("m1")) {
            assertEquals(2, order.get("orderStatus").getAsInt());
            assertEquals(1, order.get("payMethod").getAsInt());
        }
        OrderSubmittedActivity list = open(OrderSubmittedActivity.class, next);
        settle(800);
        TextView action = (TextView) list.findViewById(R.id.order_btn);
        assertEquals(list.getString(R.string.morder_buy_again), action.getText().toString());
        action.performClick();
        for (int i = 0; i < 2; i++) {
            ((AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1 - i))
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle(1000);
        Intent cartIntent = shadowOf(list).getNextStartedActivity();
        assertEquals("ixdelin://module.product.cart", cartIntent.getDataString());
        assertNull(shadowOf(list).getNextStartedActivity());

        OrderConfirmActivity single = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "113", 3290));
        settle(1500);
        fillPayer(single); // the chooser now starts at on delivery, as last chosen
        single.findViewById(R.id.order_confirm_pay_type_area).performClick();
        choose(0);
        single.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent detail = shadowOf(single).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertNotNull(server().getStore().find("orders", "id", detail.getStringExtra("id")));
    }

    /** With the server down or refusing, the order stays on screen to be sent again. */
    @Test
    public void failedSubmitKeepsTheOrder() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1190));
        settle(1500);
        fillPayer(confirm);
        Button submit = (Button) confirm.findViewById(R.id.order_confirm_btn);
        stopServer();
        try {
            submit.performClick();
            settle(1500);
            assertNotNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server();
            signIn("13800000001");
        }
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertTrue(submit.isEnabled());
        assertEquals(confirm.getString(R.string.activity_order_confirm_commit), submit.getText().toString());

        server().getStore().find("products", "id", "101").addProperty("stock", 0);
        submit.performClick();
        settle(1500);
        assertEquals("Red Fuji Apples 1kg is out of stock", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(confirm).getNextStartedActivity());
        assertTrue(submit.isEnabled() && ordersOf("m1").isEmpty());
    }
}
