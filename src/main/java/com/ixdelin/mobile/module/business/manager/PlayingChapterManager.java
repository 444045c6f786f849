package com.ixdelin.mobile.module.business.manager;

import com.ixdelin.mobile.module.business.models.Chapter;

import java.util.ArrayList;

/**
 * What the audio page handed over to the background player when it closed while playing: one
 * chapter by id, or a chapter list and the playing position. Reopening the audio page with
 * "come_from_service" restores it from here.
 */
public class PlayingChapterManager {
    private static PlayingChapterManager instance;

    private boolean singleChapter;
    private String chapterId;
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private int chapterPosition;
    private boolean musicPageActive;

    public static synchronized PlayingChapterManager getInstance() {
        if (instance == null) {
            instance = new PlayingChapterManager();
        }
        return instance;
    }

    public boolean isSingleChapter() {
        return singleChapter;
    }

    public void setSingleChapter(boolean singleChapter) {
        this.singleChapter = singleChapter;
    }

    public String getChapterId() {
        return chapterId;
    }

    public void setChapterId(String chapterId) {
        this.chapterId = chapterId;
    }

    public ArrayList<Chapter> getChapters() {
        return chapters;
    }

    public void setChapters(ArrayList<Chapter> chapters) {
        this.chapters = chapters;
    }

    public int getChapterPosition() {
        return chapterPosition;
    }

    public void setChapterPosition(int chapterPosition) {
        this.chapterPosition = chapterPosition;
    }

    /** True while the audio page shows, so the floating mini-player stays hidden. */
    public boolean isMusicPageActive() {
        return musicPageActive;
    }

    public void setMusicPageActive(boolean musicPageActive) {
        this.musicPageActive = musicPageActive;
    }
}
