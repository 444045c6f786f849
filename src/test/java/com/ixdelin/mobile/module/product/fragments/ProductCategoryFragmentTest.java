/*
 * Exercises the category tab hosted by TypeModuleActivity under each layout style the server can
 * choose. It also covers a failed or empty load with retry, reloads after a sign-in event, and
 * pull-to-refresh. open(style) writes the style into the server's category settings, builds a new
 * activity and waits for the progress bar to go, so each call replaces the controller held from
 * before. Views are reached through the CategoryViews helpers, and jump popups through the
 * application's latest popup window. Server data is changed in place between steps to drive the
 * retry and refresh cases.
 */
package com.ixdelin.mobile.module.product.fragments;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.CategoryViews.page;
import static com.ixdelin.mobile.module.product.CategoryViews.scrollToEnd;
import static com.ixdelin.mobile.module.product.CategoryViews.tap;
import static com.ixdelin.mobile.module.product.CategoryViews.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductCategoryStyle4CategoryActivity;
import com.ixdelin.mobile.module.product.activities.ProductFirstCategoryActivity;
import com.ixdelin.mobile.module.product.activities.ProductsActivity;
import com.ixdelin.mobile.module.product.activities.TypeModuleActivity;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** H2: the category tab (TypeModuleActivity > ProductCategoryFragment) in its layout styles. */
@RunWith(RobolectricTestRunner.class)
public class ProductCategoryFragmentTest {
    private ActivityController<TypeModuleActivity> controller;

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /** Opens the tab with the server's layout style set to this one (0: the server is down). */
    private View open(int style) throws Exception {
        // Style 0 leaves the stored setting as it is. The failure test uses it while the server is
        // stopped.
        if (style > 0) {
            ((JsonObject) server().getStore().setting("categorySettings")).addProperty("b2c_category_layout_style", style);
        }
        controller = Robolectric.buildActivity(TypeModuleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), TypeModuleActivity.class)).setup();
        final View root = controller.get().getWindow().getDecorView();
        // Loading counts as finished once the progress bar is gone. That happens after both a
        // successful and a failed load.
        waitUntil(() -> root.findViewById(R.id.progress_bar).getVisibility() == View.GONE);
        return root;
    }

    /** The shown jump popup's content. */
    private static View popup() throws InterruptedException {
        // The settle lets the popup appear before it is read. Without it, the latest popup could
        // still be an older one or none.
        AppTestSupport.settle(100);
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
    }

    private static ViewPager pager(View root, int id) {
        return (ViewPager) root.findViewById(id);
    }

    @Test
    public void eachLayoutStyleShowsTheCategoriesAndOpensThem() throws Exception {
        // style 1: the side list (all-category, hidden and empty types left out) beside the pages
        View root = open(1);
        // The side list holds 4 entries once the left-out types are dropped.
        assertEquals(4, ((RecyclerView) root.findViewById(R.id.recycler_view)).getAdapter().getItemCount());
        final ViewPager pages = pager(root, R.id.viewpager);
        waitUntil(() -> texts(page(pages)).containsAll(java.util.Arrays.asList("Eggs", "Fruit", "Apples")));
        tap(root, "Snacks");
        // Tapping Snacks in the side list moves the pager to page 2.
        assertEquals(2, pages.getCurrentItem());
        waitUntil(() -> texts(page(pages)).contains("Salted Potato Chips"));

        // style 2: the second level as tabs; a tab with its own products lists them
        root = open(2);
        final View tabPage = page(pager(root, R.id.viewpager));
        TabLayout tabs = (TabLayout) tabPage.findViewById(R.id.tab_layout);
        // The tabs are filled after the data arrives, so the test waits for all 3 before reading
        // the first one.
        waitUntil(() -> tabs.getTabCount() == 3);
        assertEquals("Fruit", tabs.getTabAt(0).getText());
        final ViewPager secondPages = pager(tabPage, R.id.view_pager);
        waitUntil(() -> texts(page(secondPages)).contains("Citrus"));
        // Selecting the third tab, which has its own products, shows those products instead of
        // subcategories.
        tabs.getTabAt(2).select();
        waitUntil(() -> texts(page(secondPages)).contains("Free-range Eggs x10"));
        tabPage.findViewById(R.id.iv_arrow).performClick();
        // Choosing Vegetables in the arrow's jump popup moves the inner pager to position 1.
        tap(popup(), "Vegetables");
        assertEquals(1, secondPages.getCurrentItem());

        // style 3: top tabs; a page lists the second level beside the chosen one's content
        root = open(3);
        final ViewPager tabPages = pager(root, R.id.view_pager);
        final View fresh = page(tabPages);
        waitUntil(() -> texts(fresh).containsAll(java.util.Arrays.asList("Fruit", "Eggs", "Berries")));
        tap(fresh, "Eggs");
        waitUntil(() -> texts(fresh).contains("Quail Eggs x20"));
        tap(root.findViewById(R.id.tab_layout), "Drinks");
        // Tapping the Drinks top tab moves to page 1. The popup jump to Household then moves to
        // page 3.
        assertEquals(1, tabPages.getCurrentItem());
        root.findViewById(R.id.iv_arrow).performClick();
        tap(popup(), "Household");
        assertEquals(3, tabPages.getCurrentItem());

        // style 4: one mixed list; a category opens by its place in it
        root = open(4);
        tap(root, "Snacks");
        // In style 4, each kind of entry opens a different screen: Snacks opens the first-category
        // screen with id 3, Fruit opens the style-4 category screen with id 11, and Eggs opens the
        // product list.
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProductFirstCategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(3, started.getIntExtra("id", 0));
        tap(root, "Fruit");
        started = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(ProductCategoryStyle4CategoryActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(11, started.getIntExtra("id", 0));
        tap(root, "Eggs");
        assertEquals(ProductsActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // New Arrivals must not appear among the entries in this style.
        assertFalse(texts(root).contains("New Arrivals"));
    }

    @Test
    public void failedOrEmptyAnswerShowsTheRetryView() throws Exception {
        // With the server stopped, the first load fails. The finally brings the server back before
        // the store is used.
        AppTestSupport.stopServer();
        View root;
        try {
            root = open(0);
        } finally {
            server();
        }
        List<JsonObject> categories = server().getStore().list("categories");
        // A copy is kept because the stored list is cleared in place and filled again from the
        // copy later.
        List<JsonObject> saved = new ArrayList<>(categories);
        final View empty = root.findViewById(R.id.empty);
        final View progress = root.findViewById(R.id.progress_bar);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // An empty answer is handled like a failure: retry shows the progress bar, then the retry
        // view again.
        categories.clear();
        empty.performClick();
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitUntil(() -> progress.getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, empty.getVisibility());

        // Once the data is back in the store, a retry shows the categories and hides the retry
        // view.
        categories.addAll(saved);
        empty.performClick();
        waitUntil(() -> texts(controller.get()).contains("Household"));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void signInChangeReloadsTheTabsWithoutAddingThemAgain() throws Exception {
        View root = open(2);
        final TabLayout tabs = (TabLayout) page(pager(root, R.id.viewpager)).findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() == 3);
        // A sticky sign-in event followed by a full stop-and-start cycle makes the tab page
        // reload. The tab count must stay at 3, not grow by another 3.
        EventBus.getDefault().postSticky(new AMEvent.Logined());
        controller.pause().stop().start().resume();
        AppTestSupport.settle(1500);
        assertEquals(3, tabs.getTabCount());
    }

    @Test
    public void returningAfterASignInKeepsWhatIsShown() throws Exception {
        // Posted before open, so the sticky event is already there when the fragment starts.
        EventBus.getDefault().postSticky(new AMEvent.Logined());
        // style 1: a product page keeps its loaded pages
        View root = open(1);
        tap(root, "Snacks");
        final RecyclerView list = (RecyclerView) page(pager(root, R.id.viewpager)).findViewById(R.id.recycler_view);
        // The page shows 17 rows at first and reaches 18 after scrolling to the end. The check
        // after the stop-and-start cycle proves the second page was kept, not reloaded.
        waitUntil(() -> list.getAdapter().getItemCount() == 17);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 18);
        controller.pause().stop().start().resume();
        AppTestSupport.settle(1500);
        assertEquals(18, list.getAdapter().getItemCount());

        // style 2: the tabs keep the one chosen
        root = open(2);
        final TabLayout tabs = (TabLayout) page(pager(root, R.id.viewpager)).findViewById(R.id.tab_layout);
        waitUntil(() -> tabs.getTabCount() == 3);
        tabs.getTabAt(2).select();
        controller.pause().stop().start().resume();
        AppTestSupport.settle(1500);
        // The third tab, selected before the cycle, must still be the selected one afterwards.
        assertEquals(2, tabs.getSelectedTabPosition());
    }

    @Test
    public void styleFourShownAgainKeepsItsList() throws Exception {
        View root = open(4);
        controller.pause().resume();
        // Resuming does not bring the progress bar back, and the container stays visible.
        assertEquals(View.GONE, root.findViewById(R.id.progress_bar).getVisibility());
        assertEquals(View.VISIBLE, root.findViewById(R.id.container).getVisibility());
    }

    @Test
    public void productPagesCountProductsNotBannerRows() throws Exception {
        View root = open(1);
        tap(root, "Snacks");
        final RecyclerView list = (RecyclerView) page(pager(root, R.id.viewpager)).findViewById(R.id.recycler_view);
        // a spacer and the banner, then the first 15 of Snacks' 16 products
        waitUntil(() -> list.getAdapter().getItemCount() == 17);
        scrollToEnd(list);
        waitUntil(() -> list.getAdapter().getItemCount() == 18);
        // titles counts only product rows, so index 15 is the 16th product, which arrives with the
        // second page.
        assertEquals("Rice Crackers", titles(list).get(15));
    }

    /** Pulls the list down as a finger does. */
    private static void pull(View layout) {
        // All events share one timestamp and press at x 100. The finger goes down at y 10 and
        // moves down to 300, a 290-pixel drag ending with the lift.
        long t = SystemClock.uptimeMillis();
        for (int[] step : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}}) {
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, step[0], 100, step[1], 0));
        }
    }

    @Test
    public void pullToRefreshShowsNewSubcategoriesEachTime() throws Exception {
        View root = open(1);
        final View fresh = page(pager(root, R.id.viewpager));
        waitUntil(() -> texts(fresh).contains("Apples"));
        for (final String name : new String[] {"Mushrooms", "Herbs"}) {
            JsonObject category = new JsonObject();
            // Each new category gets a distinct id: 14 plus 9 gives 23 for Mushrooms, and 14 plus
            // 5 gives 19 for Herbs.
            category.addProperty("id", 14 + name.length());
            category.addProperty("name", name);
            category.addProperty("parent", 1);
            category.addProperty("seq", 9);
            category.addProperty("flag", 0);
            server().getStore().list("categories").add(category);
            // Each pull must show the category added just before it, so a refresh is proven to
            // reload every time, not only once.
            pull(fresh.findViewById(R.id.refresh_layout));
            waitUntil(() -> texts(fresh).contains(name));
        }
    }
}
