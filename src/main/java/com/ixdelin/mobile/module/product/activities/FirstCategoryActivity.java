/*
 * Shows the products of one category chosen by an intent extra, with one drop-down for picking a
 * sub-category, one for sort order, and paged pull-to-refresh loading. The category is fetched at
 * start and its children form the area column. Each area's own children, cached by id, form the
 * pickable list, and an area with no children stands for itself. The first area applied starts the
 * product list; after that, a pick copies the browsed area's children into the applied list and
 * reloads from offset 0. Both menus share one list view and adapter, and typeMenuOpen tells which
 * one is showing, while totalCount, productOffset and isLoadingMore carry paging state between
 * loadProducts, the refresh handlers and refreshProducts.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.adapters.AreaListAdapter;
import com.ixdelin.mobile.module.common.adapters.ItemSelectAdapter;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks.ApiCallback;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.PageIndicatorUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAdapter2;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import com.scwang.smartrefresh.layout.api.RefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;

public class FirstCategoryActivity extends BaseProductActivity {

    private Context context;
    private String categoryId; // 一级分类的ID
    private HashMap<String, SecondCategory> categoryCache;  //  缓存的二级分类
    private ArrayList<SecondCategory> childCategories = new ArrayList<>();   // 当前选中分类的子分类
    private ArrayList<SecondCategory> areaChildren = new ArrayList<>();   // children of the area being browsed
    private ArrayList<String> childNames;  // 子分类名称
    private ProductAdapter2 productAdapter;
    private ArrayList<Product> products;
    private RecyclerView recyclerView;
    private View selectArea;  // 选择区域
    private TextView typeText;
    private ImageView typeArrow;
    private ListView areaListView;   // 一级分类下面的二级分类
    private ListView childListView;
    private ItemSelectAdapter selectAdapter;     // 选择区域显示的列表的适配器
    private View emptyView;
    private TextView sortText;
    private ArrayList<String> sortRules;
    private ArrayList<String> sortLabels;
    private ImageView sortArrow;  // 排序小箭头
    private ImageButton backTopButton;
    private View typeLayout;
    private View sortLayout;
    private boolean typeMenuOpen; // 选择分类菜单
    private LinearLayoutManager layoutManager;
    private SmartRefreshLayout refreshLayout;
    private TextView pageText;
    private int screenHeight;
    private boolean isLoadingMore;
    private boolean isRefreshing;
    /**
     * Server-reported product count for the current query; it is taken only from the first
     * response after being reset to 0, and compared with the loaded count to decide whether
     * load-more fetches again.
     */
    private int totalCount;
    /**
     * Offset of the next page request; it is set to the number of loaded products after each
     * non-empty page, so after two full pages of 15 it is 30.
     */
    private int productOffset;
    private AreaListAdapter areaAdapter;
    /**
     * Index into childCategories of the sub-category whose products are shown; it belongs to the
     * applied area, not the browsed one.
     */
    private int selectedChildIndex;
    /**
     * Area, as an index into the top category's children, whose sub-categories currently feed the
     * product list.
     */
    private int appliedAreaIndex;
    /**
     * Area highlighted in the type menu; it can differ from appliedAreaIndex while the user
     * browses without picking.
     */
    private int selectedAreaIndex;
    /**
     * Index shared by sortRules and sortLabels.
     */
    private int selectedSortIndex;
    private SecondCategory category;
    private TextView titleText;
    private Button cartNumButton;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_second_category);

        // Each rule is a comma-separated field list sent as the sort argument of the product
        // request; position i pairs with label i in sortLabels, so both lists must keep the same
        // order and length.
        sortRules = new ArrayList<>();
        sortRules.add("priorOrder,-onlineTime");
        sortRules.add("+currentPrice,priorOrder");
        sortRules.add("-currentPrice,priorOrder");
        sortRules.add("-totalSale,priorOrder");
        sortRules.add("+totalSale,priorOrder");

        sortLabels = new ArrayList<>();
        sortLabels.add(getString(R.string.activity_sort_all));
        sortLabels.add(getString(R.string.activity_price_low));
        sortLabels.add(getString(R.string.activity_price_high));
        sortLabels.add(getString(R.string.activity_sales_high));
        sortLabels.add(getString(R.string.activity_sales_low));
        initFromIntent();
    }

    private void initFromIntent() {
        // The id extra may arrive as a String or an int; an empty or missing string falls back to
        // the int extra, and to "0" when that is absent too. For example, an int extra 12 yields
        // "12".
        if (TextUtils.isEmpty(getIntent().getExtras().getString("id"))) {
            categoryId = String.valueOf(getIntent().getExtras().getInt("id", 0));
        } else {
            categoryId = getIntent().getExtras().getString("id");
        }
        // context must be set before initToolbar and initViews, whose calls and listeners read it.
        context = FirstCategoryActivity.this;
        initToolbar();
        initViews();
        trackCategoryView();
    }

    private void trackCategoryView() {
        // The intent's title, flags and sequence number are passed unchanged, with the category
        // id, to CategoryNavigator.recordVisit.
        String title = getIntent().getExtras().getString("title", "");
        boolean recommend = getIntent().getExtras().getBoolean("recommend", false);
        boolean banner = getIntent().getExtras().getBoolean("banner", false);
        int seq = getIntent().getExtras().getInt("seq", 0);
        CategoryNavigator.recordVisit(FirstCategoryActivity.this, categoryId, title, recommend, banner, seq);
    }

    private void initViews() {
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        // childCategories is only filled by applyCategory, so on a fresh activity the category
        // fetch always starts here.
        if (childCategories.isEmpty()) {
            loadCategory();
        }
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, 1, 0));

        selectArea = findViewById(R.id.select_area); // 选择区域的布局
        // Tapping the dimmed area outside the lists closes whichever menu is open and resets both
        // headers to their unselected look.
        selectArea.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                typeText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                typeArrow.setImageResource(R.mipmap.ic_list_down);
                sortText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                sortArrow.setImageResource(R.mipmap.ic_list_down);
                selectArea.setVisibility(View.GONE);
            }
        });
        areaListView = findViewById(R.id.select_first_area_list); // 二级分类列表
        // Picking an area only browses it: loadChildCategory refills childNames for that area, but
        // appliedAreaIndex and the product list stay as they were. Tapping the area already
        // highlighted does nothing.
        areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {       // 列表项的单击事件
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                if (i == selectedAreaIndex) {
                    return;
                }
                selectedAreaIndex = i;
                areaAdapter.setSelectedPosition(selectedAreaIndex);
                loadChildCategory();
            }
        });

        childListView = findViewById(R.id.select_area_list); // 子分类或排序方式的列表
        // One list serves both menus; typeMenuOpen says whether row i is a sub-category of the
        // browsed area or a sort option.
        childListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                selectArea.setVisibility(View.GONE);
                if (typeMenuOpen) {
                    typeText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                    typeArrow.setImageResource(R.mipmap.ic_list_down);
                    // Picking the row already applied in the same area just closes the menu, with
                    // no reload.
                    if (selectedAreaIndex == appliedAreaIndex && selectedChildIndex == i) {
                        return;
                    }
                    appliedAreaIndex = selectedAreaIndex;
                    selectedChildIndex = i;
                    // Only here does the browsed area's child list become the one products load
                    // from, so that selectedChildIndex points into the right list in loadProducts.
                    childCategories.clear();
                    childCategories.addAll(areaChildren);
                    typeText.setText(childNames.get(selectedChildIndex) );
                } else {
                    sortText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                    sortArrow.setImageResource(R.mipmap.ic_list_down);
                    if (selectedSortIndex == i) {
                        return;
                    }
                    selectedSortIndex = i;
                    sortText.setText(sortLabels.get(selectedSortIndex));
                }
                // A new sub-category and a new sort both reset paging and reload from the first
                // page.
                refreshProducts();
            }
        });

        typeLayout = findViewById(R.id.type_ll);
        typeLayout.setOnClickListener(new View.OnClickListener() { // 分类选择的点击事件
            @Override
            public void onClick(View v) {
                // A second tap on the header while the type menu is showing closes it.
                if (typeMenuOpen && selectArea.getVisibility() == View.VISIBLE) {
                    selectArea.setVisibility(View.GONE);
                    typeText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                    typeArrow.setImageResource(R.mipmap.ic_list_down);
                    return;
                }
                // The menu cannot open until the first applyCategory has filled childCategories.
                if (childCategories == null || childCategories.size() == 0) {
                    return;
                }
                // The menu opens on the applied area, even if another one was browsed last time.
                if (selectedAreaIndex != appliedAreaIndex) {
                    selectedAreaIndex = appliedAreaIndex;
                    // When the area's children are cached, childNames is refilled before the
                    // adapter below reads it; otherwise applyCategory passes the new names to
                    // selectAdapter once the request returns.
                    loadChildCategory();
                }
                // Whichever menu opens first creates the adapter; after that it is reused with new
                // data, because both menus share childListView.
                if (selectAdapter == null) {
                    selectAdapter = new ItemSelectAdapter(FirstCategoryActivity.this, childNames, selectedChildIndex);
                    childListView.setAdapter(selectAdapter);
                } else {
                    selectAdapter.setData(childNames, selectedChildIndex);
                }
                areaListView.setVisibility(View.VISIBLE);
                areaAdapter.setSelectedPosition(appliedAreaIndex);
                selectArea.setVisibility(View.VISIBLE);
                typeMenuOpen = true;

                sortText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                sortArrow.setImageResource(R.mipmap.ic_list_down);
                typeText.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
                typeArrow.setImageResource(R.mipmap.ic_list_top);
                // mutate gives this drawable its own state, so the tint does not spread to other
                // views using the same image resource.
                typeArrow.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text_color_high_light), PorterDuff.Mode.SRC_ATOP);
            }
        });
        sortLayout = findViewById(R.id.sort_ll); // 排序区域的点击事件
        sortLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same as the type header: a second tap while the sort menu is showing closes it.
                if (!typeMenuOpen && selectArea.getVisibility() == View.VISIBLE) {
                    selectArea.setVisibility(View.GONE);
                    sortText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                    sortArrow.setImageResource(R.mipmap.ic_list_down);
                    return;
                }

                if (selectAdapter == null) {  // 用排序名称初始化选择菜单列表的数据
                    selectAdapter = new ItemSelectAdapter(FirstCategoryActivity.this, sortLabels, selectedSortIndex);
                    childListView.setAdapter(selectAdapter);
                } else {
                    selectAdapter.setData(sortLabels, selectedSortIndex);
                }
                // The area column is hidden for sorting, and the area highlight goes back to the
                // applied area.
                areaListView.setVisibility(View.GONE);
                areaAdapter.setSelectedPosition(appliedAreaIndex);
                selectArea.setVisibility(View.VISIBLE);
                typeMenuOpen = false;

                typeText.setTextColor(context.getResources().getColor(R.color.r_color_major));
                typeArrow.setImageResource(R.mipmap.ic_list_down);
                sortText.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
                sortArrow.setImageResource(R.mipmap.ic_list_top);
                sortArrow.getDrawable().mutate().setColorFilter(getResources().getColor(R.color.text_color_high_light), PorterDuff.Mode.SRC_ATOP);
            }
        });
        // These header views are looked up after the listeners above are attached; the listeners
        // only read them when clicked.
        typeText = findViewById(R.id.sort_type);
        typeArrow = findViewById(R.id.asv_sort_type);
        sortText = findViewById(R.id.sort_all);
        sortArrow = findViewById(R.id.asv_sort_all);
    }

    private void loadCategory() {
        // The first-level category's children become the area column, with appliedAreaIndex
        // highlighted, which is 0 on a fresh start.
        AddressApi.getInstance().getSecondCategory(categoryId, new ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory secondCategory) {
                category = secondCategory;
                updateTitle();

                ArrayList<String> names = new ArrayList<>();
                for (SecondCategory child : category.getChildren()) {
                    names.add(child.getName());
                }
                areaAdapter = new AreaListAdapter(FirstCategoryActivity.this, names, appliedAreaIndex);
                areaListView.setAdapter(areaAdapter);

                // Loads the children of the area at selectedAreaIndex, which at this point still
                // equals appliedAreaIndex.
                loadChildCategory();
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
                // On failure no area adapter is created and the empty view is shown.
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }

    // 加载选中的二级分类
    private void loadChildCategory() {
        // Created lazily; each area's response stays cached in this field, so browsing back to
        // that area needs no new request.
        if (categoryCache == null) {
            categoryCache = new HashMap<>();
        }
        if (childNames == null) {
            childNames = new ArrayList<>();
        }

        // The area's id, as a string, is both the cache key and the id sent in the request.
        final String categoryKey = String.valueOf(category.getChildren().get(selectedAreaIndex).getId());
        // A cached area is applied at once; otherwise applyCategory runs only in the success
        // callback.
        if (categoryCache.get(categoryKey) != null) {
            applyCategory(categoryCache.get(categoryKey));
            return;
        }
        AddressApi.getInstance().getSecondCategory(categoryKey, new ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory secondCategory) {
                categoryCache.put(categoryKey, secondCategory);
                applyCategory(secondCategory);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(context, e);
                emptyView.setVisibility(View.VISIBLE);
                // Redraws any products already shown; the menu keeps its previous names.
                if (productAdapter != null) {
                    productAdapter.notifyDataSetChanged();
                }
            }
        });
    }

    /**
     * Fills the menu with the browsed area's children. The list whose products are shown
     * (childCategories) changes only when one of them is picked, or on the first apply.
     */
    private void applyCategory(SecondCategory secondCategory) {
        // areaChildren and childNames are rebuilt together, so menu row i names the category at
        // position i in areaChildren. An area with no children gives one entry, itself, so picking
        // it loads that area's own products.
        areaChildren.clear();
        if (secondCategory.getChildren() == null || secondCategory.getChildren().size() <= 0) {   // 当没有子分类的时候
            areaChildren.add(secondCategory);
            childNames.clear();
            childNames.add(secondCategory.getName());
        } else {
            areaChildren.addAll(secondCategory.getChildren());
            childNames.clear();
            for (SecondCategory child : secondCategory.getChildren()) {
                childNames.add(child.getName());
            }
            if (childNames.size() == 0) {
                childNames.add(secondCategory.getName());
            }
        }
        // productAdapter is null only before the first apply, so this block runs once: it seeds
        // childCategories from the first area (selectedChildIndex 0), creates the product list and
        // refresh handling, and requests the first page.
        if (productAdapter == null) {
            childCategories.addAll(areaChildren);
            typeText.setText(childNames.get(0));
            products = new ArrayList<>();
            productAdapter = new ProductAdapter2(products);
            recyclerView.setAdapter(productAdapter);
            initRefresh();
            loadProducts();
        }

        if (selectAdapter != null) {
            int selectedIndex = -1;
            // Only the applied area has a checked row; while another area is being browsed, the
            // menu shows none (-1).
            if (appliedAreaIndex == selectedAreaIndex) {
                selectedIndex = selectedChildIndex;
            }
            selectAdapter.setData(childNames, selectedIndex);
        }
    }

    private void initRefresh() {
        // The screen height is the scroll distance past which the back-to-top button appears.
        screenHeight = ScreenUtils.getScreenHeight(context);
        refreshLayout = findViewById(R.id.refresh_layout);
        pageText = findViewById(R.id.page);
        backTopButton = findViewById(R.id.back_top);
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        refreshLayout.autoRefresh();

        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                layoutManager.scrollToPosition(0);
                refreshLayout.finishLoadMore();
            }
        });

        refreshLayout.setOnRefreshListener(new com.scwang.smartrefresh.layout.listener.OnRefreshListener() {
            @Override
            public void onRefresh(RefreshLayout refreshLayout) {
                refreshProducts();
            }
        });

        refreshLayout.setOnLoadMoreListener(new com.scwang.smartrefresh.layout.listener.OnLoadMoreListener() {
            @Override
            public void onLoadMore(RefreshLayout refreshLayout) {
                // More pages remain while fewer items are loaded than the server count. For
                // example, 30 loaded of 42 fetches from offset 30, while 42 of 42 marks the footer
                // as having no more data.
                if (products.size() < totalCount) {
                    isLoadingMore = true;
                    loadProducts();
                } else {
                    refreshLayout.setEnableFooterFollowWhenNoMoreData(true);
                    refreshLayout.finishLoadMoreWithNoMoreData();
                }
            }
        });

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                int position = layoutManager.findLastVisibleItemPosition();
                if (position > -1) {
                    // The page indicator uses the last visible position, the total and a page size
                    // of 15, the same size that loadProducts requests.
                    PageIndicatorUtils.updatePageText(pageText, position, totalCount, 15);
                    int scrollOffset = recyclerView.computeVerticalScrollOffset();
                    // The button shows once the content has scrolled further than one screen
                    // height.
                    if (scrollOffset - screenHeight > 0) {
                        backTopButton.setVisibility(View.VISIBLE);
                    } else {
                        backTopButton.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);

                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    pageText.setVisibility(View.GONE);
                } else {
                    // Load-more is enabled only while the list can scroll; a list shorter than the
                    // screen keeps it off and shows no page indicator.
                    if (PageIndicatorUtils.isScrollable(recyclerView)) {
                        pageText.setVisibility(View.VISIBLE);
                        refreshLayout.setEnableLoadMore(true);
                    } else {
                        pageText.setVisibility(View.GONE);
                        refreshLayout.setEnableLoadMore(false);
                    }
                }
            }
        });
    }

    // 加载选中子分类对应的产品
    private void loadProducts() {
        // Requests 15 products from productOffset for the applied sub-category, sorted by the rule
        // at selectedSortIndex; childCategories must already be filled, which applyCategory and
        // the menu pick do before calling here.
        ProductApi2.getInstance().getCategoryProducts(Integer.valueOf(childCategories.get(selectedChildIndex).getId()),
                 productOffset, 15, sortRules.get(selectedSortIndex), new ApiCallback<MaxResponse<Product>>() {
             @Override
             public void onSuccess(MaxResponse<Product> response) {
                 // totalCount is zero after refreshProducts, so it comes from the first page and
                 // is kept for later pages.
                 if (totalCount == 0) {
                     totalCount = response.getCount();
                 }
                 // A refresh replaces the list while a load-more appends to it; isLoadingMore is
                 // cleared here so the next call defaults to a refresh.
                 if (!isLoadingMore) {
                     refreshLayout.finishRefresh(true);
                     products.clear();
                 } else {
                     refreshLayout.finishLoadMore(true);
                     isLoadingMore = false;
                 }

                 // An empty page leaves productOffset unchanged; otherwise the offset equals the
                 // loaded count, so after a refresh returning 15 items the next page starts at 15.
                 if (response.getResults().size() > 0) {
                     products.addAll(response.getResults());
                     productOffset = products.size();
                 }
                 productAdapter.notifyDataSetChanged();
                 if (products.isEmpty()) {
                     emptyView.setVisibility(View.VISIBLE);
                 } else {
                     emptyView.setVisibility(View.GONE);
                 }
             }

             @Override
             public void onFail(Throwable e) {
                 ToastUtil.showError(context, e);
                 // Products already shown stay visible after a failed page; the empty view appears
                 // only when nothing is loaded.
                 if (products.isEmpty()) {
                     emptyView.setVisibility(View.VISIBLE);
                 }
                 // Both finish calls run because the failed request may have come from either a
                 // refresh or a load-more.
                 refreshLayout.finishLoadMore(false);
                 refreshLayout.finishRefresh(false);
             }
         });
    }

    private void initToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        titleText = toolbar.findViewById(R.id.title);

        // A title extra shows at once; without one, the title stays unset until loadCategory
        // supplies the category name.
        updateTitle();

        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, SearchActivity.class));
            }
        });

        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, CartActivity.class));
            }
        });

        // A boolean resource can hide the cart entry entirely.
        if (context.getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }

        // cartNumButton is found here, during onCreate, so refreshCartBadge in onResume has a
        // target.
        cartNumButton = findViewById(R.id.cart_num);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * The intent's title takes priority over the fetched category name; with no title and no
     * category yet, the text is left unchanged.
     */
    private void updateTitle() {
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            if (category != null) {
                titleText.setText(category.getName());
            }
        } else {
            titleText.setText(title);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The badge is refreshed on every resume, so changes made in the cart screen show up after
        // returning.
        refreshCartBadge();
    }

    public void refreshCartBadge() {
        new CartBadgeUpdater(context).update(cartNumButton);
    }

    /**
     * Resets paging so the next response replaces the list: count 0 makes totalCount be read
     * again, offset 0 requests the first page, and isLoadingMore false takes the refresh branch;
     * the footer's no-more-data state is also cleared.
     */
    private void refreshProducts() {
        refreshLayout.finishLoadMore();
        isRefreshing = false;
        totalCount = 0;
        productOffset = 0;
        isLoadingMore = false;
        refreshLayout.setNoMoreData(false);
        loadProducts();
    }
}
