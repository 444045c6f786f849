/*
 * Builds a plain AlertDialog whose rows are the chapter titles, in list order, and reports a
 * tapped row's index to the listener. Both chained setters must run before the dialog is created,
 * because onCreateDialog copies the titles only once.
 */
package com.ixdelin.mobile.module.business.fragments.knowledge;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.models.Chapter;

import java.util.ArrayList;

/**
 * The chapter list of the audio page: one row a chapter title; a tap hands the chapter's position
 * to the listener and closes the list.
 */
public class MusicListDialogFragment extends DialogFragment {
    /**
     * Starts empty, and setChapters turns null into a new list, so onCreateDialog can size its
     * array without a null check.
     */
    private ArrayList<Chapter> chapters = new ArrayList<>();
    private OnItemSelectedListener listener;

    public interface OnItemSelectedListener {
        void onItemSelected(int position);
    }

    /**
     * Returns this so setters can be chained. Changing the list after the dialog exists does not
     * change its rows.
     */
    public MusicListDialogFragment setChapters(ArrayList<Chapter> chapters) {
        this.chapters = chapters == null ? new ArrayList<Chapter>() : chapters;
        return this;
    }

    public MusicListDialogFragment setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // titles[i] is chapter i's title, so a row index is also a position in chapters. For
        // example, with three chapters, tapping the third row hands 2 to the listener.
        String[] titles = new String[chapters.size()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = chapters.get(i).getChapterTitle();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.knowledge_chapter_list)
                .setItems(titles, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, a tap only closes the list.
                        if (listener != null) {
                            listener.onItemSelected(which);
                        }
                    }
                })
                .create();
    }
}
