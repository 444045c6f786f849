/*
 * Shows the products of one category with a sort bar and an optional tag filter. onCreate reads
 * the category id from the launching intent, then sets up the toolbar and the views. Every sort
 * tap or filter change updates the shared sortOrder or selectedTags fields, then
 * showProductFragment swaps in a fresh CategoryProductFragment built from categoryId, sortOrder
 * and selectedTags. The filter button starts hidden and is shown only after loadTagGroups finds a
 * tag group that has tags. The sort buttons keep a single highlighted choice by resetting all of
 * them before marking the tapped one.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.TagGroup;
import com.ixdelin.mobile.module.common.utils.FilterDialogHelper;
import com.ixdelin.mobile.module.common.widget.ArrowSortView;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.CategoryProductFragment;

import java.util.ArrayList;
import java.util.List;

public class ProductFirstCategoryActivity extends BaseProductActivity implements View.OnClickListener{

    private final static String KEY_TITLE = "title";

    private TextView defaultSortView;
    private TextView priceSortView;
    private TextView salesSortView;
    private TextView filterView;
    private ArrowSortView priceArrowView;
    private ArrowSortView countArrowView;
    private LinearLayout priceLayout;
    private LinearLayout countLayout;
    private FilterDialogHelper tagFilterHelper;

    private int categoryId;
    /**
     * Holds the tags chosen in the filter dialog. The listener refills this same list in place,
     * and it is handed to every new fragment.
     */
    private ArrayList<String> selectedTags = new ArrayList<>();
    /**
     * Initial sort, matching the default button that initViews highlights. onClick compares this
     * exact string to decide which way the price and sales sorts toggle.
     */
    private String sortOrder = "priorOrder,-onlineTime";

    /**
     * Uses the same "id" and "title" extra keys that onCreate and setupToolbar read back.
     */
    public static void start(Context context, int id, String title) {
        Intent intent = new Intent(context, ProductFirstCategoryActivity.class);
        intent.putExtra("id", id);
        intent.putExtra("title", title);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_product_first_category);
        final Bundle bundle = getIntent().getExtras();
        // Without a category id there is nothing to list, so the screen closes before any view is
        // set up. The return keeps initViews from running on a finishing activity.
        if (bundle == null || !bundle.containsKey("id")) {
            finish();
            return;
        }

        categoryId = bundle.getInt("id");

        setupToolbar();
        initViews();
    }

    private void initViews() {
        defaultSortView = (TextView) findViewById(R.id.sort_default);
        priceSortView = (TextView) findViewById(R.id.sort_price);
        salesSortView = (TextView) findViewById(R.id.sort_sale);
        filterView = (TextView) findViewById(R.id.filter);
        filterView.setVisibility(View.GONE);
        tagFilterHelper = new FilterDialogHelper(this, false, new FilterDialogHelper.FilterListener() {
            @Override
            public void onFilterChanged(int level, ArrayList<String> selectedTags, int productCount) {
                // Clears the list before copying so that tags deselected in the dialog are
                // dropped. A null list from the helper leaves the filter empty.
                ProductFirstCategoryActivity.this.selectedTags.clear();
                if (selectedTags != null) {
                    ProductFirstCategoryActivity.this.selectedTags.addAll(selectedTags);
                }
                showProductFragment();
            }
        });
        // Runs here, before the click listener below can call show.
        tagFilterHelper.init();
        filterView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tagFilterHelper.show();
            }
        });
        // Runs asynchronously, and the filter button stays hidden until its callback decides.
        loadTagGroups();
        countArrowView = (ArrowSortView) findViewById(R.id.asv_search_order_count);
        priceArrowView = (ArrowSortView) findViewById(R.id.asv_search_order_price);
        countLayout = (LinearLayout) findViewById(R.id.ll_search_order_count);
        priceLayout = (LinearLayout) findViewById(R.id.ll_search_order_price);

        defaultSortView.setOnClickListener(this);
        priceLayout.setOnClickListener(this);
        countLayout.setOnClickListener(this);

        // A resource flag can hide the sales sort entirely, leaving only the default and price
        // sorts.
        if (getResources().getBoolean(R.bool.hideProductSales)) {
            countLayout.setVisibility(View.GONE);
        }

        // Starts from the default sort, matching the initial sortOrder, and then loads the first
        // list.
        resetSortViews();
        defaultSortView.setSelected(true);
        defaultSortView.setTextColor(getResources().getColor(R.color.text_color_high_light));

        showProductFragment();
    }

    /**
     * Clears the highlight, text colour and arrows on all three sorts so the caller can mark just
     * the tapped one.
     */
    private void resetSortViews() {
        defaultSortView.setSelected(false);
        priceSortView.setSelected(false);
        salesSortView.setSelected(false);
        defaultSortView.setTextColor(getResources().getColor(R.color.r_color_major));
        priceSortView.setTextColor(getResources().getColor(R.color.r_color_major));
        salesSortView.setTextColor(getResources().getColor(R.color.r_color_major));
        priceArrowView.reset();
        countArrowView.reset();
    }

    private void loadTagGroups() {
        AddressApi.getInstance().getTagGroups(new ApiCallbacks.ApiCallback<MaxResponse<TagGroup>>() {
            @Override
            public void onSuccess(MaxResponse<TagGroup> result) {
                // Groups without any product tag are skipped, and the list only decides
                // visibility. For example, three groups whose tag lists are all empty leave the
                // button hidden, while one non-empty group shows it.
                List<TagGroup> tagGroups = new ArrayList<>();
                if (result == null || result.getResults() == null || result.getResults().isEmpty()) {
                    filterView.setVisibility(View.GONE);
                } else {
                    tagGroups.clear();
                    for (TagGroup tagGroup : result.getResults()) {
                        if (tagGroup.getProductTagEntities() == null || tagGroup.getProductTagEntities().isEmpty()) {
                            continue;
                        }
                        tagGroups.add(tagGroup);
                    }

                    if (tagGroups.size() > 0) {
                        filterView.setVisibility(View.VISIBLE);
                    } else {
                        filterView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFail(Throwable e) {

            }
        });
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.sort_default) {
            resetSortViews();
            defaultSortView.setSelected(true);
            defaultSortView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            sortOrder = "priorOrder,-onlineTime";
            showProductFragment();
        } else if (view.getId() == R.id.ll_search_order_price) {
            resetSortViews();
            priceSortView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            // Price toggles between ascending and descending. From the default or sales sort, the
            // first tap gives "+currentPrice,priorOrder" and the next gives
            // "-currentPrice,priorOrder". A third tap sees the descending string and goes back to
            // ascending.
            if (sortOrder.equals("+currentPrice,priorOrder")) {
                sortOrder = "-currentPrice,priorOrder";
                priceArrowView.showDescending();
            } else {
                sortOrder = "+currentPrice,priorOrder";
                priceArrowView.showAscending();
            }
            priceSortView.setSelected(true);
            showProductFragment();
        } else if (view.getId() == R.id.ll_search_order_count) {
            resetSortViews();
            salesSortView.setTextColor(getResources().getColor(R.color.text_color_high_light));
            // Sales starts the other way round: the first tap sorts by "-totalSale,priorOrder",
            // the next by "+totalSale,priorOrder", and later taps keep alternating.
            if (sortOrder.equals("-totalSale,priorOrder")) {
                sortOrder = "+totalSale,priorOrder";
                countArrowView.showAscending();
            } else {
                sortOrder = "-totalSale,priorOrder";
                countArrowView.showDescending();
            }
            salesSortView.setSelected(true);
            showProductFragment();
        }
    }


    /**
     * Each call replaces the container's fragment with a new instance built from the current
     * fields. The list therefore reloads with the new sort and tags rather than being updated in
     * place.
     */
    private void showProductFragment() {
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.fragment_container
                        , CategoryProductFragment.newInstance(categoryId, false, true, sortOrder, selectedTags)).commit();
    }

    private void setupToolbar() {
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        // The title is read straight from the "title" extra that start puts in.
        toolbar.setTitle(getIntent().getStringExtra(KEY_TITLE));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }
}
