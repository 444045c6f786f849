/*
 * Drives the cart screen end to end through CartActivity opened by its deep link. Each test checks
 * both the views and the server's stored cart lines, favourites and products, and changes that
 * store directly to set up stock and line-count cases. open() builds the activity and, by default,
 * waits for the total to fill. reopen() pauses and resumes the same controller to force a reload.
 * row() finds a line by title after laying out the whole list. A checkout is observed through the
 * OrderConfirmActivity intent and its cart_data list, and a refusal through the latest toast with
 * no activity started.
 */
package com.ixdelin.mobile.module.product.fragments;

import static com.ixdelin.mobile.module.AppTestSupport.server;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.CartActivity;
import com.ixdelin.mobile.module.product.activities.OrderConfirmActivity;
import com.ixdelin.mobile.module.product.models.CartProductItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The cart (jobs C1, C2) through CartActivity as its deep link opens it, against the backend
 * stand-in and member m1's seeded cart: cp1 full reduction (apples x2, coffee, gift snack), cp2
 * first order (green apples), cp3 discount (chocolate x2), and the normal block (spinach x5 with
 * minimum and step 2, carrots x3, eggs x2 limited to 3; unchecked: quail eggs out of stock, points
 * nuts, presale tea, laundry liquid on freight template 2).
 */
@RunWith(RobolectricTestRunner.class)
public class CartFragmentTest {
    /**
     * Kept in fields so that reopen and later steps can pause and resume the same activity instead
     * of building a new one.
     */
    private ActivityController<CartActivity> controller;
    private CartActivity activity;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
    }

    @Test
    public void cartShowsServerTotalsCorrectsCountsAndSelectsAllOrNone() throws Exception {
        signIn("13800000001");
        Intent link = link();
        // Resolving the link through the package manager proves the manifest maps this action and
        // URI to CartActivity before the test opens that activity directly.
        assertEquals(CartActivity.class.getName(),
                RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(link, 0).activityInfo.name);
        open();

        List<String> shown = texts(activity);
        assertTrue(shown.contains("Spend ¥50, save ¥8 (applied)"));
        assertTrue(shown.contains("Subtotal ¥106.80, saved ¥8.00"));
        assertEquals("¥221.22", text(R.id.total_pay));
        // spinach x5 with minimum 2 and step 2 is corrected to 4 and synced
        assertEquals(4, line("ci5").get("count").getAsInt());
        assertEquals("4", count("Baby Spinach 300g"));
        // The number in the button follows the checked selection, and the waits below key on it to
        // know a server round trip has finished.
        assertEquals("Check out (15)", text(R.id.pay_button));

        // The first click on the checkout-side box selects all. The server then marks ci8 as
        // checked but leaves ci10 unchecked, so select-all does not reach every line.
        activity.findViewById(R.id.pay_checkbox).performClick();
        waitUntil(() -> "Check out (18)".equals(text(R.id.pay_button)));
        assertTrue(line("ci8").get("checked").getAsBoolean());
        assertFalse(line("ci10").get("checked").getAsBoolean());

        // The second click clears everything. The total falls to ¥0.00 and the checkout button
        // turns off.
        activity.findViewById(R.id.pay_checkbox).performClick();
        waitUntil(() -> "¥0.00".equals(text(R.id.total_pay)));
        assertFalse(line("ci1").get("checked").getAsBoolean());
        assertFalse(activity.findViewById(R.id.pay_button).isEnabled());

        // + goes by the item's step
        row("Baby Spinach 300g").findViewById(R.id.cart_item_plus).performClick();
        // Starting from the corrected 4, one tap of + with step 2 gives 6, and the store shows the
        // new count was synced.
        waitUntil(() -> "6".equals(count("Baby Spinach 300g")));
        assertEquals(6, line("ci5").get("count").getAsInt());
    }

    @Test
    public void checkoutThenEditModeMovesToFavouritesAndDeletesAfterConfirmation() throws Exception {
        signIn("13800000001");
        open();
        // Checks out the default selection. The asserted order is the order the lines are shown,
        // not id order: ci12 sits right after ci2.
        activity.findViewById(R.id.pay_button).performClick();
        Intent confirm = shadowOf(activity).getNextStartedActivity();
        assertEquals(Arrays.asList("ci1", "ci2", "ci12", "ci3", "ci4", "ci5", "ci6", "ci7"), ids(items(confirm)));

        // Edit mode relabels the button to Done and shows the edit bar. Its own select-all box
        // then selects every line (ci9 included) and, on a second click, clears them all.
        activity.findViewById(R.id.edit).performClick();
        assertEquals("Done", text(R.id.edit));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.edit_layout).getVisibility());
        activity.findViewById(R.id.edit_checkbox).performClick();
        waitUntil(() -> line("ci9").get("checked").getAsBoolean());
        activity.findViewById(R.id.edit_checkbox).performClick();
        waitUntil(() -> !line("ci1").get("checked").getAsBoolean() && "Check out (0)".equals(text(R.id.pay_button)));

        // a presale line counts as chosen, so the buttons stay on: wait for the reload instead
        row("Carrots 1kg").findViewById(R.id.cart_item_check).performClick();
        // Only the carrots line (x3) is checked, so the button reads 3 before the move to
        // favourites.
        waitUntil(() -> "Check out (3)".equals(text(R.id.pay_button)));
        activity.findViewById(R.id.fav_button).performClick();
        // Moving to favourites removes the line from both the store and the shown list, and adds a
        // favourite for product 106 under member m1.
        waitUntil(() -> line("ci6") == null && row("Carrots 1kg") == null);
        assertEquals("Added to favourites", ShadowToast.getTextOfLatestToast());
        assertNotNull(favourite("106"));

        // The out-of-stock quail eggs can still be ticked in edit mode, so they can be deleted.
        row("Quail Eggs x20").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (1)".equals(text(R.id.pay_button)));
        activity.findViewById(R.id.delete_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(dialog.getWindow().getDecorView()).contains("Delete the selected items from the cart?"));
        // Cancelling must leave ci8 in the store. The settle gives any request sent by mistake
        // time to land before the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppTestSupport.settle(300);
        assertNotNull(line("ci8"));
        activity.findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> line("ci8") == null && row("Quail Eggs x20") == null);
        // ci7 was not selected, so it survives the confirmed delete.
        assertNotNull(line("ci7"));
    }

    @Test
    public void guestIsSentToSignIn() throws Exception {
        // With nobody signed in, opening the cart starts the login deep link and finishes the cart
        // activity.
        controller = Robolectric.buildActivity(CartActivity.class, link()).setup();
        Intent next = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("ixdelin://module.account.login", next.getDataString());
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void checkoutRefusesInvalidOverLimitShortStockAndTooManyLines() throws Exception {
        signIn("13800000001");
        open();
        // Ticking the out-of-stock quail eggs raises the count to 16, and checkout must then
        // refuse the whole selection.
        row("Quail Eggs x20").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> line("ci8").get("checked").getAsBoolean() && "Check out (16)".equals(text(R.id.pay_button)));
        assertRefused("An item in your selection is no longer available");
        row("Quail Eggs x20").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (15)".equals(text(R.id.pay_button)));

        // eggs are limited to 3: the count may go to 4, checkout refuses it
        row("Free-range Eggs x10").findViewById(R.id.cart_item_plus).performClick();
        // The eggs start at 2, so the first + gives 3 (the limit) and the second gives 4.
        waitUntil(() -> "3".equals(count("Free-range Eggs x10")));
        row("Free-range Eggs x10").findViewById(R.id.cart_item_plus).performClick();
        waitUntil(() -> "4".equals(count("Free-range Eggs x10")));
        assertRefused("An item in your selection is over its purchase limit");
        row("Free-range Eggs x10").findViewById(R.id.cart_item_minus).performClick();
        waitUntil(() -> "3".equals(count("Free-range Eggs x10")));

        // the carrots' stock fell below the count (3) since they went into the cart
        server().getStore().find("products", "id", "106").addProperty("stock", 2);
        // Stock is read only when the cart reloads, so the change takes effect through reopen.
        reopen();
        assertEquals("Only 2 left", ((TextView) row("Carrots 1kg").findViewById(R.id.cart_item_state)).getText().toString());
        assertRefused("An item in your selection does not have enough stock");

        server().getStore().find("products", "id", "106").addProperty("stock", 100);
        // The 8 lines checked by default plus 74 checked copies of ci6, each with a new objectId,
        // make 82 selected kinds, past the limit of 80.
        for (int i = 0; i < 74; i++) {
            JsonObject extra = line("ci6").deepCopy();
            extra.addProperty("objectId", "extra" + i);
            server().getStore().list("cartItems").add(extra);
        }
        reopen();
        assertRefused("You can check out at most 80 kinds of items at a time");
    }

    @Test
    public void firstOrderWarningOnTwoFreightRulesAndPointsItemsPaidApart() throws Exception {
        signIn("13800000001");
        open();
        // the first-order apples and the laundry liquid ship under two freight rules
        activity.findViewById(R.id.pay_checkbox).performClick();
        waitUntil(() -> "Check out (18)".equals(text(R.id.pay_button)));
        activity.findViewById(R.id.pay_checkbox).performClick();
        waitUntil(() -> "Check out (0)".equals(text(R.id.pay_button)));
        row("Green Apples 1kg").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (1)".equals(text(R.id.pay_button)));
        row("Laundry Liquid 2L").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (2)".equals(text(R.id.pay_button)));
        // With these lines chosen, checkout first shows a warning, and no activity starts until it
        // is confirmed.
        activity.findViewById(R.id.pay_button).performClick();
        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(warning.getWindow().getDecorView()).get(0).startsWith("The first-order offer covers"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        warning.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.settle(100);
        ArrayList<CartProductItem> items = items(shadowOf(activity).getNextStartedActivity());
        // After confirming, ci3 goes to confirmation with its special offer cleared: an empty
        // offer id and type 0.
        assertEquals(Arrays.asList("ci12", "ci3", "ci11"), ids(items));
        assertEquals("", items.get(1).getSpecialOfferId());
        assertEquals(0, items.get(1).getSpecialOfferType());

        // points items and regular items are paid apart
        row("Laundry Liquid 2L").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (1)".equals(text(R.id.pay_button)));
        row("Mixed Nuts 500g").findViewById(R.id.cart_item_check).performClick();
        waitUntil(() -> "Check out (2)".equals(text(R.id.pay_button)));
        // With a points item and a regular item both checked, checkout opens a sheet instead of
        // the confirm screen. Each of its buttons starts confirmation with only its own group: ci9
        // for points, ci3 for the regular item.
        activity.findViewById(R.id.pay_button).performClick();
        Dialog sheet = ShadowDialog.getLatestDialog();
        assertTrue(sheet.isShowing());
        assertTrue(texts(sheet.findViewById(R.id.normal_item)).contains("1 items"));
        sheet.findViewById(R.id.integral_item).findViewById(R.id.btn).performClick();
        assertEquals(Arrays.asList("ci9"), ids(items(shadowOf(activity).getNextStartedActivity())));
        sheet.findViewById(R.id.normal_item).findViewById(R.id.btn).performClick();
        assertEquals(Arrays.asList("ci3"), ids(items(shadowOf(activity).getNextStartedActivity())));
    }

    @Test
    public void emptyCartServerDownAndRefusedCount() throws Exception {
        // m2's cart is empty: no bars, no edit, the recommendations stand in for the tip
        signIn("13800000002");
        // An empty cart may never fill the total, so this open does not wait for it. The
        // recommendation list filling is the sign that loading has finished.
        open(false);
        waitUntil(() -> adapterCount() > 0);
        AppTestSupport.settle(300);
        assertEquals(View.GONE, activity.findViewById(R.id.bottom).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.edit).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        signIn("13800000001");
        // The load runs while the server is down, so the empty view shows. Calling server() in the
        // finally makes it reachable again for the reload below.
        AppTestSupport.stopServer();
        try {
            open(false);
            waitUntil(() -> activity.findViewById(R.id.empty).getVisibility() == View.VISIBLE);
            assertEquals("Your Cart is empty", text(R.id.empty_text));
            assertEquals(View.GONE, activity.findViewById(R.id.bottom).getVisibility());
        } finally {
            server();
        }
        signIn("13800000001");
        // Pausing and resuming the same controller reloads the cart now that the server answers.
        controller.pause().resume();
        waitUntil(() -> "Check out (15)".equals(text(R.id.pay_button)));
        assertEquals(View.GONE, activity.findViewById(R.id.empty).getVisibility());

        // the stock fell to the count after loading: the server refuses +, the line keeps its count
        server().getStore().find("products", "id", "106").addProperty("stock", 3);
        // Clearing earlier toasts lets the wait below see only the toast from this tap.
        ShadowToast.reset();
        row("Carrots 1kg").findViewById(R.id.cart_item_plus).performClick();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        AppTestSupport.settle(300);
        // The refused + leaves the count at 3 both in the store and on screen.
        assertEquals(3, line("ci6").get("count").getAsInt());
        assertEquals("3", count("Carrots 1kg"));
    }

    @Test
    public void recommendationsPageToTheEndAndBackToTop() throws Exception {
        signIn("13800000002");
        open(false);
        RecyclerView list = activity.findViewById(R.id.shop_list);
        // The first load shows 12 items. Each of three rounds scrolls to the last one and runs the
        // main looper 5 seconds ahead so the next page arrives, ending at 26 items with the
        // end-of-list text.
        waitUntil(() -> adapterCount() == 12);
        for (int page = 0; page < 3; page++) {
            list.smoothScrollToPosition(list.getAdapter().getItemCount() - 1);
            AppTestSupport.settle(200);
            shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(5));
            AppTestSupport.settle(300);
        }
        assertEquals(26, adapterCount());
        assertTrue(texts(list).contains("You have reached the bottom"));
        View backTop = activity.findViewById(R.id.back_top);
        assertEquals(View.VISIBLE, backTop.getVisibility());
        // Tapping back-to-top scrolls up, which hides the button again.
        backTop.performClick();
        AppTestSupport.settle(300);
        assertEquals(View.GONE, backTop.getVisibility());
    }

    // ---- helpers

    private static Intent link() {
        // The same action and URI the app's deep link uses. The first test proves they resolve to
        // CartActivity.
        return new Intent("ixdelin.action.goto", Uri.parse("ixdelin://module.product.cart"));
    }

    private void open() throws Exception {
        open(true);
    }

    private void open(boolean waitForTotal) throws Exception {
        controller = Robolectric.buildActivity(CartActivity.class, link()).setup();
        activity = controller.get();
        if (waitForTotal) {
            // Callers that expect a loaded cart wait for the total. Callers with an empty cart or
            // a stopped server pass false, since the total may stay blank.
            waitUntil(() -> !text(R.id.total_pay).isEmpty());
        }
    }

    /** Leaves the cart and comes back: it reloads on resume. */
    private void reopen() throws Exception {
        ((TextView) activity.findViewById(R.id.total_pay)).setText("");
        // The total was blanked just above, so the wait below sees the reloaded value and not the
        // old one.
        controller.pause().resume();
        waitUntil(() -> !text(R.id.total_pay).isEmpty());
    }

    private void assertRefused(String toast) {
        activity.findViewById(R.id.pay_button).performClick();
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
        // A refusal also means no confirm activity was started.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private int adapterCount() {
        return ((RecyclerView) activity.findViewById(R.id.shop_list)).getAdapter().getItemCount();
    }

    /** The shown line of a product, with all rows laid out. */
    private View row(String title) {
        RecyclerView list = activity.findViewById(R.id.shop_list);
        // Measuring and laying out at 480 by 60000 pixels makes the RecyclerView bind every row at
        // once, so lines far down the list exist as children. The method returns null when no line
        // has the title, which the waits for removed lines rely on.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(60000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 60000);
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup lines = list.getChildAt(i).findViewById(R.id.cart_block_lines);
            // Rows without a cart_block_lines group return null here and are skipped, so only cart
            // blocks are searched.
            for (int j = 0; lines != null && j < lines.getChildCount(); j++) {
                TextView title1 = lines.getChildAt(j).findViewById(R.id.cart_item_title);
                if (title.equals(title1.getText().toString())) {
                    return lines.getChildAt(j);
                }
            }
        }
        return null;
    }

    private String count(String title) {
        return ((TextView) row(title).findViewById(R.id.cart_item_count)).getText().toString();
    }

    private static JsonObject line(String objectId) throws Exception {
        return server().getStore().find("cartItems", "objectId", objectId);
    }

    private static JsonObject favourite(String productId) throws Exception {
        for (JsonObject favorite : server().getStore().list("favorites")) {
            // Matches only member m1, the account these cart tests sign in as.
            if ("m1".equals(favorite.get("memberId").getAsString()) && productId.equals(favorite.get("productId").getAsString())) {
                return favorite;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private static ArrayList<CartProductItem> items(Intent intent) {
        // Fails the test unless the intent targets the order confirmation screen, before its
        // cart_data extra is read.
        assertEquals(OrderConfirmActivity.class.getName(), intent.getComponent().getClassName());
        return (ArrayList<CartProductItem>) intent.getSerializableExtra("cart_data");
    }

    private static List<String> ids(List<CartProductItem> items) {
        List<String> ids = new ArrayList<>();
        for (CartProductItem item : items) {
            ids.add(item.getObjectId());
        }
        return ids;
    }
}
