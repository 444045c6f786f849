/*
 * Drives the image slide viewer from the three places that open it: a product's gallery, a photo
 * in a review row, and an intent built by hand with pics and texts extras. galleryOf opens a
 * product detail, taps its first gallery page and builds the viewer from the intent that detail
 * started, so the viewer gets real hand-off extras. The tests check the page counter and captions
 * as the ViewPager moves, saving into DCIM/Ixdelin only once storage permissions are granted, the
 * review header shown over comment photos, and a video that plays inline and then hands its URL to
 * VideoPlayerActivity.
 */
package com.ixdelin.mobile.module.common.activities;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivityTest;
import com.ixdelin.mobile.module.product.activities.ReviewActivity;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageSlideViewerActivityTest {

    @Before
    public void setUp() throws Exception {
        freshStart();
    }

    /**
     * getNextStartedActivity pops the intent the gallery tap started, so the viewer is built with
     * exactly the extras the detail screen sends.
     */
    private static ImageSlideViewerActivity galleryOf(String productId) throws Exception {
        ProductDetailActivity detail = ProductDetailActivityTest.open(productId);
        ((ViewGroup) detail.findViewById(R.id.gallery_pager)).getChildAt(0).performClick();
        return Robolectric.buildActivity(ImageSlideViewerActivity.class, shadowOf(detail).getNextStartedActivity()).setup().get();
    }

    /**
     * Works for any TextView id; a view of another type fails the cast.
     */
    private static String text(ImageSlideViewerActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void galleryCountsItsPagesAndSavesAnImageOnlyWithThePermission() throws Exception {
        // Product 101 opens on a two-page gallery; the counter reads page index plus one over the
        // total, so setCurrentItem(1) gives 2/2.
        ImageSlideViewerActivity viewer = galleryOf("101");
        assertEquals("1/2", text(viewer, R.id.common_number));
        ((ViewPager) viewer.findViewById(R.id.product_detail_view_pager)).setCurrentItem(1);
        assertEquals("2/2", text(viewer, R.id.common_number));

        // The save folder is checked before any permission is granted, to prove the first click
        // writes nothing into it.
        File saved = new File(Environment.getExternalStorageDirectory(), "DCIM/Ixdelin");
        viewer.findViewById(R.id.common_download).performClick();
        // Runs anything the click posted to the main thread, so the checks below see its effect
        // and not the state before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(ShadowToast.getTextOfLatestToast());
        // Holds both when the folder does not exist and when it exists but is empty.
        assertFalse(saved.exists() && saved.list().length > 0);

        // Granted only from here on, so the click above ran without storage permissions.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // mkdirs makes only DCIM, leaving the Ixdelin path free for the plain file made next.
        saved.getParentFile().mkdirs();
        saved.createNewFile();   // the folder can't be made: nothing is saved, and the user is told
        viewer.findViewById(R.id.common_download).performClick();
        assertEquals("The photo could not be saved", ShadowToast.getTextOfLatestToast());
        // With the blocking file gone, the next save must create the folder and leave exactly one
        // file in it.
        saved.delete();
        viewer.findViewById(R.id.common_download).performClick();
        assertEquals("Saved to the gallery", ShadowToast.getTextOfLatestToast());
        assertEquals(1, saved.list().length);
    }

    @Test
    public void commentPhotosShowTheirReviewAndCaptionsFollowThePage() throws Exception {
        // The review list takes its product id from the id extra.
        ReviewActivity reviews = Robolectric.buildActivity(ReviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ReviewActivity.class).putExtra("id", "101")).setup().get();
        waitUntil(() -> reviews.findViewById(R.id.review_recyclerview) != null);
        // After the view with id pic is tapped, the list is expected to settle at three rows.
        reviews.findViewById(R.id.pic).performClick();
        waitUntil(() -> ((RecyclerView) reviews.findViewById(R.id.review_recyclerview)).getAdapter().getItemCount() == 3);
        RecyclerView list = reviews.findViewById(R.id.review_recyclerview);
        // A RecyclerView has no child views until it is measured and laid out, so getChildAt(0)
        // needs this step; 320 by 2000 pixels leaves room for the first row.
        list.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 320, 2000);
        View row = list.getChildAt(0);
        ((ViewGroup) row.findViewById(R.id.review_pics)).getChildAt(0).performClick();
        ImageSlideViewerActivity viewer = Robolectric.buildActivity(ImageSlideViewerActivity.class,
                shadowOf(reviews).getNextStartedActivity()).setup().get();
        // Opened from a review, the viewer shows the comment area and hides the common layout; the
        // values below are that first review's.
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.comment_area).getVisibility());
        assertEquals(View.GONE, viewer.findViewById(R.id.common_layout).getVisibility());
        assertEquals("Liu Yang", text(viewer, R.id.comment_username));
        assertEquals("1/1", text(viewer, R.id.comment_num));
        assertEquals("Some were bruised.", text(viewer, R.id.comment_content));
        // A delta of 0 demands a rating of exactly 2.
        assertEquals(2f, ((RatingBar) viewer.findViewById(R.id.comment_rating)).getRating(), 0f);

        // pics and texts are parallel lists: the caption at index i belongs to page i.
        Intent captioned = new Intent(RuntimeEnvironment.getApplication(), ImageSlideViewerActivity.class)
                .putStringArrayListExtra("pics", new ArrayList<>(Arrays.asList("/img/a.png", "/img/b.png")))
                .putStringArrayListExtra("texts", new ArrayList<>(Arrays.asList("Front", "Back")));
        ImageSlideViewerActivity caption = Robolectric.buildActivity(ImageSlideViewerActivity.class, captioned).setup().get();
        assertEquals("Front", text(caption, R.id.content));
        ((ViewPager) caption.findViewById(R.id.product_detail_view_pager)).setCurrentItem(1);
        assertEquals("Back", text(caption, R.id.content));
        // This mode counts pages in indicator_number, not in common_number as the gallery does.
        assertEquals("2/2", text(caption, R.id.indicator_number));
    }

    @Test
    public void theVideoPlaysInlineAndGoesOnFullScreen() throws Exception {
        // Product 104's gallery opens on a video, and the download button is hidden for it.
        ImageSlideViewerActivity viewer = galleryOf("104");
        assertEquals(View.GONE, viewer.findViewById(R.id.common_download).getVisibility());
        viewer.findViewById(R.id.cover_play).performClick();
        // Playback starts from posted work, so the looper is idled before isPlaying is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, viewer.findViewById(R.id.video_area).getVisibility());
        PLVideoTextureView video = viewer.findViewById(R.id.PLVideoTextureView);
        assertTrue(video.isPlaying());
        viewer.findViewById(R.id.mlive_playback_pause).performClick();
        assertFalse(video.isPlaying());

        // The zoom-out button starts the full-screen player, passing the URL under video_url.
        viewer.findViewById(R.id.mlive_playback_zoomOut).performClick();
        Intent full = shadowOf(viewer).getNextStartedActivity();
        assertEquals("/video/product-104.mp4", full.getStringExtra("video_url"));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class, full).setup().get();
        // The full-screen player must also start playing once its main-thread work has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((PLVideoTextureView) player.findViewById(R.id.video_view)).isPlaying());
    }
}
