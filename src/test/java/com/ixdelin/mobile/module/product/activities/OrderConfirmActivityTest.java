/*
 * Drives checkout end to end through the real screens. The cart or a product detail leads into the
 * order confirm screen, then into its sub-screens for vouchers, invoice, remark, address, pickup
 * point and payment. Each child activity is built from the Intent its parent started, and its
 * result is handed back with answer. Tests set up data and check the orders written by reading and
 * editing the server's store directly. Static helpers lay whole windows out at a fixed size, find
 * views by id and index or by shown text, pick items in the latest dialog, and submit expecting a
 * refusal. Steps are separated by settle so asynchronous work lands first.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.activities.AddAddressActivity;
import com.ixdelin.mobile.module.common.activities.AddressActivity;
import com.ixdelin.mobile.module.common.activities.DeliveryPointSearchActivity;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.common.models.PreSell;
import com.ixdelin.mobile.module.pay.PayProvider;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Checkout (jobs C3, C4) through the real screens against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrderConfirmActivityTest {

    /**
     * Signs in the member whose orders newOrders looks for; the confirm screens need that session
     * to load addresses, prices and vouchers.
     */
    @Before
    public void setUp() throws Exception {
        freshStart();
        signIn("13800000001");
    }

    /**
     * setup runs create, start and resume with the given Intent, so its extras reach the activity
     * as they would in the app.
     */
    static <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Lays a screen out tall enough that every list row exists. */
    static View layout(Activity activity) {
        // Measures with exact specs and then lays out, because children get positions and
        // RecyclerViews bind rows only in layout. The lookup helpers call this before each search,
        // so rows loaded since the last search are found too.
        View view = activity.getWindow().getDecorView();
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
        return view;
    }

    /**
     * Depth-first pre-order walk: the root is tested first, then each child's subtree in order.
     * Index 0 is therefore the first match in layout order, and a view that is not a ViewGroup
     * ends the recursion.
     */
    static List<View> views(View root, Predicate<View> match) {
        List<View> found = new ArrayList<>();
        if (match.test(root)) {
            found.add(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            found.addAll(views(((ViewGroup) root).getChildAt(i), match));
        }
        return found;
    }

    static View byId(Activity activity, int id, int index) {
        // The index selects among views sharing an id, as in repeated list rows. For example,
        // voucher_layout 0 is the first freight group's voucher row. Asking past the last match
        // throws IndexOutOfBoundsException.
        return views(layout(activity), v -> v.getId() == id).get(index);
    }

    /** The list row that shows this text. */
    static View row(Activity activity, String text) {
        // Matches the whole text exactly, and only the first such TextView is taken. It then
        // climbs until the parent is a RecyclerView, so the returned view is the row itself and a
        // click reaches the row's listener.
        View view = views(layout(activity), v -> v instanceof TextView && text.equals(((TextView) v).getText().toString())).get(0);
        while (!(view.getParent() instanceof RecyclerView)) {
            view = (View) view.getParent();
        }
        return view;
    }

    /**
     * Clicks position which in the list of the most recently shown AlertDialog, passing the
     * position as the id as well.
     */
    static void choose(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, which, which);
    }

    static void answer(Activity caller, Intent started, Activity callee) {
        // Delivers the callee's result code and data to the caller as the result for the Intent it
        // started. Robolectric does not do this when the callee finishes.
        shadowOf(caller).receiveResult(started, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    static String submitRefused(Activity confirm) throws Exception {
        // The reset makes sure an earlier step's toast is not mistaken for this refusal. If no
        // toast appears, the method returns null.
        ShadowToast.reset();
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(800);
        // A refusal must not start any next screen.
        assertNull(shadowOf(confirm).getNextStartedActivity());
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * Fills the payer's name and identity number. Submission is refused with a notice dialog while
     * these are empty.
     */
    static void payer(Activity confirm) {
        ((EditText) confirm.findViewById(R.id.et_real_name)).setText("Lin Wei");
        ((EditText) confirm.findViewById(R.id.et_identity)).setText("11010119900307803X");
    }

    /** Pays with paid set by this test. */
    public static PayActivity payPaid(Intent payIntent) throws Exception {
        PayActivity pay = open(PayActivity.class, payIntent);
        settle(800);
        // The flag is set only after the pay screen has loaded, so the load itself still sees
        // unpaid. The finally resets it so later steps and tests see unpaid even if the wait
        // fails.
        PayProvider.setPaidForTest(true);
        try {
            pay.findViewById(R.id.pay_button).performClick();
            // The pay screen finishes once payment is seen, which is when its result is ready to
            // be read.
            waitUntil(pay::isFinishing);
        } finally {
            PayProvider.setPaidForTest(false);
        }
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        return pay;
    }

    /** A product as the detail screen hands it to the order screens (ProductInfoFragment.buildProductData). */
    static Intent fromDetail(Class<? extends Activity> screen, String id, long price) throws Exception {
        // Copies the product's title, stock, freight template, post flag, category names and
        // presale from the store. Count is 1, and the line is valid and checked. The price comes
        // from the caller because it depends on the member's level; the tests pass 1186 for
        // product 101 for member m1.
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
        ArrayList<String> types = new ArrayList<>();
        for (JsonElement category : product.getAsJsonArray("categories")) {
            types.add(category.getAsJsonObject().get("name").getAsString());
        }
        data.setType(types);
        // Only products with a presale entry get one; otherwise it stays unset.
        if (product.has("presell")) {
            data.setPresell(new Gson().fromJson(product.get("presell"), PreSell.class));
        }
        return new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("intent_key_product_data", data);
    }

    /** The orders m1 made in this test (the seed's have ids from 9, or bill numbers from K for courses). */
    static List<JsonObject> newOrders() throws Exception {
        // Keeps m1's orders that the seed data did not have. The result follows the store's list
        // order, so callers must not rely on which order comes first.
        List<JsonObject> found = new ArrayList<>();
        for (JsonObject order : server().getStore().list("orders")) {
            if ("m1".equals(order.get("memberId").getAsString()) && !order.get("id").getAsString().startsWith("9")
                    && !order.get("billNum").getAsString().startsWith("K")) {
                found.add(order);
            }
        }
        return found;
    }

    static JsonObject stored(String list, String field, String value) throws Exception {
        return server().getStore().find(list, field, value);
    }

    /**
     * Opens the pay type dialog and picks item 1 for online payment or item 0 for payment on
     * delivery.
     */
    public static void online(Activity confirm, boolean online) {
        confirm.findViewById(R.id.order_confirm_pay_type_area).performClick();
        choose(online ? 1 : 0);
    }

    /** Job C3: the cart's ticked lines of two freight templates become two orders, each priced on its own. */
    @Test
    public void cartCheckoutMakesOneOrderPerFreightGroup() throws Exception {
        // Besides the lines already ticked, the member ticks the laundry liquid (freight template 2).
        stored("cartItems", "objectId", "ci11").addProperty("checked", true);
        // The cart is opened the way its deep link arrives, with the class set explicitly so
        // Robolectric can build it.
        CartActivity cart = open(CartActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("ixdelin://module.product.cart"))
                .setClass(RuntimeEnvironment.getApplication(), CartActivity.class));
        settle(1500);
        cart.findViewById(R.id.pay_button).performClick();
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, shadowOf(cart).getNextStartedActivity());
        settle(1500);
        layout(confirm);
        // 237.40 of goods less the apples' Gold price (2.00) and the cart's offers (8.00 + 5.00 +
        // 3.18), shipping free from 99.00; the laundry liquid with 15.00 courier shipping.
        List<String> shown = texts(confirm);
        // Each freight group is shown with its own subtotal, and the message on failure lists
        // every text on screen.
        assertTrue(shown.toString(), shown.contains("Subtotal ¥210.24") && shown.contains("Subtotal ¥47.90"));

        // No real name and ID number yet: refused with the notice.
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        // This refusal is a dialog, not a toast, so its texts are read from the dialog's window.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains(confirm.getString(R.string.text_order_identity_number_detail_extra)));
        ShadowDialog.getLatestDialog().dismiss();
        payer(confirm);
        online(confirm, true);
        ((Spinner) byId(confirm, R.id.custom_field_choice, 2)).setSelection(2); // the coffee's grind (after the two order fields)

        // The ¥20 voucher (from ¥99) for the first group.
        byId(confirm, R.id.voucher_layout, 0).performClick();
        // The started Intent is kept so the voucher list's result can be routed back to it by
        // answer.
        Intent voucherIntent = shadowOf(confirm).getNextStartedActivity();
        OrderVoucherListActivity vouchers = open(OrderVoucherListActivity.class, voucherIntent);
        settle(800);
        row(vouchers, "¥20 off orders from ¥99").performClick();
        vouchers.findViewById(R.id.confirm_btn).performClick();
        answer(confirm, voucherIntent, vouchers);
        settle(800);
        // Opened again, the list has "12" chosen, and not "1" with it.
        byId(confirm, R.id.voucher_layout, 0).performClick();
        // This second visit only confirms, so the result carries whatever the list preselected. It
        // must be voucher "12" alone.
        vouchers = open(OrderVoucherListActivity.class, shadowOf(confirm).getNextStartedActivity());
        settle(800);
        vouchers.findViewById(R.id.confirm_btn).performClick();
        assertEquals("12", shadowOf(vouchers).getResultIntent().getStringExtra("voucherId"));

        // A company invoice: refused without the tax number.
        confirm.findViewById(R.id.order_confirm_receipt_rl).performClick();
        Intent receiptIntent = shadowOf(confirm).getNextStartedActivity();
        ReceiptActivity receipt = open(ReceiptActivity.class, receiptIntent);
        settle(300);
        // The invoice must be switched on before a company heading can be chosen.
        receipt.findViewById(R.id.receipt_info_need).performClick();
        ((RadioGroup) receipt.findViewById(R.id.radio_group_receipt_head)).check(R.id.receipt_radio_company);
        ((EditText) receipt.findViewById(R.id.receipt_edit_company)).setText("Acme Ltd");
        receipt.findViewById(R.id.receipt_confirm).performClick();
        // Without the tax number, confirming leaves the invoice screen open.
        assertFalse(receipt.isFinishing());
        ((EditText) receipt.findViewById(R.id.receipt_edit_number)).setText("91110000X");
        receipt.findViewById(R.id.receipt_confirm).performClick();
        answer(confirm, receiptIntent, receipt);

        // A remark.
        confirm.findViewById(R.id.order_confirm_remarks_rl).performClick();
        // The remark is typed in a dialog, and its EditText is found by walking that dialog's
        // window.
        AlertDialog remark = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) views(remark.getWindow().getDecorView(), v -> v instanceof EditText).get(0)).setText("Ring twice");
        remark.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        layout(confirm);
        // The first group's 210.24 less the 20.00 voucher gives 190.24; the second group is
        // unchanged.
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Subtotal ¥190.24"));

        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent submitted = shadowOf(confirm).getNextStartedActivity();
        // If nothing was started, the latest toast becomes the failure message.
        assertNotNull(ShadowToast.getTextOfLatestToast(), submitted);
        assertEquals(OrderSubmittedActivity.class.getName(), submitted.getComponent().getClassName());
        List<JsonObject> orders = newOrders();
        assertEquals(2, orders.size());
        // The store's order of the two is not relied on. The group with more than one item is the
        // goods order, and the other is the laundry order.
        JsonObject goods = orders.get(0).getAsJsonArray("items").size() > 1 ? orders.get(0) : orders.get(1);
        JsonObject laundry = goods == orders.get(0) ? orders.get(1) : orders.get(0);
        assertEquals(19024, goods.get("payPrice").getAsLong());
        assertEquals("12", goods.get("voucherId").getAsString());
        // The grind chosen in the spinner, index 2 "Coarse", is stored as JSON text inside the
        // order, so the match includes escaped quotes.
        assertTrue(goods.toString().contains("{\\\"grind\\\":\\\"Coarse\\\"}"));
        assertEquals(4790, laundry.get("payPrice").getAsLong());
        // The voucher applies only to the group it was chosen for.
        assertEquals("", laundry.get("voucherId").getAsString());
        for (JsonObject order : orders) {
            assertEquals("Acme Ltd", order.get("receiptHeading").getAsString());
            assertEquals("Ring twice", order.get("remarks").getAsString());
            assertEquals("11010119900307803X", order.get("payerIdentity").getAsString());
            // Orders to be paid online are stored with status 1. The buy-now test sees the status
            // become 2 after payment.
            assertEquals(1, order.get("orderStatus").getAsInt());
        }
        // Cart lines that were submitted are removed from the cart.
        assertNull(stored("cartItems", "objectId", "ci11"));

        // The submitted list offers to pay both together.
        OrderSubmittedActivity list = open(OrderSubmittedActivity.class, submitted);
        settle(800);
        layout(list);
        String listed = texts(list).toString();
        assertTrue(listed, listed.contains("To pay ¥47.90") && listed.contains("To pay ¥190.24"));
        list.findViewById(R.id.order_btn).performClick();
        Intent payIntent = shadowOf(list).getNextStartedActivity();
        // 19024 + 4790 = 23814, the two orders paid together, with both order ids comma-separated
        // in one extra.
        assertEquals(23814, payIntent.getLongExtra("order_price", 0));
        assertEquals(2, payIntent.getStringExtra("orderId").split(",").length);
    }

    /** Job C4: an order bought now is paid; the stand-in answers unpaid until the test sets paid. */
    @Test
    public void buyNowPaysTheOrderThenShowsSuccess() throws Exception {
        // "Buy now" on the detail of product 101, at the member's Gold price.
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1186));
        settle(1500);
        payer(confirm);
        online(confirm, true);
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent payIntent = shadowOf(confirm).getNextStartedActivity();
        assertEquals(0, payIntent.getIntExtra("payType", -1));
        // 1186 + 800 = 1986 cents reaches the pay screen, with pay type 0.
        assertEquals(1986, payIntent.getLongExtra("order_price", 0)); // 11.86 and 8.00 shipping
        JsonObject order = stored("orders", "id", payIntent.getStringExtra("orderId"));

        PayActivity unpaid = open(PayActivity.class, payIntent);
        settle(800);
        // Before the paid flag is set, paying reports not paid and the screen stays open.
        unpaid.findViewById(R.id.pay_button).performClick();
        settle(500);
        assertFalse(unpaid.isFinishing());
        assertEquals(unpaid.getString(R.string.pay_not_paid), ((TextView) unpaid.findViewById(R.id.pay_status)).getText().toString());
        assertEquals(1, order.get("orderStatus").getAsInt());

        // The finished pay screen's RESULT_OK reaches the confirm screen, which then starts the
        // success screen and marks the order paid.
        answer(confirm, payIntent, payPaid(payIntent));
        assertEquals(2, order.get("orderStatus").getAsInt());
        PaySuccessActivity success = open(PaySuccessActivity.class, shadowOf(confirm).getNextStartedActivity());
        settle(1000);
        layout(success);
        String shown = texts(success).toString();
        assertTrue(shown, shown.contains("¥19.86") && shown.contains("Garden Road 12"));
        success.findViewById(R.id.goto_main).performClick();
        Intent home = shadowOf(success).getNextStartedActivity();
        // The home button's Intent is resolved through the package manager rather than read as a
        // component.
        assertEquals(ProductActivity.class.getName(),
                success.getPackageManager().resolveActivity(home, 0).activityInfo.name);
        assertTrue(confirm.isFinishing());
    }

    /** Job C4: the success page's products, dragged for before they first arrive, are listed once. */
    @Test
    public void successPageListsItsProductsOnceWhenDraggedEarly() throws Exception {
        // deepCopy leaves the original area untouched while the copy is filed under the name the
        // success page asks for.
        JsonObject area = stored("recommendAreas", "recommendArea", "order_over").deepCopy();
        area.addProperty("recommendArea", "order_submit"); // 8 products
        server().getStore().list("recommendAreas").add(area);
        Order order = new Order();
        order.setPayPrice(1986);
        PaySuccessActivity success;
        // Holding the store's lock delays the server's answer. The scroll therefore asks for
        // products before the first load returns, and the count of 8 then shows the list did not
        // grow twice.
        synchronized (server().getStore()) { // the server answers only after the drag
            success = open(PaySuccessActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), PaySuccessActivity.class).putExtra("order", order));
            ((RecyclerView) success.findViewById(R.id.recycler_view)).smoothScrollBy(0, 200);
        }
        settle(1500);
        RecyclerView products = (RecyclerView) byId(success, R.id.area_products, 0);
        assertEquals(8, products.getAdapter().getItemCount());
    }

    /** Refused before sending: a wrong ID number, no pay method, a pickup without its point, an address out of reach, none at all. */
    @Test
    public void refusesOrdersItCannotSend() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1186));
        settle(1500);
        payer(confirm);
        ((EditText) confirm.findViewById(R.id.et_identity)).setText("110101199003078031");
        assertEquals(confirm.getString(R.string.text_indentity_number_error), submitRefused(confirm));
        // Restores the valid number, so the next refusal comes from the pay method not yet chosen.
        payer(confirm);
        assertEquals(confirm.getString(R.string.activity_order_confirm_no_pay_chose), submitRefused(confirm));
        online(confirm, true);
        byId(confirm, R.id.freight_layout, 0).performClick();
        // In the freight dialog, choice 1 is self pickup, and no pickup point has been picked yet.
        choose(1); // self pickup
        settle(800);
        assertEquals(confirm.getString(R.string.activity_order_confirm_toast_self_fetch), submitRefused(confirm));

        // The Urumqi address: template 1 does not deliver there.
        confirm.findViewById(R.id.address_layout).performClick();
        Intent pick = shadowOf(confirm).getNextStartedActivity();
        AddressActivity addresses = open(AddressActivity.class, pick);
        settle(800);
        row(addresses, "Urumqi Tianshan District Renmin Road 8").performClick();
        answer(confirm, pick, addresses);
        settle(1000);
        assertEquals(confirm.getString(R.string.mproduct_activity_detail_address_choose_not_support), submitRefused(confirm));
        // None of the refusals above wrote an order.
        assertTrue(newOrders().isEmpty());

        // Member m2 has no address yet.
        signIn("13800000002");
        OrderConfirmActivity noAddress = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1290));
        settle(1500);
        // Member m2 has no address yet. The refusal string is the same resource whichever screen
        // reads it.
        assertEquals(confirm.getString(R.string.activity_order_confirm_no_address), submitRefused(noAddress));
        // So m2 adds one, in Shenzhen, and the order goes there (12.64 for its level and 12.00 shipping).
        noAddress.findViewById(R.id.address_layout).performClick();
        Intent add = shadowOf(noAddress).getNextStartedActivity();
        AddAddressActivity form = open(AddAddressActivity.class, add);
        settle(800);
        ((EditText) form.findViewById(R.id.address_name)).setText("Zhou Min");
        ((EditText) form.findViewById(R.id.address_tel)).setText("13800000002");
        ((Spinner) form.findViewById(R.id.address_zone)).setSelection(3);
        ((EditText) form.findViewById(R.id.address_street)).setText("Keyuan Road 20");
        form.findViewById(R.id.save_button).performClick();
        settle(1000);
        answer(noAddress, add, form);
        settle(1000);
        online(noAddress, true);
        noAddress.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        // 1264 + 1200 = 2464 cents is passed on to payment.
        assertEquals(2464, shadowOf(noAddress).getNextStartedActivity().getLongExtra("order_price", 0));
    }

    /** A group fetched from a pickup point ships free; paid from the balance nothing is left, so no payment. */
    @Test
    public void pickupPointAndBalancePriceTheGroup() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1186));
        settle(1500);
        payer(confirm);
        online(confirm, true);
        byId(confirm, R.id.freight_layout, 0).performClick();
        choose(1);
        settle(800);
        byId(confirm, R.id.self_fetch_layout, 0).performClick();
        Intent pointsIntent = shadowOf(confirm).getNextStartedActivity();
        DeliveryPointActivity points = open(DeliveryPointActivity.class, pointsIntent);
        settle(800);
        layout(points);
        String listed = texts(points).toString();
        // Points are listed nearest first, and ones outside the member's reach are left out.
        assertTrue(listed, listed.indexOf("Garden Road Pickup Station, 0.2 km") < listed.indexOf("Wangfujing Pickup Point, 1.6 km"));
        assertFalse(listed, listed.contains("Lujiazui")); // Shanghai is out of reach
        // Searching narrows the list.
        points.findViewById(R.id.search).performClick();
        Intent searchIntent = shadowOf(points).getNextStartedActivity();
        DeliveryPointSearchActivity search = open(DeliveryPointSearchActivity.class, searchIntent);
        ((EditText) search.findViewById(R.id.search_input)).setText("wangfu");
        search.findViewById(R.id.search_button).performClick();
        // The search screen's result narrows the points list when delivered back to it.
        answer(points, searchIntent, search);
        settle(800);
        layout(points);
        assertFalse(texts(points).contains("Garden Road Pickup Station"));
        row(points, "Wangfujing Pickup Point").performClick();
        answer(confirm, pointsIntent, points);
        settle(1000);
        layout(confirm);
        // Pickup ships free, so the subtotal is just the 11.86 price, against 19.86 with courier
        // shipping.
        assertTrue(texts(confirm).toString(), texts(confirm).contains("Wangfujing Pickup Point") && texts(confirm).contains("Subtotal ¥11.86"));

        ((SwitchCompat) byId(confirm, R.id.balance_switch, 0)).setChecked(true);
        settle(1000);
        // The balance covers all 11.86, so nothing remains to pay.
        assertTrue(texts(confirm).contains("To pay:  ¥0.00"));
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        // With nothing left to pay, submission skips the pay screen and goes straight to success.
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(confirm).getNextStartedActivity().getComponent().getClassName());
        JsonObject order = newOrders().get(0);
        assertEquals("dp2", order.get("deliveryPointId").getAsString());
        assertEquals(2, order.get("orderStatus").getAsInt());
        assertEquals(1186, order.get("balanceFee").getAsLong());
        // m1's balance drops by the order price from the 10000 it had.
        assertEquals(10000 - 1186, stored("members", "objectId", "m1").get("balance").getAsLong());
    }

    /** Paid on delivery: several orders go to the submitted list, which buys them again into the cart once; one order to its detail. */
    @Test
    public void onDeliveryOrdersGoToTheListOrTheDetail() throws Exception {
        // Two lines of two freight templates, as the cart hands its ticked lines over.
        ArrayList<CartProductItem> lines = new ArrayList<>();
        // Products 101 and 113 carry templates 1 and 2, so the two lines form two freight groups
        // and so two orders.
        for (int id : new int[]{101, 113}) {
            CartProductItem item = new CartProductItem();
            item.setProductId(id);
            item.setFreightId(id == 101 ? "1" : "2");
            item.setCount(1);
            item.setValid(true);
            lines.add(item);
        }
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class).putExtra("cart_data", lines));
        settle(1500);
        payer(confirm);
        online(confirm, false);
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        settle(1500);
        Intent next = shadowOf(confirm).getNextStartedActivity();
        assertEquals(OrderSubmittedActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(2, newOrders().size());
        for (JsonObject order : newOrders()) {
            // On-delivery orders get status 2 and pay method 1 as soon as they are submitted.
            assertEquals(2, order.get("orderStatus").getAsInt());
            assertEquals(1, order.get("payMethod").getAsInt());
        }
        OrderSubmittedActivity list = open(OrderSubmittedActivity.class, next);
        settle(800);
        // Together (20.90 and 47.90) they reach the lucky draw's 50.00.
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("You won a prize (No. 7)"));
        TextView action = (TextView) list.findViewById(R.id.order_btn);
        assertEquals(list.getString(R.string.morder_buy_again), action.getText().toString());
        action.performClick();
        // Works back from the newest shown dialog, confirming one dialog per order.
        for (int i = 0; i < 2; i++) { // one confirmation per order
            ((AlertDialog) ShadowDialog.getShownDialogs().get(ShadowDialog.getShownDialogs().size() - 1 - i))
                    .getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        settle(1000);
        assertEquals("ixdelin://module.product.cart", shadowOf(list).getNextStartedActivity().getDataString());
        // Buying again opens the cart only once, not once per order.
        assertNull(shadowOf(list).getNextStartedActivity());

        OrderConfirmActivity single = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "113", 3290));
        settle(1500);
        payer(single);
        // The pay choice is remembered from the previous order, so none is made here.
        single.findViewById(R.id.order_confirm_btn).performClick(); // on delivery, as chosen last time
        settle(1500);
        Intent detail = shadowOf(single).getNextStartedActivity();
        assertEquals(OrderDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals(1, stored("orders", "id", detail.getStringExtra("id")).get("payMethod").getAsInt());
    }

    /** With the server down or refusing, the order stays on screen to be sent again. */
    @Test
    public void failedSubmitKeepsTheOrder() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "101", 1186));
        settle(1500);
        payer(confirm);
        online(confirm, true);
        Button submit = (Button) confirm.findViewById(R.id.order_confirm_btn);
        // The finally calls server() and signs in again, so the steps after this refusal have a
        // running server and a session.
        stopServer();
        try {
            assertNotNull(submitRefused(confirm));
        } finally {
            server();
            signIn("13800000001");
        }
        // After a failed submit, the button is enabled again and shows its commit text.
        assertTrue(submit.isEnabled());
        assertEquals(confirm.getString(R.string.activity_order_confirm_commit), submit.getText().toString());

        stored("products", "id", "101").addProperty("stock", 0);
        // With zero stock the server refuses, and the toast names the product.
        assertEquals("Red Fuji Apples 1kg is out of stock", submitRefused(confirm));
        assertTrue(submit.isEnabled() && newOrders().isEmpty());
    }

    /** Cart lines whose products cannot be fetched: the failure is shown and the screen closes. */
    @Test
    public void unfetchedCartProductsCloseTheScreen() throws Exception {
        CartProductItem item = new CartProductItem();
        item.setProductId(101);
        item.setFreightId("1");
        item.setCount(1);
        item.setValid(true);
        ArrayList<CartProductItem> lines = new ArrayList<>();
        lines.add(item);
        stopServer();
        try {
            ShadowToast.reset();
            OrderConfirmActivity confirm = open(OrderConfirmActivity.class,
                    new Intent(RuntimeEnvironment.getApplication(), OrderConfirmActivity.class).putExtra("cart_data", lines));
            // When the product fetch fails, the screen shows a toast and finishes itself.
            waitUntil(confirm::isFinishing);
            assertNotNull(ShadowToast.getTextOfLatestToast());
        } finally {
            server();
            signIn("13800000001");
        }
    }

    /** From the voucher list a used code is refused; a redeemed one joins the list. */
    @Test
    public void voucherCodes() throws Exception {
        OrderConfirmActivity confirm = open(OrderConfirmActivity.class, fromDetail(OrderConfirmActivity.class, "111", 8900));
        settle(1500);
        byId(confirm, R.id.voucher_layout, 0).performClick();
        OrderVoucherListActivity vouchers = open(OrderVoucherListActivity.class, shadowOf(confirm).getNextStartedActivity());
        settle(800);
        // The search action in the voucher list's toolbar opens code entry.
        vouchers.findViewById(R.id.toolbar).findViewById(R.id.search).performClick();
        Intent codeIntent = shadowOf(vouchers).getNextStartedActivity();
        VoucherExchangeActivity codes = open(VoucherExchangeActivity.class, codeIntent);
        ((EditText) codes.findViewById(R.id.voucher_code)).setText("USED2024");
        codes.findViewById(R.id.exchange_btn).performClick();
        settle(800);
        assertEquals("This code has already been used", ShadowToast.getTextOfLatestToast());
        // A used code is refused and the code screen stays open for another try.
        assertFalse(codes.isFinishing());
        ((EditText) codes.findViewById(R.id.voucher_code)).setText("WELCOME10");
        codes.findViewById(R.id.exchange_btn).performClick();
        settle(800);
        assertTrue(codes.isFinishing());
        answer(vouchers, codeIntent, codes);
        settle(800);
        layout(vouchers);
        // Once the code screen's result is delivered, the list reloads and includes the redeemed
        // voucher.
        assertTrue(texts(vouchers).contains("¥10 welcome voucher"));
    }

    /** A code sent while the server is down is not taken, and the screen says so. */
    @Test
    public void voucherCodeWithTheServerDownSaysSo() throws Exception {
        VoucherExchangeActivity codes = open(VoucherExchangeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), VoucherExchangeActivity.class));
        ((EditText) codes.findViewById(R.id.voucher_code)).setText("WELCOME10");
        stopServer();
        try {
            codes.findViewById(R.id.exchange_btn).performClick();
            // Any toast will do here; its text is not checked.
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        } finally {
            server();
        }
        assertFalse(codes.isFinishing());
    }

    /** An item's remark is saved under the signed-in member and handed back. */
    @Test
    public void itemRemarkIsSaved() throws Exception {
        // This is the item as stored; it is checked again at the end to see the saved remark.
        JsonObject stored = stored("orders", "id", "9001").getAsJsonArray("items").get(0).getAsJsonObject();
        JsonObject shown = stored.deepCopy();
        shown.addProperty("orderId", "9001"); // as the order's answer gives its items
        OrderRemarkInputActivity input = open(OrderRemarkInputActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                OrderRemarkInputActivity.class).putExtra("intent_key_product_item", new Gson().fromJson(shown, Item.class)));
        ((EditText) input.findViewById(R.id.item_order_remark_txt)).setText("Leave at the door");
        // The toolbar's text action saves the remark and closes the screen with the remark as its
        // result.
        input.findViewById(R.id.toolbar).findViewById(R.id.txt).performClick();
        settle(800);
        assertTrue(input.isFinishing());
        assertEquals("Leave at the door", shadowOf(input).getResultIntent().getStringExtra("intent_key_remark_txt"));
        assertEquals("Leave at the door", stored.get("remark").getAsString());
    }
}
