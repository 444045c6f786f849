/*
 * Robolectric tests of the my-orders screen, whose tabs sit in a ViewPager whose pages each hold
 * an order list, and of the presale order list it leads to. Rows are found by their "Order no.: "
 * text through orderRow. Actions tapped on rows are checked twice: in the server store through
 * storedStatus, and in the row's updated texts. Pay, buy-again and cancel flows confirm a dialog
 * with acceptDialog and then follow the recorded started intent. Tests that stop the server or
 * switch PayProvider into its test-paid mode undo this in finally.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.acceptDialog;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.find;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.laidOut;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.orderRow;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.storedStatus;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.pay.PayProvider;
import com.ixdelin.mobile.module.product.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** My orders (OrderActivity > OrderFragment > OrderItemFragment) and the presale order list. */
@RunWith(RobolectricTestRunner.class)
public class OrderListTest {

    /**
     * Runs before every test, so each one starts from the same state.
     */
    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /** The orders screen, its first page answered (asked for at sign-in and again by the refresh). */
    private static OrderActivity openOrders() throws InterruptedException {
        // Returns after a fixed settle rather than waiting for a row, so guest and server-down
        // tests can use it too, even though no row ever appears there.
        OrderActivity activity = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)).setup().get();
        settle(1500);
        return activity;
    }

    /** The page of the tab shown. */
    private static View shownPage(FragmentActivity activity) {
        ViewPager pager = (ViewPager) activity.findViewById(R.id.container);
        // Goes through the adapter at the pager's current position, so the result follows the tab
        // that is selected.
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(pager.getCurrentItem()).getView();
    }

    private static RecyclerView shownList(FragmentActivity activity) {
        // Each tab's page has its own list, so the list must be fetched again after every tab
        // change.
        return (RecyclerView) shownPage(activity).findViewById(R.id.my_order_list);
    }

    private static View waitForRow(final RecyclerView list, final String billNum) throws Exception {
        // The row found inside the wait is not kept, so orderRow lays the list out and looks it up
        // again.
        waitUntil(() -> orderRow(list, billNum) != null);
        return orderRow(list, billNum);
    }

    @Test
    public void showsTheOrdersOfEachTabAndThePresaleList() throws Exception {
        signIn("13800000001");
        OrderActivity activity = openOrders();
        RecyclerView all = shownList(activity);
        waitForRow(all, "B20259001");
        assertNotNull(orderRow(all, "B20259007"));
        // The list holds only the signed-in member's orders.
        assertNull("another member's order", orderRow(all, "B20259012"));

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        // The tab index is checked against its title before tests rely on index 4.
        assertEquals("To receive", tabs.getTabAt(4).getText().toString());
        tabs.getTabAt(4).select();
        RecyclerView toReceive = shownList(activity);
        View split = waitForRow(toReceive, "B20259004");
        assertNotNull(orderRow(toReceive, "B20259003"));
        assertNull(orderRow(toReceive, "B20259001"));
        assertTrue(texts(split).containsAll(java.util.Arrays.asList("Shipped", "Track delivery", "Confirm receipt")));

        tabs.getTabAt(1).select();
        final RecyclerView toPay = shownList(activity);
        // Presale orders waiting for payment appear as a single summary line, which is tapped to
        // open their own list.
        waitUntil(() -> find(laidOut(toPay), "3 presale orders are waiting for payment") != null);
        assertNull("presale orders have their own list", orderRow(toPay, "B20259009"));
        tap(toPay, "3 presale orders are waiting for payment");
        Intent presale = shadowOf(activity).getNextStartedActivity();
        assertEquals(PreSellOrderListActivity.class.getName(), presale.getComponent().getClassName());

        PreSellOrderListActivity list = Robolectric.buildActivity(PreSellOrderListActivity.class, presale).setup().get();
        RecyclerView presaleList = (RecyclerView) list.findViewById(R.id.my_order_list);
        // Rows of the presale list use the same layout, so orderRow finds them by bill number too.
        View deposit = waitForRow(presaleList, "B20259009");
        assertTrue(texts(deposit).containsAll(java.util.Arrays.asList("Waiting for the deposit", "Pay deposit")));
        assertTrue(texts(orderRow(presaleList, "B20259010")).contains("Pay balance"));
        assertNull(orderRow(presaleList, "B20259001"));
    }

    @Test
    public void cancelsConfirmsReceiptDeletesBuysAgainAndPays() throws Exception {
        signIn("13800000001");
        OrderActivity activity = openOrders();
        final RecyclerView list = shownList(activity);
        tap(waitForRow(list, "B20259001"), "Cancel order");
        acceptDialog();
        // The wait holds until both the stored status is 6 and the row shows "Closed", so the
        // store and the screen must agree.
        waitUntil(() -> storedStatus("9001") == 6 && find(orderRow(list, "B20259001"), "Closed") != null);

        tap(orderRow(list, "B20259003"), "Confirm receipt");
        waitUntil(() -> storedStatus("9003") == 4 && find(orderRow(list, "B20259003"), "Review") != null);

        tap(orderRow(list, "B20259007"), "Delete order");
        acceptDialog();
        // The row leaves the list, but the order stays in the store with status 20.
        waitUntil(() -> orderRow(list, "B20259007") == null);
        assertEquals(20, storedStatus("9007"));

        tap(orderRow(list, "B20259006"), "Buy again");
        acceptDialog();
        waitUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Buy again opens the cart through its deep link only after the server has added the
        // product to member m1's cart.
        assertEquals("ixdelin://module.product.cart", shadowOf(activity).getNextStartedActivity().getDataString());
        assertTrue(AppTestSupport.server().getStore().list("cartItems").stream().anyMatch(
                line -> "m1".equals(line.get("memberId").getAsString()) && "120".equals(line.get("productId").getAsString())));

        // The deposit of a presale order, paid through the pay screen.
        tap(orderRow(list, "B20259009"), "Pay deposit");
        Intent pay = shadowOf(activity).getNextStartedActivity();
        assertEquals(PayActivity.class.getName(), pay.getComponent().getClassName());
        // The pay screen gets the bill number with a "_dj" suffix and pay type 21 for the deposit.
        assertEquals("B20259009_dj", pay.getStringExtra("bilNum"));
        assertEquals(21, pay.getIntExtra("payType", 0));
        // Reset in finally so later tests run without the forced payment.
        PayProvider.setPaidForTest(true);
        try {
            final PayActivity payScreen = Robolectric.buildActivity(PayActivity.class, pay).setup().get();
            waitUntil(() -> payScreen.findViewById(R.id.pay_button).isEnabled());
            payScreen.findViewById(R.id.pay_button).performClick();
            waitUntil(payScreen::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(payScreen).getResultCode());
        } finally {
            PayProvider.setPaidForTest(false);
        }
        assertEquals(18, storedStatus("9009"));
        // The pay screen's OK result, handed back by hand with no data, makes the list open the
        // success screen. The row now offers the balance payment.
        shadowOf(activity).receiveResult(pay, Activity.RESULT_OK, null);
        assertEquals(PaySuccessActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(texts(orderRow(list, "B20259009")).contains("Pay balance"));
    }

    @Test
    public void leavingBeforeBuyAgainIsAnsweredOpensNoCart() throws Exception {
        signIn("13800000001");
        ActivityController<OrderActivity> controller = Robolectric.buildActivity(OrderActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class)).setup();
        // The same steps as openOrders, but through the controller, so the test can tear the
        // screen down later.
        settle(1500);
        tap(waitForRow(shownList(controller.get()), "B20259006"), "Buy again");
        synchronized (AppTestSupport.server().getStore()) { // the server answers once the screen is gone
            acceptDialog();
            // The full teardown runs while the store's monitor is still held, so the buy-again
            // answer can only arrive after destroy.
            controller.pause().stop().destroy();
        }
        settle(1000);
        // The late answer must not start the cart on a destroyed screen.
        assertNull(shadowOf(controller.get()).getNextStartedActivity());
    }

    @Test
    public void guestsSeeTheSignInPanelUntilTheySignIn() throws Exception {
        // Not signed in, so the page shows the sign-in panel instead of orders.
        OrderActivity activity = openOrders();
        AppTestSupport.settle(300);
        RecyclerView list = shownList(activity);
        assertNotNull(find(shownPage(activity), "Sign in to see your orders"));
        tap(shownPage(activity), "Sign in");
        assertEquals("ixdelin://module.account.login", shadowOf(activity).getNextStartedActivity().getDataString());
        // The list fetched before sign-in is reused below, so it is the same view that must fill
        // up.
        assertEquals(0, laidOut(list).getChildCount());

        signIn("13800000001");
        // The existing page is expected to load orders after the sticky Logined event, without the
        // screen being reopened.
        EventBus.getDefault().postSticky(new AMEvent.Logined());
        waitForRow(list, "B20259001");
        assertNull(find(shownPage(activity), "Sign in to see your orders"));
    }

    @Test
    public void aServerThatDoesNotAnswerLeavesAnEmptyListAndSaysSo() throws Exception {
        signIn("13800000001");
        AppTestSupport.stopServer();
        try {
            OrderActivity activity = openOrders();
            // A failed load is reported in a toast, and the page shows its empty view with no
            // rows.
            waitUntil(() -> "Could not load the orders".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, shownPage(activity).findViewById(R.id.my_order_empty_view).getVisibility());
            assertEquals(0, laidOut(shownList(activity)).getChildCount());
        } finally {
            // Called in finally, as the counterpart of stopServer, whether or not the assertions
            // pass.
            AppTestSupport.server();
        }
    }
}
