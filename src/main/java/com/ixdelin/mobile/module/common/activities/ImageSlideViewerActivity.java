/*
 * Shows a full-screen pager of pictures taken from the launching intent, where the first page can
 * instead be a video cover that turns into an inline player. onCreate reads the intent extras and
 * picks one of three display modes, and initViews builds the pager and shows only the overlay for
 * that mode, keeping its "n/total" counter in step on each page change. The inner adapter creates
 * a zoomable image per page, or the shared cover view for page 0 when a video URL is present, and
 * sets up the player lazily on the first play tap. Images are saved through a permission request
 * followed by saveImage, and the lifecycle callbacks pause, resume and stop the player once it
 * exists.
 */
package com.ixdelin.mobile.module.common.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaScannerConnection;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import io.reactivex.functions.Consumer;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.widget.SquareImageView;
import com.ixdelin.mobile.module.common.widget.TouchImageView;
import com.ixdelin.mobile.module.common.widget.PlaybackMediaController;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.widget.PLVideoTextureView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.UUID;

/**
 * 详情的图片浏览页面
 */
public class ImageSlideViewerActivity extends AppCompatActivity {

    /**
     * Holds the activity itself so the anonymous listeners and the adapter can load images and
     * inflate layouts without qualifying the outer instance.
     */
    private Context context;

    /**
     * Page sources, one per pager page; when a video URL is set, entry 0 is the video cover image
     * rather than a normal picture.
     */
    private List<String> pics;
    /**
     * Non-empty value means page 0 is treated as a video page in both the adapter and the
     * download-button visibility checks.
     */
    private String videoUrl;
    /**
     * Captions for mode 3, indexed by the same page position as pics, so it needs at least as many
     * entries as pics.
     */
    private List<String> texts;
    /**
     * Last rotation reported by the player's info callback; it decides whether width and height
     * are swapped when fitting the video and is passed on to the full-screen player.
     */
    private int videoRotation = 0;
    /**
     * Latest decoded video size from the size-changed callback, forwarded to the full-screen
     * player when zooming out.
     */
    private int videoWidth;
    private int videoHeight;
    /**
     * Page to open first; it is read only at startup, since the page listener's own parameter
     * shadows it.
     */
    private int position;
    private int mode;          // 1-普通  2-评论  3-带文字
    private ViewPager viewPager;

    private TextView content;
    private TextView indicatorNumber;

    private Comment comment;

    private View commentArea;
    private TextView commentNum;
    private TextView commentUsername;
    private RatingBar commentRating;
    private TextView commentContent;

    private RelativeLayout commonLayout;
    private TextView commonNumber;
    private ImageButton commonDownload;

    /**
     * Stays null until the play button on the cover is first tapped, so the lifecycle callbacks do
     * nothing before then.
     */
    private PLVideoTextureView videoView;
    private PlaybackMediaController mediaController;
    private ImageButton playbackPause;
    /**
     * Set only when onPause actually paused a playing video, so onResume restarts playback only in
     * that case and not after a manual pause.
     */
    private boolean wasPaused;

    /**
     * Cached so that page 0, when the pager recreates it, reuses the same view and with it the
     * player already attached to it.
     */
    private View coverView;
    /**
     * Guards the one-time resize of the video view, so later size callbacks only record the
     * dimensions.
     */
    private boolean videoSizeApplied;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the pager content draw under the status bar for a full-screen look.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        setContentView(R.layout.mcommon_activity_detail_image_slide);
        context = this;
        Intent intent = getIntent();
        pics = intent.getStringArrayListExtra("pics");
        videoUrl = intent.getStringExtra("videos");
        texts = intent.getStringArrayListExtra("texts");
        position = intent.getIntExtra("position", 0);
        // A comment extra wins over the pics extra: its own picture list replaces whatever list
        // came in under "pics".
        Object extra = intent.getSerializableExtra("comment");
        if (extra != null) {
            comment = (Comment) extra;
            pics = comment.getPics();
        }
        // Mode order is comment first, then captions, then plain; e.g. an intent with both a
        // comment and texts still gets mode 2 and the captions are ignored.
        if (comment != null)
            mode = 2;
        else if (texts != null && !texts.isEmpty())
            mode = 3;
        else
            mode = 1;
        initViews();
    }

    /**
     * Wires the pager to the adapter, hides all three overlay groups and then reveals only the one
     * that matches the mode, filling it for the starting page.
     */
    private void initViews() {
        //VIEW_PAGER
        viewPager = (ViewPager) findViewById(R.id.product_detail_view_pager);
        ImagePagerAdapter adapter = new ImagePagerAdapter();
        viewPager.setAdapter(adapter);
        // Jumping to the start page before the listener is added means onPageSelected does not
        // fire for it, which is why the switch below fills the counters by hand.
        viewPager.setCurrentItem(position);

        content = (TextView) findViewById(R.id.content);
        indicatorNumber = (TextView) findViewById(R.id.indicator_number);

        commentArea = findViewById(R.id.comment_area);
        commentNum = (TextView) findViewById(R.id.comment_num);
        commentUsername = (TextView) findViewById(R.id.comment_username);
        commentContent = (TextView) findViewById(R.id.comment_content);
        commentRating = (RatingBar) findViewById(R.id.comment_rating);

        commonLayout = (RelativeLayout) findViewById(R.id.common_layout);
        commonNumber = (TextView) findViewById(R.id.common_number);
        commonDownload = (ImageButton) findViewById(R.id.common_download);

        commentArea.setVisibility(View.GONE);
        commonLayout.setVisibility(View.GONE);
        content.setVisibility(View.GONE);
        indicatorNumber.setVisibility(View.GONE);

        // The download button has no use on the video page, so it is hidden if the viewer opens on
        // page 0 with a video.
        if (position == 0 && !TextUtils.isEmpty(videoUrl)) {
            commonDownload.setVisibility(View.GONE);
        }

        switch (mode) {
            case 1:
                commonLayout.setVisibility(View.VISIBLE);
                // Counter is one-based, e.g. position 2 of 5 pictures shows "3/5".
                commonNumber.setText((position + 1) + "/" + pics.size());
                commonDownload.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Image pages carry their position as an Integer tag, so this finds the
                        // page on screen; the video cover has no such tag and yields no save.
                        View currentView = viewPager.findViewWithTag(viewPager.getCurrentItem());
                        if (currentView != null && currentView instanceof ImageView) {
                            ImageView currentImage = (ImageView) currentView;
                            requestSavePermission(currentImage);
                        }
                    }
                });
                break;
            case 2:
                commentArea.setVisibility(View.VISIBLE);
                commentNum.setText((position + 1) + "/" + pics.size());
                commentUsername.setText(comment.getUserName());
                commentRating.setRating(comment.getScore());
                commentContent.setText(comment.getContent());
                break;
            case 3:
                content.setVisibility(View.VISIBLE);
                indicatorNumber.setVisibility(View.VISIBLE);
                indicatorNumber.setText((position + 1) + "/" + pics.size());
                // Requires a caption for the start page, because texts is read at the same index
                // as pics.
                content.setText(texts.get(position));
                break;
        }

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int position) {
                // Parameter here is the newly selected page and shadows the field; download
                // visibility is reset on each change so the button returns when leaving the video
                // page.
                if (position == 0 && !TextUtils.isEmpty(videoUrl)) {
                    commonDownload.setVisibility(View.GONE);
                } else {
                    commonDownload.setVisibility(View.VISIBLE);
                }
                switch (mode) {
                    case 1:
                        commonNumber.setText((position + 1) + "/" + pics.size());
                        break;
                    case 2:
                        commentNum.setText((position + 1) + "/" + pics.size());
                        break;
                    case 3:
                        indicatorNumber.setText((position + 1) + "/" + pics.size());
                        content.setText(texts.get(position));
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    /**
     * Writes the shown bitmap as a JPEG at quality 85 under DCIM/Ixdelin on external storage with
     * a random UUID name, so repeated saves never overwrite each other.
     */
    private void saveImage(ImageView image) {
        String imagename = UUID.randomUUID().toString();
        String path = Environment.getExternalStorageDirectory()
                .toString()
                + "/DCIM/Ixdelin";
        File dir = new File(path);
        //没有目录就创建
        dir.mkdirs();
        File file = new File(path, imagename + ".jpg");

        OutputStream output = null;

        try {
            output = new FileOutputStream(file);
            // Only bitmap-backed drawables can be saved; any other drawable type throws here and
            // ends in the failure branch below.
            BitmapDrawable drawable = (BitmapDrawable) image.getDrawable();
            drawable.getBitmap().compress(Bitmap.CompressFormat.JPEG, 85, output);
            output.flush();
            output.close();
        } catch (Exception e) {
            // Nothing was saved, so no file is scanned and the failure is shown; a stream opened
            // is closed.
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignored) {
                }
            }
            ToastUtil.show(this, getString(R.string.dialog_save_failed));
            return;
        }

        // Asks the media scanner to index the new file so it shows up in gallery apps without
        // waiting for a full rescan.
        MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, null, null);

        ToastUtil.show(this, getString(R.string.dialog_save_success));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resumes only a video that onPause itself paused, then clears the flag so a later resume
        // does not restart it again.
        if (videoView != null && wasPaused) {
            videoView.start();
            wasPaused = false;
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pauses only while actually playing, so a video the user paused stays paused after
        // returning to the screen.
        if (videoView != null && videoView.isPlaying()) {
            videoView.pause();
            wasPaused = true;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases playback only if the player was ever created by tapping play.
        if (videoView != null) {
            videoView.stopPlayback();
        }
    }

    /**
     * Asks for storage read and write permissions and saves the image only when both are granted;
     * a denial does nothing and shows no message.
     */
    @SuppressLint("CheckResult")
    public void requestSavePermission(final ImageView view) {
        new com.tbruyelle.rxpermissions2.RxPermissions(this).request(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                .subscribe(new Consumer<Boolean>() {
                    @Override
                    public void accept(Boolean granted) throws Exception {
                        if (granted) {
                            saveImage(view);
                        }
                    }
                });
    }

    /**
     * Page adapter over pics, where page 0 becomes the shared video cover when a video URL exists
     * and every other page becomes a new zoomable image.
     */
    public class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return pics.size();
        }

        @Override
        public Object instantiateItem(final ViewGroup container, final int position) {
            // Video branch: inflates the cover layout once, loads the cover picture into it, and
            // defers all player setup to the first tap on the play button.
            if (position == 0 && !TextUtils.isEmpty(videoUrl)) {
                if (coverView == null) {
                    coverView = LayoutInflater.from(context).inflate(R.layout.mcommon_video_cover_and_play_layout, null, false);
                }
                final SquareImageView cover = (SquareImageView) coverView.findViewById(R.id.cover);
                cover.setScaleType(ImageView.ScaleType.CENTER_CROP);
                String coverUrl = pics.get(position);

                // Resized cover URL is built with -1 and 0 as the size arguments, with the default
                // detail image as placeholder and as error image.
                ImageLoader
                        .with(context)
                        .load(ImageUrlUtils.getResizedUrl(context, coverUrl, -1, 0))
                        .placeholder(R.mipmap.def_item_details)
                        .error(R.mipmap.def_item_details)
                        .into(cover);

                // Tapping the cover closes the viewer, matching the tap-to-close behaviour of
                // image pages.
                cover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                coverView.findViewById(R.id.cover_play).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // First tap swaps the cover for the video area and builds the player with
                        // its controls and listeners, then sets the path; later taps only call
                        // start.
                        if (videoView == null) {
                            coverView.findViewById(R.id.video_cover).setVisibility(View.GONE);
                            coverView.findViewById(R.id.video_area).setVisibility(View.VISIBLE);
                            videoView = (PLVideoTextureView) coverView.findViewById(R.id.PLVideoTextureView);
                            // Display aspect-ratio mode 1 is set on the player before any size is
                            // known; the view's own size is then fitted in the size-changed
                            // callback.
                            videoView.setDisplayAspectRatio(1);
                            mediaController = new PlaybackMediaController((SeekBar) coverView.findViewById(R.id.mlive_playback_seekbar)
                                    , (TextView) coverView.findViewById(R.id.mlive_playback_played_time)//当前位置
                                    , (TextView) coverView.findViewById(R.id.mlive_playback_time));//总时间
                            videoView.setMediaController(mediaController);

                            videoView.setOnCompletionListener(new PLOnCompletionListener() {
                                @Override
                                public void onCompletion() {
                                    ToastUtil.log("=========onCompletion");
                                }
                            });

                            videoView.setOnPreparedListener(new PLOnPreparedListener() {
                                @Override
                                public void onPrepared(int preparedTime) {
                                    ToastUtil.log("=========onPrepared====" + preparedTime);
                                    // Starts playback once preparation finishes, because the start
                                    // call right after setVideoPath may come before the stream is
                                    // ready.
                                    videoView.start();
                                }
                            });

                            videoView.setOnInfoListener(new PLOnInfoListener() {
                                @Override
                                public void onInfo(int what, int extra) {
                                    ToastUtil.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
                                    // 视频旋转角度信息，extra 为角度
                                    if (what == 10001) {
                                        ToastUtil.log("=========setOnInfoListener=====i:" + what + "=====i1" + extra);
                                        videoRotation = extra;
                                        if (videoRotation != 0) {
                                            videoView.setDisplayOrientation(360 - videoRotation);
                                        }
                                    }
                                }
                            });

                            videoView.setOnVideoSizeChangedListener(new PLOnVideoSizeChangedListener() {
                                @Override
                                public void onVideoSizeChanged(int width, int height) {
                                    ToastUtil.log("=========setOnVideoSizeChangedListener=====i:" + width + "=====i1" + height);
                                    videoWidth = width;
                                    videoHeight = height;

                                    // Dimensions are still stored on every call so the zoom-out
                                    // button forwards the latest values, but the layout is fitted
                                    // only once.
                                    if (videoSizeApplied) {
                                        return;
                                    }
                                    // Fits the video inside the view's width and the cover's
                                    // height while keeping the aspect ratio, using
                                    // cross-multiplication to compare ratios without division.
                                    int maxWidth = videoView.getWidth();
                                    int maxHeight = cover.getHeight();

                                    ToastUtil.log("=========setOnVideoSizeChangedListener=====width:" + maxWidth + "=====height" + maxHeight);
                                    int newWidth;
                                    int newHeight;
                                    // With a 90 or 270 rotation the frame is shown on its side, so
                                    // height and width swap roles; e.g. 1920x1080 turned 90 in a
                                    // 1080x1080 box gives height 1080 and width 1080*1080/1920 =
                                    // 607.
                                    if (videoRotation % 180 != 0) {
                                        if (height * maxHeight > width * maxWidth) {
                                            newHeight = maxWidth * width / height;
                                            newWidth = maxWidth;
                                        } else {
                                            newHeight = maxHeight;
                                            newWidth = maxHeight * height / width;
                                        }
                                    } else {
                                        // Unrotated case, e.g. 1920x1080 in a 1080x1080 box:
                                        // 1920*1080 > 1080*1080, so width is 1080 and height is
                                        // 1080*1080/1920 = 607 after integer division.
                                        if (width * maxHeight > height * maxWidth) {
                                            newHeight = maxWidth * height / width;
                                            newWidth = maxWidth;
                                        } else {
                                            newHeight = maxHeight;
                                            newWidth = maxHeight * width / height;
                                        }
                                    }
                                    // Sizes are written into the existing RelativeLayout params
                                    // object, so the video view must sit directly in a
                                    // RelativeLayout for this cast to hold.
                                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) videoView.getLayoutParams();
                                    layoutParams.width = newWidth;
                                    layoutParams.height = newHeight;
                                    ToastUtil.log("=========setOnVideoSizeChangedListener=====newWidth:" + newWidth + "=====newHeight" + newHeight);
                                    videoSizeApplied = true;
                                }
                            });

                            videoView.setOnErrorListener(new PLOnErrorListener() {
                                @Override
                                public boolean onError(int errorCode) {
                                    ToastUtil.log("=========setOnErrorListener======i:" + errorCode);
                                    // Codes -5, -4 and -2 make the player stop and start again, -3
                                    // is ignored, and every other code shows the unsupported-video
                                    // message.
                                    switch (errorCode) {
                                        case -5:
                                        case -4:
                                        case -2:
                                            videoView.stopPlayback();
                                            videoView.start();
                                            break;
                                        case -3:
                                            break;
                                        default:
                                            ToastUtil.show(ImageSlideViewerActivity.this, R.string.video_not_support);
                                            break;
                                    }
                                    // Returning false from onError in every case signals that the
                                    // listener did not fully handle the error.
                                    return false;
                                }
                            });

                            playbackPause = (ImageButton) coverView.findViewById(R.id.mlive_playback_pause);
                            playbackPause.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Toggles playback and swaps the button icon to show the
                                    // action the next tap will perform.
                                    if (videoView.isPlaying()) {
                                        videoView.pause();
                                        playbackPause.setImageResource(R.mipmap.ic_live_play);
                                    } else {
                                        videoView.start();
                                        playbackPause.setImageResource(R.mipmap.ic_live_suspend);
                                    }
                                }
                            });
                            coverView.findViewById(R.id.mlive_playback_zoomOut).setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Opens the full-screen player with the URL, current playback
                                    // position, last known size and rotation, so it can resume at
                                    // the same point; the inline player keeps its own state.
                                    Intent intent = new Intent(context, VideoPlayerActivity.class);
                                    intent.putExtra("video_url", videoUrl);
                                    intent.putExtra("back_point", videoView.getCurrentPosition());
                                    intent.putExtra("video_width", videoWidth);
                                    intent.putExtra("video_height", videoHeight);
                                    intent.putExtra("video_rotation", videoRotation);
                                    context.startActivity(intent);
                                }
                            });
                            videoView.setVideoPath(videoUrl);
                        }
                        videoView.start();
                    }
                });
                container.addView(coverView);
                return coverView;
            }

            // Image pages are fresh TouchImageViews tagged with their position, which the download
            // button looks up through findViewWithTag.
            final TouchImageView imageView = new TouchImageView(context);
            imageView.setTag(position);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // Long press offers a one-item dialog whose only entry saves this image through the
            // same permission path as the download button.
            imageView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(final View v) {
                    new AlertDialog.Builder(ImageSlideViewerActivity.this)
                            .setItems(new String[]{getString(R.string.dialog_save_photo)}, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    requestSavePermission((ImageView) v);
                                }
                            }).show();
                    return true;
                }
            });
            // Renders this page with a software layer instead of a hardware layer.
            imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            final String pic = pics.get(position);

            // Source choice: paths starting with "//csqn" get an "http:" scheme added, other paths
            // starting with "/" load as local files, and everything else, including null, goes
            // through getFullUrl.
            if (pic != null && pic.startsWith("/")) {
                if (pic.startsWith("//csqn")) {
                    ImageLoader
                            .with(context)
                            .load("http:" + pic)
                            .error(R.mipmap.def_item_details)
                            .placeholder(R.mipmap.def_item_details)
                            .into(imageView);
                } else {
                    ImageLoader
                            .with(context)
                            .load(new File(pic))
                            .error(R.mipmap.def_item_details)
                            .placeholder(R.mipmap.def_item_details)
                            .into(imageView);
                }
            } else {
                ImageLoader
                        .with(context)
                        .load(ImageUrlUtils.getFullUrl(pic))
                        .error(R.mipmap.def_item_details)
                        .placeholder(R.mipmap.def_item_details)
                        .into(imageView);
            }
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
            container.addView(imageView);
            return imageView;
        }

        /**
         * Removing the view frees the page; for page 0 the cached coverView is kept, so re-adding
         * it later brings back the same player.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Pages are the views themselves, since instantiateItem returns the view it added.
            return view == object;
        }
    }
}
