/*
 * Tests CommentActivity, the review form for order 9005 (shown as B20259005), reached from the
 * order list's Review button or from the order detail. Photos are real PNG files written to the
 * cache dir and handed to the form as the picker's select_result, so the upload reads actual
 * files. NATIVE graphics mode makes Bitmap encoding and decoding real, which lets a test fetch an
 * uploaded photo back from the server and read its colour. Saved reviews are read from the
 * server's comments store. The cases cover a full submission marked anonymous, a photo deleted
 * from disk before upload, blank text refused, and an upload that fails while the server is down
 * and then succeeds on a second try.
 */
package com.ixdelin.mobile.module.product.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.settle;
import static com.ixdelin.mobile.module.AppTestSupport.signIn;
import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static com.ixdelin.mobile.module.product.activities.OrderDetailTest.decor;
import static com.ixdelin.mobile.module.product.activities.OrderDetailTest.openDetail;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.orderRow;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.storedStatus;
import static com.ixdelin.mobile.module.product.activities.OrderScreens.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.google.gson.JsonObject;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.product.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Reviews of an order's products (CommentActivity): text, score, photos, anonymous. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CommentActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
        signIn("13800000001");
        // Storage and camera are granted before every test, so no case hits the form without these
        // permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
    }

    /** A photo on the device, as the picker returns it: its path. */
    private static String photo(String name, int color) throws Exception {
        // Solid colour fill, so any single pixel read back, such as (5, 5), tells which photo the
        // server returned.
        Bitmap bitmap = Bitmap.createBitmap(120, 90, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the colour comes back exactly; the quality value does not affect
            // PNG output.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file.getAbsolutePath();
    }

    private static CommentActivity open(Intent intent) throws Exception {
        CommentActivity form = Robolectric.buildActivity(CommentActivity.class, intent).setup().get();
        // Gives the form time to load the order's products before its rows are read.
        settle(500);
        return form;
    }

    private static View row(CommentActivity form, int position) {
        // getChildAt indexes the list's current child views, not adapter items, so the position
        // must be a row on screen.
        return ((ListView) form.findViewById(R.id.comment_list)).getChildAt(position);
    }

    private static void write(CommentActivity form, int position, String text) {
        ((EditText) row(form, position).findViewById(R.id.comment_content)).setText(text);
    }

    /** Picks photos for a row through the picker's answer. */
    private static void pick(CommentActivity form, int position, String... paths) throws Exception {
        row(form, position).findViewById(R.id.comment_add_pic).performClick();
        Intent picker = shadowOf(form).getNextStartedActivity();
        // The picker is asked for at most 9 photos.
        assertEquals(9, picker.getIntExtra("max_select_count", 0));
        ArrayList<String> picked = new ArrayList<>(java.util.Arrays.asList(paths));
        // The chosen paths come back as a RESULT_OK answer under select_result, as the picker
        // returns them.
        shadowOf(form).receiveResult(picker, Activity.RESULT_OK, new Intent().putStringArrayListExtra("select_result", picked));
        settle(100);
    }

    private static List<JsonObject> storedReviews(String orderId) throws Exception {
        // Comments without an orderId field are skipped rather than failing the comparison.
        return AppTestSupport.server().getStore().list("comments").stream()
                .filter(review -> review.has("orderId") && orderId.equals(review.get("orderId").getAsString())).collect(Collectors.toList());
    }

    @Test
    public void reviewsEachProductWithTextPhotosAndAnonymously() throws Exception {
        // OrderActivity opens with index 5, and the rows are read from whatever page the pager
        // shows.
        Intent toReview = new Intent(RuntimeEnvironment.getApplication(), OrderActivity.class).putExtra("index", 5);
        OrderActivity orders = Robolectric.buildActivity(OrderActivity.class, toReview).setup().get();
        ViewPager pager = (ViewPager) orders.findViewById(R.id.container);
        final RecyclerView list = (RecyclerView) ((FragmentPagerAdapter) pager.getAdapter())
                .getItem(pager.getCurrentItem()).getView().findViewById(R.id.my_order_list);
        // The list shows order number B20259005, and its reviews are stored under id 9005.
        waitUntil(() -> orderRow(list, "B20259005") != null);
        tap(orderRow(list, "B20259005"), "Review");
        Intent review = shadowOf(orders).getNextStartedActivity();

        final CommentActivity form = open(review);
        assertTrue(texts(form).containsAll(java.util.Arrays.asList("Navel Oranges 2kg", "Dried Mango 200g")));
        write(form, 0, "Sweet and juicy");
        write(form, 1, "A bit dry");
        pick(form, 0, photo("a.png", Color.RED), photo("b.png", Color.BLUE));
        pick(form, 1, photo("c.png", Color.GREEN));
        assertEquals(2, ((ViewGroup) row(form, 0).findViewById(R.id.comment_pics)).getChildCount());
        assertEquals(1, ((ViewGroup) row(form, 1).findViewById(R.id.comment_pics)).getChildCount());
        // Marks the review anonymous, which shows up below as the userName Anonymous.
        form.findViewById(R.id.radio_button).performClick();
        form.findViewById(R.id.comment_confirm).performClick();
        waitUntil(form::isFinishing);
        assertEquals("Thank you for your review", ShadowToast.getTextOfLatestToast());

        List<JsonObject> reviews = storedReviews("9005");
        assertEquals(2, reviews.size());
        // Index 0 is the oranges' review (product 103), written in row 0, with the red and blue
        // photos.
        JsonObject oranges = reviews.get(0);
        assertEquals("103", oranges.get("productId").getAsString());
        assertEquals("Sweet and juicy", oranges.get("content").getAsString());
        assertEquals("Anonymous", oranges.get("userName").getAsString());
        // No score is set in the form, so 5 is what an untouched row sends.
        assertEquals(5, oranges.get("score").getAsInt());
        assertEquals(2, oranges.getAsJsonArray("pics").size());
        assertEquals(1, reviews.get(1).getAsJsonArray("pics").size());
        // The photo is kept: its URL serves the picture.
        String url = AppTestSupport.server().getBaseUrl() + oranges.getAsJsonArray("pics").get(1).getAsString().substring(1);
        try (InputStream in = new URL(url).openStream()) {
            assertEquals(Color.BLUE, BitmapFactory.decodeStream(in).getPixel(5, 5));
        }
        // The order's stored status is expected to be 5 after the reviews are saved.
        assertEquals(5, storedStatus("9005"));

        // Handing RESULT_OK back to the order list refreshes the row, and its Review button is
        // gone.
        shadowOf(orders).receiveResult(review, Activity.RESULT_OK, null);
        assertFalse(texts(orderRow(list, "B20259005")).contains("Review"));
    }

    @Test
    public void aPhotoDeletedFromTheDeviceIsReportedAndAnotherCanBeSent() throws Exception {
        OrderDetailActivity detail = openDetail("9005");
        tap(decor(detail), "Review");
        final CommentActivity form = open(shadowOf(detail).getNextStartedActivity());
        View confirm = form.findViewById(R.id.comment_confirm);
        write(form, 0, "Sweet and juicy");
        write(form, 1, "A bit dry");
        String gone = photo("gone.png", Color.RED);
        // Only the file is removed, so the picker still returns the path and the form still shows
        // one thumbnail; the problem surfaces only at upload.
        new File(gone).delete();
        pick(form, 0, gone);
        assertEquals(1, ((ViewGroup) row(form, 0).findViewById(R.id.comment_pics)).getChildCount());
        confirm.performClick();
        waitUntil(() -> "Could not upload the photos".equals(ShadowToast.getTextOfLatestToast()));
        // The button works again and nothing is stored, so the failed photo drops the whole
        // submission, not just that review.
        assertTrue(confirm.isEnabled());
        assertTrue(storedReviews("9005").isEmpty());

        // After a second pick and a retry, the stored review holds one photo.
        pick(form, 0, photo("e.png", Color.BLUE));
        confirm.performClick();
        waitUntil(form::isFinishing);
        assertEquals(1, storedReviews("9005").get(0).getAsJsonArray("pics").size());
    }

    @Test
    public void aReviewWithoutTextIsRefusedAndAFailedUploadCanBeTriedAgain() throws Exception {
        OrderDetailActivity detail = openDetail("9005");
        tap(decor(detail), "Review");
        final CommentActivity form = open(shadowOf(detail).getNextStartedActivity());
        View confirm = form.findViewById(R.id.comment_confirm);
        write(form, 0, "Sweet and juicy");
        // Text that is only spaces counts as no review.
        write(form, 1, "   ");
        confirm.performClick();
        assertEquals("Please write a review for every product", ShadowToast.getTextOfLatestToast());
        assertTrue(confirm.isEnabled());

        write(form, 1, "A bit dry");
        pick(form, 1, photo("d.png", Color.GREEN));
        // With the server down, the photo upload fails; the form must hide its progress bar and
        // enable the button again.
        AppTestSupport.stopServer();
        try {
            confirm.performClick();
            waitUntil(() -> "Could not upload the photos".equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(confirm.isEnabled());
            assertEquals(View.GONE, form.findViewById(R.id.comment_progress_bar).getVisibility());
        } finally {
            AppTestSupport.server();
        }
        signIn("13800000001"); // the restarted server knows no session
        // The failed attempt stored nothing, so the retry starts from an empty list.
        assertTrue(storedReviews("9005").isEmpty());
        confirm.performClick();
        waitUntil(form::isFinishing);
        // Index 1 is the second product's review, the one given d.png.
        assertEquals(1, storedReviews("9005").get(1).getAsJsonArray("pics").size());
    }
}
