/*
 * Checks the first-level category screen reached from a category tab. It opens Snacks through
 * ProductCategoryStyle4CategoryActivityTest.openFromTab, pages to the end, toggles the price and
 * sales sorts each way, then applies a two-tag filter. Each choice rebuilds the list, so the first
 * helper waits for the rebuilt list before reading it.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.scrollToEnd;
import static com.ixdelin.mobile.module.product.CategoryViews.tap;
import static com.ixdelin.mobile.module.product.CategoryViews.titles;
import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** H3: a first-level category's products, rebuilt for each sort and tag filter. */
@RunWith(RobolectricTestRunner.class)
public class ProductFirstCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that each one starts from the same environment.
        freshStart();
    }

    /** The first product shown once the list rebuilt for the latest choice has loaded. */
    private static String first(ProductFirstCategoryActivity screen) throws Exception {
        // The settle lets a tap's rebuild begin before the wait, so the list from the previous
        // choice is not read by mistake.
        settle(300);
        waitUntil(() -> !titles((RecyclerView) screen.findViewById(R.id.recycler_view)).isEmpty());
        return titles((RecyclerView) screen.findViewById(R.id.recycler_view)).get(0);
    }

    @Test
    public void sortsBothWaysFiltersByTagsAndPagesToTheEnd() throws Exception {
        // Snacks: 16 products, of which 15 come first
        ProductFirstCategoryActivity screen = ProductCategoryStyle4CategoryActivityTest.openFromTab(
                ProductFirstCategoryActivity.class, 2, "Snacks");
        assertEquals("Dark Chocolate 100g", first(screen));
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        // The first page holds 15 items, and scrolling to the end loads the 16th.
        assertEquals(15, titles(list).size());
        scrollToEnd(list);
        waitUntil(() -> titles(list).size() == 16);
        assertEquals("Rice Crackers", titles(list).get(15));

        View price = screen.findViewById(R.id.ll_search_order_price);
        View sales = screen.findViewById(R.id.ll_search_order_count);
        // Each sort control reverses its order on a second tap, so every pair of taps checks both
        // directions.
        price.performClick();
        assertEquals("Seaweed Snack", first(screen));
        price.performClick();
        assertEquals("Mixed Nuts 500g", first(screen));
        sales.performClick();
        assertEquals("Salted Potato Chips", first(screen));
        sales.performClick();
        assertEquals("Wasabi Peas", first(screen));

        // tags of two groups: both must match
        screen.findViewById(R.id.filter).performClick();
        // The filter dialog's decor view is the root that tap searches for option texts.
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "Imported");
        tap(dialog, "Sugar-free");
        tap(dialog, "Confirm");
        // Called only to wait for the filtered list. Its return value is not needed.
        first(screen);
        // Only products carrying both tags remain, in this order.
        assertEquals(Arrays.asList("Dried Mango 200g", "Dark Chocolate 100g"),
                titles((RecyclerView) screen.findViewById(R.id.recycler_view)));
    }
}
