/*
 * Robolectric tests of the home screen opened from the launcher, where every area, including the
 * endless "home_bottom" product list, sits in one RecyclerView that fills from the server in the
 * background, so each step polls with waitUntil rather than asserting at once. bottomProducts
 * reads the bottom area's product count through the load-more footer, and reachEnd drags the list
 * to its end, which is what asks for the next bottom page. Tests change the server store or stop
 * the server between steps and then check what a refresh, a failure or a return to the screen
 * shows. signInOrOut pauses and stops the home, finishes SignInActivity from the account deep
 * link, then restarts and resumes the home, which is when the badge and the bottom pages follow
 * the new sign-in state.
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
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdelin.mobile.module.account.SignInActivity;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.product.R;

import java.util.Arrays;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

// tall enough that the areas above the bottom products are all laid out at once
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h3000dp")
public class ProductActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /** H1 from the launcher: areas, endless bottom products, back to top, refresh, badge on sign-in and out. */
    @Test
    public void homeTabLoadsPagesAndFollowsSignInAndOut() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // The app's launcher intent has to resolve to ProductActivity, and the screen is built
        // from that same intent, so the launch path itself is covered.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(ProductActivity.class.getName(), launcher.getComponent().getClassName());
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class, launcher).setup();
        final ProductActivity home = controller.get();
        final RecyclerView list = home.findViewById(R.id.recycler_view);
        // bottomProducts gives -1 until the footer and the product adapter exist, so waiting for
        // exactly 10 waits for the layout and the first bottom page together.
        waitUntil(() -> bottomProducts(list) == 10);

        // the seed's areas in its order: top banner, quick menu, articles, adverts, roll adverts, three product areas, bottom
        assertEquals(9, list.getAdapter().getItemCount());
        List<String> shown = texts(home);
        List<String> titles = Arrays.asList("Fruit", "New arrivals", "Keeping apples crisp for weeks", "Brewing green tea at the right heat",
                "Red Fuji Apples 1kg", "Flash sale", "Best sellers", "Recommended for you");
        // Starting at -1 makes a missing title fail as well, since indexOf then returns -1, which
        // is not greater than -1; each later title must come after the one before it, so the loop
        // checks order and not only presence.
        int last = -1;
        for (String title : titles) {
            assertTrue(shown.toString(), shown.indexOf(title) > last);
            last = shown.indexOf(title);
        }
        // Nobody is signed in yet, so the cart badge stays hidden.
        assertEquals(View.GONE, home.findViewById(R.id.cart_num).getVisibility());
        // an article's title opens its content
        assertTrue(clickText(list, "Brewing green tea at the right heat"));
        Intent article = shadowOf(home).getNextStartedActivity();
        assertEquals(DetailWebviewActivity.class.getName(), article.getComponent().getClassName());
        // The article's content travels as an Intent extra and must equal the stored article
        // "ar2".
        assertEquals(server().getStore().find("articles", "id", "ar2").get("content").getAsString(), article.getStringExtra("content"));

        // endless "home_bottom": pages of 10, 10 and 5, then the end
        reachEnd(list);
        // Each drag to the end loads one more page: 10 plus 10 gives 20, then the last 5 give 25.
        waitUntil(() -> bottomProducts(list) == 20);
        reachEnd(list);
        waitUntil(() -> bottomProducts(list) == 25);
        reachEnd(list);
        // A fourth drag finds nothing more; after a short settle the count is still 25 and the
        // footer shows the end-of-list string.
        settle(200);
        assertEquals(25, bottomProducts(list));
        assertEquals(home.getString(R.string.all_already_reach_bottom),
                ((TextView) home.findViewById(R.id.load_more_footer)).getText().toString());

        View backTop = home.findViewById(R.id.back_top);
        // The back-to-top button shows only once the list has scrolled down; clicking it must
        // bring the list to the top (it can no longer scroll up) and hide the button again.
        assertEquals(View.VISIBLE, backTop.getVisibility());
        backTop.performClick();
        settle(100);
        assertFalse(list.canScrollVertically(-1));
        assertEquals(View.GONE, backTop.getVisibility());

        // pull to refresh shows what the server holds now, from the first bottom page again
        server().getStore().find("recommendAreas", "recommendArea", "home_area_01").addProperty("title", "Spring arrivals");
        // (what the refresh layout calls when pulled; its settle animation does not run here)
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        // Both conditions together show that a refresh reloads the areas from the changed store
        // and restarts bottom paging at its first page of 10.
        waitUntil(() -> texts(home).contains("Spring arrivals") && bottomProducts(list) == 10);
        assertEquals(9, list.getAdapter().getItemCount());
        reachEnd(list);
        waitUntil(() -> bottomProducts(list) == 20);

        // sign in through the account module's deep link; back on home the badge shows m1's 21 items
        // and the page reloads from its first bottom page
        signInOrOut(controller, "Sign in");
        // The badge must show m1's 21 items and be visible, while the bottom list falls back to
        // 10, which shows the page reloaded after the sign-in.
        waitUntil(() -> "21".equals(((Button) home.findViewById(R.id.cart_num)).getText().toString())
                && home.findViewById(R.id.cart_num).getVisibility() == View.VISIBLE && bottomProducts(list) == 10);
        settle(300);
        // The reload after sign-in still yields the same nine areas.
        assertEquals(9, list.getAdapter().getItemCount());

        signInOrOut(controller, "Sign out");
        // After sign-out the badge is hidden again.
        waitUntil(() -> home.findViewById(R.id.cart_num).getVisibility() == View.GONE);
    }

    /** Server down: the empty view and the load error, spinner stopped; once it is back a refresh fills the page. */
    @Test
    public void serverDownShowsLoadErrorAndRefreshRecovers() throws Exception {
        // The server is stopped before the screen is built so that its first load fails; the
        // finally block calls server() to bring it back even when an assertion fails.
        stopServer();
        ProductActivity home;
        try {
            home = Robolectric.buildActivity(ProductActivity.class).setup().get();
            View empty = home.findViewById(R.id.empty);
            waitUntil(() -> empty.getVisibility() == View.VISIBLE);
            assertEquals(home.getString(R.string.load_error), ShadowToast.getTextOfLatestToast());
            settle(200);
            // After the failure the refresh spinner must have stopped, not spin forever.
            assertFalse(((SwipeRefreshLayout) home.findViewById(R.id.refresh_layout)).isRefreshing());
        } finally {
            server();
        }
        RecyclerView list = home.findViewById(R.id.recycler_view);
        ((SwipeRefreshLayout.OnRefreshListener) home.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        // A refresh with the server back must fill all nine areas and hide the empty view.
        waitUntil(() -> list.getAdapter().getItemCount() == 9);
        assertEquals(View.GONE, home.findViewById(R.id.empty).getVisibility());
    }

    /** Signed in earlier: coming back to the home keeps the bottom pages loaded. */
    @Test
    public void returningAfterASignInKeepsThePagesLoaded() throws Exception {
        // A sticky event stays on the EventBus after posting, so a screen built afterwards can
        // still receive this earlier sign-in.
        EventBus.getDefault().postSticky(new AMEvent.Logined());
        ActivityController<ProductActivity> controller = Robolectric.buildActivity(ProductActivity.class).setup();
        RecyclerView list = controller.get().findViewById(R.id.recycler_view);
        waitUntil(() -> bottomProducts(list) == 10);
        reachEnd(list);
        waitUntil(() -> bottomProducts(list) == 20);
        // Leaving and coming back must not reset the bottom list: it still holds 20 after the
        // wait.
        controller.pause().stop().restart().resume();
        settle(1500);
        assertEquals(20, bottomProducts(list));
    }

    /** The bottom products fail at first; reaching the end loads their first page and then the next. */
    @Test
    public void bottomProductsPageOnAfterAFailedFirstPage() throws Exception {
        List<com.google.gson.JsonObject> areas = server().getStore().list("recommendAreas");
        com.google.gson.JsonObject bottom = server().getStore().find("recommendAreas", "recommendArea", "home_bottom");
        // Taking "home_bottom" out of the store makes the bottom products fail, so the home shows
        // the load error and only eight areas.
        areas.remove(bottom);
        ProductActivity home = Robolectric.buildActivity(ProductActivity.class).setup().get();
        RecyclerView list = home.findViewById(R.id.recycler_view);
        waitUntil(() -> home.getString(R.string.load_error).equals(ShadowToast.getTextOfLatestToast())
                && list.getAdapter().getItemCount() == 8);
        // The same object goes back into the same store list, and reaching the end then loads the
        // bottom's first page and afterwards its second.
        areas.add(bottom);
        reachEnd(list);
        waitUntil(() -> bottomProducts(list) == 10);
        reachEnd(list);
        waitUntil(() -> bottomProducts(list) == 20);
    }

    private static void signInOrOut(ActivityController<ProductActivity> controller, String button) throws Exception {
        ProductActivity home = controller.get();
        LoginHelper.startLogin(home);
        Intent deepLink = shadowOf(home).getNextStartedActivity();
        // The deep link is resolved through the package manager, so the test checks that it
        // reaches SignInActivity, not just that some intent was started.
        assertEquals(SignInActivity.class.getName(),
                home.getPackageManager().resolveActivity(deepLink, 0).activityInfo.name);
        // The home is paused and stopped before the sign-in screen starts and is restarted only
        // after that screen finishes, as it would be if it were covered.
        controller.pause().stop();
        Activity signIn = Robolectric.buildActivity(SignInActivity.class, deepLink).setup().get();
        assertTrue(clickText(signIn.getWindow().getDecorView(), button));
        waitUntil(signIn::isFinishing);
        controller.restart().resume();
    }

    /**
     * Depth-first search that clicks the first TextView whose whole text equals the given text and
     * returns performClick's result; it returns false when no view matches.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (clickText(group.getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The products of the "home_bottom" area as its list holds them. */
    private static int bottomProducts(RecyclerView list) {
        // The footer exists only once the bottom area is bound; before that the count is -1, which
        // no wait in these tests accepts.
        View footer = list.getRootView().findViewById(R.id.load_more_footer);
        if (footer == null) {
            return -1;
        }
        // The product list is looked up under the footer's parent, so only the bottom area's
        // products are counted and not those of the other product areas.
        RecyclerView products = ((View) footer.getParent()).findViewById(R.id.area_products);
        return products.getAdapter() == null ? -1 : products.getAdapter().getItemCount();
    }

    /** Drags the list up, a finger's stroke at a time, until it can scroll no further. */
    private static void reachEnd(RecyclerView list) {
        // Each stroke runs from 90% to 10% of the list height in ten moves 100 ms apart; the loop
        // repeats until the list cannot scroll down any further, and a page that loads afterwards
        // needs another call.
        do {
            long time = SystemClock.uptimeMillis();
            float x = list.getWidth() / 2f;
            float from = list.getHeight() * 0.9f;
            float to = list.getHeight() * 0.1f;
            list.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, from, 0));
            for (int i = 1; i <= 10; i++) {
                // Example: with a height of 1000, from is 900 and to is 100, so move 5 lands at
                // 900 + (100 - 900) * 5 / 10 = 500.
                list.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 100, MotionEvent.ACTION_MOVE, x, from + (to - from) * i / 10, 0));
            }
            // a pause before lifting the finger: no fling
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_MOVE, x, to, 0));
            list.dispatchTouchEvent(MotionEvent.obtain(time, time + 2000, MotionEvent.ACTION_UP, x, to, 0));
        } while (list.canScrollVertically(1));
    }
}
