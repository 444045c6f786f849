/*
 * Binds product reviews into rows with the user name, star score, creation date, optional
 * attribute text, content and a strip of photo thumbnails. The photo strip is built from scratch
 * on every bind, using fixed-size image views created in code. Tapping a thumbnail starts
 * ImageSlideViewerActivity with the whole comment and the index of the tapped photo. The context
 * passed to the constructor is used both to inflate rows and to start that activity.
 */
package com.ixdelin.mobile.module.product.adapters.review;

import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;
import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * The reviews of a product: name, stars, date, the chosen attribute, the text and the photos; a
 * photo opens the comment's photos in the gallery.
 */
public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.ViewHolder> {
    private final Context context;
    private final List<Comment> comments;
    /**
     * Created once per adapter and reused on every bind. It uses the device's default locale.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());

    public CommentAdapter(Context context, List<Comment> comments) {
        this.context = context;
        this.comments = comments;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.mproduct_item_review, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        final Comment comment = comments.get(position);
        holder.username.setText(comment.getUserName());
        holder.rating.setRating(comment.getScore());
        // Creation time is read as epoch milliseconds; a value of 0 or below leaves the date
        // blank.
        holder.date.setText(comment.getCreatedAt() > 0 ? dateFormat.format(new Date(comment.getCreatedAt())) : "");
        holder.content.setText(comment.getContent());
        holder.attr.setText(comment.getAttrText());
        // The attribute line is hidden when the comment has no attribute text.
        holder.attr.setVisibility(TextUtils.isEmpty(comment.getAttrText()) ? View.GONE : View.VISIBLE);

        // Clearing first removes thumbnails left over from a recycled holder's earlier comment.
        holder.pics.removeAllViews();
        List<String> pics = comment.getPics();
        // The strip is hidden for a null or empty list. A null list then returns early, and an
        // empty one adds nothing in the loop.
        holder.pics.setVisibility(pics == null || pics.isEmpty() ? View.GONE : View.VISIBLE);
        if (pics == null) {
            return;
        }
        // Thumbnails are 72dp squares with a 4dp gap after each, converted to pixels for the
        // screen's density.
        int size = ScreenUtils.dpToPx(context, 72);
        int margin = ScreenUtils.dpToPx(context, 4);
        for (int i = 0; i < pics.size(); i++) {
            ImageView image = new ImageView(context);
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(size, size);
            params.rightMargin = margin;
            holder.pics.addView(image, params);
            // Each path is made into a full URL, and the default image shows while loading and on
            // failure.
            ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(pics.get(i)))
                    .placeholder(R.mipmap.def_item_details).error(R.mipmap.def_item_details).into(image);
            // A final copy of the loop index lets the anonymous listener capture the value for
            // this thumbnail.
            final int index = i;
            image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, ImageSlideViewerActivity.class);
                    // The whole comment is passed, not just the tapped URL, so the gallery
                    // receives all of its photos along with the starting position.
                    intent.putExtra("comment", comment);
                    intent.putExtra("position", index);
                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return comments.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView username;
        final RatingBar rating;
        final TextView date;
        final TextView content;
        final TextView attr;
        final LinearLayout pics;

        ViewHolder(View itemView) {
            super(itemView);
            username = (TextView) itemView.findViewById(R.id.review_username);
            rating = (RatingBar) itemView.findViewById(R.id.review_rating);
            date = (TextView) itemView.findViewById(R.id.review_date);
            content = (TextView) itemView.findViewById(R.id.review_content);
            attr = (TextView) itemView.findViewById(R.id.review_attr);
            pics = (LinearLayout) itemView.findViewById(R.id.review_pics);
        }
    }
}
