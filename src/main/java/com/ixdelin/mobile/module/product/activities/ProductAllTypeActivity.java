/*
 * Lists the product categories, titled from the intent's "title" extra. Up to 100 categories are
 * fetched from offset 0, and any flagged as the all-category entry are left out. The fetched
 * entries go into the same list the adapter holds, so a data-changed call shows them. The view
 * toggles between a progress bar and an empty hint. Tapping a category asks for its
 * second-category flag, then opens SuperCategoryActivity for flags 2 or 1 (parentType 1 or 2) and
 * ProductsActivity otherwise. ProductsActivity also opens on a null answer or a failed request.
 * Each destination gets the same category extras.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductTypeAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.listeners.OnProductTypeClickListener;

import java.util.ArrayList;
import java.util.List;

public class ProductAllTypeActivity extends BaseProductActivity {

    private ProductTypeAdapter typeAdapter;
    /**
     * Shared with the adapter: loadProductTypes adds straight into this list, so the adapter sees
     * new entries after notifyDataSetChanged.
     */
    private List<ProductType> productTypes;
    private TextView emptyView;
    private ProgressBar progressBar;
    private RecyclerView typesRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.mproduct_activity_product_all_type);

        initToolbar();
        initViews();
    }

    private void initToolbar() {

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getIntent().getStringExtra("title"));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    private void initViews() {

        progressBar = findViewById(R.id.progress_bar);
        typesRecyclerView = findViewById(R.id.types_recyclerview);
        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // Stays hidden until a load finishes with no categories kept.
        emptyView.setText(R.string.pro_empty_view_no_category);

        if (productTypes == null) {
            productTypes = new ArrayList<>();
        }
        // The field starts null, so on creation the list is always new and empty and a load is
        // always started.
        if (productTypes.isEmpty()) {
            progressBar.setVisibility(View.VISIBLE);
            loadProductTypes();
        }

        typeAdapter = new ProductTypeAdapter(productTypes, new OnProductTypeClickListener() {
            @Override
            public void onItemClick(final ProductType productType) {
                // The category id is sent as a string; the answer's flag picks which screen opens
                // next.
                AddressApi.getInstance().getSecondCategory(String.valueOf(productType.getId()), new ApiCallbacks.ApiCallback<SecondCategory>() {
                    @Override
                    public void onSuccess(SecondCategory result) {
                        Intent intent;
                        if (result != null) {
                            // Flag 2 gives parentType 1 and flag 1 gives parentType 2; any other
                            // flag, or a null result, goes to the plain product list.
                            if (result.getFlag() == 2) {
                                intent = new Intent(ProductAllTypeActivity.this, SuperCategoryActivity.class);
                                intent.putExtra("parentType", 1);
                            } else {
                                if (result.getFlag() == 1) {
                                    intent = new Intent(ProductAllTypeActivity.this, SuperCategoryActivity.class);
                                    intent.putExtra("parentType", 2);
                                } else {
                                    intent = new Intent(ProductAllTypeActivity.this, ProductsActivity.class);
                                }
                            }
                        } else {
                            intent = new Intent(ProductAllTypeActivity.this, ProductsActivity.class);
                        }
                        // Every branch passes the same five extras taken from the tapped category.
                        intent.putExtra("title", productType.getName());
                        intent.putExtra("id", productType.getId());
                        intent.putExtra("recommend", productType.isRecommend());
                        intent.putExtra("banner", productType.isBanner());
                        intent.putExtra("seq", productType.getSeq());
                        ProductAllTypeActivity.this.startActivity(intent);
                    }

                    @Override
                    public void onFail(Throwable e) {//遇到错误，按普通分类类型处理
                        // On failure the category opens as a plain product list, with the same
                        // extras as the success path.
                        Intent intent = new Intent(ProductAllTypeActivity.this, ProductsActivity.class);
                        intent.putExtra("title", productType.getName());
                        intent.putExtra("id", productType.getId());
                        intent.putExtra("recommend", productType.isRecommend());
                        intent.putExtra("banner", productType.isBanner());
                        intent.putExtra("seq", productType.getSeq());
                        ProductAllTypeActivity.this.startActivity(intent);
                    }
                });
            }
        }, this);

        typesRecyclerView.setAdapter(typeAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        typesRecyclerView.setLayoutManager(layoutManager);
    }

    private void loadProductTypes() {
        // Requests up to 100 categories from offset 0 in one call; no further pages are fetched.
        ProductApi2.getInstance().getProductTypes(0, 100, new ApiCallbacks.ApiCallback<MaxResponse<ProductType>>() {
            @Override
            public void onSuccess(MaxResponse<ProductType> result) {

                // Entries flagged as the all-category item are skipped. Example: 5 results with
                // one such flag leave 4 rows.
                if (result.getResults() != null && result.getResults().size() > 0) {
                    for (ProductType productType : result.getResults()) {
                        if (!productType.isAllCategory()) {
                            productTypes.add(productType);
                        }
                    }
                }
                // The data-changed call and the hidden progress bar run even when nothing was
                // added, so an empty result ends on the empty hint.
                typeAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
                if (productTypes.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }

            @Override
            public void onFail(Throwable e) {

                // On failure the list keeps what it had; with nothing loaded, the empty hint is
                // shown.
                progressBar.setVisibility(View.GONE);
                if (productTypes.isEmpty()) {
                    emptyView.setVisibility(View.VISIBLE);
                } else {
                    emptyView.setVisibility(View.GONE);
                }
            }
        });
    }
}
