/*
 * Tests of a category's product pager that is reached from the category tab in layout style 4.
 * intentFromTab writes both layout styles into the server's category settings, builds
 * TypeModuleActivity, waits for its progress bar to go, taps the category and returns the started
 * intent after checking its class; openFromTab builds the screen from that intent. Every test then
 * waits for the ViewPager to hold three pages and show one, and reads that page's RecyclerView
 * with list. With third style 2, sorting is done from bars inside each page; with style 1 the
 * page's sort bar is hidden and the screen's ll_order and ll_category drop-downs take its place.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.addProducts;
import static com.ixdelin.mobile.module.product.CategoryViews.page;
import static com.ixdelin.mobile.module.product.CategoryViews.scrollToEnd;
import static com.ixdelin.mobile.module.product.CategoryViews.tap;
import static com.ixdelin.mobile.module.product.CategoryViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;
import java.util.Collections;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** H3: a category's products with sort, tag filter, list/grid and paging. */
@RunWith(RobolectricTestRunner.class)
public class ProductCategoryStyle4CategoryActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * Opens the category tab in layout style 4 with the server's third-category style, taps a
     * category there and opens the screen that it starts.
     */
    static <T extends Activity> T openFromTab(Class<T> screen, int thirdStyle, String category) throws Exception {
        // The screen is built from the exact intent the tab started, so it receives whatever
        // extras the tab sets.
        return Robolectric.buildActivity(screen, intentFromTab(screen, thirdStyle, category)).setup().get();
    }

    /** The intent that a tap on the category in the style 4 tab starts. */
    private static Intent intentFromTab(Class<? extends Activity> screen, int thirdStyle, String category) throws Exception {
        // The settings object is changed in place in the store, so the tab built next reads style
        // 4 and the given third-category style.
        JsonObject settings = (JsonObject) server().getStore().setting("categorySettings");
        settings.addProperty("b2c_category_layout_style", 4);
        settings.addProperty("b2c_third_category_layout_style", thirdStyle);
        TypeModuleActivity tab = Robolectric.buildActivity(TypeModuleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TypeModuleActivity.class)).setup().get();
        final View root = tab.getWindow().getDecorView();
        // A hidden progress bar means the tab's categories have loaded and can be tapped.
        waitUntil(() -> root.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        tap(root, category);
        Intent intent = shadowOf(tab).getNextStartedActivity();
        // The tap must start the expected screen class, otherwise the tests would drive the wrong
        // activity.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private static RecyclerView list(ViewPager pager) {
        // page returns the pager's current page view, so this is the list of whichever category is
        // shown at the time of the call.
        return (RecyclerView) page(pager).findViewById(R.id.recycler_view);
    }

    @Test
    public void browseAPageWithSortFilterGridAndPaging() throws Exception {
        addProducts(111, 20); // Apples: 22 products, "Extra 1" (1.00) .. "Extra 20" (20.00)
        ProductCategoryStyle4CategoryActivity screen = openFromTab(ProductCategoryStyle4CategoryActivity.class, 2, "Fruit");
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null);
        final RecyclerView apples = list(pager);
        // The first page of Apples holds 15 products; scrolling to the end loads the other 7,
        // making 22.
        waitUntil(() -> apples.getAdapter().getItemCount() == 15);
        scrollToEnd(apples);
        waitUntil(() -> apples.getAdapter().getItemCount() == 22);

        View apple = page(pager);
        // The first price tap sorts low to high ("Extra 1" at 1.00 first); the second reverses to
        // high to low ("Extra 20" at 20.00 first).
        apple.findViewById(R.id.ll_search_order_price).performClick();
        waitUntil(() -> titles(apples).get(0).equals("Extra 1"));
        apple.findViewById(R.id.ll_search_order_price).performClick();
        waitUntil(() -> titles(apples).get(0).equals("Extra 20"));
        apple.findViewById(R.id.ll_search_order_count).performClick();
        // Sorting by sales count puts the seeded "Red Fuji Apples 1kg" first.
        waitUntil(() -> titles(apples).get(0).equals("Red Fuji Apples 1kg"));

        apple.findViewById(R.id.filter).performClick();
        // The filter opens as a dialog; choosing the "Imported" tag and confirming leaves only
        // "Green Apples 1kg".
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        tap(dialog, "Imported");
        tap(dialog, "Confirm");
        waitUntil(() -> titles(apples).equals(Collections.singletonList("Green Apples 1kg")));

        screen.findViewById(R.id.sort_layout).performClick();
        // The switch to a grid swaps the layout manager at once and keeps the filtered product.
        assertTrue(apples.getLayoutManager() instanceof GridLayoutManager);
        assertEquals(Arrays.asList("Green Apples 1kg"), titles(apples));
        settle(100);
        // a grid cell stacks its cover over its text; a list row puts them side by side
        assertEquals(LinearLayout.VERTICAL, ((LinearLayout) apples.getChildAt(0)).getOrientation());
        screen.findViewById(R.id.sort_layout).performClick();
        settle(100);
        assertEquals(LinearLayout.HORIZONTAL, ((LinearLayout) apples.getChildAt(0)).getOrientation());
    }

    @Test
    public void sortBarWaitsForThePages() throws Exception {
        Intent intent = intentFromTab(ProductCategoryStyle4CategoryActivity.class, 1, "Fruit");
        ProductCategoryStyle4CategoryActivity screen;
        // Holding the store's monitor keeps the categories loading while the screen is checked; a
        // tap on ll_order then opens no popup window.
        synchronized (server().getStore()) { // the categories are still on their way
            screen = Robolectric.buildActivity(ProductCategoryStyle4CategoryActivity.class, intent).setup().get();
            screen.findViewById(R.id.ll_order).performClick();
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        }
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null);
        screen.findViewById(R.id.ll_order).performClick();
        // Once the three pages exist, the same tap opens the order popup.
        assertNotNull(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void sortTappedDuringALoadAndSignInKeptOnReturn() throws Exception {
        addProducts(111, 20);
        EventBus.getDefault().postSticky(new AMEvent.Logined()); // an earlier sign-in
        ActivityController<ProductCategoryStyle4CategoryActivity> controller = Robolectric.buildActivity(
                ProductCategoryStyle4CategoryActivity.class, intentFromTab(ProductCategoryStyle4CategoryActivity.class, 2, "Fruit")).setup();
        final ViewPager pager = (ViewPager) controller.get().findViewById(R.id.view_pager);
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null);
        final RecyclerView apples = list(pager);
        waitUntil(() -> apples.getAdapter().getItemCount() == 15);

        // the second tap comes before the first one's page: the list follows the second
        View apple = page(pager);
        apple.findViewById(R.id.ll_search_order_price).performClick();
        // Both taps come before the first sorted page arrives; after settling, the list shows the
        // high-to-low order of the second tap.
        apple.findViewById(R.id.ll_search_order_price).performClick();
        settle(1500);
        assertEquals("Extra 20", titles(apples).get(0));

        // leaving and coming back keeps the pages loaded
        scrollToEnd(apples);
        waitUntil(() -> apples.getAdapter().getItemCount() == 22);
        // Stopping and starting the screen again must keep all 22 loaded products instead of
        // reloading from the first page.
        controller.pause().stop().start().resume();
        settle(1500);
        assertEquals(22, apples.getAdapter().getItemCount());
    }

    @Test
    public void sortBarDropDownsPickThePageAndItsOrder() throws Exception {
        addProducts(111, 20);
        ProductCategoryStyle4CategoryActivity screen = openFromTab(ProductCategoryStyle4CategoryActivity.class, 1, "Fruit");
        final ViewPager pager = (ViewPager) screen.findViewById(R.id.view_pager);
        waitUntil(() -> pager.getAdapter().getCount() == 3 && page(pager) != null);
        final RecyclerView apples = list(pager);
        waitUntil(() -> apples.getAdapter().getItemCount() == 15);
        // With third style 1 the page's own sort bar is gone and tv_category names the shown
        // category.
        assertEquals(View.GONE, page(pager).findViewById(R.id.rl_sort).getVisibility());
        assertEquals("Apples", ((TextView) screen.findViewById(R.id.tv_category)).getText().toString());

        screen.findViewById(R.id.ll_order).performClick();
        settle(200);
        // The order popup's "Price: high to low" reorders the current page, putting "Extra 20"
        // first.
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Price: high to low");
        waitUntil(() -> titles(apples).get(0).equals("Extra 20"));

        screen.findViewById(R.id.ll_category).performClick();
        settle(200);
        tap(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView(), "Berries");
        // Picking "Berries" moves the pager to its third page (index 2) and updates tv_category;
        // list(pager) is called again because the current page has changed.
        assertEquals(2, pager.getCurrentItem());
        assertEquals("Berries", ((TextView) screen.findViewById(R.id.tv_category)).getText().toString());
        waitUntil(() -> page(pager) != null && titles(list(pager)).equals(Collections.singletonList("Blueberries 125g")));
    }
}
