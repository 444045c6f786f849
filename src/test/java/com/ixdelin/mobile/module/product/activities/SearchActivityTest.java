/*
 * Drives SearchActivity under Robolectric through keyword, hot-word, history, tag and voucher
 * searches. It also covers price sorting, the filter dialog, the grid layout, paging by pull up,
 * next pages that fail while the server is stopped, and choose mode, which hands a product back.
 * Each test opens a screen with open, which copies the given extras into an intent, then types
 * with submit, taps with click and pulls with pullUp. rows lays the whole list out and strips the
 * prices, and results cuts those rows at the recommendations header, so assertions compare only
 * the search's own titles.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.stopServer;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.helpers.SearchHistory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {
    /**
     * Header text of the recommendations block that follows the results. results cuts the rows at
     * it, and several waits treat its arrival as the end of a search.
     */
    private static final String AREA = "Recommended for you";

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    @Test
    public void searchesWithHistoryHotWordsSortFilterAndLayout() throws Exception {
        SearchActivity activity = open(new Intent());
        waitUntil(() -> texts(activity).contains("Chocolate"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);

        // An empty keyword leaves the result layout hidden.
        submit(activity, "");
        settle(200);
        assertEquals(View.GONE, activity.findViewById(R.id.search_result_layout).getVisibility());

        // Waiting for the recommendations header means the result rows are in place before they
        // are compared.
        submit(activity, "tea");
        waitUntil(() -> rows(list).contains(AREA));
        assertEquals(Arrays.asList("Oolong Tea 200g", "Jasmine Green Tea 250g"), results(list));

        // Each tap on the price order changes the sort: the first tap puts Jasmine first, and the
        // second puts Oolong first again.
        activity.findViewById(R.id.ll_search_order_price).performClick();
        waitUntil(() -> results(list).get(0).equals("Jasmine Green Tea 250g"));
        activity.findViewById(R.id.ll_search_order_price).performClick();
        waitUntil(() -> results(list).get(0).equals("Oolong Tea 200g"));

        // Clearing the search shows the tags again, and tapping the Apples hot word searches for
        // it.
        activity.findViewById(R.id.iv_search_clear).performClick();
        click(activity.findViewById(R.id.anl_hot_tag), "Apples");
        waitUntil(() -> results(list).equals(Arrays.asList("Green Apples 1kg", "Red Fuji Apples 1kg")));

        activity.findViewById(R.id.iv_search_clear).performClick();
        // History lists the latest search first, so it reads Apples then tea. After tea is
        // searched again it moves to the front instead of being added a second time, and the list
        // stays at two.
        View history = activity.findViewById(R.id.anl_history_tag);
        assertEquals(Arrays.asList("Apples", "tea"), texts(history));
        click(history, "tea");
        waitUntil(() -> results(list).equals(Arrays.asList("Oolong Tea 200g", "Jasmine Green Tea 250g")));
        // Choosing a history tag also puts its word into the search field.
        assertEquals("tea", ((EditText) activity.findViewById(R.id.search)).getText().toString());
        activity.findViewById(R.id.iv_search_clear).performClick();
        assertEquals(Arrays.asList("tea", "Apples"), texts(history));
        click(history, "Apples");
        waitUntil(() -> results(list).size() == 2 && results(list).contains("Green Apples 1kg"));

        // In the filter dialog, choosing the Apples category and the Organic tag and then
        // confirming leaves only Red Fuji Apples.
        activity.findViewById(R.id.filter).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        click(dialog.getWindow().getDecorView(), "Apples");
        click(dialog.getWindow().getDecorView(), "Organic");
        click(dialog.getWindow().getDecorView(), "Confirm");
        waitUntil(() -> results(list).equals(Arrays.asList("Red Fuji Apples 1kg")));
        // a new keyword drops the category, as the dialog does, and keeps the tag
        submit(activity, "Coffee");
        waitUntil(() -> results(list).equals(Arrays.asList("Arabica Coffee Beans 500g")));

        // Switching to the grid layout saves the choice, which reads back as 1.
        activity.findViewById(R.id.iv_layout_type).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(1, SearchHistory.getLayout(activity));

        // Clearing the history hides the history block and empties the saved list.
        activity.findViewById(R.id.iv_search_clear).performClick();
        activity.findViewById(R.id.search_history_clear).performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.rl_history_tag).getVisibility());
        assertTrue(SearchHistory.getHistory(activity).isEmpty());
    }

    /**
     * 39 titles hold an "a" (the presell products, filed under no category id, among them): three
     * pages (the third, short one brings the first 15 of the 18 recommended products), then the last
     * recommended products, then the end.
     */
    @Test
    public void pagesThroughResultsThenRecommendationsThenStops() throws Exception {
        SearchActivity activity = open(new Intent().putExtra("search", "a"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View refresh = activity.findViewById(R.id.refresh_layout);
        // The first page holds 15 rows.
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        settle(300);
        // Expected counts after each pull: 30 after the second page. After the short third page it
        // is 39 results, plus the header, plus 15 recommendations. Then it is 58 with all 18
        // recommendations. rows lays the list out before each pull.
        for (int count : new int[] {30, 39 + 1 + 15, 39 + 1 + 18}) {
            rows(list);
            pullUp(refresh);
            waitUntil(() -> list.getAdapter().getItemCount() == count);
        }
        assertTrue(results(list).contains("Deposit presell: Pu'er cake 357g"));
        // One more pull after the last recommendations adds nothing, and the count stays at 58.
        rows(list);
        pullUp(refresh);
        settle(300);
        assertEquals(39 + 1 + 18, list.getAdapter().getItemCount());
    }

    /** A next page that fails (keyword or voucher search) keeps the pages shown; a later pull up appends it. */
    @Test
    public void aFailedNextPageKeepsThePagesShown() throws Exception {
        SearchActivity activity = open(new Intent().putExtra("search", "a"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        settle(300);
        // A failed second page keeps the 15 rows shown and adds no empty row. The next pull then
        // loads that page, for 30.
        failNextPage(activity);
        assertEquals(15, results(list).size());
        assertFalse(rows(list).contains("No products found"));
        pullUp(activity.findViewById(R.id.refresh_layout));
        waitUntil(() -> list.getAdapter().getItemCount() == 30);

        // The voucher search repeats the check. Voucher v1 has 16 products, so the later pull adds
        // only the last one.
        SearchActivity voucher = open(new Intent().putExtra("voucher_id", "v1"));
        RecyclerView voucherList = voucher.findViewById(R.id.recycler_view);
        waitUntil(() -> voucherList.getAdapter().getItemCount() == 15);
        settle(800); // the first page is asked for twice (at start and by the refresh): both answer first
        failNextPage(voucher);
        assertEquals(15, rows(voucherList).size());
        pullUp(voucher.findViewById(R.id.refresh_layout));
        waitUntil(() -> voucherList.getAdapter().getItemCount() == 16);
    }

    /** Pulls up for the next page while the server is down, then starts it again. */
    private static void failNextPage(SearchActivity activity) throws Exception {
        stopServer();
        try {
            // rows lays the list out before the pull. settle(500) runs before server() is called
            // in the finally block, so the request is made while the server is stopped.
            rows(activity.findViewById(R.id.recycler_view));
            pullUp(activity.findViewById(R.id.refresh_layout));
            settle(500);
        } finally {
            server();
        }
    }

    /** A tag with no keyword (as a tag link opens the search) finds the tagged products and saves no blank history. */
    @Test
    public void aTagSearchFindsTheTaggedProductsAndKeepsNoBlankHistory() throws Exception {
        SearchActivity activity = open(new Intent().putExtra("tag", "Organic"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(list).contains(AREA));
        // Seven results come before the header, and Blueberries is among them.
        assertEquals(7, results(list).size());
        assertTrue(results(list).contains("Blueberries 125g"));
        assertTrue(SearchHistory.getHistory(activity).isEmpty());
    }

    @Test
    public void nothingFoundOrServerDownShowsTheEmptyRowAndKeepsTheKeyword() throws Exception {
        SearchActivity activity = open(new Intent());
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Durian matches nothing. The first row is the empty row, the header follows, and the
        // price order is disabled.
        submit(activity, "Durian");
        waitUntil(() -> rows(list).contains(AREA));
        assertEquals("No products found", rows(list).get(0));
        assertFalse(activity.findViewById(R.id.ll_search_order_price).isEnabled());

        // With the server stopped, the list shows only the empty row and no recommendations, yet
        // tea still enters the history ahead of Durian.
        stopServer();
        try {
            submit(activity, "tea");
            waitUntil(() -> rows(list).equals(Arrays.asList("No products found")));
            assertEquals(Arrays.asList("tea", "Durian"), SearchHistory.getHistory(activity));
        } finally {
            server();
        }
    }

    /** A voucher's products differ from the whole list; a tap in choose mode hands the product back. */
    @Test
    public void searchesAVouchersProductsAndReturnsTheChosenOne() throws Exception {
        // In choose mode with voucher v2, the list shows only the voucher's two teas, the voucher
        // text appears, and the filter button is hidden.
        SearchActivity activity = open(new Intent().putExtra("voucher_id", "v2")
                .putExtra("voucher_info", "¥10 off tea").putExtra("choose_product", true));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(list).equals(Arrays.asList("Oolong Tea 200g", "Jasmine Green Tea 250g")));
        assertTrue(texts(activity).contains("¥10 off tea"));
        assertEquals(View.GONE, activity.findViewById(R.id.filter).getVisibility());
        settle(800); // the first page is asked for twice (at start and by the refresh): both answer first

        // Narrowing the search to oolong and tapping its row finishes the screen with RESULT_OK,
        // the product id 110 and its title.
        submit(activity, "oolong");
        waitUntil(() -> rows(list).equals(Arrays.asList("Oolong Tea 200g")));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        assertTrue(activity.isFinishing());
        Intent result = shadowOf(activity).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("110", result.getStringExtra("id"));
        assertEquals("Oolong Tea 200g", result.getStringExtra("title"));
    }

    /** Voucher v1 covers the 16 snacks: two pages, then the end with no recommendations; v9 is unknown. */
    @Test
    public void voucherListEndsAfterItsLastPageOrFindsNothing() throws Exception {
        // The unknown voucher v9 yields only the empty row.
        SearchActivity unknown = open(new Intent().putExtra("voucher_id", "v9"));
        RecyclerView unknownList = unknown.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(unknownList).equals(Arrays.asList("No products found")));

        SearchActivity activity = open(new Intent().putExtra("voucher_id", "v1"));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View refresh = activity.findViewById(R.id.refresh_layout);
        // The first page holds 15 rows and the second pull adds the 16th. A third pull keeps the
        // count at 16, and no recommendations header appears.
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        settle(300);
        rows(list);
        pullUp(refresh);
        waitUntil(() -> list.getAdapter().getItemCount() == 16);
        rows(list);
        pullUp(refresh);
        settle(300);
        assertEquals(16, list.getAdapter().getItemCount());
        assertFalse(rows(list).contains(AREA));
    }

    /**
     * Merges the given extras into an explicit intent for SearchActivity and runs setup, so an
     * empty Intent opens a plain search.
     */
    private static SearchActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SearchActivity.class).putExtras(extras);
        return Robolectric.buildActivity(SearchActivity.class, intent).setup().get();
    }

    /**
     * Types the keyword and fires the IME search action, as the keyboard's search key would.
     */
    private static void submit(SearchActivity activity, String keyword) {
        EditText input = activity.findViewById(R.id.search);
        input.setText(keyword);
        input.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /** Clicks the first view under root that shows this text. */
    static boolean click(View root, String text) {
        // A matching TextView counts as found even when performClick returns false, because of the
        // || true. The search goes depth first in child order, so the first match is clicked and
        // the search stops there.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) {
            return root.performClick() || true;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                if (click(((ViewGroup) root).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // When nothing under root matches, this returns false and clicks nothing.
        return false;
    }

    /** Lays the whole list out at once and returns its texts without the prices. */
    static List<String> rows(RecyclerView list) {
        // An exact size of 480 by 100000 gives the RecyclerView room to lay out and bind every
        // row, not only the ones a screen would show, so texts sees the whole list.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 100000);
        List<String> rows = new ArrayList<>();
        for (String text : texts(list)) {
            // Any text that starts with the yuan sign is dropped, so the rows keep titles, headers
            // and the empty row.
            if (!text.startsWith("¥")) {
                rows.add(text);
            }
        }
        return rows;
    }

    /** The search's own results: the rows above the recommendations. */
    private static List<String> results(RecyclerView list) {
        List<String> rows = rows(list);
        // Without the header, as in a voucher list, every row counts as a result. subList returns
        // a view backed by rows.
        return rows.contains(AREA) ? rows.subList(0, rows.indexOf(AREA)) : rows;
    }

    /** The user's pull up at the list's end. */
    static void pullUp(View refreshLayout) {
        // The gesture goes down at y 400, moves to y 100 and lifts within 20 ms, an upward drag of
        // 300 pixels. All three events share the down time t.
        long t = SystemClock.uptimeMillis();
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 400, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, 100, 100, 0));
        refreshLayout.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, 100, 100, 0));
    }
}
