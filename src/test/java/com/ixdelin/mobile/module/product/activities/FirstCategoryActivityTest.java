/*
 * Exercises a category screen opened with category id 1. Its list shows the first child category,
 * loaded in pages of 15. A type drop-down shows areas and their children in two ListViews, and a
 * sort drop-down reuses the second ListView for its sort options. The test checks three things:
 * browsing another area without choosing keeps the listed category, a sort reloads the first page
 * in the new order, and picking a child replaces the list and closes the drop-down. CategoryViews
 * helpers read entries, pick by text and scroll.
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
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** H4: a category browsed through its area/child and sort drop-downs, with a paged list. */
@RunWith(RobolectricTestRunner.class)
public class FirstCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    @Test
    public void pickAreaChildAndSortThenPage() throws Exception {
        addProducts(111, 20); // Apples: 22 products, "Extra 1" (1.00) .. "Extra 20" (20.00)
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FirstCategoryActivity.class);
        intent.putExtra("id", 1);
        final FirstCategoryActivity screen = Robolectric.buildActivity(FirstCategoryActivity.class, intent).setup().get();
        final RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler_view);
        final TextView child = (TextView) screen.findViewById(R.id.sort_type);
        // The first load is one page of 15. Scrolling to the end asks for the next page, which
        // brings the remaining 7, for 22.
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 15);
        assertEquals("Apples", child.getText().toString());
        assertEquals("Fresh Food", ((TextView) screen.findViewById(R.id.title)).getText().toString());
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 22);

        ListView areas = (ListView) screen.findViewById(R.id.select_first_area_list);
        final ListView choices = (ListView) screen.findViewById(R.id.select_area_list);
        screen.findViewById(R.id.type_ll).performClick();
        assertEquals(Arrays.asList("Fruit", "Vegetables", "Eggs"), entries(areas));
        // Before any pick, the second list shows the children of the first area.
        assertEquals(Arrays.asList("Apples", "Citrus", "Berries"), entries(choices));
        // browsing another area and closing the menu keeps the list's category
        pick(areas, "Vegetables");
        // Picking an area only refills the choices, and it does so asynchronously. The list and
        // the header text keep the current category until a child is picked.
        waitUntil(() -> entries(choices).equals(Arrays.asList("Leafy Greens", "Root Vegetables")));
        // A click on the drop-down overlay closes the menu without a choice.
        screen.findViewById(R.id.select_area).performClick();
        screen.findViewById(R.id.sort_ll).performClick();
        // Once the sort drop-down is open, the same ListView holds the sort options, so pick finds
        // the price ordering there.
        pick(choices, "Price: high to low");
        // The extras are priced 1.00 to 20.00, so high-to-low puts "Extra 20" first. The re-sort
        // starts again from a single page of 15.
        waitUntil(() -> titles(list).size() == 15 && titles(list).get(0).equals("Extra 20"));
        assertEquals("Apples", child.getText().toString());

        screen.findViewById(R.id.type_ll).performClick();
        // When reopened, the choices show the current area's children again, not the Vegetables
        // browsed earlier.
        assertEquals(Arrays.asList("Apples", "Citrus", "Berries"), entries(choices));
        pick(areas, "Vegetables");
        waitUntil(() -> entries(choices).contains("Root Vegetables"));
        pick(choices, "Root Vegetables");
        waitUntil(() -> titles(list).equals(Collections.singletonList("Carrots 1kg")));
        assertEquals("Root Vegetables", child.getText().toString());
        // Choosing a child both relabels the header and hides the drop-down overlay.
        assertEquals(View.GONE, screen.findViewById(R.id.select_area).getVisibility());
    }
}
