package com.ixdelin.mobile.module.product.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;
import com.ixdelin.mobile.module.product.activities.SearchActivity;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.List;

/**
 * A product list shown as rows (list mode) or as two-column cells (grid mode). Around the
 * products it can show a header (a background picture, or the "nothing found" row of a search
 * with no result) and a footer (a title and the products of a recommend area, below the search
 * results). Tapping a product opens its detail page, or, when the list picks a product for its
 * caller, hands it back to the search screen.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int TYPE_HEADER_IMAGE = 1;
    private static final int TYPE_EMPTY = 2;
    private static final int TYPE_LIST = 3;
    private static final int TYPE_GRID = 4;
    private static final int TYPE_AREA_TITLE = 5;
    private static final int TYPE_AREA_PRODUCT = 6;

    private final List<Product> products;
    private String headerImageUrl;
    private boolean chooseProduct;
    private boolean gridMode;
    private boolean empty;
    private boolean searchResult;
    private ProductArea productArea;
    private Context context;

    public ProductAdapter(List<Product> products) {
        this.products = products;
    }

    /** headerImageUrl: a picture shown above the products, none when empty. */
    public ProductAdapter(List<Product> products, String headerImageUrl) {
        this.products = products;
        this.headerImageUrl = headerImageUrl;
    }

    /** chooseProduct: a tap hands the product back to the search screen instead of opening it. */
    public ProductAdapter(Context context, List<Product> products, boolean chooseProduct) {
        this.products = products;
        this.chooseProduct = chooseProduct;
    }

    public void setGridMode(boolean gridMode) {
        this.gridMode = gridMode;
    }

    /** 0 for the list, 1 for the grid. */
    public void setLayoutType(int layoutType) {
        setGridMode(layoutType == 1);
    }

    /** Switches between list and grid and rebinds every row. */
    public void toggleGridMode() {
        gridMode = !gridMode;
        notifyDataSetChanged();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        context = recyclerView.getContext();
    }

    /** Rebinds every row in the layout just chosen, as saved under "products_layout"/"grid". */
    public void updateLayout() {
        gridMode = PreferenceUtils.getBoolean(context, "products_layout", "grid", false);
        notifyDataSetChanged();
    }

    /** A search found nothing: the products give way to a "nothing found" row. */
    public void setEmpty(boolean empty) {
        this.empty = empty;
    }

    public void setSearchResult(boolean searchResult) {
        this.searchResult = searchResult;
    }

    /** The recommend area shown below the products. */
    public void setProductArea(ProductArea productArea) {
        this.productArea = productArea;
    }

    /** Back to a plain list before a new search: no empty row, no recommend area. */
    public void reset() {
        empty = false;
        searchResult = false;
        productArea = null;
        notifyDataSetChanged();
    }

    private boolean hasHeader() {
        return !TextUtils.isEmpty(headerImageUrl) || (searchResult && empty);
    }

    private int productCount() {
        return empty ? 0 : products.size();
    }

    private int areaCount() {
        return productArea == null || productArea.getProducts() == null || productArea.getProducts().isEmpty()
                ? 0 : productArea.getProducts().size() + 1;
    }

    public boolean isHeader(int position) {
        return hasHeader() && position == 0;
    }

    /** The recommend area's rows (its title and products) after the products. */
    public boolean isFooter(int position) {
        return position >= (hasHeader() ? 1 : 0) + productCount() && position < getItemCount();
    }

    @Override
    public int getItemCount() {
        return (hasHeader() ? 1 : 0) + productCount() + areaCount();
    }

    @Override
    public int getItemViewType(int position) {
        if (isHeader(position)) {
            return searchResult && empty ? TYPE_EMPTY : TYPE_HEADER_IMAGE;
        }
        if (isFooter(position)) {
            return position == (hasHeader() ? 1 : 0) + productCount() ? TYPE_AREA_TITLE : TYPE_AREA_PRODUCT;
        }
        return gridMode ? TYPE_GRID : TYPE_LIST;
    }

    private Product getProduct(int position) {
        int index = position - (hasHeader() ? 1 : 0);
        if (index < productCount()) {
            return products.get(index);
        }
        return productArea.getProducts().get(index - productCount() - 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case TYPE_HEADER_IMAGE:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.mproduct_item_category_header_image, parent, false)) {
                };
            case TYPE_EMPTY:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.mproduct_item_category_no_product, parent, false)) {
                };
            case TYPE_AREA_TITLE:
                return new RecyclerView.ViewHolder(inflater.inflate(R.layout.mproduct_item_category_area_title, parent, false)) {
                };
            case TYPE_GRID:
                return new ProductHolder(inflater.inflate(R.layout.mproduct_item_category_product_grid, parent, false));
            default:
                return new ProductHolder(inflater.inflate(R.layout.mproduct_item_category_product, parent, false));
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (holder instanceof ProductHolder) {
            ((ProductHolder) holder).bind(getProduct(position), chooseProduct);
        } else if (getItemViewType(position) == TYPE_HEADER_IMAGE) {
            ImageLoader.with(holder.itemView.getContext()).load(ImageUrlUtils.getFullUrl(headerImageUrl)).into((ImageView) holder.itemView.findViewById(R.id.header_image));
        }
    }

    /** One product row or cell: cover, title, price and the struck-through original price. */
    public static class ProductHolder extends RecyclerView.ViewHolder {
        private final ImageView coverView;
        private final TextView titleView;
        private final TextView priceView;
        private final TextView originalPriceView;

        public ProductHolder(View itemView) {
            super(itemView);
            coverView = (ImageView) itemView.findViewById(R.id.cover);
            titleView = (TextView) itemView.findViewById(R.id.title);
            priceView = (TextView) itemView.findViewById(R.id.price);
            originalPriceView = (TextView) itemView.findViewById(R.id.original_price);
        }

        public void bind(final Product product, final boolean chooseProduct) {
            final Context context = itemView.getContext();
            titleView.setText(product.getTitle());
            priceView.setText(context.getString(R.string.category_price, ScreenUtils.formatPrice(product.getPrice())));
            if (product.getOriginalPrice() > product.getPrice()) {
                originalPriceView.setVisibility(View.VISIBLE);
                originalPriceView.setText(context.getString(R.string.category_price, ScreenUtils.formatPrice(product.getOriginalPrice())));
                originalPriceView.setPaintFlags(originalPriceView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            } else {
                originalPriceView.setVisibility(View.GONE);
            }
            ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(product.getCoverIcon())).placeholder(R.mipmap.ic_category_product_placeholder)
                    .error(R.mipmap.ic_category_product_placeholder).into(coverView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (chooseProduct && context instanceof SearchActivity) {
                        ((SearchActivity) context).onProductChosen(product);
                    } else {
                        Intent intent = new Intent(context, ProductDetailActivity.class);
                        intent.putExtra("id", product.getId());
                        context.startActivity(intent);
                    }
                }
            });
        }
    }
}
