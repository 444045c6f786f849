/*
 * Checks MyBoughtActivity, the list of a member's bought knowledge products, against the test
 * server. For a signed-in member it loads 10 rows, then an eleventh after scrolling to the end.
 * Tapping a row opens ProductDetailActivity, and its review link opens CommentActivity with the
 * order id and bill number. The review written there is checked in the server's store and then fed
 * back as an activity result, after which the list reloads from its first page. A guest gets the
 * adapter's empty view and a toast.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.adapters.MyBoughtAdapter;
import com.ixdelin.mobile.module.business.models.MyBought;
import com.ixdelin.mobile.module.product.activities.CommentActivity;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

/** K3: the member's bought knowledge products, two pages, opened and reviewed. */
@RunWith(RobolectricTestRunner.class)
public class MyBoughtActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
    }

    private static RecyclerView rows(Activity page) {
        return (RecyclerView) page.findViewById(R.id.recycler_view_bought);
    }

    private static List<MyBought> bought(Activity page) {
        RecyclerView rv = rows(page);
        // Returns an empty list while no adapter is set yet, so polling before the first load does
        // not throw.
        return rv.getAdapter() == null ? java.util.Collections.<MyBought>emptyList() : ((MyBoughtAdapter) rv.getAdapter()).getData();
    }

    /**
     * Scrolls the row into view and allows 50 ms of layout so its view holder exists, then clicks
     * a child by id rather than the whole row.
     */
    private static void tap(Activity page, int position, int id) throws Exception {
        rows(page).scrollToPosition(position);
        AppTestSupport.settle(50);
        rows(page).findViewHolderForAdapterPosition(position).itemView.findViewById(id).performClick();
    }

    /** Two pages, then the product and a review of the row on the second page. */
    @Test
    public void pageOpenAndReview() throws Exception {
        AppTestSupport.signIn("13800000001");
        ActivityController<MyBoughtActivity> controller = Robolectric.buildActivity(MyBoughtActivity.class).setup();
        MyBoughtActivity page = controller.get();
        waitUntil(() -> bought(page).size() == 10);
        // the pull-to-refresh header closes after its 800 ms
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Scrolling past the end loads the second page, which adds one row.
        rows(page).scrollBy(0, 100000);
        waitUntil(() -> bought(page).size() == 11);
        MyBought last = bought(page).get(10);
        // The eleventh row is order 5001; the checks below carry its ids.
        assertEquals("5001", last.getOrderId());

        tap(page, 10, R.id.layout_item_bought);
        Intent product = shadowOf(page).getNextStartedActivity();
        assertEquals(ProductDetailActivity.class.getName(), product.getComponent().getClassName());
        // The product page gets the row's product id as the string extra "id".
        assertEquals(String.valueOf(last.getProductId()), product.getStringExtra("id"));

        tap(page, 10, R.id.tv_goto_remark);
        Intent review = shadowOf(page).getNextStartedActivity();
        assertEquals(CommentActivity.class.getName(), review.getComponent().getClassName());
        assertEquals("5001", review.getStringExtra("intent_order_id_key"));
        assertEquals("K20240001", review.getStringExtra("intent_order_bill_num"));

        // the review screen lists the course of the purchase's order; the review written is stored
        CommentActivity form = Robolectric.buildActivity(CommentActivity.class, review).setup().get();
        // Half a second lets the form load the order's items before checking that it stayed open
        // and lists the course title.
        AppTestSupport.settle(500);
        assertFalse(form.isFinishing());
        assertTrue(AppTestSupport.texts(form).contains(last.getTitle()));
        ((EditText) ((ListView) form.findViewById(R.id.comment_list)).getChildAt(0).findViewById(R.id.comment_content))
                .setText("Clear and practical");
        form.findViewById(R.id.comment_confirm).performClick();
        waitUntil(form::isFinishing);
        // Reads the saved review straight from the server's store by orderId.
        JsonObject stored = AppTestSupport.server().getStore().find("comments", "orderId", "5001");
        assertEquals(String.valueOf(last.getProductId()), stored.get("productId").getAsString());
        assertEquals("Clear and practical", stored.get("content").getAsString());

        // a review written: the list reloads from its first page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // Hands the form's result code back to the list for the review intent, as the system would
        // once the form finishes.
        shadowOf(page).receiveResult(review, shadowOf(form).getResultCode(), null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Reloading from the first page brings the list back to 10 rows; the settle and second
        // check confirm that no second page follows.
        waitUntil(() -> bought(page).size() == 10);
        AppTestSupport.settle(300);
        assertEquals(10, bought(page).size());
    }

    @Test
    public void guestsGetTheEmptyViewAndTheError() throws Exception {
        // With no sign-in the load fails: a toast shows, the adapter holds nothing and its empty
        // view is visible.
        MyBoughtActivity page = Robolectric.buildActivity(MyBoughtActivity.class).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        MyBoughtAdapter adapter = (MyBoughtAdapter) rows(page).getAdapter();
        assertNotNull(adapter.getEmptyView());
        assertTrue(adapter.getData().isEmpty());
        assertEquals(View.VISIBLE, adapter.getEmptyView().getVisibility());
    }
}
