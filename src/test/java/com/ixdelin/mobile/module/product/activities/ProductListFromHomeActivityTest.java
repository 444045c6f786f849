/*
 * Checks the screen that lists a home area's products, opened either by an area key or by a serial
 * number. Pages of 15 are appended by pulling up, through the pullUp and rows helpers shared from
 * SearchActivityTest. The tests cover paging to the end, a next page that fails while the server
 * is stopped, and the empty view for an area with no products or an unknown key, with pullDown
 * here giving the refresh gesture.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.stopServer;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.SearchActivityTest.pullUp;
import static com.ixdelin.mobile.module.product.activities.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.product.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ProductListFromHomeActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test. The empty-area test edits the store, and other tests depend on
        // the seeded contents.
        freshStart();
    }

    /** A home area's 25 products by its key, as the home block's "more" opens it, and 17 by a serial number. */
    @Test
    public void pagesAHomeAreaByKeyAndBySerialNumber() throws Exception {
        ProductListFromHomeActivity byKey = open(new Intent().putExtra("area_key", "home_bottom").putExtra("title", "Recommended for you"));
        RecyclerView list = byKey.findViewById(R.id.recycler_view);
        View refresh = byKey.findViewById(R.id.refresh_layout);
        // The first page of 15 arrives after the activity is set up, since open does not wait.
        waitUntil(() -> rows(list).size() == 15);
        settle(300);
        assertTrue(texts(byKey.findViewById(R.id.toolbar)).contains("Recommended for you"));
        pullUp(refresh);
        // 25 products arrive as pages of 15 and 10. A third pull finds nothing more and leaves 25.
        waitUntil(() -> rows(list).size() == 25);
        pullUp(refresh);
        settle(300);
        assertEquals(25, rows(list).size());

        // The serial-number area holds 17, so the first page is 15 and one pull adds the last 2.
        ProductListFromHomeActivity bySerial = open(new Intent().putExtra("serialNum", "RA1001").putExtra("title", "Weekly picks"));
        RecyclerView serialList = bySerial.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(serialList).size() == 15);
        assertEquals("Free-range Eggs x10", rows(serialList).get(0));
        settle(300);
        pullUp(bySerial.findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(serialList).size() == 17);
    }

    /** A next page that fails keeps the 15 shown; a later pull up appends it. */
    @Test
    public void aFailedNextPageKeepsThePagesShown() throws Exception {
        ProductListFromHomeActivity activity = open(new Intent().putExtra("area_key", "home_bottom"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View refresh = activity.findViewById(R.id.refresh_layout);
        waitUntil(() -> rows(list).size() == 15);
        settle(300);
        // The server is stopped only around the pull, and server() in finally starts it again
        // before any assertion.
        stopServer();
        try {
            pullUp(refresh);
            settle(500);
        } finally {
            server();
        }
        // The failed page leaves the 15 rows in place without switching to the empty view, and the
        // next pull then loads the remaining 10.
        assertEquals(15, rows(list).size());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());
        pullUp(refresh);
        waitUntil(() -> rows(list).size() == 25);
    }

    /** An empty area shows the empty view and lets a pull down ask again; an unknown one shows it too. */
    @Test
    public void anEmptyOrUnknownAreaShowsTheEmptyView() throws Exception {
        // The original id array is kept so it can be put back after the empty area has been shown.
        JsonObject area = server().getStore().find("recommendAreas", "recommendArea", "home_area_panic");
        JsonArray products = area.getAsJsonArray("productIds");
        // Replaces the area's products with an empty array, so the screen opens with nothing to
        // list.
        area.add("productIds", new JsonArray());
        ProductListFromHomeActivity empty = open(new Intent().putExtra("area_key", "home_area_panic"));
        waitUntil(() -> empty.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(texts(empty).contains("No products"));
        settle(300);
        // Restoring the ids before the pull down means the refresh loads the area's 3 products and
        // hides the empty view.
        area.add("productIds", products);
        pullDown(empty.findViewById(R.id.refresh_layout));
        RecyclerView list = empty.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(list).size() == 3);
        assertEquals(View.GONE, empty.findViewById(R.id.empty).getVisibility());

        // An area key that does not exist ends in the same empty view as an empty area.
        ProductListFromHomeActivity unknown = open(new Intent().putExtra("area_key", "nope"));
        waitUntil(() -> unknown.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
    }

    /**
     * Fakes a drag of 300 px downward from y 50 to y 350, as down, move and up events 10 ms apart,
     * which the refresh layout reads as a pull to refresh.
     */
    private static void pullDown(View refreshLayout) {
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 350, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 350, 0));
    }

    /**
     * Merges the caller's extras into an explicit intent and returns right after setup(). Callers
     * wait for rows themselves.
     */
    private static ProductListFromHomeActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductListFromHomeActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ProductListFromHomeActivity.class, intent).setup().get();
    }
}
