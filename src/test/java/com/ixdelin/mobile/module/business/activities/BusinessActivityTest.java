package com.ixdelin.mobile.module.business.activities;

import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.BusinessHomepage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

/** B2: the business tab's home page and the screens its entries open. */
@RunWith(RobolectricTestRunner.class)
public class BusinessActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        // Signed in as the seeded member so a member's voucher states appear; the guest case signs
        // out on its own.
        AppTestSupport.signIn("13800000001");
    }

    private static RecyclerView list(Activity activity, int id) {
        return (RecyclerView) activity.findViewById(id);
    }

    /**
     * findViewHolderForAdapterPosition returns null for a row that is not laid out, so the row is
     * scrolled into place and the looper is given 50 ms before the click.
     */
    private static void tap(RecyclerView rv, int position) throws Exception {
        rv.scrollToPosition(position);
        AppTestSupport.settle(50);
        rv.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    /** Taps the home page entry with the title and opens the screen it starts. */
    private static Activity openEntry(Activity home, String title) throws Exception {
        RecyclerView entries = list(home, R.id.recycler_view);
        @SuppressWarnings("unchecked")
        List<BusinessHomepage.Entry> data = ((com.chad.library.adapter.base.BaseQuickAdapter<BusinessHomepage.Entry, ?>) entries.getAdapter()).getData();
        for (int i = 0; i < data.size(); i++) {
            if (title.equals(data.get(i).getTitle())) {
                tap(entries, i);
                // getNextStartedActivity takes the Intent the tap started, and a new
                // BusinessActivity is built from it; a title missing from the adapter's data ends
                // in an AssertionError.
                Intent intent = shadowOf(home).getNextStartedActivity();
                return Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
            }
        }
        throw new AssertionError("no entry " + title);
    }

    @Test
    public void homePageOpensCategoryVoucherCentreAndTakeawayMenu() throws Exception {
        Activity home = Robolectric.buildActivity(BusinessActivity.class).setup().get();
        waitUntil(() -> texts(home).contains("Snacks"));

        Activity snacks = openEntry(home, "Snacks");
        // 16 and 2 are the seed's product counts for these two categories.
        waitUntil(() -> list(snacks, R.id.recycler_view).getAdapter().getItemCount() == 16);
        assertTrue(texts(snacks).contains("Snacks"));
        Activity fresh = openEntry(home, "Fresh Food");
        waitUntil(() -> list(fresh, R.id.recycler_view).getAdapter().getItemCount() == 2);

        Activity vouchers = openEntry(home, "Daily deals");
        RecyclerView voucherList = list(vouchers, R.id.recycler_view);
        waitUntil(() -> voucherList.getAdapter().getItemCount() == 20);
        // Scrolling to the last of the first 20 rows asks for the next page, which adds 3 for 23
        // in all.
        voucherList.smoothScrollToPosition(19);
        waitUntil(() -> voucherList.getAdapter().getItemCount() == 23);
        voucherList.scrollToPosition(0);
        AppTestSupport.settle(50);
        View receive = voucherList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_receive_voucher);
        receive.performClick();
        // Passes only when the row's button text becomes the voucher_received string, which needs
        // the server's answer to arrive on the main looper.
        waitUntil(() -> vouchers.getString(R.string.voucher_received).equals(
                ((android.widget.TextView) voucherList.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_receive_voucher)).getText().toString()));

        Activity menu = openEntry(home, "Noodle Bar");
        RecyclerView types = list(menu, R.id.waimai_type_recycler);
        RecyclerView dishes = list(menu, R.id.waimai_product_recycler);
        waitUntil(() -> types.getAdapter().getItemCount() == 3 && dishes.getAdapter().getItemCount() == 10);
        AppTestSupport.settle(100);
        assertTrue(texts(menu).containsAll(Arrays.asList("Noodles", "Beef Noodle Soup")));
        // Tapping the third type moves the dish list to its section, so Lemon Tea comes into view
        // and that type's name is selected after 100 ms of looper time.
        tap(types, 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(texts(menu).contains("Lemon Tea"));
        assertTrue(types.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.category_name).isSelected());
    }

    @Test
    public void aCategoryLongerThanTheScreenShowsItsEndFooterWhenScrolledDown() throws Exception {
        Intent intent = BusinessActivity.intent(RuntimeEnvironment.getApplication(), BusinessActivity.PAGE_THIRD_CATEGORY)
                .putExtra("categoryID", "3");
        Activity snacks = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        RecyclerView products = list(snacks, R.id.recycler_view);
        waitUntil(() -> products.getAdapter().getItemCount() == 16);
        // the end footer comes 600 ms after the last page
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        // 17 is the 16 products plus the end footer row, which is present once its 600 ms delay
        // has passed within the 700 ms idled.
        assertEquals(17, products.getAdapter().getItemCount());
        // Scrolling far past the end puts the last row, position 16, on screen, so a holder exists
        // for it.
        products.scrollBy(0, 100000);
        AppTestSupport.settle(50);
        assertTrue(products.findViewHolderForAdapterPosition(16) != null);
    }

    @Test
    public void voucherCentrePulledWhileItsNextPageLoadsStartsOverFromTheFirstPage() throws Exception {
        Intent intent = BusinessActivity.intent(RuntimeEnvironment.getApplication(), BusinessActivity.PAGE_VOUCHER_CENTER)
                .putExtra("category_id", "vc1");
        AppCompatActivity page = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        RecyclerView vouchers = list(page, R.id.recycler_view);
        waitUntil(() -> vouchers.getAdapter().getItemCount() == 20);
        AppTestSupport.settle(50);
        // The first title before the pull is the baseline that the refreshed list must start with
        // again.
        String first = voucherTitle(vouchers, 0);
        // the server holds its answers (its store is locked) while the next page is out and the list is pulled
        synchronized (AppTestSupport.server().getStore()) {
            // Scrolling to row 19 sends the next-page request, which stays blocked while this
            // thread holds the store's lock; the refresh is then fired on the fragment directly.
            vouchers.smoothScrollToPosition(19);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            ((SwipeRefreshLayout.OnRefreshListener) page.getSupportFragmentManager().findFragmentById(R.id.fragment_container)).onRefresh();
        }
        // Leaving the block releases the lock, so both held answers arrive; at least 20 rows must
        // remain, and row 0 must be the same voucher as before.
        AppTestSupport.settle(1500);
        assertTrue(vouchers.getAdapter().getItemCount() >= 20);
        vouchers.scrollToPosition(0);
        AppTestSupport.settle(50);
        assertEquals(first, voucherTitle(vouchers, 0));
    }

    private static String voucherTitle(RecyclerView vouchers, int position) {
        return ((android.widget.TextView) vouchers.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.voucher_title)).getText().toString();
    }

    @Test
    public void voucherCentreMarksReceivedAndSoldOutAndSendsGuestsToSignIn() throws Exception {
        Intent intent = BusinessActivity.intent(RuntimeEnvironment.getApplication(), BusinessActivity.PAGE_VOUCHER_CENTER)
                .putExtra("category_id", "vc2");
        Activity member = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        // All three states must show together: one received, one sold out and one still to get.
        waitUntil(() -> texts(member).containsAll(Arrays.asList("Received", "All gone", "Get")));
        View soldOut = list(member, R.id.recycler_view).findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.btn_receive_voucher);
        assertFalse(soldOut.isEnabled());

        AppTestSupport.signOut();
        // The same Intent is reused for a guest; with no member signed in, tapping Get starts the
        // login deep link instead of a request.
        Activity guest = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
        waitUntil(() -> list(guest, R.id.recycler_view).getAdapter().getItemCount() == 3);
        AppTestSupport.settle(50);
        list(guest, R.id.recycler_view).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btn_receive_voucher).performClick();
        assertEquals("ixdelin://module.account.login", shadowOf(guest).getNextStartedActivity().getDataString());
    }

    @Test
    public void menuViewRebuiltWhileLoadingKeepsOneSectionIndexPerCategory() throws Exception {
        Intent intent = BusinessActivity.intent(RuntimeEnvironment.getApplication(), BusinessActivity.PAGE_WAIMAI)
                .putExtra("shopID", "w1");
        AppCompatActivity menu;
        // the server holds its answer (its store is locked) until the view has been rebuilt
        synchronized (AppTestSupport.server().getStore()) {
            menu = Robolectric.buildActivity(BusinessActivity.class, intent).setup().get();
            FragmentManager fragments = menu.getSupportFragmentManager();
            Fragment fragment = fragments.findFragmentById(R.id.fragment_container);
            // Detaching and then attaching with commitNow destroys and rebuilds the fragment's
            // view at once, while the menu answer is still held by the lock.
            fragments.beginTransaction().detach(fragment).commitNow();
            fragments.beginTransaction().attach(fragment).commitNow();
        }
        RecyclerView types = list(menu, R.id.waimai_type_recycler);
        RecyclerView dishes = list(menu, R.id.waimai_product_recycler);
        waitUntil(() -> dishes.getAdapter().getItemCount() == 10);
        AppTestSupport.settle(100);
        // the Rice section (dishes 4-6) at the top selects Rice
        ((LinearLayoutManager) dishes.getLayoutManager()).scrollToPositionWithOffset(5, 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Three types means the rebuild did not add a second set of section indexes, and the
        // selected type follows the scrolled section.
        assertEquals(3, types.getAdapter().getItemCount());
        assertTrue(types.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.category_name).isSelected());
    }

    @Test
    public void homePageWithTheServerDownShowsItsEmptyView() throws Exception {
        // With the server stopped the home request fails, so the empty view and a toast must
        // appear.
        AppTestSupport.stopServer();
        try {
            Activity home = Robolectric.buildActivity(BusinessActivity.class).setup().get();
            waitUntil(() -> home.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertTrue(ShadowToast.getTextOfLatestToast() != null);
        } finally {
            AppTestSupport.server();
        }
    }
}
