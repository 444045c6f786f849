/*
 * Each with() starts a one-shot builder whose settings into() applies to one ImageView. into()
 * tags the view with a key made of the source and the circle flag. It serves a memory-cache hit at
 * once; otherwise it shows the placeholder and hands fetching, decoding and circling to a pool of
 * three threads. The result is cached and posted to the main thread, where it is shown only if the
 * view's tag still holds the same key. The cache and the pool are static and shared by all
 * loaders.
 */
package com.ixdelin.mobile.module.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.text.TextUtils;
import android.widget.ImageView;

import com.ixdelin.mobile.module.common.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads an image from a URL (a path is resolved against the backend's base URL) or a local file
 * into an ImageView off the main thread, with a placeholder while loading, an error image when it
 * fails, optional circle / centre-crop and a memory cache:
 * {@code ImageLoader.with(ctx).load(url).placeholder(res).error(res).into(imageView)}.
 */
public class ImageLoader {
    /**
     * Bounded in bytes at an eighth of the heap limit, capped at 32 MiB (32L << 20). sizeOf counts
     * each bitmap's bytes, so eviction goes by memory rather than count. For example, a 256 MB
     * heap gives 32 MiB and a 128 MB heap gives 16 MiB.
     */
    private static final LruCache<String, Bitmap> CACHE =
            new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, 32L << 20)) {
                @Override
                protected int sizeOf(String key, Bitmap value) {
                    return value.getByteCount();
                }
            };
    /**
     * At most three loads run at once, and the rest queue.
     */
    private static final ExecutorService EXECUTOR = Executors.newFixedThreadPool(3);
    /**
     * Posts results back to the UI thread, where views may be touched.
     */
    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    private final Context context;
    private String url;
    private File file;
    private int placeholderRes;
    private int errorRes;
    private boolean circle;
    private boolean crop;
    private boolean cache = true;

    private ImageLoader(Context context) {
        this.context = context.getApplicationContext();
    }

    public static ImageLoader with(Context context) {
        return new ImageLoader(context);
    }

    public ImageLoader load(String url) {
        this.url = url;
        // load(String) and load(File) replace each other, so the last one called wins.
        this.file = null;
        return this;
    }

    public ImageLoader load(File file) {
        this.file = file;
        this.url = null;
        return this;
    }

    public ImageLoader placeholder(int resId) {
        this.placeholderRes = resId;
        return this;
    }

    public ImageLoader error(int resId) {
        this.errorRes = resId;
        return this;
    }

    /** Shows the image cut to a circle. */
    public ImageLoader circle() {
        this.circle = true;
        return this;
    }

    /** Fills the view, cutting the image's overflow (centre crop). */
    public ImageLoader crop(boolean crop) {
        this.crop = crop;
        return this;
    }

    /** Whether the decoded image is kept in (and taken from) the memory cache; on by default. */
    public ImageLoader enableCache(boolean enable) {
        this.cache = enable;
        return this;
    }

    public void into(final ImageView view) {
        if (crop) {
            view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        final String source = file != null ? file.getAbsolutePath() : resolve(url);
        final String key = source + (circle ? "#circle" : "");
        // The tag is set before any early return, so a later into() on the same view supersedes
        // pending loads: their results find a different tag and are dropped.
        view.setTag(R.id.image_loader_request, key);
        // With no source, the error image shows, or the placeholder when no error image was set,
        // and nothing is fetched. For example, a null URL resolves to "".
        if (TextUtils.isEmpty(source)) {
            showRes(view, errorRes != 0 ? errorRes : placeholderRes);
            return;
        }
        // The key includes "#circle", so the round and square forms of one image are cached
        // separately.
        Bitmap cached = cache ? CACHE.get(key) : null;
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        // A placeholder of 0 leaves the view's current image in place.
        showRes(view, placeholderRes);
        final File localFile = file;
        final boolean roundIt = circle;
        final boolean keep = cache;
        // Decoding is bounded by the screen's longer side; for example, 1080x1920 gives 1920.
        final int maxSide = Math.max(ScreenUtils.getScreenWidth(context), ScreenUtils.getScreenHeight(context));
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = null;
                try {
                    // A file is decoded directly, while a URL is downloaded whole into memory
                    // first.
                    byte[] data = localFile != null ? null : fetch(source);
                    bitmap = decode(localFile, data, maxSide);
                    if (bitmap != null && roundIt) {
                        bitmap = toCircle(bitmap);
                    }
                } catch (Exception e) {
                    ToastUtil.log("ImageLoader " + source + ": " + e);
                }
                final Bitmap result = bitmap;
                // The bitmap is cached even if the view has moved on, so the next request for this
                // key hits.
                if (result != null && keep) {
                    CACHE.put(key, result);
                }
                MAIN.post(new Runnable() {
                    @Override
                    public void run() {
                        // A different tag means another into() has taken the view, so this stale
                        // result is dropped.
                        if (!key.equals(view.getTag(R.id.image_loader_request))) {
                            return;
                        }
                        if (result != null) {
                            view.setImageBitmap(result);
                        } else {
                            // An errorRes of 0 leaves the placeholder showing.
                            showRes(view, errorRes);
                        }
                    }
                });
            }
        });
    }

    private static void showRes(ImageView view, int resId) {
        if (resId != 0) {
            view.setImageResource(resId);
        }
    }

    /**
     * For example, "img/1.png" becomes the base URL plus "img/1.png". "/img/1.png" becomes the
     * same with its slash dropped, unless that path names an existing local file, which is then
     * returned as it is.
     */
    private String resolve(String address) {
        String full = ImageUrlUtils.getFullUrl(address);
        if (TextUtils.isEmpty(full) || full.contains("://")) {
            return full;
        }
        if (full.startsWith("/") && new File(full).exists()) {
            return full;
        }
        return UrlHelper.getBaseUrl(context) + (full.startsWith("/") ? full.substring(1) : full);
    }

    private static byte[] fetch(String address) throws Exception {
        if (!address.contains("://")) {
            return null;
        }
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try {
            // Any status outside 200–299 gives null instead of decoding an error body as an image.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            in.close();
            return out.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /** Decodes a local file (data null) or downloaded bytes, sampled so no side much exceeds maxSide. */
    private static Bitmap decode(File localFile, byte[] data, int maxSide) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass reads only the size, so the sample size is chosen before any pixels are
        // allocated.
        options.inJustDecodeBounds = true;
        if (localFile != null) {
            BitmapFactory.decodeFile(localFile.getAbsolutePath(), options);
        } else if (data != null) {
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } else {
            return null;
        }
        // BitmapUtils.sampleSize picks the factor from the bounds and maxSide, and the second pass
        // decodes at that reduced size.
        options.inSampleSize = BitmapUtils.sampleSize(options.outWidth, options.outHeight, maxSide, maxSide);
        options.inJustDecodeBounds = false;
        return localFile != null ? BitmapFactory.decodeFile(localFile.getAbsolutePath(), options)
                : BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    private static Bitmap toCircle(Bitmap source) {
        // The circle's diameter is the shorter side.
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the shader to centre the longer side; for example, a 300x200 image moves left by
        // 50 px under a 200 px circle.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        // Only pixels inside the circle are painted, and the rest of the ARGB_8888 output stays
        // transparent.
        canvas.drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
