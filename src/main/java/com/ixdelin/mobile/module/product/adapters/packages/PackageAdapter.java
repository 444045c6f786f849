/*
 * Lists bundle deals. Each row has a header that opens or closes a product list, a price and
 * savings line, and an add-to-cart button. Expanded state is kept on each PackageProducts item, so
 * it survives rebinding; a header tap flips it and rebinds only that row. On every bind the
 * product rows are rebuilt from the item's products: the first is priced as the master product and
 * the rest at their own bundle price. The button sends the same prices to the cart. Adding to the
 * cart needs a signed-in member, and guests are sent to login instead.
 */
package com.ixdelin.mobile.module.product.adapters.packages;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.ProductPackageActivity;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.PackageProducts;
import com.ixdelin.mobile.module.product.models.PostedProduct;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

/**
 * The bundle deals: each shows its name, its price and what it saves; tapping the name opens or
 * closes its products (the first one is the product the deals are shown for), and the button puts
 * the whole bundle into the cart.
 */
public class PackageAdapter extends RecyclerView.Adapter<PackageAdapter.ViewHolder> {
    /**
     * Kept by reference with no null check, so it must not be null; getItemCount reads its size
     * directly.
     */
    private final List<PackageProducts> packages;

    public PackageAdapter(List<PackageProducts> packages) {
        this.packages = packages;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.mproduct_item_package, parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PackageProducts item = packages.get(position);
        final Context context = holder.itemView.getContext();
        holder.title.setText(item.getTitle());
        holder.price.setText(String.format(context.getString(R.string.pro_package_price), ScreenUtils.formatPrice(item.getPrice())));
        // Savings are original price minus bundle price, in whatever unit the prices use. For
        // example, 12000 and 9900 give 2100. Savings of 0 or less hide the line.
        long saved = item.getOriginalPrice() - item.getPrice();
        holder.saved.setVisibility(saved > 0 ? View.VISIBLE : View.GONE);
        holder.saved.setText(String.format(context.getString(R.string.pro_package_saved), ScreenUtils.formatPrice(saved)));
        holder.arrow.setText(item.isExpanded() ? R.string.pro_package_collapse : R.string.pro_package_expand);
        holder.products.setVisibility(item.isExpanded() ? View.VISIBLE : View.GONE);
        holder.header.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                item.setExpanded(!item.isExpanded());
                // The adapter position is read at tap time, so the right row is refreshed even if
                // rows have moved since binding.
                notifyItemChanged(holder.getAdapterPosition());
            }
        });

        // Rows are rebuilt on each bind because a recycled holder may still hold rows of another
        // bundle; without this step they would pile up.
        holder.products.removeAllViews();
        // A null product list shows no product rows.
        List<Product> products = item.getProducts() == null ? new ArrayList<Product>() : item.getProducts();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            View row = LayoutInflater.from(context).inflate(R.layout.mproduct_item_package_product, holder.products, false);
            ((TextView) row.findViewById(R.id.package_product_title)).setText(product.getTitle());
            TextView attr = (TextView) row.findViewById(R.id.package_product_attr);
            attr.setText(product.getAttrText());
            // The attribute line is hidden when the product has no attribute text.
            attr.setVisibility(TextUtils.isEmpty(product.getAttrText()) ? View.GONE : View.VISIBLE);
            ((TextView) row.findViewById(R.id.package_product_price)).setText(context.getString(R.string.pro_price, ScreenUtils.formatPrice(packagePrice(item, product, i))));
            // Image paths are made into full URLs first. The default image shows while loading and
            // on failure.
            ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(product.getCoverIcon()))
                    .placeholder(R.mipmap.def_item_details).error(R.mipmap.def_item_details)
                    .into((ImageView) row.findViewById(R.id.package_product_cover));
            holder.products.addView(row);
        }

        // The context and item captured here belong to this bind; a later bind installs a new
        // listener.
        holder.addToCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addToCart(context, item, holder.addToCart);
            }
        });
    }

    /** The first product is the one the deals are shown for: its bundle price comes with the bundle. */
    private static long packagePrice(PackageProducts item, Product product, int index) {
        // Both the displayed rows and the posted cart lines call this, which keeps the shown and
        // the sent bundle prices the same.
        return index == 0 ? item.getMasterPackagePrice() : product.getActivityPackagePrice();
    }

    /**
     * Builds one cart line per bundle product, each with count 1 and linked to the bundle by its
     * id and offer type, and posts them all in one request. The button is disabled while the
     * request runs and enabled again on success or failure, which blocks a second tap from sending
     * twice.
     */
    private void addToCart(final Context context, PackageProducts item, final Button button) {
        if (LocalStore.getInstance().isGuest(context)) {
            LoginHelper.startLogin(context);
            return;
        }
        List<PostedProduct> postedProducts = new ArrayList<>();
        List<Product> products = item.getProducts() == null ? new ArrayList<Product>() : item.getProducts();
        for (int i = 0; i < products.size(); i++) {
            Product product = products.get(i);
            PostedProduct posted = new PostedProduct();
            // Product ids arrive as strings. Integer.parseInt throws NumberFormatException on a
            // non-numeric id, which ends the method before the button is disabled.
            posted.setProductId(Integer.parseInt(product.getId()));
            posted.setTitle(product.getTitle());
            posted.setProductIcon(product.getCoverIcon());
            posted.setCount(1);
            // The regular price is sent alongside the bundle price set below.
            posted.setPrice(product.getPrice());
            posted.setAttrText(product.getAttrText());
            posted.setCustomAttrKey(product.getCustomAttrKey());
            posted.setFreightId(product.getFreightId());
            posted.setSpecialOfferId(item.getId());
            posted.setSpecialOfferType(item.getSpecialOfferType());
            // Only the first product is marked as master, in step with packagePrice.
            posted.setMasterProduct(i == 0);
            posted.setActivityPackagePrice(packagePrice(item, product, i));
            postedProducts.add(posted);
        }
        button.setEnabled(false);
        ProductApi2.getInstance().addToCart(postedProducts, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                button.setEnabled(true);
                ToastUtil.showAddToCartSuccess(context);
                // Only a ProductPackageActivity host has its cart count refreshed; any other host
                // shows just the toast.
                if (context instanceof ProductPackageActivity) {
                    ((ProductPackageActivity) context).refreshCartCount();
                }
            }

            @Override
            public void onFail(Throwable e) {
                button.setEnabled(true);
                ToastUtil.showError(context, e);
            }
        });
    }

    @Override
    public int getItemCount() {
        return packages.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final View header;
        final TextView title;
        final TextView price;
        final TextView saved;
        final TextView arrow;
        final LinearLayout products;
        final Button addToCart;

        ViewHolder(View itemView) {
            super(itemView);
            header = itemView.findViewById(R.id.package_header);
            title = (TextView) itemView.findViewById(R.id.package_title);
            price = (TextView) itemView.findViewById(R.id.package_price);
            saved = (TextView) itemView.findViewById(R.id.package_saved);
            arrow = (TextView) itemView.findViewById(R.id.package_arrow);
            products = (LinearLayout) itemView.findViewById(R.id.package_products);
            addToCart = (Button) itemView.findViewById(R.id.package_add_to_cart);
        }
    }
}
