/*
 * Builds one Comment per product up front, with score 5, empty text and no photos, and keeps each
 * in step with its row: the holder's rating, text and focus listeners write into the comment at
 * the holder's current position. getView fills a recycled row from the product and its comment and
 * adds a 60 dp thumbnail for each photo path, taken from the shared bitmap cache. Picking photos
 * goes through CommentActivity.selectImages with the row index, and the picked paths come back
 * through updatePics, which redraws the list. getComments hands the list over only when every row
 * has text and stars.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.CommentActivity;
import com.ixdelin.mobile.module.product.models.ProductData;

import java.util.ArrayList;
import java.util.List;

/**
 * The review form of an order: one row per product with its stars (five to start with), its text
 * and up to nine photos, shown from the screen's thumbnail cache. The add-photo button asks the
 * screen to pick photos for that row.
 */
public class CommentAdapter extends BaseAdapter {
    /**
     * Once a row has this many photos its add button is hidden.
     */
    private static final int MAX_PICS = 9;

    private final Context context;
    private final List<ProductData> products;
    private final String orderBillNum;
    private final LruCache<String, Bitmap> bitmapCache;
    /**
     * Same size and order as products, so an index here is a row position.
     */
    private final List<Comment> comments = new ArrayList<>();
    /**
     * Set and cleared by the text fields' focus listener.
     */
    private View focusedView;

    public CommentAdapter(Context context, List<ProductData> products, String orderBillNum, LruCache<String, Bitmap> bitmapCache) {
        this.context = context;
        // A null product list gives an empty form.
        this.products = products == null ? new ArrayList<ProductData>() : products;
        this.orderBillNum = orderBillNum;
        this.bitmapCache = bitmapCache;
        for (ProductData product : this.products) {
            Comment comment = new Comment();
            comment.setProductId(product.getId());
            comment.setScore(5);
            comment.setContent("");
            comment.setPics(new ArrayList<String>());
            comments.add(comment);
        }
    }

    /** The comments in the products' order, or null while a product has no text or no stars. */
    public List<Comment> getComments() {
        for (Comment comment : comments) {
            // Whitespace-only text counts as empty and fewer than one star as unrated; content of
            // two spaces makes this return null.
            if (TextUtils.isEmpty(comment.getContent()) || comment.getContent().trim().isEmpty() || comment.getScore() < 1) {
                return null;
            }
        }
        // The live list, not a copy, so later edits change what the caller holds.
        return comments;
    }

    /** The text field that has the focus, or null. */
    public View getFocusedView() {
        return focusedView;
    }

    /** The photos picked for one row (local paths; a copy is kept). */
    public void updatePics(int position, ArrayList<String> pics) {
        if (position < 0 || position >= comments.size()) {
            return;
        }
        // Null clears the row's photos; copying keeps later changes to the caller's list from
        // reaching the row.
        comments.get(position).setPics(new ArrayList<>(pics == null ? new ArrayList<String>() : pics));
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final ViewHolder holder;
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.mproduct_item_comment_edit, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        ProductData product = products.get(position);
        final Comment comment = comments.get(position);
        // Set before the views are filled, so the writes the listeners make below go to this row's
        // comment.
        holder.position = position;
        holder.title.setText(product.getTitle());
        ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(product.getImageUrl()))
                .placeholder(R.mipmap.def_item_details).error(R.mipmap.def_item_details).into(holder.cover);
        // Setting the rating and text here fires the listeners: the rating one skips the change as
        // not from the user, and the text watcher writes the same text back into this comment.
        holder.rating.setRating(comment.getScore());
        holder.content.setText(comment.getContent());

        // Thumbnails are rebuilt from scratch because the recycled row may still show another
        // product's photos.
        holder.pics.removeAllViews();
        int size = ScreenUtils.dpToPx(context, 60);
        for (String path : comment.getPics()) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            // A path missing from the cache, or no cache at all, shows the placeholder.
            Bitmap bitmap = bitmapCache == null ? null : bitmapCache.get(path);
            if (bitmap != null) {
                image.setImageBitmap(bitmap);
            } else {
                image.setImageResource(R.mipmap.def_item_details);
            }
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = ScreenUtils.dpToPx(context, 4);
            holder.pics.addView(image, params);
        }
        holder.addPic.setVisibility(comment.getPics().size() < MAX_PICS ? View.VISIBLE : View.GONE);
        // A new listener on each bind captures this row's position and comment.
        holder.addPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes a copy of the current paths; only a CommentActivity context can start
                // picking.
                if (context instanceof CommentActivity) {
                    ((CommentActivity) context).selectImages(position, new ArrayList<>(comment.getPics()));
                }
            }
        });
        return convertView;
    }

    private class ViewHolder {
        final ImageView cover;
        final TextView title;
        final RatingBar rating;
        final EditText content;
        final LinearLayout pics;
        final View addPic;
        int position;

        ViewHolder(View itemView) {
            cover = (ImageView) itemView.findViewById(R.id.comment_product_cover);
            title = (TextView) itemView.findViewById(R.id.comment_product_title);
            rating = (RatingBar) itemView.findViewById(R.id.comment_rating);
            content = (EditText) itemView.findViewById(R.id.comment_content);
            pics = (LinearLayout) itemView.findViewById(R.id.comment_pics);
            addPic = itemView.findViewById(R.id.comment_add_pic);
            // The row's views are reused for other products, so each listener writes to the
            // comment of the row's current position.
            rating.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float value, boolean fromUser) {
                    // Skips the programmatic setRating made in getView.
                    if (fromUser) {
                        comments.get(position).setScore(value);
                    }
                }
            });
            content.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                    comments.get(position).setContent(s.toString());
                }
            });
            content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    // On losing focus it clears only while it still points at this field, so it
                    // never drops another field's focus.
                    if (hasFocus) {
                        focusedView = v;
                    } else if (focusedView == v) {
                        focusedView = null;
                    }
                }
            });
        }
    }
}
