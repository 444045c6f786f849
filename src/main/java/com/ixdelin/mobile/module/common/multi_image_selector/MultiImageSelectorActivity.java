/*
 * Reads its options from intent extras and loads image paths from the media store into images.
 * ImageAdapter shows these in a grid where a leading camera cell shifts every image index by one.
 * The selected list is shared by the adapter, toggle and returnResult; it holds picked paths in
 * pick order, and updateDone shows its size against maxCount. A camera shot is saved to the cache
 * directory, placed first in images and toggled like a tap. Finishing with RESULT_OK hands
 * selected back.
 */
package com.ixdelin.mobile.module.common.multi_image_selector;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.utils.BitmapUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Picks images from the device's media store, newest first, up to a count; with the camera on,
 * the first cell takes a photo. "Done" (or a tap in single mode) returns the paths under
 * EXTRA_RESULT.
 */
public class MultiImageSelectorActivity extends BaseActivity {
    /**
     * These keys are shared with ImageSelector, which writes them. A key changed on one side only
     * makes onCreate fall back to its defaults.
     */
    public static final String EXTRA_SELECT_COUNT = "max_select_count";
    public static final String EXTRA_SELECT_MODE = "select_count_mode";
    public static final String EXTRA_SHOW_CAMERA = "show_camera";
    public static final String EXTRA_DEFAULT_SELECTED_LIST = "default_list";
    public static final String EXTRA_RESULT = "select_result";
    /**
     * In MODE_SINGLE the first tap on an image ends the screen with that one path.
     */
    public static final int MODE_SINGLE = 0;
    public static final int MODE_MULTI = 1;
    /**
     * Checked in onActivityResult so that results of other requests are ignored.
     */
    private static final int REQUEST_CAMERA = 100;

    /**
     * All listed paths in grid order, newest first after loading; a camera photo is inserted at
     * index 0.
     */
    private final List<String> images = new ArrayList<>();
    /**
     * Replaced in onCreate by a new list holding the preselected paths when that extra is present.
     */
    private ArrayList<String> selected = new ArrayList<>();
    private boolean showCamera;
    private int maxCount;
    private int mode;
    private TextView doneText;
    private ImageAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_image_selector);
        // These defaults match ImageSelector's: camera on, 9 images, multi mode.
        showCamera = getIntent().getBooleanExtra(EXTRA_SHOW_CAMERA, true);
        maxCount = getIntent().getIntExtra(EXTRA_SELECT_COUNT, 9);
        mode = getIntent().getIntExtra(EXTRA_SELECT_MODE, MODE_MULTI);
        if (getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST) != null) {
            selected = new ArrayList<>(getIntent().getStringArrayListExtra(EXTRA_DEFAULT_SELECTED_LIST));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.image_selector_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        doneText = (TextView) findViewById(R.id.image_selector_done);
        doneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                returnResult();
            }
        });
        // Runs before any tap so the label shows the preselected count from the start; with 2
        // preselected and 9 allowed it formats 2 and 9.
        updateDone();

        // Images load before the adapter exists, so getCount sees the full list at the first
        // layout.
        loadImages();
        GridView grid = (GridView) findViewById(R.id.image_selector_grid);
        adapter = new ImageAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the camera cell only when showCamera is set. With the camera on,
                // position 3 maps to images[2]; without it, position 3 is images[3].
                if (showCamera && position == 0) {
                    // With no output file given, the camera returns a small bitmap in the "data"
                    // extra, which onActivityResult reads.
                    startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
                } else {
                    toggle(images.get(position - (showCamera ? 1 : 0)));
                }
            }
        });
    }

    private void loadImages() {
        // Asks only for the file path column, ordered newest first by DATE_ADDED.
        Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.Media.DATA}, null, null, MediaStore.Images.Media.DATE_ADDED + " DESC");
        // A null cursor leaves images empty, so the grid shows at most the camera cell.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                String path = cursor.getString(0);
                // Skips rows with a null path or a file that no longer exists, so each listed path
                // existed at load time.
                if (path != null && new File(path).exists()) {
                    images.add(path);
                }
            }
        } finally {
            // Closing in finally releases the cursor even when reading throws.
            cursor.close();
        }
    }

    private void toggle(String path) {
        // Single mode drops any preselected paths, keeps only the tapped one and returns at once.
        if (mode == MODE_SINGLE) {
            selected.clear();
            selected.add(path);
            returnResult();
            return;
        }
        // A picked path can be unpicked even at the limit, so a full selection can still change.
        if (selected.contains(path)) {
            selected.remove(path);
        } else if (selected.size() >= maxCount) {
            ToastUtil.show(this, String.format(getString(R.string.image_selector_max), maxCount));
            return;
        } else {
            selected.add(path);
        }
        // The label and the check marks are refreshed only after an accepted change.
        updateDone();
        adapter.notifyDataSetChanged();
    }

    private void updateDone() {
        doneText.setText(String.format(getString(R.string.image_selector_done), selected.size(), maxCount));
    }

    private void returnResult() {
        // The whole selected list goes back in pick order, preselected paths included.
        setResult(RESULT_OK, new Intent().putStringArrayListExtra(EXTRA_RESULT, selected));
        finish();
    }

    /** The camera's photo comes back as a bitmap; it is kept as a file so that it has a path. */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Ignores other requests, a cancelled camera and results without extras.
        if (requestCode != REQUEST_CAMERA || resultCode != RESULT_OK || data == null || data.getExtras() == null) {
            return;
        }
        Bitmap photo = (Bitmap) data.getExtras().get("data");
        if (photo == null) {
            return;
        }
        // The name carries the current time in milliseconds, so shots taken at different times get
        // different files.
        File file = new File(getCacheDir(), "camera_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            ToastUtil.showError(this, e);
            return;
        }
        // Inserted first to fit the newest-first order; with the camera cell it lands at grid
        // position 1.
        images.add(0, file.getAbsolutePath());
        // The usual toggle rules apply: in single mode the screen returns at once, and at the
        // limit the photo is listed but not picked.
        toggle(file.getAbsolutePath());
        // Redraws even when toggle refused the pick, so the new photo still appears.
        adapter.notifyDataSetChanged();
    }

    private class ImageAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            // One more cell than images when the camera cell is shown.
            return images.size() + (showCamera ? 1 : 0);
        }

        @Override
        public Object getItem(int position) {
            // Answers null; the click listener reads images directly instead of using getItem.
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when the grid offers one, which is why each branch below resets
            // the image and the check.
            View view = convertView != null ? convertView
                    : getLayoutInflater().inflate(R.layout.mcommon_item_image_selector, parent, false);
            ImageView image = (ImageView) view.findViewById(R.id.image_selector_image);
            TextView check = (TextView) view.findViewById(R.id.image_selector_check);
            if (showCamera && position == 0) {
                image.setImageResource(R.drawable.ic_image_selector_camera);
                // A reused image cell may have left the check visible, so the camera cell hides it
                // explicitly.
                check.setVisibility(View.GONE);
                return view;
            }
            String path = images.get(position - (showCamera ? 1 : 0));
            // Each cell decodes its image when drawn, sampled down while both sides stay at least
            // 120 pixels.
            image.setImageBitmap(BitmapUtils.decodeScaledBitmap(path, 120, 120));
            check.setVisibility(View.VISIBLE);
            // The check's selected state mirrors whether this path is in selected.
            check.setSelected(selected.contains(path));
            return view;
        }
    }
}
