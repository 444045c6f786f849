/*
 * Shows one category's page: a banner carousel sized from the screen width, a list of its
 * second-level categories, and the chosen subcategory's content in a child fragment. Loading runs
 * as a chain started from initViews: banners are fetched first, and once they succeed or fail the
 * second categories are fetched. The shared loading flag stops either request from starting while
 * one is out. When categories arrive, each becomes a ProductType row in the adapter and the first
 * one is opened. Tapping the empty view starts the whole chain again.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.models.ProductType;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.widget.Indicator;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductTypeAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.BannerController;

import java.util.ArrayList;
import java.util.List;

public class ProductCategoryFragment2 extends BaseFragment {

    private Context context;
    private View rootView;
    private View contentView;
    private View emptyView;
    private View progressBar;
    private RelativeLayout bannerLayout;
    private ViewPager bannerPager;
    private Indicator bannerIndicator;
    private RecyclerView recyclerView;
    private ProductTypeAdapter categoryAdapter;

    private int categoryId;

    /**
     * Set only by retryLoad, so a retry run does not show the progress bar; onCategoriesLoaded
     * clears it when the chain ends.
     */
    private boolean loadFailed;
    /**
     * One flag for both the banner and the category request, so at most one of them is in flight
     * at a time.
     */
    private boolean loading = false;
    BannerController bannerController;

    /**
     * Holds at most five banners and is refilled on each banner response, success or failure.
     */
    private List<NewBanner> banners = new ArrayList<>();
    private List<ProductType> productTypes = new ArrayList<>();
    /**
     * Null until a category response with a body arrives; showSubCategory uses adapter row
     * positions as indices into this list.
     */
    private List<SecondCategory> secondCategories;

    /**
     * The id goes in under "categoryID", the key onCreate reads back.
     */
    public static ProductCategoryFragment2 newInstance(int categoryId) {
        ProductCategoryFragment2 fragment = new ProductCategoryFragment2();
        Bundle args = new Bundle();
        args.putInt("categoryID", categoryId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            categoryId = getArguments().getInt("categoryID");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        // The inflated root is kept and reused when the view is recreated, so initViews, and the
        // load it starts, runs once per fragment instance.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.mproduct_fragment_category_detail_style3,
                    container, false);
            initViews(rootView);
        }
        return rootView;
    }

    private void initViews(View view) {
        contentView = view.findViewById(R.id.ll_content);
        bannerLayout = (RelativeLayout) view.findViewById(R.id.banner_layout);
        bannerPager = (ViewPager) view.findViewById(R.id.head_view_pager);
        bannerIndicator = (Indicator) view.findViewById(R.id.head_indicator_layout);
        // The banner height is 45% of the screen width less 26dp; for example, 1080 px wide at
        // density 3 gives (1080 - 78) * 0.45 = 450.9, truncated to 450 px.
        int height = (int) ((ScreenUtils.getScreenWidth(context) - ScreenUtils.dpToPx(context, 26)) * 0.45f);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) bannerLayout.getLayoutParams();
        params.height = height;
        bannerLayout.setLayoutParams(params);
        params = (RelativeLayout.LayoutParams) bannerPager.getLayoutParams();
        params.height = height;
        bannerPager.setLayoutParams(params);

        recyclerView = (RecyclerView) view.findViewById(R.id.recycler_view);
        categoryAdapter = new ProductTypeAdapter(getActivity(), productTypes, 1);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new ProductTypeAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                showSubCategory(position);
            }
        });
        bannerController = new BannerController(context, bannerPager, bannerIndicator);
        emptyView = view.findViewById(R.id.empty);
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLoad();
            }
        });
        progressBar = view.findViewById(R.id.progress_bar);
        // Starts the banner request; the category request follows from onBannersLoaded.
        loadBanners();
    }

    /**
     * Opens the row's category in R.id.container. It uses CategoryProductFragment when that
     * category has products and CategoryDetailFragment when it has none. The isAdded check keeps
     * getChildFragmentManager from being called on a detached fragment, and
     * commitAllowingStateLoss lets the replace go through when a network callback lands after
     * state was saved.
     */
    private void showSubCategory(int position) {
        if (isAdded() && secondCategories != null && secondCategories.size() > 0) {
            BaseFragment fragment;
            if (secondCategories.get(position).getProducts() != null && secondCategories.get(position).getProducts().size() > 0) {
                fragment = CategoryProductFragment.newInstance(secondCategories.get(position).getId(), false, true);
            } else {
                fragment = CategoryDetailFragment.newInstance(secondCategories.get(position).getId());
            }
            getChildFragmentManager().beginTransaction().replace(R.id.container, fragment).commitAllowingStateLoss();
        }
    }

    /**
     * With no banners the whole banner area is hidden rather than left as an empty strip.
     */
    private void updateBanners() {
        if (banners.isEmpty()) {
            bannerLayout.setVisibility(View.GONE);
        } else {
            bannerLayout.setVisibility(View.VISIBLE);
            bannerController.setBanners(banners);
        }
    }

    private void loadBanners() {
        if (loading) {
            return;
        }
        loading = true;
        // The progress bar shows only on the first load; a retry from the empty view leaves it
        // hidden.
        if (!loadFailed) {
            progressBar.setVisibility(View.VISIBLE);
        }
        ProductApi2.getInstance().getCategoryBanners(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<List<NewBanner>>() {
            @Override
            public void onSuccess(List<NewBanner> banners) {
                ProductCategoryFragment2.this.banners.clear();
                if (banners != null && !banners.isEmpty()) {
                    // Only the first five banners are kept: 7 returned gives 5, and 3 returned
                    // gives all 3.
                    if (banners.size() >= 5) {
                        ProductCategoryFragment2.this.banners.addAll(banners.subList(0, 5));
                    } else {
                        ProductCategoryFragment2.this.banners.addAll(banners);
                    }
                }
                onBannersLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                // A failed banner request still continues the chain, so categories load with no
                // banners shown.
                ProductCategoryFragment2.this.banners.clear();
                onBannersLoaded();
            }
        });
    }

    private void onBannersLoaded() {
        // Cleared before loadSecondCategories, whose own guard would otherwise return at once.
        loading = false;
        updateBanners();
        loadSecondCategories();
    }

    private void loadSecondCategories() {
        if (loading) {
            return;
        }
        loading = true;

        ProductApi2.getInstance().getSecondCategories(String.valueOf(categoryId), new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory secondCategory) {
                // A null body leaves secondCategories as it was.
                if (secondCategory != null) {
                    secondCategories = secondCategory.getSecondary();
                }
                onCategoriesLoaded();
            }

            @Override
            public void onFail(Throwable e) {
                onCategoriesLoaded();
            }
        });
    }

    /**
     * Ends the chain. The empty view replaces the content only when there are no banners and no
     * categories. With categories present, each is turned into a row and the first is opened in
     * the child container.
     */
    private void onCategoriesLoaded() {
        loading = false;
        progressBar.setVisibility(View.GONE);
        loadFailed = false;
        if (banners.isEmpty() && (secondCategories == null || secondCategories.isEmpty())) {
            contentView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            if (secondCategories != null && secondCategories.size() > 0) {
                contentView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);
                for (SecondCategory secondCategory : secondCategories) {
                    ProductType productType = new ProductType();
                    productType.setName(secondCategory.getName());
                    productType.setId(secondCategory.getId());
                    productTypes.add(productType);
                    if (secondCategory.getProducts() != null && secondCategory.getProducts().size() > 0) {
                        // The product count is set only for categories that have products; other
                        // rows keep the ProductType default.
                        productType.setProdCount(secondCategory.getProducts().size());
                    }
                }
                categoryAdapter.notifyDataSetChanged();
                if (secondCategories.size() > 0) {
                    showSubCategory(0);
                }
            }
        }
    }

    /**
     * Runs only when idle and not already retrying. It sets loadFailed so the restarted chain
     * skips the progress bar.
     */
    private void retryLoad() {
        if (!loadFailed && !loading) {
            loadFailed = true;
            loadBanners();
        }
    }
}
