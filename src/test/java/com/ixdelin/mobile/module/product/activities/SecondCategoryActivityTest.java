/*
 * Opens SecondCategoryActivity for category 1 after adding 20 products to category 111. It then
 * checks the title, the child shown by default, paging to the end, re-sorting by price, and
 * switching the child from the drop-down. The CategoryViews helpers add the products, scroll, pick
 * choices and read the titles and entries.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.addProducts;
import static com.ixdelin.mobile.module.product.CategoryViews.entries;
import static com.ixdelin.mobile.module.product.CategoryViews.pick;
import static com.ixdelin.mobile.module.product.CategoryViews.scrollToEnd;
import static com.ixdelin.mobile.module.product.CategoryViews.titles;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H4: the second level as a drop-down beside the sort drop-down, with a paged list. */
@RunWith(RobolectricTestRunner.class)
public class SecondCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    @Test
    public void pickAreaAndSortThenPage() throws Exception {
        // With these 20 added, Fruit holds 24 products, so the first page shows 15 and scrolling
        // to the end brings the other 9.
        addProducts(111, 20); // Fruit: 24 products with these
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SecondCategoryActivity.class);
        intent.putExtra("id", "1");
        final SecondCategoryActivity screen = Robolectric.buildActivity(SecondCategoryActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        waitUntil(() -> list.getAdapter().getItemCount() == 15);
        assertEquals("Fresh Food", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        assertEquals("Fruit", ((TextView) screen.findViewById(R.id.sort_type)).getText().toString());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 24);

        // Both drop-downs fill the same select_area_list: sort_ll opens the sort choices and
        // type_ll opens the child categories.
        ListView choices = (ListView) screen.findViewById(R.id.select_area_list);
        screen.findViewById(R.id.sort_ll).performClick();
        // Sorting by price from high to low reloads from the first page, which has 15 rows led by
        // Navel Oranges.
        pick(choices, "Price: high to low");
        waitUntil(() -> titles(list).size() == 15 && titles(list).get(0).equals("Navel Oranges 2kg"));

        screen.findViewById(R.id.type_ll).performClick();
        assertEquals(Arrays.asList("Fruit", "Vegetables", "Eggs"), entries(choices));
        // Picking Eggs lists its two products and puts Eggs into the sort_type label.
        pick(choices, "Eggs");
        waitUntil(() -> titles(list).equals(Arrays.asList("Free-range Eggs x10", "Quail Eggs x20")));
        assertEquals("Eggs", ((TextView) screen.findViewById(R.id.sort_type)).getText().toString());
    }
}
