/*
 * Shows a shop's products as a two-pane menu: a category list beside one flat product list with
 * sticky section headers. loadProducts fetches the categories, drops those without products and
 * flattens the rest into products, recording in headIndexes where each category starts. Tapping a
 * category scrolls the product list to that start, and scrolling the product list moves the
 * category selection; both go through headIndexes. The load's callback uses the adapters and
 * decoration built in setupRecyclerViews.
 */
package com.ixdelin.mobile.module.business.fragments;

import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixdelin.mobile.module.business.R;
import com.ixdelin.mobile.module.business.adapters.waimai.WaimaiCategoryAdapter;
import com.ixdelin.mobile.module.business.adapters.waimai.WaimaiProductAdapter;
import com.ixdelin.mobile.module.business.adapters.waimai.WaimaiSectionAdapter;
import com.ixdelin.mobile.module.business.api.BusinessApi;
import com.ixdelin.mobile.module.business.models.WaimaiProductCategory;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.sticky.StickyHeaderDecoration;
import com.ixdelin.mobile.module.common.widget.sticky.StickyHeaderDecorationBuilder;

import java.util.ArrayList;
import java.util.List;

public class WaimaiProductFragment extends Fragment {

    private RecyclerView typeRecyclerView;
    private RecyclerView productRecyclerView;
    private WaimaiSectionAdapter sectionAdapter;
    private WaimaiProductAdapter productAdapter;
    private WaimaiCategoryAdapter categoryAdapter;
    private LinearLayoutManager layoutManager;
    private List<WaimaiProductCategory> categories = new ArrayList<>();
    private List<Product> products = new ArrayList<>();
    // 标记每组头所在item的位置
    private List<Integer> headIndexes = new ArrayList<>();

    private String shopId;
    private ProgressBar progressBar;
    private TextView emptyText;
    private boolean shopClosed;
    private StickyHeaderDecoration stickyDecoration;
    private int selectedIndex;

    public static WaimaiProductFragment newInstance(String shopID, boolean shopClosed) {
        WaimaiProductFragment fragment = new WaimaiProductFragment();
        Bundle bundle = new Bundle();
        bundle.putString("shopID", shopID);
        bundle.putBoolean("shopClosed", shopClosed);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            shopId = getArguments().getString("shopID");
            shopClosed = getArguments().getBoolean("shopClosed");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mbusiness_fragment_waimai_product, container, false);
        initViews(view);
        return view;
    }

    private void initViews(View view) {
        typeRecyclerView = (RecyclerView) view.findViewById(R.id.waimai_type_recycler);
        productRecyclerView = (RecyclerView) view.findViewById(R.id.waimai_product_recycler);
        emptyText = (TextView) view.findViewById(R.id.waimai_empty);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        progressBar.setVisibility(View.GONE);

        if (products == null) {
            products = new ArrayList<>();
            categories = new ArrayList<>();
        }
        ToastUtil.log("mProductList size : " + products.size());
        // The lists are fields, so when the view is created again after the data has loaded, no
        // new request is sent and the new adapters show the kept lists.
        if (products.isEmpty()) {
            // The request starts before setupRecyclerViews runs. Its callback uses productAdapter,
            // categoryAdapter and stickyDecoration, so the answer must arrive after initViews has
            // returned.
            loadProducts();
        }

        setupRecyclerViews();
    }

    private void loadProducts() {
        progressBar.setVisibility(View.VISIBLE);
        BusinessApi.getInstance().getWaimaiProductCategories(shopId, new ApiCallbacks.ApiCallback<MaxResponse<WaimaiProductCategory>>() {
            @Override
            public void onSuccess(MaxResponse<WaimaiProductCategory> result) {
                // A missing body is shown as an empty menu, and the lists from any earlier load
                // are left as they were.
                if (result == null || result.getResults() == null) {
                    emptyText.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                emptyText.setVisibility(View.GONE);
                categories.clear();
                products.clear();
                headIndexes.clear();

                int index = 0;
                int position = 0;
                for (WaimaiProductCategory category : result.getResults()) {
                    // Categories with a null or empty product list are dropped, so every entry in
                    // categories has at least one product and exactly one head index.
                    if (category.getProducts() != null && category.getProducts().size() > 0) {
                        categories.add(category);
                    }
                }

                if (categories.isEmpty()) {
                    emptyText.setVisibility(View.VISIBLE);
                }

                // Flattening example: with category A holding 3 products and B holding 2,
                // headIndexes becomes [0, 3] and products holds five entries. A's products get
                // head index 0 and B's get 1, so category i starts at headIndexes.get(i).
                for (WaimaiProductCategory category : categories) {
                    boolean head = true;
                    for (Product product : category.getProducts()) {
                        if (head) {
                            headIndexes.add(position);
                            head = false;
                        }
                        position++;
                        product.setHeadIndex(index);
                        products.add(product);
                    }
                    index++;
                }

                // The sticky decoration is rebuilt around a new section adapter; the old one is
                // removed first so only one header decoration stays attached.
                productRecyclerView.removeItemDecoration(stickyDecoration);
                sectionAdapter = new WaimaiSectionAdapter(getActivity(), products, categories);
                stickyDecoration = new StickyHeaderDecorationBuilder()
                        .setAdapter(productAdapter)
                        .setRecyclerView(productRecyclerView)
                        .setHeaderAdapter(sectionAdapter)
                        .build();
                productRecyclerView.addItemDecoration(stickyDecoration);

                // Both panes redraw from the refilled lists, whose category order lines up with
                // headIndexes.
                productAdapter.notifyDataSetChanged();
                categoryAdapter.notifyDataSetChanged();
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFail(Throwable e) {
                // A failed request shows the empty text but keeps any rows already loaded.
                progressBar.setVisibility(View.GONE);
                emptyText.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * 设置 RecyclerView 的相关参数
     */
    private void setupRecyclerViews() {
        categoryAdapter = new WaimaiCategoryAdapter(categories, getActivity());
        typeRecyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        typeRecyclerView.setAdapter(categoryAdapter);
        categoryAdapter.setOnItemClickListener(new WaimaiCategoryAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View v, final int position) {
                // The tapped position indexes headIndexes. Offset 0 puts that category's first
                // product at the top of the product list, as far as the list can scroll.
                layoutManager.scrollToPositionWithOffset(headIndexes.get(position), 0);
                // The selection is set in a posted Runnable, after this click has been handled.
                // onScrolled also sets the selection from the first visible product while the list
                // moves.
                new Handler().post(new Runnable() {
                    @Override
                    public void run() {
                        categoryAdapter.setSelectedPosition(position);
                        selectedIndex = position;
                    }
                });
            }
        });

        layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        productRecyclerView.setLayoutManager(layoutManager);
        // productAdapter must exist before the decoration builder receives it, and loadProducts
        // reuses this same instance when it rebuilds the decoration.
        productAdapter = new WaimaiProductAdapter(products, categories, shopClosed);
        sectionAdapter = new WaimaiSectionAdapter(getActivity(), products, categories);
        stickyDecoration = new StickyHeaderDecorationBuilder()
                .setAdapter(productAdapter)
                .setRecyclerView(productRecyclerView)
                .setHeaderAdapter(sectionAdapter)
                .build();
        productRecyclerView.addItemDecoration(stickyDecoration);
        productRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                super.getItemOffsets(outRect, view, parent, state);
                // The position is compared with the current products size at layout time, so after
                // a reload the new last row gets the extra space.
                if (parent.getChildLayoutPosition(view) == products.size() - 1) {
                    // 如果是最后一个，则设置底部间距为 30 dp
                    outRect.bottom = ScreenUtils.dpToPx(getActivity(), 30);
                }
            }
        });
        productRecyclerView.setAdapter(productAdapter);
        productRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // headIndexes is ascending, so every category whose start is at or above the first
                // visible row matches and the last match wins. Example: with heads [0, 3, 5] and
                // first visible row 4, category 1 is selected.
                for (int i = 0; i < headIndexes.size(); i++) {
                    if (layoutManager.findFirstVisibleItemPosition() >= headIndexes.get(i)) {
                        categoryAdapter.setSelectedPosition(i);
                        selectedIndex = i;
                    }
                }
            }
        });
    }

    /**
     * Redraws the product rows from the current lists without a new request. Before
     * setupRecyclerViews has run there is no adapter, and the call does nothing.
     */
    public void refreshProducts() {
        if (null != productAdapter)
            productAdapter.notifyDataSetChanged();
    }
}
