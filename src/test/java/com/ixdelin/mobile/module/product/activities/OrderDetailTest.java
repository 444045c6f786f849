/*
 * Robolectric tests that drive the order detail screen and the screens it starts against the test
 * server's store, checking shown texts, the clipboard, decoded code images, stored JSON and result
 * intents. Each test starts from a fresh state, usually signs in, and opens an order through
 * openDetail, which returns only once the order number is on screen. Robolectric records started
 * activities instead of launching them. Each test reads the next started intent, builds that
 * screen itself and passes results back with receiveResult. Holding the store's monitor or
 * stopping the server lets a test hold back or fail the server's answers.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.acceptDialog;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.find;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.laidOut;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.storedOrder;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.storedStatus;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.tap;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The order detail (OrderDetailActivity) with its remarks, custom fields, presale countdown and order code. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class OrderDetailTest {
    /**
     * One hour in milliseconds, 3,600,000; as a long, products such as 36 * HOUR (129,600,000) are
     * computed in long arithmetic.
     */
    private static final long HOUR = 3600 * 1000L;

    /**
     * Runs before every test, so no test depends on state left by an earlier one.
     */
    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * The id is the order id without the bill prefix: "9001" is shown as bill "B20259001".
     */
    private static Intent detailIntent(String id) {
        return new Intent(RuntimeEnvironment.getApplication(), OrderDetailActivity.class).putExtra("id", id);
    }

    /**
     * setup() takes the activity through create, start and resume. The wait then holds until the
     * loaded order's number is shown, so callers can read the order's texts right away.
     */
    static OrderDetailActivity openDetail(String id) throws Exception {
        final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent(id)).setup().get();
        // For id "9010" this waits for "Order no.: B20259010" anywhere in the window.
        waitUntil(() -> find(decor(detail), "Order no.: B2025" + id) != null);
        return detail;
    }

    /**
     * Searching from the decor view covers every view in the activity's window, not only its
     * content layout.
     */
    static View decor(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void showsTheOrderCopiesItsNumberAndEditsFieldsAndItemRemarks() throws Exception {
        signIn("13800000001");
        // Copy tapped while the order is still on its way (the stand-in busy) copies nothing.
        synchronized (AppTestSupport.server().getStore()) {
            // While the monitor is held, the order has not loaded, so the click finds no number to
            // copy and the clipboard has no primary clip.
            OrderDetailActivity early = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent("9001")).setup().get();
            early.findViewById(R.id.copy_btn).performClick();
            assertFalse(((ClipboardManager) early.getSystemService(Context.CLIPBOARD_SERVICE)).hasPrimaryClip());
        }
        // Opened again after the lock is released, so this time the order loads.
        OrderDetailActivity detail = openDetail("9001");
        assertTrue(texts(detail).containsAll(asList("Waiting for payment", "Red Fuji Apples 1kg", "Baby Spinach 300g",
                "Remark: Please ring the bell", "Preferred delivery time", "Weekends", "Cancel order", "Pay")));
        tap(decor(detail), "Copy");
        ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
        // The copied text is the full bill number, "B2025" followed by the id.
        assertEquals("B20259001", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The courier note may change after ordering; the delivery time may not.
        tap(decor(detail), "Edit");
        // Each custom field row has an input. After Edit, only the fields that may still change
        // are expected to show theirs.
        final LinearLayout fields = (LinearLayout) detail.findViewById(R.id.ll_custom_field);
        EditText note = null;
        // The null check fails if a second visible input turns up. If none is visible, note stays
        // null and setText throws.
        for (int i = 0; i < fields.getChildCount(); i++) {
            View input = fields.getChildAt(i).findViewById(R.id.custom_field_input);
            if (input.getVisibility() == View.VISIBLE) {
                assertEquals(null, note);
                note = (EditText) input;
            }
        }
        note.setText("Leave it at the door");
        tap(decor(detail), "Done");
        // The first wait covers the screen showing the new value. The next covers the server
        // storing it, which can happen later.
        waitUntil(() -> find(fields, "Leave it at the door") != null);
        waitUntil(() -> storedOrder("9001").getAsJsonObject("customFields").has("courier_note"));
        JsonObject saved = storedOrder("9001").getAsJsonObject("customFields");
        assertEquals("Leave it at the door", saved.get("courier_note").getAsString());
        // The delivery time keeps the value it had when the order was placed.
        assertEquals("Weekends", saved.get("delivery_time").getAsString());

        // Item remarks, for a completed order.
        OrderDetailActivity done = openDetail("9005");
        // Opens the item remarks of order 9005, which the test treats as completed.
        tap(decor(done), "Remarks");
        Intent remarks = shadowOf(done).getNextStartedActivity();
        OrderRemarkActivity remarkScreen = Robolectric.buildActivity(OrderRemarkActivity.class, remarks).setup().get();
        // Laid out by hand so the list has child rows to tap.
        RecyclerView items = laidOut((RecyclerView) remarkScreen.findViewById(R.id.recycler_view));
        tap(items.getChildAt(0), "Edit remark");
        Intent input = shadowOf(remarkScreen).getNextStartedActivity();
        final OrderRemarkInputActivity inputScreen = Robolectric.buildActivity(OrderRemarkInputActivity.class, input).setup().get();
        ((EditText) inputScreen.findViewById(R.id.item_order_remark_txt)).setText("Gift wrap, please");
        // Submits the typed remark. The screen finishes once the save is done, and that is what
        // the next line waits for.
        inputScreen.findViewById(R.id.txt).performClick();
        waitUntil(inputScreen::isFinishing);
        assertEquals("Gift wrap, please", storedOrder("9005").getAsJsonArray("items").get(0).getAsJsonObject().get("remark").getAsString());
        // Results are handed back innermost first: the input screen's result to the remark list,
        // then the list's result to the detail screen. The detail screen must then show the new
        // remark in its products list.
        shadowOf(remarkScreen).receiveResult(input, Activity.RESULT_OK, shadowOf(inputScreen).getResultIntent());
        remarkScreen.finish();
        shadowOf(done).receiveResult(remarks, Activity.RESULT_OK, shadowOf(remarkScreen).getResultIntent());
        assertNotNull(find(laidOut((RecyclerView) done.findViewById(R.id.order_detail_products)), "Remark: Gift wrap, please"));
    }

    @Test
    public void showsTheOrderCodeAsQrCodeAndBarcode() throws Exception {
        signIn("13800000001");
        OrderDetailActivity detail = openDetail("9001");
        tap(decor(detail), "Order QR code");
        Intent intent = shadowOf(detail).getNextStartedActivity();
        final QrCodeActivity codes = Robolectric.buildActivity(QrCodeActivity.class, intent).setup().get();
        // The progress bar disappears once the codes are drawn, so both image views are read only
        // after that.
        waitUntil(() -> codes.findViewById(R.id.vip_progress_bar).getVisibility() == View.GONE);
        assertTrue(texts(codes).contains("Order no.: B20259001"));
        // Both the QR image and the barcode image must decode to the bill number.
        assertEquals("B20259001", decode((ImageView) codes.findViewById(R.id.vip_qr_code_view)));
        assertEquals("B20259001", decode((ImageView) codes.findViewById(R.id.vip_line_code_view)));
    }

    /**
     * Reads the bitmap's ARGB pixels row by row, with the bitmap width as the stride, into one
     * array of width × height ints. It turns them into a luminance source, binarizes it with
     * HybridBinarizer and lets MultiFormatReader detect the format, so one helper reads both the
     * QR code and the linear barcode. It throws when nothing can be decoded.
     */
    private static String decode(ImageView view) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels)))).getText();
    }

    @Test
    public void theBalanceCanBePaidOnlyWhileItsWindowIsOpen() throws Exception {
        signIn("13800000001");
        long now = System.currentTimeMillis();
        // Changes the presale timing of the stored order's first item before each open, relative
        // to a single now.
        JsonObject presell = storedOrder("9010").getAsJsonArray("items").get(0).getAsJsonObject().getAsJsonObject("presell");
        // A start 36 hours ahead is shown as "2 days", and the pay button stays disabled.
        presell.addProperty("finalPaymentStartAt", now + 36 * HOUR);
        OrderDetailActivity later = openDetail("9010");
        assertTrue(texts(later).contains("Balance payment opens in 2 days"));
        assertFalse(later.findViewById(R.id.order_detail_btn3).isEnabled());

        // The window opens in one hour and closes 37 hours from now, that is 36 hours after it
        // opens. Once it is open, the close countdown therefore also reads "2 days".
        presell.addProperty("finalPaymentStartAt", now + HOUR);
        presell.addProperty("finalPaymentEndAt", now + 37 * HOUR);
        OrderDetailActivity soon = openDetail("9010");
        View pay = soon.findViewById(R.id.order_detail_btn3);
        assertTrue(texts(soon).contains("Balance payment opens in"));
        assertEquals(View.VISIBLE, soon.findViewById(R.id.timer_countdown).getVisibility());
        assertFalse(pay.isEnabled());
        // Moves the main looper's clock one hour and one second ahead, just past the start time,
        // so the countdown passes it and the button becomes enabled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(HOUR + 1000));
        assertTrue(pay.isEnabled());
        assertTrue(texts(soon).contains("Balance payment closes in 2 days"));
        tap(decor(soon), "Pay balance");
        assertEquals(PreSellOrderConfirmActivity.class.getName(), shadowOf(soon).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aRefusedCancelKeepsTheOrderAsItWas() throws Exception {
        signIn("13800000001");
        OrderDetailActivity detail = openDetail("9001");
        // Paid on another device meanwhile: the server no longer lets it be cancelled.
        storedOrder("9001").addProperty("orderStatus", 2);
        tap(decor(detail), "Cancel order");
        acceptDialog();
        waitUntil(() -> "Could not update the order".equals(ShadowToast.getTextOfLatestToast()));
        // The refused cancel leaves the stored status at the value set above.
        assertEquals(2, storedStatus("9001"));
        assertTrue(texts(detail).contains("Waiting for payment"));
        detail.finish();
        // The default of 0 means a missing extra fails this check against 1.
        assertEquals(1, shadowOf(detail).getResultIntent().getIntExtra("intent_order_state_key", 0));
    }

    @Test
    public void closesForGuestsAndWhenTheServerIsDown() throws Exception {
        // With no sign-in, the screen finishes during setup and shows a toast.
        OrderDetailActivity guest = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent("9001")).setup().get();
        assertTrue(guest.isFinishing());
        assertEquals("Please sign in first", ShadowToast.getTextOfLatestToast());

        signIn("13800000001");
        AppTestSupport.stopServer();
        try {
            final OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class, detailIntent("9001")).setup().get();
            waitUntil(detail::isFinishing);
            assertEquals(Activity.RESULT_CANCELED, shadowOf(detail).getResultCode());
        } finally {
            // Called in finally, as the counterpart of stopServer, whether or not the assertions
            // above pass.
            AppTestSupport.server();
        }
    }
}
