/*
 * Checks the shared product list screen in each of its modes, chosen by intent extras: a category
 * id, a promotion key with its tip, a live room id, and a recommend area key. Pages of 15 are
 * appended by pullUp, the sort, tag filter and grid switch are driven by taps, and the server is
 * stopped with stopServer to make a next page or a first load fail. The helpers open the screen
 * with merged extras, put every product into a promotion so it spans several pages, and run a pull
 * while the server is down.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.stopServer;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.SearchActivityTest.click;
import static com.ixdelin.mobile.module.product.activities.SearchActivityTest.pullUp;
import static com.ixdelin.mobile.module.product.activities.SearchActivityTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.PromotionActive;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProductsActivityTest {

    @Before
    public void setUp() throws Exception {
        // Runs before every test so that each one starts from the seeded store.
        freshStart();
    }

    /** The 16 snacks as the category list opens them: two pages and the end, sort, tag filter, grid. */
    @Test
    public void listsACategoryWithPagingSortFilterAndGrid() throws Exception {
        // Opens category 3 as the category list does, with the recommend block and banner turned
        // off.
        ProductsActivity activity = open(new Intent().putExtra("title", "Snacks").putExtra("id", 3)
                .putExtra("recommend", false).putExtra("banner", false).putExtra("seq", 3));
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        View refresh = activity.findViewById(R.id.refresh_layout);
        waitUntil(() -> rows(list).size() == 15);
        settle(300);
        assertTrue(texts(activity.findViewById(R.id.toolbar)).contains("Snacks"));
        assertEquals(Arrays.asList("Dark Chocolate 100g", "Salted Potato Chips", "Cheese Crackers"), rows(list).subList(0, 3));
        pullUp(refresh);
        waitUntil(() -> rows(list).size() == 16);
        // With 16 items, the second page holds 1 and a third pull adds nothing.
        pullUp(refresh);
        settle(300);
        assertEquals(16, rows(list).size());

        activity.findViewById(R.id.ll_search_order_price).performClick();
        // Tapping the price sort reloads the list, so the wait checks the new first item rather
        // than the old one.
        waitUntil(() -> rows(list).get(0).equals("Seaweed Snack"));

        assertEquals(View.VISIBLE, activity.findViewById(R.id.filter).getVisibility());
        activity.findViewById(R.id.filter).performClick();
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        click(dialog, "Organic");
        click(dialog, "Confirm");
        // The Organic tag leaves three snacks, listed in the current price order.
        waitUntil(() -> rows(list).equals(Arrays.asList("Oat Cookies", "Trail Mix", "Almonds 300g")));

        // sort_layout switches to a grid and saves the choice under "products_layout"/"grid". The
        // filtered items stay as they were.
        activity.findViewById(R.id.sort_layout).performClick();
        assertTrue(list.getLayoutManager() instanceof GridLayoutManager);
        assertTrue(PreferenceUtils.getBoolean(activity, "products_layout", "grid", false));
        assertEquals(Arrays.asList("Oat Cookies", "Trail Mix", "Almonds 300g"), rows(list));
    }

    /** A promotion (with its tip), a live room (in the room's order) and a recommend area, paged. */
    @Test
    public void listsAPromotionALiveRoomAndAnArea() throws Exception {
        // The ActiveInfo extra supplies the name that the screen shows after "Promotion: ".
        ProductsActivity promotion = open(new Intent().putExtra("title", "Snack week: 20% off")
                .putExtra("promotion_key", "pr1").putExtra("active", new PromotionActive.ActiveInfo(1, "Snack week: 20% off")));
        RecyclerView promotionList = promotion.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(promotionList).size() == 9);
        assertTrue(texts(promotion).contains("Promotion: Snack week: 20% off"));

        ProductsActivity live = open(new Intent().putExtra("title", "Tea tasting live").putExtra("live_id", "live1"));
        RecyclerView liveList = live.findViewById(R.id.recycler_view);
        // The live room's products come back in the room's order, not sorted.
        waitUntil(() -> rows(liveList).equals(Arrays.asList("Jasmine Green Tea 250g", "Arabica Coffee Beans 500g",
                "Oolong Tea 200g", "Orange Juice 1L")));

        ProductsActivity area = open(new Intent().putExtra("title", "Recommended for you").putExtra("area_key", "home_bottom"));
        RecyclerView areaList = area.findViewById(R.id.recycler_view);
        // The area mode pages like the home area screen: 15, then 25 after one pull.
        waitUntil(() -> rows(areaList).size() == 15);
        settle(300);
        pullUp(area.findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(areaList).size() == 25);
    }

    /** A next page that fails (category or promotion) keeps the pages shown; a later pull up appends it. */
    @Test
    public void aFailedNextPageKeepsThePagesShown() throws Exception {
        ProductsActivity category = open(new Intent().putExtra("title", "Snacks").putExtra("id", 3));
        RecyclerView list = category.findViewById(R.id.recycler_view);
        waitUntil(() -> rows(list).size() == 15);
        settle(300);
        // Category paging fails once here, and the retry then loads the remaining 1.
        failNextPage(category);
        assertEquals(15, rows(list).size());
        assertEquals(View.GONE, category.findViewById(R.id.empty).getVisibility());
        pullUp(category.findViewById(R.id.refresh_layout));
        waitUntil(() -> rows(list).size() == 16);

        promoteAllProducts("pr1");
        ProductsActivity promotion = open(new Intent().putExtra("title", "Snack week").putExtra("promotion_key", "pr1"));
        RecyclerView promotionList = promotion.findViewById(R.id.recycler_view);
        // With all 44 products in the promotion, the pages are 15, 15 and 14, so a second page
        // exists to fail.
        waitUntil(() -> rows(promotionList).size() == 15);
        settle(300);
        failNextPage(promotion);
        assertEquals(15, rows(promotionList).size());
        // Restarting the server returns the promotion to its seed contents, so all products are
        // added again before the retry.
        promoteAllProducts("pr1"); // the restarted server starts from the seed
        pullUp(promotion.findViewById(R.id.refresh_layout));
        // The retry appends the second page, giving 15 + 15 = 30.
        waitUntil(() -> rows(promotionList).size() == 30);
    }

    /** Puts all 44 products in the promotion, so that it has three pages. */
    private static void promoteAllProducts(String promotion) throws Exception {
        JsonArray all = new JsonArray();
        for (JsonObject product : server().getStore().list("products")) {
            // Collects each product's id element as it is, without converting it.
            all.add(product.get("id"));
        }
        // Replaces the promotion's productIds, rather than appending to them.
        server().getStore().find("promotions", "id", promotion).add("productIds", all);
    }

    /** Pulls up for the next page while the server is down, then starts it again. */
    private static void failNextPage(ProductsActivity activity) throws Exception {
        // server() in finally starts the server again even if the pull throws, so the test can go
        // on.
        stopServer();
        try {
            pullUp(activity.findViewById(R.id.refresh_layout));
            settle(500);
        } finally {
            server();
        }
    }

    /** An unknown promotion and a server that is down both end in the empty view. */
    @Test
    public void showsTheEmptyViewWhenTheListCannotBeHad() throws Exception {
        // An unknown promotion key loads no products and shows the empty view with "No products".
        ProductsActivity promotion = open(new Intent().putExtra("title", "Gone").putExtra("promotion_key", "nope"));
        waitUntil(() -> promotion.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
        assertTrue(texts(promotion).contains("No products"));

        // With the server down at the first load, the category shows the empty view along with an
        // error toast.
        stopServer();
        try {
            ProductsActivity category = open(new Intent().putExtra("title", "Snacks").putExtra("id", 3));
            waitUntil(() -> category.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertTrue(ShadowToast.getTextOfLatestToast() != null);
        } finally {
            server();
        }
    }

    /**
     * Merges the caller's extras into an explicit intent and returns as soon as setup() ends. Each
     * test waits for the rows it needs.
     */
    private static ProductsActivity open(Intent extras) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductsActivity.class).putExtras(extras);
        return Robolectric.buildActivity(ProductsActivity.class, intent).setup().get();
    }
}
