/*
 * Tests the gold top-up page for a signed-in member: the page loads four packages from the test
 * server, a row is picked, and the recharge button opens PayActivity, whose result goes back to
 * the page through receiveResult. payInCashier runs that round trip. Each test then compares the
 * balance the app keeps in LocalStore with the member record on the server, and both must change
 * only after a paid result. PayProvider.setPaidForTest is a static switch that outlives a test, so
 * every test that sets it resets it in finally. Other cases recreate the page before the result
 * arrives, and stop the server so that no packages load.
 */
package com.ixdelin.mobile.module.common.activities.knowledge;

import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.activities.PayActivity;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.pay.PayProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** K4: a gold package chosen and paid through the cashier; the balance is credited only when paid. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeBalanceFillMoneyActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        // member() looks up the member by this same phone number.
        AppTestSupport.signIn("13800000001");
    }

    /** The signed-in member as the server keeps it. */
    private static JsonObject member() throws Exception {
        // Reads the server's store directly, so the assertions see what the server recorded and
        // not what the app shows.
        return AppTestSupport.server().getStore().find("members", "phone", "13800000001");
    }

    /** Pays in the cashier that the recharge button opened and hands its result back. */
    private static void payInCashier(KnowledgeBalanceFillMoneyActivity page) throws Exception {
        page.findViewById(R.id.btn_recharge_now).performClick();
        Intent intent = shadowOf(page).getNextStartedActivity();
        // The cashier must be asked for payType 10 and objectId g2, the package picked at position
        // 1.
        assertEquals(10, intent.getIntExtra("payType", 0));
        assertEquals("g2", intent.getStringExtra("objectId"));
        PayActivity cashier = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // The cashier is paid only once its button has become enabled.
        waitUntil(() -> cashier.findViewById(R.id.pay_button).isEnabled());
        cashier.findViewById(R.id.pay_button).performClick();
        // Either outcome ends the wait: a paid run finishes the cashier, an unpaid one enables its
        // button again, so one helper serves both runs.
        waitUntil(() -> cashier.isFinishing() || cashier.findViewById(R.id.pay_button).isEnabled());
        // Hands the cashier's result code and data to the page together with the original request
        // intent, standing in for the system's result delivery.
        shadowOf(page).receiveResult(intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
    }

    @Test
    public void topUpRefusedUnpaidThenPaid() throws Exception {
        KnowledgeBalanceFillMoneyActivity page = Robolectric.buildActivity(KnowledgeBalanceFillMoneyActivity.class).setup().get();
        RecyclerView packages = (RecyclerView) page.findViewById(R.id.recycler_view_recharge);
        // Waits for all four packages, then settles so that row 1 has a view holder to tap.
        waitUntil(() -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 4);
        AppTestSupport.settle(50);
        packages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_balance_item).performClick();
        // Row 1 shows a price of 30.00 and 300.00 gold; the credit asserted later is based on this
        // row.
        assertEquals("30.00元", ((TextView) packages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_item_recharge_money)).getText().toString());
        assertEquals("300.00 gold", ((TextView) packages.findViewHolderForAdapterPosition(1).itemView
                .findViewById(R.id.tv_item_recharge_gold)).getText().toString());

        payInCashier(page);
        // The unpaid result leaves the page open and the balance at 10000 in both places.
        assertFalse(page.isFinishing());
        // Worked numbers: 10000 before and 40000 after the paid run, a difference of 30000, the
        // row's 300.00 gold times 100.
        assertEquals(10000, ((Number) LocalStore.getInstance().getValue(page, "balance")).longValue());
        assertEquals(10000, member().get("balance").getAsLong());

        // From here the cashier reports paid; finally turns that off again even if the payment
        // throws.
        PayProvider.setPaidForTest(true);
        try {
            payInCashier(page);
        } finally {
            PayProvider.setPaidForTest(false);
        }
        // the 300.00 gold that the row showed, added to the balance kept here and to the member's
        // on the server alike, and nothing else
        assertEquals(40000, ((Number) LocalStore.getInstance().getValue(page, "balance")).longValue());
        assertEquals(40000, member().get("balance").getAsLong());
        assertEquals(500, member().get("integral").getAsLong());
        // A paid top-up closes the page with RESULT_OK for its caller.
        assertTrue(page.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(page).getResultCode());
    }

    @Test
    public void aPaymentAnsweredToTheRecreatedScreenCreditsThePackageChosen() throws Exception {
        // The controller is kept so that the same page can be recreated later in this test.
        ActivityController<KnowledgeBalanceFillMoneyActivity> controller = Robolectric.buildActivity(KnowledgeBalanceFillMoneyActivity.class).setup();
        RecyclerView packages = (RecyclerView) controller.get().findViewById(R.id.recycler_view_recharge);
        waitUntil(() -> packages.getAdapter() != null && packages.getAdapter().getItemCount() == 4);
        AppTestSupport.settle(50);
        packages.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.layout_balance_item).performClick();
        controller.get().findViewById(R.id.btn_recharge_now).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        PayActivity cashier = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        waitUntil(() -> cashier.findViewById(R.id.pay_button).isEnabled());
        // Only the click made while the switch is set is answered as paid.
        PayProvider.setPaidForTest(true);
        try {
            cashier.findViewById(R.id.pay_button).performClick();
            waitUntil(cashier::isFinishing);
        } finally {
            PayProvider.setPaidForTest(false);
        }
        // the screen was recreated meanwhile; the server holds the packages (its store is locked)
        // until the payment's answer is in
        synchronized (AppTestSupport.server().getStore()) {
            // recreate swaps in a new activity instance, so controller.get() now returns a page
            // that never saw the tap, yet it must still credit the package picked at position 1.
            controller.recreate();
            shadowOf(controller.get()).receiveResult(intent, shadowOf(cashier).getResultCode(), shadowOf(cashier).getResultIntent());
        }
        // The same 10000 plus 30000 as in the first test.
        assertEquals(40000, ((Number) LocalStore.getInstance().getValue(controller.get(), "balance")).longValue());
        assertTrue(controller.get().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(controller.get()).getResultCode());
    }

    @Test
    public void withNoPackagesNothingIsPaid() throws Exception {
        // With the server stopped the package list cannot load.
        AppTestSupport.stopServer();
        try {
            KnowledgeBalanceFillMoneyActivity page = Robolectric.buildActivity(KnowledgeBalanceFillMoneyActivity.class).setup().get();
            // The page reports the failed load with a toast, and the test waits for it before
            // tapping.
            waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
            page.findViewById(R.id.btn_recharge_now).performClick();
            assertEquals("当前没有可支付项", ShadowToast.getTextOfLatestToast());
            // After the refusal the button stops taking clicks and no cashier is started.
            assertFalse(page.findViewById(R.id.btn_recharge_now).isClickable());
            assertNull(shadowOf(page).getNextStartedActivity());
        } finally {
            // Calling server() again brings the server back for the tests that follow.
            AppTestSupport.server();
        }
    }
}
