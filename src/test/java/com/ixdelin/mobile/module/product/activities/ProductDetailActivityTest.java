/*
 * Exercises the product detail screen under Robolectric against the test server reached through
 * AppTestSupport. Each test starts from freshStart, opens the screen with open, taps views and
 * then checks shown texts, dialogs, toasts, the next started activity with its ProductData, and
 * rows in the server's store. Every step follows one pattern: act, drain the main looper, then
 * waitUntil or settle for the server's reply. find locates a shown view by its text, inCart sums
 * cart counts, and the nested Calendar provider records the reminder events that the presell test
 * counts.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.CalendarContract;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import server.Store;

/**
 * Robolectric runs the activities on a simulated main looper, so each tap here is followed by an
 * idle, a settle or a waitUntil before anything is asserted.
 */
@RunWith(RobolectricTestRunner.class)
public class ProductDetailActivityTest {
    /**
     * The application context, used to build intents, read string resources and resolve the deep
     * link.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Runs before every test. Later assertions, such as a starting cart badge of 21, assume
        // that no cart, favourite or group change from an earlier test is still present.
        freshStart();
        app = RuntimeEnvironment.getApplication();
    }

    /**
     * Runs the activity through its lifecycle with setup() and returns it only once loading has
     * ended one way or the other. It is public and static so that ProductPackageActivityTest can
     * open a detail screen the same way.
     */
    public static ProductDetailActivity open(Intent intent) throws Exception {
        final ProductDetailActivity activity = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
        // The comment list view appearing marks a loaded product. isFinishing covers the failure
        // path, where the screen closes itself, so the wait ends for an unknown id or a stopped
        // server too.
        waitUntil(() -> activity.findViewById(R.id.product_comment_recyclerview) != null || activity.isFinishing());
        // An extra 300 ms lets view updates posted after the first load run before the caller
        // reads texts.
        settle(300);
        return activity;
    }

    /**
     * Uses the same "id" extra that the deep link in the first test carries.
     */
    public static ProductDetailActivity open(String id) throws Exception {
        return open(new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("id", id));
    }

    /** The shown view whose text is the given one. */
    static View find(View root, String text) {
        // A view that is INVISIBLE or GONE is skipped together with its whole subtree, so a hidden
        // view with the same text never matches.
        if (root.getVisibility() != View.VISIBLE) {
            return null;
        }
        // Compares the trimmed text for exact equality, and only on TextViews (buttons included).
        // The first match in depth-first, child-index order wins.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString().trim())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Idling the main looper after the tap runs posted work such as dialogs, toasts and activity
     * starts. Replies from the server may still need a waitUntil.
     */
    private static void click(ProductDetailActivity activity, int id) {
        activity.findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** How many of the product (with that attribute key, or any) m1 has in the cart. */
    private static int inCart(String productId, String key) throws Exception {
        // Adds up each matching line's count field rather than counting rows, so one line with
        // count 2 adds 2. A null key matches any attribute key. Only lines whose memberId is m1
        // are counted.
        int count = 0;
        for (JsonObject line : server().getStore().list("cartItems")) {
            if ("m1".equals(line.get("memberId").getAsString()) && productId.equals(line.get("productId").getAsString())
                    && (key == null || key.equals(line.get("customAttrKey").getAsString()))) {
                count += line.get("count").getAsInt();
            }
        }
        return count;
    }

    /**
     * getNextStartedActivity takes the intent off Robolectric's queue of started activities, so
     * each call consumes one started screen. It checks the target class, then returns the
     * ProductData passed under "intent_key_product_data".
     */
    private ProductData orderedData(ProductDetailActivity activity, Class<?> screen) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        return (ProductData) next.getSerializableExtra("intent_key_product_data");
    }

    @Test
    public void deepLinkShowsTheProductWithTabsThatFollowTheScroll() throws Exception {
        // An implicit intent built from the app_id scheme and the module.product.detail host. The
        // resolveActivity check proves the manifest routes it to this activity before the same
        // intent opens the screen.
        Intent link = new Intent("ixdelin.action.goto", Uri.parse(app.getString(R.string.app_id) + "://module.product.detail"));
        link.setPackage(app.getPackageName());
        link.putExtra("id", "101");
        assertEquals(ProductDetailActivity.class.getName(), app.getPackageManager().resolveActivity(link, 0).activityInfo.name);

        ProductDetailActivity activity = open(link);
        List<String> texts = texts(activity);
        // The promotion block shows its lines joined with newlines in a single TextView, so the
        // whole string is matched as one text.
        assertTrue(texts.contains("Spend ¥50, save ¥8\nSpend ¥50, save ¥5\nFruit bundle"));
        for (String shown : new String[]{"1/2", "¥15.90", "Red Fuji Apples 1kg", "Reviews (12)",
                "Fine, nothing special.", "Product", "Reviews", "Details", "Add to cart", "Buy now"}) {
            assertTrue(shown + " in " + texts, texts.contains(shown));
        }

        // btn_layout holds the back-to-top button. Its visibility is checked before and after the
        // jump back to the top.
        View backTop = activity.findViewById(R.id.btn_layout);
        activity.findViewById(R.id.web_container).setMinimumHeight(1000);   // the page as a renderer draws it
        settle(100);
        activity.findViewById(R.id.nested_scroll_view).scrollTo(0, 10);   // the user scrolls, then taps a tab
        find(activity.findViewById(R.id.tab_layout), "Details").performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Scrolling to the Details section takes the page off the top, which makes the back-to-top
        // button appear.
        assertEquals(View.VISIBLE, backTop.getVisibility());
        backTop.findViewById(R.id.btn_back_top).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));   // the smooth scroll
        // After the smooth scroll completes, the page is back at 0 and the button is hidden again.
        assertEquals(0, activity.findViewById(R.id.nested_scroll_view).getScrollY());
        assertEquals(View.GONE, backTop.getVisibility());

        // The "See all" link under the reviews opens ReviewActivity with the same product id.
        find(activity.getWindow().getDecorView(), "See all").performClick();
        Intent reviews = shadowOf(activity).getNextStartedActivity();
        assertEquals(ReviewActivity.class.getName(), reviews.getComponent().getClassName());
        assertEquals("101", reviews.getStringExtra("id"));
    }

    @Test
    public void addsToTheCartAndBuysNowAtTheMemberPrice() throws Exception {
        // Signing in is required: the guest test shows that a cart tap without it starts the login
        // screen instead.
        signIn("13800000001");
        ProductDetailActivity activity = open("101");
        TextView badge = activity.findViewById(R.id.cart_num);
        // The badge fills in asynchronously. 21 is the count this member starts with.
        waitUntil(() -> "21".equals(badge.getText().toString()));

        // One tap adds one unit, so the badge goes from 21 to 22 once the server answers.
        click(activity, R.id.ll_add_to_cart);
        waitUntil(() -> "22".equals(badge.getText().toString()));

        click(activity, R.id.ll_buy_now);
        // groupId is 0 for a plain purchase, as opposed to 802 when joining a group or -1 when
        // opening a new one in the group test.
        ProductData data = orderedData(activity, OrderConfirmActivity.class);
        assertEquals("101", data.getId());
        assertEquals(1, data.getCount());
        // Prices are in hundredths: 1290 × 0.92 = 1186.8, and 1186 is asserted, so the fraction is
        // dropped rather than rounded up.
        assertEquals(1186, data.getPrice());   // Gold: 92 % of 12.90
        assertEquals(0, data.getGroupId());
    }

    @Test
    public void joinsAGroupWhoseOrderFillsItOrOpensANewOne() throws Exception {
        signIn("13800000001");
        ProductDetailActivity activity = open("104");
        // For a group-buy product the bar shows a buy-alone price and hides Buy now.
        assertTrue(texts(activity).contains("Buy alone ¥15.90"));
        assertEquals(View.GONE, activity.findViewById(R.id.ll_buy_now).getVisibility());

        click(activity, R.id.add_to_group);
        Dialog dialog = ShadowDialog.getLatestDialog();
        LinearLayout groups = dialog.findViewById(R.id.group_list);
        // The dialog's group rows load from the server after it opens, hence the wait for both
        // rows.
        waitUntil(() -> groups.getChildCount() == 2);
        assertTrue(texts(groups.getChildAt(0)).toString(), texts(groups.getChildAt(0)).toString().contains("Wang Fang"));
        groups.getChildAt(0).findViewById(R.id.group_join).performClick();
        ProductData data = orderedData(activity, OrderConfirmActivity.class);
        // Joining passes the chosen group's id and the group price of 1190, not the buy-alone
        // price shown on the bar.
        assertEquals(802, data.getGroupId());
        assertEquals(1190, data.getPrice());

        // the order confirmation hands the join to the group-order endpoint: 802 is full then
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                new Intent(app, OrderConfirmActivity.class).putExtra("intent_key_product_data", data)).setup().get();
        // Gives the confirmation screen time to load before its form is filled and submitted.
        settle(1500);
        ((TextView) confirm.findViewById(R.id.et_real_name)).setText("Lin Wei");
        ((TextView) confirm.findViewById(R.id.et_identity)).setText("110101199001011237");
        // Submitting the order is what adds the member to the group. The detail screen alone does
        // not change the group.
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        // The wait below re-reads memberIds on the object find returned. It therefore relies on
        // that object being the store's own, as the product edits in saleWindowsDecideTheBottomBar
        // also do.
        JsonObject group = server().getStore().find("groups", "id", "802");
        waitUntil(() -> group.getAsJsonArray("memberIds").size() == 3);

        // Reopening the dialog fetches the groups again. Group 802 is now full and no longer
        // listed, leaving one row.
        click(activity, R.id.add_to_group);
        Dialog again = ShadowDialog.getLatestDialog();
        LinearLayout left = again.findViewById(R.id.group_list);
        waitUntil(() -> left.getChildCount() == 1);
        again.findViewById(R.id.group_open).performClick();
        // group_open starts a new group, which the next screen receives as groupId -1.
        assertEquals(-1, orderedData(activity, OrderConfirmActivity.class).getGroupId());
    }

    @Test
    public void presellTakesTheDepositOrSetsAndCancelsAReminder() throws Exception {
        signIn("13800000001");
        // Product 109 is a running presell: the cart slot reads "Pay deposit" and leads to the
        // presell confirmation, with a price of 4200 and presellType 2.
        ProductDetailActivity running = open("109");
        assertTrue(texts(running).contains("Pay deposit"));
        click(running, R.id.ll_add_to_cart);
        ProductData data = orderedData(running, PreSellOrderConfirmActivity.class);
        assertEquals(4200, data.getPrice());
        assertEquals(2, data.getPresell().getPresellType());

        // Registers the Calendar provider below under the calendar authority, so the activity's
        // calendar queries, inserts and deletes reach it. Its onCreate clears the static event
        // list on registration.
        Robolectric.setupContentProvider(Calendar.class, CalendarContract.AUTHORITY);
        // Granting both permissions up front lets the reminder code reach the provider without a
        // runtime permission prompt.
        shadowOf(app).grantPermissions("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR");
        ProductDetailActivity coming = open("110");
        TextView button = coming.findViewById(R.id.add_to_cart);
        assertEquals("Remind me", button.getText().toString());
        click(coming, R.id.ll_buy_now);
        assertNull(shadowOf(coming).getNextStartedActivity());   // not on sale before its start

        // The first tap inserts one event and flips the label. A second tap deletes the event
        // matching its title and start, and flips the label back.
        click(coming, R.id.ll_add_to_cart);
        assertEquals("Cancel reminder", button.getText().toString());
        assertEquals(1, Calendar.events.size());
        // The inserted start is read back as a long in milliseconds and must equal the fixed value
        // the test data gives this presell.
        assertEquals(4102444800000L, (long) Calendar.events.get(0).getAsLong(CalendarContract.Events.DTSTART));

        click(coming, R.id.ll_add_to_cart);
        assertEquals("Remind me", button.getText().toString());
        assertTrue(Calendar.events.isEmpty());
    }

    @Test
    public void favouriteIsAddedAndRemovedAndAGuestIsAskedToSignIn() throws Exception {
        // Nobody has signed in yet, because setUp does not call signIn.
        ProductDetailActivity guest = open("101");
        click(guest, R.id.add_favor);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the sign-in prompt starts the login screen by its deep link.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(Uri.parse("ixdelin://module.account.login"), shadowOf(guest).getNextStartedActivity().getData());
        // The cart tap starts the login screen with no prompt to accept first.
        click(guest, R.id.ll_add_to_cart);
        assertEquals(Uri.parse("ixdelin://module.account.login"), shadowOf(guest).getNextStartedActivity().getData());

        signIn("13800000001");
        ProductDetailActivity activity = open("101");
        TextView label = activity.findViewById(R.id.add_favor_tv);
        assertEquals("Favourite", label.getText().toString());
        click(activity, R.id.add_favor);
        // The toast comes from the server's reply. The 800 ms settle then lets the label update
        // before it is read.
        waitUntil(() -> "Added to favourites".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        settle(800);
        assertEquals("Saved", label.getText().toString());
        assertNotNull(server().getStore().find("favorites", "memberId", "m1"));

        // A fresh screen shows "Saved", so the state comes from the server rather than from the
        // earlier activity.
        ProductDetailActivity reopened = open("101");
        assertEquals("Saved", ((TextView) reopened.findViewById(R.id.add_favor_tv)).getText().toString());
        click(reopened, R.id.add_favor);
        waitUntil(() -> "Removed from favourites".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
        assertEquals("Favourite", ((TextView) reopened.findViewById(R.id.add_favor_tv)).getText().toString());
        // Removing the favourite deletes the store row as well.
        assertNull(server().getStore().find("favorites", "memberId", "m1"));
    }

    @Test
    public void saleWindowsDecideTheBottomBar() throws Exception {
        signIn("13800000001");
        ProductDetailActivity notBegun = open("127");
        click(notBegun, R.id.add_to_group);
        // A group buy that has not begun opens no group dialog. Only the group bar gives feedback,
        // as a toast.
        assertNull(ShadowDialog.getLatestDialog());
        click(notBegun, R.id.group_layout);
        assertEquals("The group buy has not started yet", ShadowToast.getTextOfLatestToast());

        Store store = server().getStore();
        // Both end fields are set to a fixed millisecond value that, as the assertions below show,
        // the screen treats as already passed.
        store.find("products", "id", "104").addProperty("groupEnd", 978307200000L);
        store.find("products", "id", "109").getAsJsonObject("presell").addProperty("presellEndAt", 978307200000L);
        // Once the group buy or presell window has ended, each product falls back to the plain
        // bar, and Add to cart puts one more unit into the server cart.
        for (String id : new String[]{"104", "109"}) {
            ProductDetailActivity ended = open(id);
            assertEquals(View.GONE, ended.findViewById(R.id.add_to_group).getVisibility());
            assertEquals("Add to cart", ((TextView) ended.findViewById(R.id.add_to_cart)).getText().toString());
            assertEquals("Buy now", ((TextView) ended.findViewById(R.id.buy_now)).getText().toString());
            // Captured in a local variable so the lambda below can compare against the count from
            // before the tap.
            int before = inCart(id, null);
            click(ended, R.id.ll_add_to_cart);
            waitUntil(() -> inCart(id, null) == before + 1);
        }
    }

    @Test
    public void anAttributeIsChosenWithinTheLimitBeforeBuying() throws Exception {
        signIn("13800000001");
        Store store = server().getStore();
        // Limits product 111 to 2 units per purchase, so the plus button can be checked against
        // the limit.
        store.find("products", "id", "111").addProperty("isLimitBuy", true);
        store.find("products", "id", "111").addProperty("limitBuyNumber", 2);
        ProductDetailActivity activity = open("111");
        // Product 111 has attributes, so the cart tap opens the attribute dialog instead of adding
        // straight away.
        click(activity, R.id.ll_add_to_cart);
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.attr_confirm).performClick();
        assertEquals("Please choose", ShadowToast.getTextOfLatestToast());

        // Choosing the "Ground" option switches the dialog's price to that option's price.
        find(dialog.findViewById(R.id.attr_options), "Ground").performClick();
        assertEquals("¥82.80", ((TextView) dialog.findViewById(R.id.attr_price)).getText().toString());
        // The count starts at 1: the first tap raises it to 2, and the second is refused at the
        // limit of 2 with a toast, so "2" stays.
        for (int i = 0; i < 2; i++) {
            dialog.findViewById(R.id.attr_plus).performClick();
        }
        assertEquals("No more can be bought", ShadowToast.getTextOfLatestToast());
        assertEquals("2", ((TextView) dialog.findViewById(R.id.attr_count)).getText().toString());
        dialog.findViewById(R.id.attr_confirm).performClick();
        // The two units land under the chosen option's attribute key, 111-2.
        waitUntil(() -> inCart("111", "111-2") == 2);
    }

    @Test
    public void aProductThatCannotBeLoadedClosesTheScreen() throws Exception {
        // An unknown id makes the screen close itself rather than show an empty page.
        ProductDetailActivity missing = open("999");
        assertTrue(missing.isFinishing());
        // With the server down, the screen also closes, and a toast explains the failure.
        AppTestSupport.stopServer();
        try {
            ProductDetailActivity down = open("101");
            assertTrue(down.isFinishing());
            assertNotNull(ShadowToast.getTextOfLatestToast());
        } finally {
            // Calling server() starts the server again, so later tests run against a live one even
            // if the assertions fail.
            server();
        }
    }

    /** The device's calendar: one calendar, events kept in a list. */
    public static class Calendar extends android.content.ContentProvider {
        /**
         * Static, so the test can read the events directly while the provider instance is created
         * by Robolectric.
         */
        static final List<ContentValues> events = new ArrayList<>();

        @Override
        public boolean onCreate() {
            // Cleared on each registration, so every setupContentProvider call starts with no
            // events.
            events.clear();
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Whatever the uri or selection, the query answers one row with _ID 1, so any lookup
            // for a calendar finds calendar 1.
            MatrixCursor cursor = new MatrixCursor(new String[]{CalendarContract.Calendars._ID});
            cursor.addRow(new Object[]{1L});
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Only inserts into the events table are recorded. The returned uri ends in the new
            // list size as a row id.
            if (uri.equals(CalendarContract.Events.CONTENT_URI)) {
                events.add(values);
            }
            return Uri.withAppendedPath(uri, String.valueOf(events.size()));
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            // Assumes selection args holding the title at index 0 and the start in milliseconds as
            // text at index 2, with index 1 ignored. It returns the number of events removed.
            int before = events.size();
            events.removeIf(event -> args[0].equals(event.getAsString(CalendarContract.Events.TITLE))
                    && args[2].equals(String.valueOf(event.getAsLong(CalendarContract.Events.DTSTART))));
            return before - events.size();
        }

        @Override
        public String getType(Uri uri) {
            // The provider answers no MIME type, and its update below changes nothing.
            return null;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
