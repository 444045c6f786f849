/*
 * Drives ReviewActivity under Robolectric after freshStart. It checks the rating tabs' counts,
 * paging by scrolling to the end, the bottom toast, switching to one tab, closing the screen
 * before the counts arrive, and the empty view for a product with no reviews or with the server
 * stopped. Each screen comes from open, which passes the product id as the "id" extra. list and
 * scrollToEnd reach and scroll the screen's RecyclerView, then idle the main looper so that the
 * scroll and the work it starts can run.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReviewActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * Builds the screen with the product id under the "id" extra and runs it through setup
     * (create, start and resume) before returning it.
     */
    static ReviewActivity open(String id) {
        return Robolectric.buildActivity(ReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("id", id)).setup().get();
    }

    private static RecyclerView list(ReviewActivity activity) {
        return activity.findViewById(R.id.review_recyclerview);
    }

    private static void scrollToEnd(RecyclerView list) {
        // Scrolls to the last adapter position, which is the count minus one; an empty adapter
        // would give -1. Idling the main looper for two seconds of virtual time lets the smooth
        // scroll finish.
        list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void reviewsAreListedByRatingTabInPages() throws Exception {
        ReviewActivity activity = open("101");
        TextView all = activity.findViewById(R.id.all);
        // The first page holds 10 of the 12 reviews. The null check on the list comes before its
        // adapter is read.
        waitUntil(() -> all.getText().toString().equals("All (12)") && list(activity) != null
                && list(activity).getAdapter().getItemCount() == 10);
        assertEquals("With photos (3)", ((TextView) activity.findViewById(R.id.pic)).getText().toString());
        assertEquals("Positive (8)", ((TextView) activity.findViewById(R.id.good)).getText().toString());
        assertEquals("Negative (2)", ((TextView) activity.findViewById(R.id.bad)).getText().toString());

        // The first scroll to the end loads the remaining 2 reviews, for 12. A second scroll finds
        // nothing more and shows the bottom toast.
        scrollToEnd(list(activity));
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 12);
        scrollToEnd(list(activity));
        assertEquals("You have reached the bottom", ShadowToast.getTextOfLatestToast());

        // Tapping the negative tab reloads the list with only that tab's 2 reviews. The short idle
        // runs pending main-thread work before the tab's selected state is checked.
        activity.findViewById(R.id.bad).performClick();
        waitUntil(() -> list(activity).getAdapter().getItemCount() == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(activity.findViewById(R.id.bad).isSelected());
        assertTrue(texts(list(activity)).containsAll(java.util.Arrays.asList("Not fresh at all.", "Some were bruised.")));
    }

    @Test
    public void leavingBeforeTheCountsArriveClosesQuietly() throws Exception {
        // The whole lifecycle, from setup through destroy, runs while this block holds the store's
        // monitor.
        synchronized (server().getStore()) { // the server answers once the screen is gone
            Robolectric.buildActivity(ReviewActivity.class, new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class)
                    .putExtra("id", "101")).setup().pause().stop().destroy();
        }
        // After the monitor is released, the late answer meets a destroyed screen; the test passes
        // if settling runs without a failure.
        AppTestSupport.settle(1000);
    }

    @Test
    public void noReviewsOrNoServerShowTheEmptyList() throws Exception {
        // Product 102 has no reviews, so the all tab reads 0 and the empty view is visible.
        ReviewActivity none = open("102");
        waitUntil(() -> ((TextView) none.findViewById(R.id.all)).getText().toString().equals("All (0)")
                && none.findViewById(R.id.empty) != null && none.findViewById(R.id.empty).getVisibility() == View.VISIBLE);

        // With the server stopped, tapping the positive tab brings the server-error toast and the
        // empty view stays visible. server() in the finally block starts the server again even
        // when an assertion fails.
        AppTestSupport.stopServer();
        try {
            ReviewActivity down = open("101");
            down.findViewById(R.id.good).performClick();
            waitUntil(() -> "Server error, please try again".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals(View.VISIBLE, down.findViewById(R.id.empty).getVisibility());
        } finally {
            server();
        }
    }
}
