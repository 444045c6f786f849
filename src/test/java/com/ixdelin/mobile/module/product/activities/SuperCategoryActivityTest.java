/*
 * Opens SuperCategoryActivity with the intent that the all-categories screen builds for an entry.
 * It then checks the child list beside the pager, each page's contents, the end-of-list footer,
 * the empty view for an unknown id, and that the screen closes when parentType is missing. The
 * child list and the pager stay in step: tapping a child moves the pager to that child's page.
 * Tapping an entry on a page starts ProductsActivity with the entry's id.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.addProducts;
import static com.ixdelin.mobile.module.product.CategoryViews.page;
import static com.ixdelin.mobile.module.product.CategoryViews.scrollToEnd;
import static com.ixdelin.mobile.module.product.CategoryViews.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.ixdelin.mobile.module.product.R;

import java.time.Duration;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** H5: a super category's children beside a pager of their pages. */
@RunWith(RobolectricTestRunner.class)
public class SuperCategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /** Opens the super category that the all-categories screen opens for this entry. */
    private static SuperCategoryActivity open(String entry) throws Exception {
        // Reuses ProductAllTypeActivityTest to open the all-categories screen and take the intent
        // that the entry would start, so this screen gets the same extras that screen sends.
        Intent intent = ProductAllTypeActivityTest.route(ProductAllTypeActivityTest.open(), entry);
        return Robolectric.buildActivity(SuperCategoryActivity.class, intent).setup().get();
    }

    @Test
    public void childListSwitchesThePages() throws Exception {
        // Fresh Food (parentType 1): each child's page shows its own children, else its products
        final SuperCategoryActivity fresh = open("Fresh Food");
        final ViewPager pager = (ViewPager) fresh.findViewById(R.id.viewpager);
        // Fresh Food has 3 children, and the first page shows Fruit's own children.
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null
                && texts(page(pager)).containsAll(Arrays.asList("Apples", "Citrus", "Berries")));
        assertTrue(texts(fresh).containsAll(Arrays.asList("Fresh Food", "Fruit", "Vegetables", "Eggs")));
        // Tapping Eggs moves the pager to index 2, whose page lists the Eggs products.
        tap(fresh.findViewById(R.id.recycler_view), "Eggs");
        assertEquals(2, pager.getCurrentItem());
        waitUntil(() -> page(pager) != null && texts(page(pager)).contains("Quail Eggs x20"));
        // Back on Fruit, tapping Apples starts ProductsActivity with the id 111 as an int extra.
        tap(fresh.findViewById(R.id.recycler_view), "Fruit");
        tap(page(pager), "Apples");
        Intent apples = shadowOf(fresh).getNextStartedActivity();
        assertEquals(ProductsActivity.class.getName(), apples.getComponent().getClassName());
        assertEquals(111, apples.getIntExtra("id", 0));

        // Drinks (parentType 2): each child's page lists its products
        final SuperCategoryActivity drinks = open("Drinks");
        final ViewPager drinkPages = (ViewPager) drinks.findViewById(R.id.viewpager);
        waitUntil(() -> drinkPages.getAdapter().getCount() == 3 && page(drinkPages) != null
                && texts(page(drinkPages)).containsAll(Arrays.asList("Jasmine Green Tea 250g", "Oolong Tea 200g")));
    }

    @Test
    public void lastProductPageEndsWithTheFooter() throws Exception {
        addProducts(21, 10); // Tea: 12 products, one page
        final SuperCategoryActivity drinks = open("Drinks");
        final ViewPager pager = (ViewPager) drinks.findViewById(R.id.viewpager);
        // The wait requires the page's own list to hold all 12 tea products.
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null && ((RecyclerView) page(pager).findViewById(R.id.recycler_view)).getAdapter().getItemCount() == 12);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700)); // the footer comes 600 ms later
        RecyclerView list = (RecyclerView) page(pager).findViewById(R.id.recycler_view);
        // Scrolling to the end with nothing more to load shows the category_no_more text on the
        // page.
        scrollToEnd(list);
        settle(300);
        assertTrue(texts(page(pager)).contains(drinks.getString(R.string.category_no_more)));
    }

    @Test
    public void unknownCategoryShowsRetryAndMissingTypeCloses() throws Exception {
        // With id 999 and parentType 1, once the progress bar is gone the empty view shows and the
        // container stays hidden.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SuperCategoryActivity.class);
        intent.putExtra("id", "999");
        intent.putExtra("parentType", 1);
        final SuperCategoryActivity unknown = Robolectric.buildActivity(SuperCategoryActivity.class, intent).setup().get();
        waitUntil(() -> unknown.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, unknown.findViewById(R.id.empty).getVisibility());
        assertEquals(View.GONE, unknown.findViewById(R.id.container).getVisibility());

        // The same intent without parentType makes the screen finish during setup and show a
        // toast.
        intent.removeExtra("parentType");
        SuperCategoryActivity untyped = Robolectric.buildActivity(SuperCategoryActivity.class, intent).setup().get();
        assertTrue(untyped.isFinishing());
        assertEquals("参数不合法", ShadowToast.getTextOfLatestToast());
    }
}
