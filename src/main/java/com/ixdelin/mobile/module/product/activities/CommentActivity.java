/*
 * Collects one review per product of an order, each with optional pictures and a shared anonymous
 * flag, and posts them together. The order is fetched on start so that each comment can later be
 * paired, by index, with the id and custom attribute key of an order item. On confirm, local
 * picture paths are compressed on an IO thread and each result is handed to uploadImage on the
 * main thread. uploadCount counts finished uploads; when it reaches the number of paths,
 * onAllUploaded swaps the paths for URLs and calls submitComments. selectImages is public and
 * records a row position, which onActivityResult later uses to give the picked paths to that row
 * of the adapter.
 */
package com.ixdelin.mobile.module.product.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.util.LruCache;
import android.support.v7.widget.AppCompatRadioButton;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import io.reactivex.Observable;
import io.reactivex.functions.Consumer;
import io.reactivex.functions.Function;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.BitmapUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.multi_image_selector.ImageSelector;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.CommentAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.Order;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.ResponseBody;

import org.json.JSONObject;

public class CommentActivity extends BaseProductActivity {
    private ProgressBar progressBar;
    private ListView commentList;
    private TextView confirmButton;
    private AppCompatRadioButton anonymousRadio;
    private ArrayList<ProductData> productDataList;
    private String orderBillNum;
    private String orderId;
    private boolean anonymous = false;
    private CommentAdapter commentAdapter;
    /**
     * Row index stored by selectImages and read in onActivityResult to decide which row's pictures
     * are replaced.
     */
    private int targetPosition;
    /**
     * Passed to the picker as preselected items, so reopening the picker shows the row's current
     * pictures.
     */
    private ArrayList<String> pendingPics;
    private ArrayList<String> selectedPics = new ArrayList<>();
    /**
     * Snapshot of the adapter's comments, taken on each confirm tap. The upload callbacks,
     * onAllUploaded and submitComments all work on this list.
     */
    private List<Comment> comments;
    /**
     * Local paths still to upload in the current round. Its size is the target that uploadCount
     * must reach.
     */
    private List<String> picPaths;
    /**
     * Counts uploads that have finished, whether they succeeded, failed or were skipped, so one
     * failure does not stall the round.
     */
    private int uploadCount;
    /**
     * Maps a local path to its full uploaded URL. It lives as long as the activity, so paths
     * uploaded in a failed round are not uploaded again.
     */
    private HashMap<String, String> uploadedUrls;
    private LruCache<String, Bitmap> bitmapCache;
    /**
     * Null until the getOrder call succeeds; submitComments refuses to post while it is null.
     */
    private Order order;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_comment);
        setupViews();
    }

    private void setupViews() {
        setupToolbar();
        bindViews();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.activity_comment_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
    }

    private void bindViews() {
        uploadedUrls = new HashMap<>();
        picPaths = new ArrayList<>();
        progressBar = (ProgressBar) findViewById(R.id.comment_progress_bar);
        commentList = (ListView) findViewById(R.id.comment_list);
        confirmButton = (TextView) findViewById(R.id.comment_confirm);
        anonymousRadio = (AppCompatRadioButton) findViewById(R.id.radio_button);

        orderId = getIntent().getStringExtra("intent_order_id_key");
        //get order so that we could get customAttrKey
        ProductApi2.getInstance().getOrder(LocalStore.getInstance().getUserId(this), orderId, new ApiCallbacks.ApiCallback<Order>() {
            @Override
            public void onSuccess(Order order) {
                // The order is only stored here. A confirm tap before it arrives ends in the
                // failure toast from submitComments.
                CommentActivity.this.order = order;
            }

            // A failed fetch closes the screen, since no comment can be posted without the order
            // items.
            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(CommentActivity.this, e);
                finish();
            }
        });
        orderBillNum = getIntent().getStringExtra("intent_order_bill_num");
        // Unchecked cast from a Serializable extra. The adapter builds its rows from this list,
        // and the analytics loop in submitComments pairs products with comments by the same index.
        productDataList = (ArrayList<ProductData>) getIntent().getSerializableExtra("intent_product_data_key");
        // Use 1/8th of the max VM memory (in bytes) for the bitmap cache.
        int maxMemory = (int) (Runtime.getRuntime().maxMemory());
        // For example, a 256 MB heap limit gives a 32 MB cache.
        final int cacheSize = maxMemory / 8;
        bitmapCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return bitmapSize(key, bitmap);
            }

            protected int bitmapSize(String key, Bitmap bitmap) {
                // Each bitmap counts as its row stride times its height. For example, a 180x180
                // ARGB_8888 thumbnail counts as 720 × 180 = 129,600 bytes.
                return bitmap.getRowBytes() * bitmap.getHeight();
            }
        };

        commentAdapter = new CommentAdapter(this, productDataList, orderBillNum, bitmapCache);
        commentList.setAdapter(commentAdapter);
        commentList.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // On every scroll state change, the view that the adapter reports as focused, if
                // any, loses focus.
                if (commentAdapter.getFocusedView() != null) {
                    commentAdapter.getFocusedView().clearFocus();
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            @SuppressLint("CheckResult")
            public void onClick(final View v) {
                comments = commentAdapter.getComments();
                // A null list from the adapter is treated as invalid input. The toast shows and
                // nothing else changes, so the button stays enabled.
                if (comments == null) {
                    ToastUtil.show(CommentActivity.this, R.string.activity_comment_failed);
                    return;
                }
                // These are set before any work starts so a second tap cannot start another round.
                // Only a failed upload or post restores them.
                confirmButton.setEnabled(false);
                progressBar.setVisibility(View.VISIBLE);
                // Collected afresh on each tap. Pictures already swapped for their uploaded URL by
                // an earlier, failed round are not uploaded again.
                picPaths.clear();
                for (int i = 0; i < comments.size(); i++) {
                    if (comments.get(i).getPics() != null) {
                        for (String path : comments.get(i).getPics()) {
                            // containsValue compares the entry against uploaded URLs, so a picture
                            // already swapped for its URL is skipped. A local path that was
                            // uploaded but not yet swapped is added again; uploadImage then skips
                            // it through containsKey, but still counts it.
                            if (!uploadedUrls.containsValue(path)) {
                                picPaths.add(path);
                            }
                        }
                    }
                }
                if (picPaths.size() > 0) {
                    // Reset here and compared in onAllUploaded against picPaths.size(). Each path
                    // adds exactly one to the count, whatever its outcome.
                    uploadCount = 0;
                    // Compress the picked images off the main thread, then upload each one.
                    Observable.fromIterable(picPaths).map(new Function<String, ImageUpload>() {
                        @Override
                        public ImageUpload apply(String path) throws Exception {
                            // Decoding is bounded to half the screen, e.g. 540x960 on a 1080x1920
                            // screen. PNG is lossless, so the quality value 100 has no effect. A
                            // file that no longer decodes gives no bytes, so uploadImage skips it.
                            Bitmap bitmap = BitmapUtils.decodeScaledBitmap(path,
                                    ScreenUtils.getScreenWidth(CommentActivity.this) / 2,
                                    ScreenUtils.getScreenHeight(CommentActivity.this) / 2);
                            ByteArrayOutputStream stream = new ByteArrayOutputStream();
                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            }
                            ImageUpload imageUpload = new ImageUpload();
                            imageUpload.path = path;
                            imageUpload.data = stream.toByteArray();
                            return imageUpload;
                        }
                    }).subscribeOn(io.reactivex.schedulers.Schedulers.io())
                            .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                            .subscribe(new Consumer<CommentActivity.ImageUpload>() {
                                @Override
                                public void accept(ImageUpload imageUpload) throws Exception {
                                    // Called on the main thread once for each compressed image, in
                                    // the order of picPaths.
                                    uploadImage(imageUpload);
                                }
                            });
                } else {
                    // With no pictures left to upload, the comments go straight to submitting.
                    submitComments();
                }
            }
        });
        anonymousRadio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (anonymous) {
                    anonymousRadio.setChecked(false);
                    anonymous = false;
                } else {
                    anonymousRadio.setChecked(true);
                    anonymous = true;
                }
            }
        });
    }

    private void submitComments() {
        // Nothing is posted when the order has not loaded yet or has fewer items than there are
        // comments; the button comes back so the user can try again.
        if (order == null || order.getItems().size() < comments.size()) {
            ToastUtil.show(this, R.string.activity_comment_failed);
            showIdle();
            return;
        }
        // Comments are matched to order items by index: comment i gets the id of item i, and every
        // comment gets the current anonymous flag.
        for (int i = 0; i < comments.size(); i++) {
            comments.get(i).setAnonymous(anonymous);
            comments.get(i).setItemId(order.getItems().get(i).getId());
            // A null or empty key is sent as an empty string.
            comments.get(i).setCustomAttrKey(TextUtils.isEmpty(order.getItems().get(i).getCustomAttrKey()) ?
                    "" : order.getItems().get(i).getCustomAttrKey());
        }
        ProductApi2.getInstance().postComments(comments, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                ToastUtil.show(CommentActivity.this, R.string.activity_comment_success);
                // RESULT_OK tells the caller the comments were posted. The analytics below still
                // run after finish(), because finish only schedules the close.
                setResult(Activity.RESULT_OK);
                finish();

                Map<String, Object> properties = new HashMap<>();
                properties.put("orderId", orderId);
                CategoryNavigator.reportEvent(CommentActivity.this, "CommentOrder", properties);
                // Sends one CommentProduct event per product, reading content and score from the
                // adapter's comments at the same index. This relies on the adapter holding a
                // comment for each product index.
                for (int i = 0; i < productDataList.size(); i++) {
                    Map<String, Object> properties2 = new HashMap<>();
                    properties2.put("orderId", orderId);
                    properties2.put("productId", productDataList.get(i).getId());
                    properties2.put("content", commentAdapter.getComments().get(i).getContent());
                    properties2.put("score", commentAdapter.getComments().get(i).getScore());
                    CategoryNavigator.reportEvent(CommentActivity.this, "CommentProduct", properties2);
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.show(CommentActivity.this, R.string.toast_submit_comment_error);
                showIdle();
            }
        });
    }

    /**
     * Restores the confirm button and its label and hides the progress bar. This is how the screen
     * leaves the busy state after any failure in the upload or post steps.
     */
    private void showIdle() {
        confirmButton.setEnabled(true);
        confirmButton.setText(R.string.activity_comment_confirm);
        progressBar.setVisibility(View.GONE);
    }

    private void uploadImage(final ImageUpload imageUpload) {
        final String filename = imageUpload.path;
        final byte[] data = imageUpload.data;
        // Empty data, from an image that did not decode, and a path that is already uploaded are
        // both skipped but still counted, so the round can finish.
        if (data != null && data.length != 0 && !uploadedUrls.containsKey(filename)) {
            ToastUtil.log("start uploadFile");
            AddressApi.getInstance().uploadFile(data, new ApiCallbacks.ApiCallback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    try {
                        // The body is parsed as JSON, and its url field is made absolute. A parse
                        // error or a missing field is only printed: the path stays out of
                        // uploadedUrls, and onAllUploaded later reports it as a failed upload.
                        JSONObject jsonObject = new JSONObject(new String(responseBody.bytes()));
                        ToastUtil.log("uploadFile jsonObject : " + jsonObject);
                        String url = jsonObject.getString("url");
                        String newUrl = ImageUrlUtils.getFullUrl(url);
                        uploadedUrls.put(filename, newUrl);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    uploadCount++;
                    onAllUploaded();
                }

                @Override
                public void onFail(Throwable e) {
                    // A failure is counted as well. The missing map entry then makes onAllUploaded
                    // stop the round with a toast.
                    uploadCount++;
                    onAllUploaded();
                }
            });
        } else {
            uploadCount++;
            onAllUploaded();
        }
    }

    private void onAllUploaded() {
        // Only the last finished upload passes this check. With 3 paths, for example, the first
        // two calls return at once and the third does the swap.
        if (uploadCount == picPaths.size()) {
            for (int i = 0; i < comments.size(); i++) {
                Comment comment = comments.get(i);
                if (comment.getPics() != null && comment.getPics().size() > 0) {
                    // Replace each local path with its uploaded URL.
                    for (int j = 0; j < comment.getPics().size(); j++) {
                        // A URL swapped in by an earlier round stays. Any path without an uploaded
                        // URL stops here with a toast, and nothing is posted.
                        if (uploadedUrls.containsValue(comment.getPics().get(j))) {
                            continue;
                        }
                        if (!uploadedUrls.containsKey(comment.getPics().get(j))) {
                            ToastUtil.show(this, R.string.mproduct_order_comment_upload_img_failed);
                            showIdle();
                            return;
                        }
                        // The URL is inserted at j, and the old path, now at j+1, is removed, so
                        // the list keeps its order and size. For example, [a, b] with a uploaded
                        // becomes [U, a, b], then [U, b].
                        comment.getPics().add(j, uploadedUrls.get(comment.getPics().get(j)));
                        comment.getPics().remove(j+1);
                    }
                }
            }
            // Reached only when every picture of every comment now holds an uploaded URL.
            submitComments();
        }
    }

    // Requests storage and camera permissions, then opens the image picker for the given comment.
    @SuppressLint("CheckResult")
    public void selectImages(int position, ArrayList<String> selectedPics) {
        this.targetPosition = position;
        this.pendingPics = selectedPics;
        new com.tbruyelle.rxpermissions2.RxPermissions(this)
                .request(Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.CAMERA)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            // The picker allows up to 9 pictures, offers the camera, preselects
                            // pendingPics and reports back under request code 2, which
                            // onActivityResult checks.
                            ImageSelector.create(CommentActivity.this).showCamera(true).maxCount(9).multiMode().selected(pendingPics).start(CommentActivity.this, 2);
                        } else {
                            // If any of the three permissions is refused, the app's system
                            // settings page opens instead of the picker.
                            Uri packageURI = Uri.fromParts("package", getPackageName(), null);
                            Intent settingsIntent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
                            startActivity(settingsIntent);
                        }
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result for any other request, leaves the row untouched.
        if (resultCode != RESULT_OK || requestCode != 2) return;
        ArrayList<String> newPics = data.getStringArrayListExtra("select_result");
        // A new list for each pick, so that every row keeps its own pictures. It replaces the
        // row's pictures rather than adding to them, because the picker returns the full selection
        // including preselected items.
        selectedPics = new ArrayList<>();
        if (newPics != null && !newPics.isEmpty()) {
            selectedPics.addAll(newPics);
            for (String path : selectedPics) {
                // Thumbnails are decoded at 60 dp square (180 px at density 3.0) and cached under
                // their path for the adapter. A path that does not decode is left out, and its row
                // shows the placeholder.
                Bitmap thumbnail = BitmapUtils.decodeScaledBitmap(path, ScreenUtils.dpToPx(this, 60), ScreenUtils.dpToPx(this, 60));
                if (thumbnail != null) {
                    bitmapCache.put(path, thumbnail);
                }
            }
        }
        // The adapter gets an empty list when the picker returns no paths.
        commentAdapter.updatePics(targetPosition, selectedPics);
    }

    /**
     * Pairs a local path with its compressed PNG bytes. The path is the key used in
     * uploadedUrls.
     */
    private static class ImageUpload {
        String path;
        byte[] data;
    }
}
