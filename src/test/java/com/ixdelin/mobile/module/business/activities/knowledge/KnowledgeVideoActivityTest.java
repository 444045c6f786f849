/*
 * Opens video chapter c4 of product 202 in KnowledgeVideoActivity for a signed-in member and
 * checks the exomedia VideoView and the page around it. Advancing the main looper past the view's
 * fixed duration constant reaches the end of playback. That drives the checks on the replay button
 * and on a finished video that must stay stopped through a stop and restart. Other checks cover
 * switching to full screen and back, and a link in the chapter text opening outside the page.
 * openChapter waits for the chapter title, so later checks run on a loaded page.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.devbrackets.android.exomedia.ui.widget.VideoView;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.business.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/** K2: a video chapter, full screen and back, watched to its end and replayed. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeVideoActivityTest {

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        AppTestSupport.signIn("13800000001");
    }

    /**
     * Returns the controller rather than the activity so callers can drive the lifecycle.
     */
    private static ActivityController<KnowledgeVideoActivity> openChapter() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeVideoActivity.class)
                .putExtra("intent_key_product_id", "202").putExtra("intent_key_chapter_id", "c4");
        ActivityController<KnowledgeVideoActivity> controller = Robolectric.buildActivity(KnowledgeVideoActivity.class, intent).setup();
        waitUntil(() -> texts(controller.get()).contains("Light and exposure"));
        return controller;
    }

    @Test
    public void aVideoWatchedToItsEndIsNotStartedAgainWhenThePageComesBack() throws Exception {
        ActivityController<KnowledgeVideoActivity> controller = openChapter();
        VideoView video = (VideoView) controller.get().findViewById(R.id.PLVideoTextureView);
        // Advancing one second past the video's duration ends playback.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoView.STAND_IN_DURATION_MS + 1000));
        assertFalse(video.isPlaying());
        // Stopping and restarting the page must not start the finished video again.
        controller.pause().stop().restart().start().resume();
        assertFalse(video.isPlaying());
    }

    @Test
    public void aLinkInTheChapterTextOpensOutsideThePage() throws Exception {
        KnowledgeVideoActivity page = openChapter().get();
        WebView web = (WebView) page.findViewById(R.id.chapter_webview);
        // Calls the page's WebViewClient directly. Returning true means the page handles the URL
        // itself, here by starting an ACTION_VIEW intent for it.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://www.example.com/"));
        Intent opened = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://www.example.com/", opened.getDataString());
    }

    @Test
    public void fullScreenThenWatchToTheEndAndReplay() throws Exception {
        // The same intent as openChapter, built inline because this test keeps only the activity.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), KnowledgeVideoActivity.class)
                .putExtra("intent_key_product_id", "202").putExtra("intent_key_chapter_id", "c4");
        KnowledgeVideoActivity page = Robolectric.buildActivity(KnowledgeVideoActivity.class, intent).setup().get();
        waitUntil(() -> texts(page).contains("Light and exposure"));
        VideoView video = (VideoView) page.findViewById(R.id.PLVideoTextureView);
        assertTrue(video.isPlaying());

        // Zooming out asks for landscape and hides content_area; zooming in returns to portrait
        // and shows it again.
        page.findViewById(R.id.mlive_playback_zoomOut).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertEquals(View.GONE, page.findViewById(R.id.content_area).getVisibility());
        page.findViewById(R.id.mlive_playback_zoomIn).performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(View.VISIBLE, page.findViewById(R.id.content_area).getVisibility());

        View replay = page.findViewById(R.id.mlive_playback_replay);
        assertEquals(View.GONE, replay.getVisibility());
        // The replay button stays hidden while playing and shows once the video ends; clicking it
        // restarts playback and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(VideoView.STAND_IN_DURATION_MS + 1000));
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, replay.getVisibility());
        replay.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, replay.getVisibility());
    }
}
