/*
 * Collects picker options through a fluent chain and turns them into intent extras only when start
 * is called. Defaults are camera shown, up to 9 images and multi mode. The context from create
 * builds the intent, while the activity given to start launches it and receives the result.
 */
package com.ixdelin.mobile.module.common.multi_image_selector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

/**
 * Opens the image picker (MultiImageSelectorActivity). The caller gets the picked file paths back
 * in onActivityResult, under MultiImageSelectorActivity.EXTRA_RESULT ("select_result").
 */
public class ImageSelector {
    private final Context context;
    private boolean showCamera = true;
    private int maxCount = 9;
    private int mode = MultiImageSelectorActivity.MODE_MULTI;
    /**
     * Stays null unless selected() is called. Then no preselected extra is sent, and the picker
     * begins with an empty selection.
     */
    private ArrayList<String> selected;

    private ImageSelector(Context context) {
        this.context = context;
    }

    public static ImageSelector create(Activity activity) {
        return new ImageSelector(activity);
    }

    public ImageSelector showCamera(boolean show) {
        showCamera = show;
        return this;
    }

    public ImageSelector maxCount(int count) {
        maxCount = count;
        return this;
    }

    /**
     * Sets the mode that is already the default; no method here chooses single mode.
     */
    public ImageSelector multiMode() {
        mode = MultiImageSelectorActivity.MODE_MULTI;
        return this;
    }

    /** The paths shown as already picked. */
    public ImageSelector selected(ArrayList<String> paths) {
        // Keeps the caller's list itself until start puts it into the intent.
        selected = paths;
        return this;
    }

    public void start(Activity activity, int requestCode) {
        Intent intent = new Intent(context, MultiImageSelectorActivity.class);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SHOW_CAMERA, showCamera);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_COUNT, maxCount);
        intent.putExtra(MultiImageSelectorActivity.EXTRA_SELECT_MODE, mode);
        if (selected != null) {
            intent.putStringArrayListExtra(MultiImageSelectorActivity.EXTRA_DEFAULT_SELECTED_LIST, selected);
        }
        activity.startActivityForResult(intent, requestCode);
    }
}
