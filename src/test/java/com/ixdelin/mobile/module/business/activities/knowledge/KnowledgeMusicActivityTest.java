/*
 * Plays a course's audio chapters in KnowledgeMusicActivity under Robolectric. Checks the
 * AudioPlayer singleton's URL and its playing and paused states as chapters are stepped through,
 * picked from the list dialog, or played to their end. setUp binds one ExoPlayerService binder,
 * kept in a static field across tests, and releases the player so each test starts silent. Pages
 * open in one of three ways: with a chapter list and start position, with a product and chapter id
 * loaded from the server, or from the service with come_from_service. The last test buys a course
 * through the product, order-confirm and cashier screens before its paid chapter plays.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import static com.ixdelin.mobile.module.AppTestSupport.texts;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.ixdelin.mobile.module.AppTestSupport;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.adapters.MyBoughtAdapter;
import com.ixdelin.mobile.module.business.fragments.knowledge.MusicListDialogFragment;
import com.ixdelin.mobile.module.business.manager.PlayingChapterManager;
import com.ixdelin.mobile.module.business.models.Chapter;
import com.ixdelin.mobile.module.common.models.ShowWindowEvent;
import com.ixdelin.mobile.module.common.services.ExoPlayerService;
import com.ixdelin.mobile.module.common.utils.audio.AudioPlayer;
import com.ixdelin.mobile.module.product.activities.OrderConfirmActivity;
import com.ixdelin.mobile.module.product.activities.OrderConfirmActivityTest;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;

/** K1: a course's audio chapters, played one after another, and the hand-off to the player service. */
@RunWith(RobolectricTestRunner.class)
public class KnowledgeMusicActivityTest {
    /** The app process has one player service; Robolectric hands its binder to bindService. */
    private static IBinder playerBinder;

    @Before
    public void setUp() throws Exception {
        AppTestSupport.freshStart();
        Application app = RuntimeEnvironment.getApplication();
        // Created only on the first setUp; every later test reuses the same binder, so one service
        // object lives across all tests of the class.
        if (playerBinder == null) {
            playerBinder = Robolectric.setupService(ExoPlayerService.class).onBind(null);
        }
        // Registered for every test so that any bindService call for ExoPlayerService in the page
        // connects to that binder.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ExoPlayerService.class), playerBinder);
        // nothing plays, as at the app's start
        AudioPlayer.getInstance().release();
    }

    /** The course page's chapter list, as the server lists a course's chapters. */
    private static Intent chapterList(int position) {
        // Three chapters, c1 to c3. Passing an ArrayList lets putExtra take it as a Serializable,
        // and the position picks the chapter to start with.
        ArrayList<Chapter> chapters = new Gson().fromJson("[{\"id\":\"c1\",\"chapterTitle\":\"Finding your voice\"},"
                + "{\"id\":\"c2\",\"chapterTitle\":\"Structuring a talk\"},{\"id\":\"c3\",\"chapterTitle\":\"Handling questions\"}]",
                new TypeToken<ArrayList<Chapter>>() { }.getType());
        return new Intent(RuntimeEnvironment.getApplication(), KnowledgeMusicActivity.class)
                .putExtra("intent_key_product_id", "201").putExtra("chapter_list", chapters)
                .putExtra("current_chapter_position", position);
    }

    private static void playingNow(KnowledgeMusicActivity page, String title, String audio) throws Exception {
        // The page shows the title, the player holds the chapter's audio under /media/knowledge/,
        // is playing, and has next or previous clickable. The last check waits for the buttons to
        // be wired after loading.
        waitUntil(() -> texts(page).contains(title) && ("/media/knowledge/" + audio).equals(AudioPlayer.getInstance().getCurrentUrl())
                && AudioPlayer.getInstance().isPlaying()
                && (page.findViewById(R.id.iv_music_next).isClickable() || page.findViewById(R.id.iv_music_previous).isClickable()));
    }

    private static void tap(KnowledgeMusicActivity page, int id) {
        View view = page.findViewById(id);
        // performClick runs the listener even on a view marked not clickable, so the assertion is
        // what proves the button is enabled.
        assertTrue(view.isClickable());
        view.performClick();
    }

    private static void playToTheEnd() {
        // Advances the main looper past the player's fixed duration by one second, so the chapter
        // reaches its end and its completion handling runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(AudioPlayer.STAND_IN_DURATION_MS + 1000));
    }

    @Test
    public void playThroughTheChaptersAndHandOverOnLeaving() throws Exception {
        AppTestSupport.signIn("13800000001");
        KnowledgeMusicActivity page = Robolectric.buildActivity(KnowledgeMusicActivity.class, chapterList(0)).setup().get();
        playingNow(page, "Finding your voice", "c1.mp3");
        tap(page, R.id.iv_music_next);
        playingNow(page, "Structuring a talk", "c2.mp3");
        tap(page, R.id.iv_music_previous);
        playingNow(page, "Finding your voice", "c1.mp3");
        // Ending c1 moves on to c2 by itself.
        playToTheEnd();
        playingNow(page, "Structuring a talk", "c2.mp3");

        tap(page, R.id.btn_to_music_list);
        // Idling lets the dialog fragment's transaction commit, so the lookup by class-name tag
        // below finds it.
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment list = (DialogFragment) page.getSupportFragmentManager().findFragmentByTag(MusicListDialogFragment.class.getName());
        AlertDialog dialog = (AlertDialog) list.getDialog();
        // Index 2 is the third row, c3.
        shadowOf(dialog.getListView()).performItemClick(2);
        playingNow(page, "Handling questions", "c3.mp3");
        // c3 shows the no-content view; c2, reached later on the reopened page, shows the webview
        // and hides this view.
        assertEquals(View.VISIBLE, page.findViewById(R.id.chapter_no_content).getVisibility());

        // Leaving posts a sticky ShowWindowEvent and leaves chapter position 2 in
        // PlayingChapterManager, which the reopened page plays from.
        page.onBackPressed();
        assertNotNull(EventBus.getDefault().getStickyEvent(ShowWindowEvent.class));
        assertFalse(PlayingChapterManager.getInstance().isSingleChapter());
        assertEquals(2, PlayingChapterManager.getInstance().getChapterPosition());
        // Thirty seconds of playback put the position past zero, so the check after reopening can
        // tell a restart from playing on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        long position = AudioPlayer.getInstance().getCurrentPosition();
        // Only come_from_service is passed: no product, chapters or position.
        KnowledgeMusicActivity again = Robolectric.buildActivity(KnowledgeMusicActivity.class,
                new Intent(page, KnowledgeMusicActivity.class).putExtra("come_from_service", true)).setup().get();
        // the mini-player's chapter, played on without starting over, its list buttons working
        playingNow(again, "Handling questions", "c3.mp3");
        assertTrue(AudioPlayer.getInstance().getCurrentPosition() >= position);
        tap(again, R.id.iv_music_previous);
        playingNow(again, "Structuring a talk", "c2.mp3");
        assertEquals(View.GONE, again.findViewById(R.id.chapter_no_content).getVisibility());
        assertEquals(View.VISIBLE, again.findViewById(R.id.chapter_webview).getVisibility());
    }

    @Test
    public void audioPausedStaysPausedWhenThePageComesBack() throws Exception {
        AppTestSupport.signIn("13800000001");
        ActivityController<KnowledgeMusicActivity> controller = Robolectric.buildActivity(KnowledgeMusicActivity.class, chapterList(0)).setup();
        playingNow(controller.get(), "Finding your voice", "c1.mp3");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        // The switch pauses the playing audio; the position is read right away so any playback
        // while the page is away would change it.
        tap(controller.get(), R.id.iv_audio_switch);
        long position = AudioPlayer.getInstance().getCurrentPosition();
        assertTrue(AudioPlayer.getInstance().isPaused());
        // A full stop and restart of the page; resuming must not start the paused audio again.
        controller.pause().stop().restart().start().resume();
        // The 500 ms pause gives any delayed restart of playback time to run before the checks.
        AppTestSupport.settle(500);
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertTrue(AudioPlayer.getInstance().isPaused());
        assertEquals(position, AudioPlayer.getInstance().getCurrentPosition());
    }

    @Test
    public void theLastChapterEndsPausedWithNextDimmed() throws Exception {
        AppTestSupport.signIn("13800000001");
        // Starts at position 2, the last of the three chapters.
        KnowledgeMusicActivity page = Robolectric.buildActivity(KnowledgeMusicActivity.class, chapterList(2)).setup().get();
        playingNow(page, "Handling questions", "c3.mp3");
        // With no chapter after c3, the end leaves the player paused on c3 instead of moving on.
        playToTheEnd();
        ImageView next = (ImageView) page.findViewById(R.id.iv_music_next);
        assertFalse(AudioPlayer.getInstance().isPlaying());
        assertTrue(AudioPlayer.getInstance().isPaused());
        assertFalse(next.isClickable());
        // A dimmed next button has image alpha 120 and is not clickable, while previous still
        // works.
        assertEquals(120, next.getImageAlpha());
        assertTrue(texts(page).contains("Handling questions"));
        tap(page, R.id.iv_music_previous);
        playingNow(page, "Structuring a talk", "c2.mp3");
    }

    @Test
    public void oneChapterByIdPlaysAloneAndABoughtOnlyChapterIsRefusedToGuests() throws Exception {
        // A product and chapter id only: the page loads the chapter itself, and with one chapter
        // the list and next buttons are gone.
        KnowledgeMusicActivity free = Robolectric.buildActivity(KnowledgeMusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KnowledgeMusicActivity.class)
                        .putExtra("intent_key_product_id", "212").putExtra("intent_key_chapter_id", "c5")).setup().get();
        waitUntil(() -> texts(free).contains("Your first garden bed") && AudioPlayer.getInstance().isPlaying());
        assertEquals(View.GONE, free.findViewById(R.id.btn_to_music_list).getVisibility());
        assertEquals(View.GONE, free.findViewById(R.id.iv_music_next).getVisibility());

        // Nobody is signed in, so c6 is refused with a toast; its title never shows and the player
        // keeps c5's audio.
        KnowledgeMusicActivity paid = Robolectric.buildActivity(KnowledgeMusicActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), KnowledgeMusicActivity.class)
                        .putExtra("intent_key_product_id", "212").putExtra("intent_key_chapter_id", "c6")).setup().get();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(texts(paid).contains("Soil and compost"));
        assertEquals("/media/knowledge/c5.mp3", AudioPlayer.getInstance().getCurrentUrl());
    }

    /** A course bought through its detail, order confirm and the cashier: the newest purchase, its paid chapter open. */
    @Test
    public void aCourseBoughtAndPaidIsListedFirstAndItsPaidChapterPlays() throws Exception {
        AppTestSupport.signIn("13800000002");
        Application app = RuntimeEnvironment.getApplication();
        ProductDetailActivity detail = Robolectric.buildActivity(ProductDetailActivity.class,
                new Intent(app, ProductDetailActivity.class).putExtra("id", "212")).setup().get();
        waitUntil(() -> texts(detail).contains("Audio course: Gardening"));
        detail.findViewById(R.id.ll_buy_now).performClick();
        OrderConfirmActivity confirm = Robolectric.buildActivity(OrderConfirmActivity.class,
                shadowOf(detail).getNextStartedActivity()).setup().get();
        // The 1.5 s pause lets the confirm page finish loading before
        // OrderConfirmActivityTest.online sets its choice.
        AppTestSupport.settle(1500);
        OrderConfirmActivityTest.online(confirm, true);
        confirm.findViewById(R.id.order_confirm_btn).performClick();
        AppTestSupport.settle(1500);
        // The cashier intent the confirm button started is paid through OrderConfirmActivityTest's
        // helper.
        OrderConfirmActivityTest.payPaid(shadowOf(confirm).getNextStartedActivity());

        MyBoughtActivity bought = Robolectric.buildActivity(MyBoughtActivity.class).setup().get();
        RecyclerView rows = (RecyclerView) bought.findViewById(R.id.recycler_view_bought);
        waitUntil(() -> rows.getAdapter() != null && !((MyBoughtAdapter) rows.getAdapter()).getData().isEmpty());
        // The newest purchase heads the list, so product 212 comes first.
        assertEquals(212, ((MyBoughtAdapter) rows.getAdapter()).getData().get(0).getProductId());

        KnowledgeMusicActivity paid = Robolectric.buildActivity(KnowledgeMusicActivity.class,
                new Intent(app, KnowledgeMusicActivity.class)
                        .putExtra("intent_key_product_id", "212").putExtra("intent_key_chapter_id", "c6")).setup().get();
        // Once the member has bought the course, c6 opens and plays.
        waitUntil(() -> texts(paid).contains("Soil and compost") && AudioPlayer.getInstance().isPlaying());
        assertEquals("/media/knowledge/c6.mp3", AudioPlayer.getInstance().getCurrentUrl());
    }
}
