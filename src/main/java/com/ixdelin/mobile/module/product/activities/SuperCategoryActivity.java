/*
 * Shows one parent category as a list of its child categories next to a pager that holds one
 * CategoryDetailFragment2 page for each child. onCreate reads the parent type and id from the
 * intent and rejects a bad parent type. Otherwise it starts an asynchronous AddressApi load and
 * records the visit. A successful load clears and refills the categories list, and the same loop
 * appends one fragment per child, so list position N and pager page N are the same child.
 * updateViews then shows either the content container or a tappable empty view that retries the
 * load. Tapping a list row moves the pager to that row's index.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.adapters.CategoryPagerAdapter;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.analytics.CategoryNavigator;
import com.ixdelin.mobile.module.common.models.SecondCategory;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.NoScrollViewPager;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.fragments.CategoryDetailFragment2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;

import java.util.ArrayList;
import java.util.List;

public class SuperCategoryActivity extends BaseActivity {
    private String categoryId;
    private String categoryName;
    /**
     * Zero, which is also the value when the extra is absent, makes onCreate finish the screen. A
     * value of 1 is passed to every detail fragment as a true flag.
     */
    private int parentType;
    private RecyclerView recyclerView;
    private NoScrollViewPager viewPager;
    private CategoryPagerAdapter pagerAdapter;
    /**
     * Handed to pagerAdapter when it is built. Pages are appended here, and the adapter is then
     * notified.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private Toolbar toolbar;
    private TextView titleView;
    private Button cartNumButton;
    private CategoryAdapter categoryAdapter;
    /**
     * Given to categoryAdapter at construction and cleared and refilled on each successful load.
     * While it is empty, the empty view and a network reconnect may both trigger a reload.
     */
    private List<SecondCategory> categories = new ArrayList<>();
    private View progressBar;
    private View container;
    private TextView emptyView;
    /**
     * Blocks overlapping requests. It is set in loadCategories and cleared only in updateViews,
     * which both callbacks call.
     */
    private boolean loading;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_fragment_super_category);
        initViews();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            parentType = bundle.getInt("parentType");
        }
        // The id may arrive as a String or an int extra. If the string is missing or empty, the
        // int is used with 0 as the default. For example, an int extra of 42 becomes "42".
        if (TextUtils.isEmpty(getIntent().getStringExtra("id"))) {
            categoryId = String.valueOf(getIntent().getIntExtra("id", 0));
        } else {
            categoryId = getIntent().getStringExtra("id");
        }
        // An invalid parent type shows a toast and finishes before any request is made.
        if (parentType == 0 || TextUtils.isEmpty(categoryId)) {
            ToastUtil.show(this, "参数不合法");
            finish();
            return;
        }

        // The load only starts here and its callback comes later. The visit is recorded right
        // after, without waiting for it.
        reload();
        recordCategoryVisit();
    }

    private void initViews() {
        initToolbar();
        container = findViewById(R.id.container);
        recyclerView = (RecyclerView) findViewById(R.id.recycler_view);
        viewPager = (NoScrollViewPager) findViewById(R.id.viewpager);
        // Pages change through list-row clicks, which call setCurrentItem.
        viewPager.setScroll(false);

        pagerAdapter = new CategoryPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);

        progressBar = findViewById(R.id.progress_bar);
        emptyView = (TextView) findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        emptyView.setText(R.string.pro_empty_view_no_category);
        // The empty view also works as a retry button, but only while nothing has been loaded.
        emptyView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (categories.isEmpty()) {
                    reload();
                }
            }
        });

        categoryAdapter = new CategoryAdapter(this, categories);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(categoryAdapter);
    }

    private void reload() {
        loadCategories();
    }

    private void loadCategories() {
        // A second call while a request is in flight is ignored, for example when the empty view
        // is tapped twice.
        if (loading) return;
        loading = true;
        progressBar.setVisibility(View.VISIBLE);
        container.setVisibility(View.GONE);

        AddressApi.getInstance().getSecondCategory(categoryId, new ApiCallbacks.ApiCallback<SecondCategory>() {
            @Override
            public void onSuccess(SecondCategory secondCategory) {
                if (secondCategory != null) {
                    categoryName = secondCategory.getName();
                    updateTitle();
                    // The list is cleared only when a result object arrives. Both adapters are
                    // notified afterwards.
                    categories.clear();
                    if (secondCategory.getChildren() != null && secondCategory.getChildren().size() > 0) {
                        for (SecondCategory category : secondCategory.getChildren()) {
                            categories.add(category);
                            // The child id is converted to a string. The boolean argument is true
                            // only when parentType is 1.
                            fragments.add(CategoryDetailFragment2.newInstance(String.valueOf(category.getId()), 1 == parentType));
                        }
                    }
                }
                // The notifications and updateViews also run when the result is null, so the
                // screen falls back to the empty view.
                categoryAdapter.notifyDataSetChanged();
                pagerAdapter.notifyDataSetChanged();
                updateViews();
            }

            @Override
            public void onFail(Throwable e) {
                // shouldShowError is inherited and decides whether the toast appears. updateViews
                // still runs so that loading is reset and the empty view shows.
                if(shouldShowError()) {
                    ToastUtil.showError(SuperCategoryActivity.this, e);
                }
                updateViews();
            }
        });
    }

    /**
     * Every load path must end here, or loading stays true and blocks every later reload.
     */
    private void updateViews() {
        progressBar.setVisibility(View.GONE);
        loading = false;
        if (categories.isEmpty()) {
            container.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            container.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);
        }
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        titleView = (TextView) toolbar.findViewById(R.id.title);
        updateTitle();

        toolbar.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SuperCategoryActivity.this, CartActivity.class));
            }
        });
        toolbar.findViewById(R.id.search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(SuperCategoryActivity.this, SearchActivity.class));
            }
        });
        // A resource flag can hide the whole cart area. cartNumButton is still looked up below.
        if (getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }
        cartNumButton = (Button) findViewById(R.id.cart_num);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * A non-empty "title" extra always takes precedence. Without one, the title stays unset until
     * a load supplies categoryName.
     */
    private void updateTitle() {
        String title = getIntent().getStringExtra("title");
        if (TextUtils.isEmpty(title)) {
            if (!TextUtils.isEmpty(categoryName)) {
                titleView.setText(categoryName);
            }
        } else {
            titleView.setText(title);
        }
    }

    @Override
    public void onNetworkStateChanged(boolean visible) {
        super.onNetworkStateChanged(visible);

        // wasDisconnected is inherited. The screen reloads only when the network comes back after
        // a disconnect and no categories are loaded yet.
        if (visible && wasDisconnected) {
            if (categories.isEmpty()) {
                reload();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The badge is refreshed on every resume, for example after returning from CartActivity.
        updateCartBadge();
    }

    public void updateCartBadge() {
        new CartBadgeUpdater(this).update(cartNumButton);
    }

    private void recordCategoryVisit() {
        // The analytics extras are read with defaults: an empty title, false flags and a sequence
        // of 0.
        String title = getIntent().getExtras().getString("title", "");
        boolean isRecommend = getIntent().getExtras().getBoolean("recommend", false);
        boolean isBanner = getIntent().getExtras().getBoolean("banner", false);
        int seq = getIntent().getExtras().getInt("seq", 0);

        CategoryNavigator.recordVisit(this, categoryId, title, isRecommend, isBanner, seq);
    }

    public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.CategoryViewHolder> {
        private Context context;
        private List<SecondCategory> categories;
        /**
         * Starts at 0, which matches the pager's first page.
         */
        private int selectedIndex = 0;

        public CategoryAdapter(Context context, List<SecondCategory> categories) {
            this.context = context;
            this.categories = categories;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(context).inflate(R.layout.mproduct_item_category_first, parent, false));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder holder, int position) {
            SecondCategory category = categories.get(position);
            holder.nameView.setText(category.getName());

            // Only the selected row shows the tag and the highlight colours. Every other row is
            // reset, because row views are reused.
            if (position == selectedIndex) {
                holder.selectTag.setVisibility(View.VISIBLE);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.text_color_high_light));
                holder.nameView.setBackgroundColor(context.getResources().getColor(R.color.white));
            } else {
                holder.selectTag.setVisibility(View.GONE);
                holder.nameView.setTextColor(context.getResources().getColor(R.color.r_color_major));
                holder.nameView.setBackgroundColor(context.getResources().getColor(R.color.bg_main));
            }
        }

        @Override
        public int getItemCount() {
            return categories.size();
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        public class CategoryViewHolder extends RecyclerView.ViewHolder {
            TextView nameView;
            View selectTag;

            public CategoryViewHolder(View itemView) {
                super(itemView);

                selectTag = itemView.findViewById(R.id.type_model_select_tag);
                nameView = (TextView) itemView.findViewById(R.id.type_model_type_name);

                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Clicking the already-selected row does nothing. Otherwise, every row is
                        // rebound to move the highlight, and the pager jumps to the same index
                        // without animation.
                        int position = getAdapterPosition();
                        if (selectedIndex != position) {
                            selectedIndex = position;
                            notifyDataSetChanged();
                            viewPager.setCurrentItem(position, false);
                        }
                    }
                });
            }
        }
    }

}
