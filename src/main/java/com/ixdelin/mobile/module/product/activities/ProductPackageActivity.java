/*
 * Lists the packages that include a given product. initViews reads the product id and the chosen
 * attributes, stock, price and cover picture from the launching intent. loadProduct then fetches
 * the product, overwrites those fields with the intent values, and only then calls loadPackages.
 * Each package that has products gets this product inserted at the front of its list, and the
 * first package starts expanded. The toolbar cart badge is refreshed when the toolbar is built and
 * again on every resume.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.packages.PackageAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.models.PackageProducts;

import java.util.ArrayList;
import java.util.List;

public class ProductPackageActivity extends BaseProductActivity {

    /**
     * Intent key for the product id; the other extras are read with literal keys in initViews.
     */
    private static final String KEY_PRODUCT_ID = "product_id";
    private Context context;
    private RecyclerView recyclerView;
    private String productId;
    private int stock;
    private long price;
    private String attrText;
    private String coverPic;
    private String attrKey;
    private List<PackageProducts> packages;
    private PackageAdapter packageAdapter;
    private Product product;
    private Button cartCountButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_product_package);
        initViews();
    }

    private void initViews() {
        // Must be set before setupToolbar, which reads resources and builds the cart badge updater
        // through it.
        context = this;
        setupToolbar();
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        productId = getIntent().getStringExtra(KEY_PRODUCT_ID);
        attrText = getIntent().getStringExtra("attr_text");
        attrKey = getIntent().getStringExtra("attr_key");
        coverPic = getIntent().getStringExtra("product_pic");
        // Missing stock or price extras default to 0, and those values are still written onto the
        // loaded product.
        stock = getIntent().getIntExtra("product_stock", 0);
        price = getIntent().getLongExtra("product_price", 0);

        // The adapter holds this same list, so later loads refill it in place and notify rather
        // than replacing it.
        if (packages == null) {
            packages = new ArrayList<>();
        }
        packageAdapter = new PackageAdapter(packages);
        recyclerView.setAdapter(packageAdapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, ScreenUtils.dpToPx(context, 8), 0));
        loadProduct();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        TextView title = (TextView) toolbar.findViewById(R.id.title);
        title.setText(R.string.pro_package_title);
        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(context, CartActivity.class));
            }
        });
        if (context.getResources().getBoolean(R.bool.hideHomeCart)){
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        cartCountButton = (Button) toolbar.findViewById(R.id.cart_num);
        refreshCartCount();
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshCartCount();
    }

    public void refreshCartCount() {
        new CartBadgeUpdater(context)
                .update(cartCountButton);
    }

    private void loadPackages() {
        ProductApi2
                .getInstance()
                .getPackages(productId, 21, new ApiCallbacks.ApiCallback<List<PackageProducts>>() {
                    @Override
                    public void onSuccess(List<PackageProducts> result) {
                        // A null or empty result leaves the current list untouched; otherwise the
                        // list is replaced.
                        if (result != null && !result.isEmpty()) {
                            packages.clear();
                            packages.addAll(result);
                            for (PackageProducts packageProducts : packages) {
                                // Packages with no products are left as they are. Others get the
                                // main product prepended so it comes first; for example, a package
                                // of two add-ons becomes three items starting with this product.
                                if (packageProducts.getProducts() != null && packageProducts.getProducts().size() > 0) {
                                    packageProducts.getProducts().add(0, product);
                                }
                            }
                            // Reached only after the emptiness check above, so index 0 exists.
                            packages.get(0).setExpanded(true);
                            packageAdapter.notifyDataSetChanged();
                        }
                    }

                    @Override
                    public void onFail(Throwable e) {
                        ToastUtil.showError(context, e);
                    }
                });
    }

    private void loadProduct() {
        ProductApi2.getInstance().getProduct(productId, new ApiCallbacks.ApiCallback<Product>() {
            @Override
            public void onSuccess(Product result) {
                // A null result stops here, so packages are never requested without a product to
                // prepend.
                if (result != null) {
                    product = result;
                    // Values passed in through the intent replace the server's attribute text,
                    // attribute key, stock, price and cover for this screen.
                    product.setAttrText(attrText);
                    product.setCustomAttrKey(attrKey);
                    product.setStock(stock);
                    product.setPrice(price);
                    product.setCoverIcon(coverPic);
                    loadPackages();
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
            }
        });
    }
}
