/*
 * Drives the chain-store screens under Robolectric against the test server. ChainStoresActivity
 * opens StoreListActivity. The list loads nearby stores, reloads them from search text, pages in
 * more on scrolling, and hands a picked store back through a sticky EventBus event. Each test
 * starts with AppTestSupport.freshStart and a location put into the AppConfigManager singleton,
 * which tearDown clears. Helpers read stores straight from the adapter and search by firing the
 * keyboard's search action. Loads finish asynchronously, so every check polls with waitUntil.
 */
package com.ixdelin.mobile.module.business.activities.chainstores;

import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.amap.api.maps2d.model.LatLng;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.adapters.chainstores.StoreListAdapter;
import com.ixdelin.mobile.module.business.models.chainstores.OnStoreItemClickEvent;
import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.models.BusinessShop;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

/** B1: the chain stores near the user, paged, searched and picked. */
@RunWith(RobolectricTestRunner.class)
public class ChainStoresTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        // What the app's locating (the order-confirm screens' AMap listener) stores: the seed's centre.
        AppConfigManager.getInstance().setLocation(new LatLng(31.2304, 121.4737));
    }

    @After
    public void tearDown() {
        // Clearing the singleton's location keeps it from leaking into test classes that run later
        // in the same JVM.
        AppConfigManager.getInstance().setLocation(null);
    }

    /**
     * Opens the list alone with a bare class intent, for tests that never need the pick handed
     * back to the home screen.
     */
    private static StoreListActivity openList() {
        return Robolectric.buildActivity(StoreListActivity.class,
                new Intent(org.robolectric.RuntimeEnvironment.getApplication(), StoreListActivity.class)).setup().get();
    }

    /**
     * Reads the adapter's data rather than bound views, so off-screen rows count too; callers poll
     * it because loads finish later.
     */
    private static List<BusinessShop> shops(StoreListActivity list) {
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv);
        return ((StoreListAdapter) rv.getAdapter()).getData();
    }

    /**
     * Setting the text and firing IME_ACTION_SEARCH is what starts the search; emptying the field
     * later reloads the nearby list without this action.
     */
    private static void search(StoreListActivity list, String terms) {
        EditText search = (EditText) list.findViewById(R.id.etv_chain_store_search);
        search.setText(terms);
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Also true for an empty list, so callers pair it with a size check.
     */
    private static boolean allOnARoad(List<BusinessShop> shops) {
        for (BusinessShop shop : shops) {
            if (!shop.getAddress().contains("Road")) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void searchPageAndPickAStore() throws Exception {
        // Kept as a controller so the home screen can be paused while the list is in front and
        // resumed afterwards to show the pick.
        ActivityController<ChainStoresActivity> home = Robolectric.buildActivity(ChainStoresActivity.class).setup();
        waitUntil(() -> texts(home.get()).contains("Ixdelin Store Huangpu No.1"));
        home.get().findViewById(R.id.btn_choose_store).performClick();
        Intent intent = shadowOf(home.get()).getNextStartedActivity();
        home.pause();
        // Built from the intent the choose button started, so the list runs as the home screen
        // launched it.
        StoreListActivity list = Robolectric.buildActivity(StoreListActivity.class, intent).setup().get();
        // The first page holds 15 stores, nearest first: s01 leads and is closer than the 15th.
        waitUntil(() -> shops(list).size() == 15);
        assertEquals("s01", shops(list).get(0).getId());
        assertTrue(shops(list).get(0).getDistance() < shops(list).get(14).getDistance());

        search(list, "Road");
        // Both conditions are needed, since the nearby list also has 15 rows before the search
        // results replace it.
        waitUntil(() -> shops(list).size() == 15 && allOnARoad(shops(list)));
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv);
        // Scrolling far past the end triggers loading the next page.
        rv.scrollBy(0, 100000);
        // the second page of the search, not the nearby stores: 20 stores have "Road"
        waitUntil(() -> shops(list).size() == 20);
        assertTrue(allOnARoad(shops(list)));

        ((EditText) list.findViewById(R.id.etv_chain_store_search)).setText("");
        // s04 at position 3 tells the reloaded nearby list apart from search results of the same
        // size.
        waitUntil(() -> shops(list).size() == 15 && shops(list).get(3).getId().equals("s04"));

        rv.scrollToPosition(0);
        // The pause after scrolling to the top lets the view holder at position 1 be laid out, so
        // the lookup below is not null.
        AppTestSupport.settle(100);
        rv.findViewHolderForAdapterPosition(1).itemView.performClick();
        // Sticky, so the event outlives the list, which finishes right after the click.
        OnStoreItemClickEvent picked = EventBus.getDefault().getStickyEvent(OnStoreItemClickEvent.class);
        assertEquals(shops(list).get(1).getId(), picked.getShop().getId());
        assertTrue(list.isFinishing());

        home.resume();
        assertTrue(texts(home.get()).contains(picked.getShop().getTitle()));
    }

    @Test
    public void anUnmatchedSearchShowsTheEmptyView() throws Exception {
        StoreListActivity list = openList();
        RecyclerView rv = (RecyclerView) list.findViewById(R.id.rv);
        waitUntil(() -> shops(list).size() == 15);
        search(list, "Nowhere Lane");
        waitUntil(() -> list.findViewById(R.id.shop_empty_view).getVisibility() == View.VISIBLE);
        assertTrue(shops(list).isEmpty());
        assertEquals(View.GONE, rv.getVisibility());
    }

    @Test
    public void serverDownShowsTheEmptyViewAndAnError() throws Exception {
        // The server is down before the first load; the finally block restarts it so later tests
        // still have one.
        AppTestSupport.stopServer();
        try {
            StoreListActivity list = openList();
            waitUntil(() -> list.findViewById(R.id.shop_empty_view).getVisibility() == View.VISIBLE);
            assertEquals(list.getString(R.string.server_error), ShadowToast.getTextOfLatestToast());
            assertFalse(shops(list).size() > 0);
        } finally {
            AppTestSupport.server();
        }
    }
}
