/*
 * Read-only data for one chapter: id, title, watch count, text, audio icon and its audio contents.
 * It is Serializable, like MediaContent, so with a serializable list the whole chapter can travel
 * as one Serializable extra.
 */
package com.ixdelin.mobile.module.business.models;

import java.io.Serializable;
import java.util.List;

public class Chapter implements Serializable {
    private String id;
    private String chapterTitle;
    private int watchNum;
    private String textContent;
    private String audioIcon;
    private List<MediaContent> audioContents;

    public String getId() {
        return id;
    }

    public String getChapterTitle() {
        return chapterTitle;
    }

    public int getWatchNum() {
        return watchNum;
    }

    public String getTextContent() {
        return textContent;
    }

    public String getAudioIcon() {
        return audioIcon;
    }

    public List<MediaContent> getAudioContents() {
        return audioContents;
    }
}
