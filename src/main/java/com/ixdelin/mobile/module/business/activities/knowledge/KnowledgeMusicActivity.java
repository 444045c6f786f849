/*
 * Plays the audio of knowledge chapters in one of two modes: a single chapter by id, or one
 * position in a chapter list. handleIntent picks the mode (useChapterId) and the current chapter
 * from intent extras, or from PlayingChapterManager when the page is reopened from the player
 * service. It also sets chapterChanged, which onResume checks before calling loadChapter.
 * showChapter takes the parent's loaded chapter, shows its cover, posts a sticky DoStartEvent for
 * its first audio unless that audio is already playing, and sets the list and navigation buttons.
 * ExoPlayerService progress callbacks drive the time bar, time labels and play icon. On back, the
 * mode and position are saved to PlayingChapterManager while audio keeps playing.
 */
package com.ixdelin.mobile.module.business.activities.knowledge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.ui.DefaultTimeBar;
import com.google.android.exoplayer2.ui.TimeBar;
import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.fragments.knowledge.MusicListDialogFragment;
import com.ixdelin.mobile.module.business.manager.PlayingChapterManager;
import com.ixdelin.mobile.module.business.models.Chapter;
import com.ixdelin.mobile.module.common.models.DoStartEvent;
import com.ixdelin.mobile.module.common.models.ShowWindowEvent;
import com.ixdelin.mobile.module.common.services.ExoPlayerService;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.audio.AudioPlayer;
import com.ixdelin.mobile.module.common.utils.audio.helper.ServiceAliveChecker;
import com.ixdelin.mobile.module.common.utils.player.PlayerServiceManager;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;

public class KnowledgeMusicActivity extends ChapterDetailActivity implements View.OnClickListener, ExoPlayerService.OnProgressListener {
    private ImageView coverView;
    private TextView startTimeView, endTimeView, musicListButton;
    private DefaultTimeBar progressBar;
    private ImageView previousButton;
    private ImageView nextButton;
    private ImageView playSwitchButton;
    private ImageView shareButton;
    /**
     * Used only in single-chapter mode; list mode tracks chapters and currentChapterIndex instead.
     */
    private String currentChapterId;
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private int currentChapterIndex;
    // the chapter playing: the list's chapter at currentChapterIndex, or the one loaded by id
    private Chapter currentChapter;
    //是否chapter id 来源的音频
    private boolean useChapterId = true;
    //从服务中进入 chapterChanged 默认true
    private boolean chapterChanged = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mbusiness_activity_knowledge_music);
        // Initialised with the application context before anything on this page uses the shared
        // player.
        AudioPlayer.getInstance().init(getApplicationContext());
        // Must run before onResume, which reads the mode and chapter fields it sets.
        handleIntent(getIntent());
        init();
        // This binds the player controls and, once the player service is bound, starts its
        // progress updates.
        setupPlayerViews();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() in step with the new extras. Another chapter is loaded in
        // onResume, which follows onNewIntent.
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onStart() {
        super.onStart();
        AudioPlayer.getInstance().setActivityVisible(true);
    }

    @Override
    public void onBackPressed() {
        // If the service is bound and audio is not stopped, the page leaves with playback running.
        // In that case it requests the floating window and records what plays, so a later intent
        // with come_from_service can restore the same mode.
        if (PlayerServiceManager.getInstance().bindService(this) && !AudioPlayer.getInstance().isStopped()) {
            //音乐正在播放
            EventBus.getDefault().postSticky(new ShowWindowEvent());
            if (useChapterId) {
                PlayingChapterManager.getInstance().setSingleChapter(true);
                PlayingChapterManager.getInstance().setChapterId(currentChapterId);
            } else {
                PlayingChapterManager.getInstance().setSingleChapter(false);
                PlayingChapterManager.getInstance().setChapters(chapters);
                PlayingChapterManager.getInstance().setChapterPosition(currentChapterIndex);
            }
        } else if (PlayerServiceManager.getInstance().getService() != null && !PlayerServiceManager.getInstance().getService().isPlaying()) {
            PlayerServiceManager.getInstance().getService().release();
        }
        super.onBackPressed();
    }

    @Override
    protected void onPause() {
        ToastUtil.log("onPause");
        AudioPlayer.getInstance().setActivityVisible(false);
        super.onPause();
    }

    @Override
    public void setupToolbar() {
        super.setupToolbar();
    }

    @Override
    protected void onResume() {
        ToastUtil.log("onResume");
        super.onResume();
        PlayingChapterManager.getInstance().setMusicPageActive(true);
        // Rebinds only when the player service is still running.
        if (ServiceAliveChecker.with(this).isAlive()) {
            PlayerServiceManager.getInstance().bindService(this);
        }
        if (!AudioPlayer.getInstance().isPaused()) {
            playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_play);
        }
        // The chapter is loaded on resume until it is shown, and again when an intent brings
        // another; a page only brought back keeps what plays or was paused. List mode uses
        // currentChapter taken from the list, single mode the held id.
        if (!chapterChanged) {
            return;
        }
        if (useChapterId) {
            loadChapter(currentChapterId);
        } else {
            // In list mode currentChapter is non-null here, because handleIntent either set it
            // from the list or finished the activity.
            loadChapter(currentChapter.getId());
        }
    }

    @Override
    public void showChapter() {
        super.showChapter();
        // the chapter just loaded, in single-chapter mode too
        currentChapter = chapter;
        // Cleared so that returning to this page later does not reload the chapter or restart its
        // audio.
        chapterChanged = false;
        ImageLoader.with(this).load(ImageUrlUtils.getResizedUrl(this, currentChapter.getAudioIcon(), 200, 200)).enableCache(true)
                .placeholder(R.mipmap.def_item_details).
                error(R.mipmap.def_item_details).into(coverView);
        ToastUtil.log(currentChapter.toString());

        // Only the first audio content is started. If its URL is the one already playing and not
        // paused, it is not restarted; only the icon and (below) the list buttons are synced.
        boolean alreadyPlaying = false;
        // A chapter with no audio contents starts no playback.
        if (currentChapter.getAudioContents() != null && currentChapter.getAudioContents().size() > 0) {
            String url = AudioPlayer.getInstance().getCurrentUrl();
            //mediaContent列表中从第一个开始播放
            if (!AudioPlayer.getInstance().isPaused() && currentChapter.getAudioContents().get(0).getUrl().equals(url)) {
                //item有音频但跟当前是同一个音频.且当前音频正在播放
                playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_play);
                alreadyPlaying = true;
            } else {
                // Posted sticky, so a subscriber that registers later still receives the start
                // request.
                DoStartEvent startEvent = new DoStartEvent(currentChapter.getAudioIcon(), currentChapter.getAudioContents().get(0).getUrl());
                EventBus.getDefault().postSticky(startEvent);
            }
        }
        //判断是否是播放章节列表音频
        if (useChapterId) {
            // Single mode hides the list and navigation buttons. In list mode they show but stay
            // unclickable until playback reaches ready and updateNavButtons runs, or at once when
            // the chapter already plays (reopened or resumed), as it reaches ready no more.
            musicListButton.setVisibility(View.GONE);
            previousButton.setVisibility(View.GONE);
            nextButton.setVisibility(View.GONE);
            nextButton.setClickable(false);
            previousButton.setClickable(false);
        } else {
            musicListButton.setVisibility(View.VISIBLE);
            previousButton.setVisibility(View.VISIBLE);
            nextButton.setVisibility(View.VISIBLE);
            previousButton.setImageAlpha(255);
            nextButton.setImageAlpha(255);
            previousButton.setClickable(false);
            nextButton.setClickable(false);
            if (alreadyPlaying) {
                updateNavButtons();
            }
        }
    }

    /**
     * 接收 Item页 点击播放后的 当前音频
     */
    private void handleIntent(Intent intent) {
        ToastUtil.log("checkComeFrom");
        // The intent must carry extras. The service key is checked first, then a chapter id, then
        // a list together with a position.
        if (intent.getExtras().containsKey("come_from_service")) {
            // Restores the mode that onBackPressed saved in PlayingChapterManager.
            if (PlayingChapterManager.getInstance().isSingleChapter()) {
                this.currentChapterId = PlayingChapterManager.getInstance().getChapterId();
                this.useChapterId = true;
            } else {
                this.useChapterId = false;
                this.chapters = PlayingChapterManager.getInstance().getChapters();
                this.currentChapterIndex = PlayingChapterManager.getInstance().getChapterPosition();
                // The position must fall inside the list. For example, three chapters with
                // position 3 fail this check and close the page.
                if (chapters != null && chapters.size() > currentChapterIndex) {
                    // When an intent reaches an existing instance for the chapter already held,
                    // chapterChanged stays false, so onResume does not reload it.
                    boolean isEqualRecord = currentChapter != null && currentChapter.getId().equals(chapters.get(currentChapterIndex).getId());
                    this.chapterChanged = isEqualRecord ? false : true;
                    this.currentChapter = chapters.get(currentChapterIndex);
                } else {
                    finish();
                }
            }
        } else if (intent.getExtras().containsKey("intent_key_chapter_id")) {
            String passed = intent.getStringExtra("intent_key_chapter_id");
            // A reload is needed only when the id differs from the one held, or when none is held
            // yet.
            this.chapterChanged = (currentChapterId == null || !currentChapterId.equals(passed)) ? true : false;
            this.currentChapterId = passed;
            this.useChapterId = true;
        } else if (intent.getExtras().containsKey("chapter_list") && intent.getExtras().containsKey("current_chapter_position")) {
            this.useChapterId = false;
            this.chapters = (ArrayList<Chapter>) intent.getSerializableExtra("chapter_list");
            // A missing position defaults to 0.
            this.currentChapterIndex = intent.getIntExtra("current_chapter_position", 0);
            if (chapters != null && chapters.size() > currentChapterIndex) {
                boolean isEqualRecord = currentChapter != null && currentChapter.getId().equals(chapters.get(currentChapterIndex).getId());
                this.chapterChanged = isEqualRecord ? false : true;
                this.currentChapter = chapters.get(currentChapterIndex);
            } else {
                finish();
            }
        }
    }

    private void setupPlayerViews() {
        coverView = (ImageView) findViewById(R.id.iv_cover);
        startTimeView = (TextView) findViewById(R.id.tv_start_time);
        endTimeView = (TextView) findViewById(R.id.tv_end_time);
        musicListButton = (TextView) findViewById(R.id.btn_to_music_list);
        progressBar = (DefaultTimeBar) findViewById(R.id.exo_progress);
        previousButton = (ImageView) findViewById(R.id.iv_music_previous);
        nextButton = (ImageView) findViewById(R.id.iv_music_next);
        playSwitchButton = (ImageView) findViewById(R.id.iv_audio_switch);
        playSwitchButton.setOnClickListener(this);
        musicListButton.setOnClickListener(this);
        previousButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);

        progressBar.addListener(new TimeBar.OnScrubListener() {
            @Override
            public void onScrubStart(TimeBar timeBar, long position) {
                // Starting a scrub shows the touched position in the start-time label.
                startTimeView.setText(Util.getStringForTime(AudioPlayer.getInstance().getFormatBuilder(), AudioPlayer.getInstance().getFormatter(), position));
            }

            @Override
            public void onScrubMove(TimeBar timeBar, long position) {
                // Each scrub move seeks the player immediately; releasing the bar does nothing
                // further.
                AudioPlayer.getInstance().seekTo(position);
            }

            @Override
            public void onScrubStop(TimeBar timeBar, long position, boolean canceled) {

            }
        });
        // Registers this page for position, duration, time label and playback state callbacks once
        // the service is bound (binding answers asynchronously).
        PlayerServiceManager.getInstance().bindService(this, new Runnable() {
            @Override
            public void run() {
                PlayerServiceManager.getInstance().getService().setOnProgressLis(KnowledgeMusicActivity.this).startProgressUpdates();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void init() {
        super.init();
        // The toolbar arrow goes through onBackPressed so the playback state is saved the same way
        // as with the back key.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The toolbar view with id search is reused as the share button.
        shareButton = (ImageView) findViewById(R.id.search);
        shareButton.setImageResource(R.mipmap.ic_share);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_audio_switch) {
            // Toggles playback based on AudioPlayer's paused flag. The icon changes later, in
            // onPlaybackStateChanged.
            if (AudioPlayer.getInstance().isPaused()) {
                AudioPlayer.getInstance().play();
            } else {
                AudioPlayer.getInstance().pause();
            }
        } else if (id == R.id.iv_music_previous) {
            playPrevious();
        } else if (id == R.id.iv_music_next) {
            playNext();
        } else if (id == R.id.btn_to_music_list) {
            // The dialog lists the current chapters. Picking one moves the index, updates the
            // navigation buttons and loads that chapter.
            new MusicListDialogFragment().setChapters(chapters).setOnItemSelectedListener(new MusicListDialogFragment.OnItemSelectedListener() {
                @Override
                public void onItemSelected(int position) {
                    currentChapterIndex = position;
                    updateNavButtons();
                    currentChapter = chapters.get(position);
                    loadChapter(currentChapter.getId());
                }
            }).show(getSupportFragmentManager(), MusicListDialogFragment.class.getName());
        }

    }

    private void playPrevious() {
        // At index 0 there is no previous chapter. Playback is marked paused and the previous
        // button is dimmed to alpha 120 and made unclickable.
        if (currentChapterIndex - 1 < 0) {
            AudioPlayer.getInstance().setPaused(true);
            playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_suspended);
            previousButton.setClickable(false);
            previousButton.setImageAlpha(120);
        } else {
            currentChapterIndex--;
            currentChapter = chapters.get(currentChapterIndex);
            previousButton.setImageAlpha(255);
            previousButton.setClickable(true);
            loadChapter(currentChapter.getId());
        }
    }

    private void playNext() {
        // At the last index there is no next chapter. For example, with 5 chapters index 4 gives 4
        // + 1 == 5, so playback is marked paused and the next button is dimmed instead.
        if (currentChapterIndex + 1 == chapters.size()) {
            AudioPlayer.getInstance().setPaused(true);
            playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_suspended);
            nextButton.setImageAlpha(120);
            nextButton.setClickable(false);
        } else {
            currentChapterIndex++;
            currentChapter = chapters.get(currentChapterIndex);
            nextButton.setImageAlpha(255);
            nextButton.setClickable(true);
            loadChapter(currentChapter.getId());
        }
    }

    private void updateNavButtons() {
        // Three cases, shown with 5 chapters. Index 0 disables previous and enables next. Index 4
        // disables next and enables previous. Any middle index, such as 2, enables both. Alpha 120
        // marks a disabled button and 255 an enabled one.
        if (currentChapterIndex - 1 < 0 && (currentChapterIndex + 1 < chapters.size())) {
            previousButton.setClickable(false);
            previousButton.setImageAlpha(120);
            nextButton.setImageAlpha(255);
            nextButton.setClickable(true);
        } else {
            //下一首没有了
            if (currentChapterIndex + 1 == chapters.size()) {
                nextButton.setImageAlpha(120);
                nextButton.setClickable(false);
                previousButton.setImageAlpha(255);
                previousButton.setClickable(true);
            } else {
                previousButton.setImageAlpha(255);
                previousButton.setClickable(true);
                nextButton.setImageAlpha(255);
                nextButton.setClickable(true);
            }
        }
    }

    @Override
    public void onPositionChanged(long position) {
        // These callbacks skip updates when their views have not been looked up yet.
        if (progressBar != null)
            progressBar.setPosition(position);
    }

    @Override
    public void onDurationChanged(long duration) {
        if (progressBar != null)
            progressBar.setDuration(duration);
    }

    @Override
    public void onBufferedPositionChanged(long bufferedPosition) {
        if (progressBar != null)
            progressBar.setBufferedPosition(bufferedPosition);
    }

    @Override
    public void onStartTimeChanged(String sec) {
        if (startTimeView != null)
            startTimeView.setText(sec);
    }

    @Override
    public void onEndTimeChanged(String sec) {
        if (endTimeView != null)
            endTimeView.setText(sec);
    }

    /**
     * The numeric states match ExoPlayer's player states, so any other value, such as idle or
     * buffering, shows the paused icon.
     */
    @Override
    public void onPlaybackStateChanged(boolean playWhenReady, int playbackState) {
        if (playWhenReady) {
            switch (playbackState) {
                // ready
                case 3:
                    playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_play);
                    // Reaching ready keeps AudioPlayer's paused flag in step with the player.
                    AudioPlayer.getInstance().setPaused(false);
                    if (!useChapterId) {
                        updateNavButtons();
                    }
                    break;
                // ended
                case 4:
                    if (!useChapterId) {
                        // In list mode the end of a track moves on to the next chapter. At the
                        // last chapter playNext marks playback paused instead.
                        playNext();
                        ToastUtil.log("播放下一首");
                    }
                    break;
                default:
                    playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_suspended);
                    break;
            }
        } else {
            //暂停状态
            playSwitchButton.setImageResource(R.mipmap.ic_knowledge_audio_suspended);
        }
    }

}
