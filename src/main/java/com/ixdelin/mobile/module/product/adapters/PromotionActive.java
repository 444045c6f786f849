/*
 * Lays out the shared blocks first. When the product area has products, a title row, those
 * products and a footer follow, so each view type follows from the position alone. Each block row
 * rebuilds its header, product and gift lines and total from the block and the server's
 * BlockResult. Check-box and count taps call ProductApi2. A package block uses batch calls over
 * all of its product lines, and other blocks use single-line calls. A shared callback then tells
 * the listener, and on failure it also redraws, which puts the controls back to what the data
 * holds.
 */
package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductsActivity;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.BlockResult;
import com.ixdelin.mobile.module.product.models.CartBatchData;
import com.ixdelin.mobile.module.product.models.CartBlock;
import com.ixdelin.mobile.module.product.models.CartCheckedData;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.Promotion;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The cart's list (CartFragment): one row per cart block, under its promotion (full reduction,
 * discount, package) with the server's total for the block, each line with its check box and its
 * count; then the recommended products and a footer (R.id.load_more_footer). Every change goes to
 * the server first; the listener then reloads the cart (true) or, when nothing changed, only
 * refreshes the bars (false). A promotion's head opens its products (ProductsActivity with
 * "promotion_key" and "active", an {@link ActiveInfo}).
 */
public class PromotionActive extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Row kinds in list order: blocks, then the recommendation title, the recommended products and
     * the footer.
     */
    private static final int TYPE_BLOCK = 0;
    private static final int TYPE_RECOMMEND_TITLE = 1;
    private static final int TYPE_RECOMMEND = 2;
    private static final int TYPE_FOOTER = 3;

    /**
     * Called once per finished request: true after success, false after failure.
     */
    public interface OnCartChangedListener {
        void onCartChanged(boolean cartChanged);
    }

    /** The promotion that a product list shows in its head: its type and its name. */
    public static class ActiveInfo implements Serializable {
        private final int type;
        private final String name;

        public ActiveInfo(int type, String name) {
            this.type = type;
            this.name = name;
        }

        public int getType() {
            return type;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Held by reference; the caller replaces its contents on reload and notifies the adapter.
     */
    private final List<CartBlock> blocks;
    private final OnCartChangedListener listener;
    /**
     * May be null; then only block rows are shown.
     */
    private ProductArea productArea;

    public PromotionActive(List<CartBlock> blocks, OnCartChangedListener listener) {
        this.blocks = blocks;
        this.listener = listener;
    }

    /** The recommended products shown below the cart; later pages are added to the same list. */
    public void setProductArea(ProductArea productArea) {
        this.productArea = productArea;
        notifyDataSetChanged();
    }

    /**
     * A null area or a null product list counts as 0, which hides the title and footer too.
     */
    private int recommendCount() {
        return productArea == null || productArea.getProducts() == null ? 0 : productArea.getProducts().size();
    }

    /**
     * With 3 blocks and 4 recommended products this gives 3 + 4 + 2 = 9 rows; with no products it
     * gives only the 3 block rows.
     */
    @Override
    public int getItemCount() {
        // the recommendations come with their title row and the footer
        return blocks.size() + (recommendCount() > 0 ? recommendCount() + 2 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // With 3 blocks and 4 products, positions 0–2 are blocks, 3 is the title, 4–7 are products
        // and 8, the last, is the footer.
        if (position < blocks.size()) {
            return TYPE_BLOCK;
        } else if (position == blocks.size()) {
            return TYPE_RECOMMEND_TITLE;
        } else if (position == getItemCount() - 1) {
            return TYPE_FOOTER;
        }
        return TYPE_RECOMMEND;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_BLOCK:
                return new BlockHolder(inflater.inflate(R.layout.mproduct_item_cart_block, parent, false));
            case TYPE_RECOMMEND:
                return new RecommendHolder(inflater.inflate(R.layout.mproduct_item_cart_recommend, parent, false));
            case TYPE_RECOMMEND_TITLE:
                return new TextHolder(inflater.inflate(R.layout.mproduct_item_cart_recommend_title, parent, false));
            default:
                // The default covers TYPE_FOOTER; onBindViewHolder sets no text on it, so it shows
                // what its layout holds.
                return new TextHolder(inflater.inflate(R.layout.mproduct_item_cart_footer, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        Context context = holder.itemView.getContext();
        if (holder instanceof BlockHolder) {
            bindBlock((BlockHolder) holder, blocks.get(position));
        } else if (holder instanceof RecommendHolder) {
            // Subtracting blocks.size() and 1 skips the title row: with 3 blocks, position 4 maps
            // to product 0.
            bindRecommend((RecommendHolder) holder, productArea.getProducts().get(position - blocks.size() - 1));
        } else if (getItemViewType(position) == TYPE_RECOMMEND_TITLE) {
            // A null or empty area title falls back to the cart_recommend_title string.
            String title = productArea.getTitle();
            ((TextHolder) holder).text.setText(TextUtils.isEmpty(title) ? context.getString(R.string.cart_recommend_title) : title);
        }
    }

    private void bindBlock(BlockHolder holder, final CartBlock block) {
        final Context context = holder.itemView.getContext();
        // Only the first special-offer item is used; a block with no items is drawn like a normal
        // block.
        final Promotion promotion = block.getSpecialOfferItems() == null || block.getSpecialOfferItems().isEmpty()
                ? null : block.getSpecialOfferItems().get(0);
        BlockResult result = block.getBlockResult();
        // Normal blocks, and blocks without an offer item, show no header.
        if (block.getSpecialOfferType() == CartBlock.TYPE_NORMAL || promotion == null) {
            holder.header.setVisibility(View.GONE);
        } else {
            holder.header.setVisibility(View.VISIBLE);
            // First buy takes precedence over the offer type; any type other than full reduction
            // or discount gets the package label.
            holder.tag.setText(block.isFirstBuy() ? R.string.cart_block_first_buy
                    : block.getSpecialOfferType() == CartBlock.TYPE_MANJIAN ? R.string.cart_block_full_reduction
                    : block.getSpecialOfferType() == CartBlock.TYPE_DISCOUNT ? R.string.cart_block_discount
                    : R.string.cart_block_package);
            // the server lists the promotion in the block's result once the checked lines reach it
            boolean applied = result != null && result.getSpecialOfferItems() != null && !result.getSpecialOfferItems().isEmpty();
            // For example, a promotion named "X" reads as the cart_block_applied text built around
            // "X" once applied, and as plain "X" before.
            holder.name.setText(applied ? String.format(context.getString(R.string.cart_block_applied), promotion.getName()) : promotion.getName());
            // The click listener is cleared for package blocks because a recycled holder may still
            // carry the one set for an earlier non-package block.
            if (block.getSpecialOfferType() == CartBlock.TYPE_PACKAGE) {
                holder.more.setVisibility(View.GONE);
                holder.header.setOnClickListener(null);
            } else {
                holder.more.setVisibility(View.VISIBLE);
                holder.header.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ProductsActivity.class);
                        intent.putExtra("title", promotion.getName());
                        intent.putExtra("promotion_key", block.getSpecialOfferId());
                        intent.putExtra("active", new ActiveInfo(promotion.getType(), promotion.getName()));
                        context.startActivity(intent);
                    }
                });
            }
        }
        // Lines are rebuilt from scratch on every bind because a recycled block row holds the
        // lines of whatever block it showed last.
        holder.lines.removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(context);
        // A null product list is treated as empty, so the block shows only its header, gifts and
        // total.
        List<CartProductItem> products = block.getProducts() == null ? new ArrayList<CartProductItem>() : block.getProducts();
        for (int i = 0; i < products.size(); i++) {
            View line = inflater.inflate(R.layout.mproduct_item_cart_product, holder.lines, false);
            bindLine(line, block, products.get(i), i);
            holder.lines.addView(line);
        }
        if (block.getGifts() != null) {
            for (CartProductItem gift : block.getGifts()) {
                View line = inflater.inflate(R.layout.mproduct_item_cart_product, holder.lines, false);
                // Index -1 tells bindLine that this line is a gift.
                bindLine(line, block, gift, -1);
                holder.lines.addView(line);
            }
        }
        // The total shows only when the original total is above 0. For example, an original total
        // of 12000 and a total of 10000 save 2000, so the saved text is appended; when the two are
        // equal, only the total shows.
        if (result != null && result.getOriginalTotalAmount() > 0) {
            holder.total.setVisibility(View.VISIBLE);
            long saved = result.getOriginalTotalAmount() - result.getTotalAmount();
            String text = String.format(context.getString(R.string.cart_block_total), ScreenUtils.formatPrice(result.getTotalAmount()));
            if (saved > 0) {
                text += String.format(context.getString(R.string.cart_block_saved), ScreenUtils.formatPrice(saved));
            }
            holder.total.setText(text);
        } else {
            holder.total.setVisibility(View.GONE);
        }
    }

    /** One line of a block; index -1 for a gift. In a package block the first line counts for all. */
    private void bindLine(View view, final CartBlock block, final CartProductItem item, int index) {
        final Context context = view.getContext();
        // In a package block, check and count requests go out for every product line of the block,
        // not for this line alone.
        final boolean packageBlock = block.getSpecialOfferType() == CartBlock.TYPE_PACKAGE;
        CheckBox check = (CheckBox) view.findViewById(R.id.cart_item_check);
        ImageView icon = (ImageView) view.findViewById(R.id.cart_item_icon);
        TextView title = (TextView) view.findViewById(R.id.cart_item_title);
        TextView attr = (TextView) view.findViewById(R.id.cart_item_attr);
        TextView price = (TextView) view.findViewById(R.id.cart_item_price);
        TextView state = (TextView) view.findViewById(R.id.cart_item_state);
        TextView minus = (TextView) view.findViewById(R.id.cart_item_minus);
        TextView count = (TextView) view.findViewById(R.id.cart_item_count);
        TextView plus = (TextView) view.findViewById(R.id.cart_item_plus);

        title.setText(item.getTitle());
        attr.setText(item.getAttrText());
        attr.setVisibility(TextUtils.isEmpty(item.getAttrText()) ? View.GONE : View.VISIBLE);
        ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, item.getProductIcon(), 80, 80)).placeholder(R.mipmap.def_item).into(icon);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                // Opens the product page through the app's goto action and scheme rather than a
                // direct activity class; the id is sent as a String here.
                intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.detail"));
                intent.setAction("ixdelin.action.goto");
                intent.putExtra("id", String.valueOf(item.getProductId()));
                context.startActivity(intent);
            }
        });

        // Gifts return early, so no check or count listeners are set on them; INVISIBLE rather
        // than GONE keeps the check box's space in the row.
        if (index < 0) {
            // a gift comes with its block: no check box, no count of its own
            check.setVisibility(View.INVISIBLE);
            price.setText(R.string.cart_promotion_gift);
            state.setVisibility(View.GONE);
            minus.setVisibility(View.GONE);
            plus.setVisibility(View.GONE);
            count.setText(String.format(context.getString(R.string.cart_item_times), item.getCount()));
            return;
        }

        // Any listener is removed before setChecked, so setting the state from the data cannot
        // send a server request; the new listener is attached only afterwards.
        check.setOnCheckedChangeListener(null);
        check.setVisibility(View.VISIBLE);
        // a presell line is bought from its own page, so it is never checked here
        check.setEnabled(!item.isPresell());
        // A presell line always shows unchecked, even if the data marks it as checked.
        check.setChecked(item.isChecked() && !item.isPresell());
        // The image is chosen only here, at bind time; after a tap it changes when the row is
        // bound again after the server answers.
        check.setButtonDrawable(check.isChecked() ? R.drawable.ic_pay_selected : R.drawable.ic_pay_normal);
        check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // In a package block, a tick on any product line sends the ids of all of the
                // block's product lines with the new state.
                if (packageBlock) {
                    CartBatchData data = new CartBatchData();
                    data.setShopCartIds(lineIds(block));
                    data.setChecked(isChecked);
                    ProductApi2.getInstance().batchCheckCart(data, callback(context));
                } else {
                    CartCheckedData data = new CartCheckedData();
                    data.setChecked(isChecked);
                    data.setShopCartId(item.getObjectId());
                    data.setSpecialOfferId(item.getSpecialOfferId());
                    ProductApi2.getInstance().checkCartItem(data, callback(context));
                }
            }
        });

        // Integral-shop lines show their integral price, styled with the integral amount; other
        // lines show the plain price, highlighted.
        price.setText(String.format(context.getString(R.string.product_price),
                ScreenUtils.formatPrice(item.isIntegralShopFlag() ? item.getIntegralShopPrice() : item.getPrice())));
        if (item.isIntegralShopFlag()) {
            ScreenUtils.setTotalPriceStyle(price, R.color.text_color_high_light, true, item.getIntegralShopAmount(), item.getIntegralShopPrice());
        } else {
            ScreenUtils.highlightPrice(price);
        }

        // The first match wins: invalid, then presell, then stock shortage, then purchase limit. A
        // count of 5 with stock 3 shows the stock message with 3; stock -1 skips the stock check.
        if (!item.isValid()) {
            state.setText(R.string.cart_item_invalid);
        } else if (item.isPresell()) {
            state.setText(R.string.cart_item_presell);
        } else if (item.getStock() != -1 && item.getCount() > item.getStock()) {
            state.setText(String.format(context.getString(R.string.cart_item_stock), item.getStock()));
        } else if (item.isLimitBuy()) {
            state.setText(String.format(context.getString(R.string.cart_item_limit), item.getLimitBuyNumber()));
        } else {
            state.setText("");
        }
        // An empty state text hides the label, so a recycled line does not keep a gap.
        state.setVisibility(state.getText().length() == 0 ? View.GONE : View.VISIBLE);

        // Every product line first shows its bare count; package lines after the first return
        // below and replace it with the times format.
        count.setText(String.valueOf(item.getCount()));
        if (packageBlock && index > 0) {
            // the other lines of a package follow the count of its first line
            minus.setVisibility(View.GONE);
            plus.setVisibility(View.GONE);
            count.setText(String.format(context.getString(R.string.cart_item_times), item.getCount()));
            return;
        }
        minus.setVisibility(View.VISIBLE);
        plus.setVisibility(View.VISIBLE);
        // Package blocks step by 1 with a minimum of 1. Other lines use their add number and
        // minimum buy number, each falling back to 1 when below 1. With count 6, add number 2 and
        // minimum 4, minus stays enabled because 6 − 2 = 4 ≥ 4; at count 5 it would be disabled.
        final int step = packageBlock || item.getAddNumber() < 1 ? 1 : item.getAddNumber();
        int min = packageBlock || item.getMinBuyNumber() < 1 ? 1 : item.getMinBuyNumber();
        minus.setEnabled(item.getCount() - step >= min);
        // Stock -1 leaves plus always enabled. With count 6, step 2 and stock 7, the result 8
        // exceeds the stock, so plus is disabled.
        plus.setEnabled(item.getStock() == -1 || item.getCount() + step <= item.getStock());
        View.OnClickListener countListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // One listener serves both buttons and tells them apart by view id.
                boolean add = v.getId() == R.id.cart_item_plus;
                if (packageBlock) {
                    CartBatchData data = new CartBatchData();
                    data.setShopCartIds(lineIds(block));
                    // A package sends the new absolute count for all of its lines, while a single
                    // line sends the step and its direction to the server.
                    data.setNumber(item.getCount() + (add ? step : -step));
                    ProductApi2.getInstance().batchUpdateCartCount(data, callback(context));
                } else {
                    ProductApi2.getInstance().updateCartCount(item.getObjectId(), step, add, callback(context));
                }
            }
        };
        minus.setOnClickListener(countListener);
        plus.setOnClickListener(countListener);
    }

    /**
     * Collects only the product lines' ids, never the gifts'; a null product list gives an empty
     * list.
     */
    private static ArrayList<String> lineIds(CartBlock block) {
        ArrayList<String> ids = new ArrayList<>();
        if (block.getProducts() != null) {
            for (CartProductItem item : block.getProducts()) {
                ids.add(item.getObjectId());
            }
        }
        return ids;
    }

    /** After a change: reload the cart when the server took it, else show why and redraw. */
    private ApiCallbacks.ApiCallback<ResponseBody> callback(final Context context) {
        return new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // Success reloads the cart through the listener; this adapter does not redraw
                // itself here.
                listener.onCartChanged(true);
            }

            @Override
            public void onFail(Throwable throwable) {
                ToastUtil.showError(context, throwable);
                // Redrawing restores each check box and count from the unchanged data, undoing the
                // tap the server refused.
                notifyDataSetChanged();
                listener.onCartChanged(false);
            }
        };
    }

    private void bindRecommend(RecommendHolder holder, final Product product) {
        final Context context = holder.itemView.getContext();
        holder.title.setText(product.getTitle());
        holder.price.setText(String.format(context.getString(R.string.product_price), ScreenUtils.formatPrice(product.getPrice())));
        ScreenUtils.highlightPrice(holder.price);
        // The cover is requested at 100 by 100, with def_item shown while loading.
        ImageLoader.with(context).load(ImageUrlUtils.getResizedUrl(context, product.getCoverIcon(), 100, 100)).placeholder(R.mipmap.def_item).into(holder.cover);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setData(Uri.parse(context.getString(R.string.app_id) + "://module.product.detail"));
                intent.setAction("ixdelin.action.goto");
                // Unlike cart lines, the product's id is passed as returned by getId, without
                // conversion.
                intent.putExtra("id", product.getId());
                context.startActivity(intent);
            }
        });
    }

    /**
     * Views of one block row; lines holds the product and gift lines added on each bind.
     */
    static class BlockHolder extends RecyclerView.ViewHolder {
        final View header;
        final TextView tag;
        final TextView name;
        final TextView more;
        final LinearLayout lines;
        final TextView total;

        BlockHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.cart_block_header);
            tag = (TextView) itemView.findViewById(R.id.cart_block_tag);
            name = (TextView) itemView.findViewById(R.id.cart_block_name);
            more = (TextView) itemView.findViewById(R.id.cart_block_more);
            lines = (LinearLayout) itemView.findViewById(R.id.cart_block_lines);
            total = (TextView) itemView.findViewById(R.id.cart_block_total);
        }
    }

    static class RecommendHolder extends RecyclerView.ViewHolder {
        final ImageView cover;
        final TextView title;
        final TextView price;

        RecommendHolder(View itemView) {
            super(itemView);
            cover = (ImageView) itemView.findViewById(R.id.cart_recommend_cover);
            title = (TextView) itemView.findViewById(R.id.cart_recommend_name);
            price = (TextView) itemView.findViewById(R.id.cart_recommend_price);
        }
    }

    /**
     * Used for both the title and the footer, so each of those layouts must have a TextView as its
     * root view.
     */
    static class TextHolder extends RecyclerView.ViewHolder {
        final TextView text;

        TextHolder(View itemView) {
            super(itemView);
            text = (TextView) itemView;
        }
    }
}
