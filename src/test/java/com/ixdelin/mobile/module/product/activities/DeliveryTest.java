/*
 * Drives delivery tracking in Robolectric. A click on an order's express area opens one of two
 * screens: the shipment list for a split order, or the trace screen directly when there is one
 * shipment. Each test starts fresh with a member signed in and opens the order detail. It then
 * takes the Intent the detail screen started and builds the next activity from it, so the chain
 * follows the app's own navigation. Each asynchronous load is awaited with waitUntil before any
 * text is checked.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.OrderDetailTest.openDetail;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.laidOut;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdelin.mobile.module.product.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Delivery: the shipments of a split order (CheckDeliverActivity) and one shipment's trace (ExpressActivity). */
@RunWith(RobolectricTestRunner.class)
public class DeliveryTest {

    /**
     * Runs before every test so each one starts from the same data and the same signed-in member.
     * Opening an order detail depends on that session.
     */
    @Before
    public void setUp() throws Exception {
        freshStart();
        signIn("13800000001");
    }

    @Test
    public void tracksEachShipmentOfASplitOrder() throws Exception {
        OrderDetailActivity detail = openDetail("9004");
        detail.findViewById(R.id.order_express_layout).performClick();
        Intent shipments = shadowOf(detail).getNextStartedActivity();
        assertEquals(CheckDeliverActivity.class.getName(), shipments.getComponent().getClassName());

        CheckDeliverActivity deliveries = Robolectric.buildActivity(CheckDeliverActivity.class, shipments).setup().get();
        final RecyclerView list = (RecyclerView) deliveries.findViewById(R.id.recycler_view);
        // The adapter exists only after the shipments load, and laidOut forces a layout so both
        // rows are bound as children. Checking texts before this would see an empty list.
        waitUntil(() -> list.getAdapter() != null && laidOut(list).getChildCount() == 2);
        assertTrue(texts(list).containsAll(asList("Package 1: yuantong YT2001", "1 items: Laundry Liquid 2L",
                "Package 2: zhongtong ZT3001", "2 items: Kitchen Towels x6, Mixed Nuts 500g")));

        // Child 1 is the second package, so the trace started is for that shipment. The assertions
        // below confirm this by its carrier and tracking number.
        list.getChildAt(1).performClick();
        Intent track = shadowOf(deliveries).getNextStartedActivity();
        final ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class, track).setup().get();
        // The first trace entry arriving shows that the trace answer has been applied, so the rest
        // can be checked.
        waitUntil(() -> texts(express).contains("Picked up by the courier"));
        assertTrue(texts(express).containsAll(asList("In transit", "Carrier: zhongtong", "Tracking number: ZT3001",
                "In transit to Beijing")));
    }

    @Test
    public void aSingleShipmentIsTrackedDirectlyAndAnUnknownNumberSaysSo() throws Exception {
        OrderDetailActivity detail = openDetail("9003");
        assertTrue(texts(detail).contains("shunfeng SF1001"));
        detail.findViewById(R.id.order_express_layout).performClick();
        Intent track = shadowOf(detail).getNextStartedActivity();
        assertEquals(ExpressActivity.class.getName(), track.getComponent().getClassName());
        // With a single shipment, the tracking number travels in the "id" extra, the same key the
        // hand-made Intent below uses.
        assertEquals("SF1001", track.getStringExtra("id"));

        // Built by hand rather than from a click, so that it can ask for a number the server does
        // not know.
        Intent unknown = new Intent(RuntimeEnvironment.getApplication(), ExpressActivity.class)
                .putExtra("type", "shunfeng").putExtra("id", "SF9999");
        final ExpressActivity express = Robolectric.buildActivity(ExpressActivity.class, unknown).setup().get();
        // The progress bar is hidden once the request ends. Here that marks the point where the
        // failure toast can be read.
        waitUntil(() -> express.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals("Server error, please try again", ShadowToast.getTextOfLatestToast());
        // On failure no adapter is set, so the trace list stays empty.
        assertNull(((RecyclerView) express.findViewById(R.id.express_recyclerview)).getAdapter());
    }
}
