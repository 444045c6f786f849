/*
 * Builds the home product screen: a swipe-to-refresh RecyclerView of home areas, followed by a
 * paged "home_bottom" product area that grows as the list reaches its end. The areas come either
 * from the server visual configuration (one request entry per block) or from a home-area response
 * merged with roll banners. onCreateView inflates a layout, initContentViews starts loadHomeData
 * when the shared areaList is empty, and each load path ends in loadMoreProducts or stops the
 * spinner itself. A missing visual config is fetched first; its arrival sets needReload and posts
 * a sticky event whose handler detaches and reattaches the fragment, so the view is inflated
 * again. Paging state lives in fields that onRefresh resets, and login or logout sticky events
 * call onRefresh once per event object.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.activities.ScannerActivity;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.base.BaseFragment;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.MessageBadgeHelper;
import com.ixdelin.mobile.module.common.utils.NavTitleHelper;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.StatusBarUtil;
import com.ixdelin.mobile.module.common.utils.ThemeConfig;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.models.HPVisualConfig;
import com.ixdelin.mobile.module.common.models.NewBanner;
import com.ixdelin.mobile.module.common.widget.ToolbarAlphaBehavior;
import com.ixdelin.mobile.module.common.widget.ToolbarBgBehavior;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.adapters.ProductAreaAdapter;
import com.ixdelin.mobile.module.product.activities.CartActivity;
import com.ixdelin.mobile.module.product.activities.SearchActivity;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.api.ProductAreaApiManager;
import com.ixdelin.mobile.module.product.api.SimpleObserver;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.models.Area;
import com.ixdelin.mobile.module.product.models.BannerArea;
import com.ixdelin.mobile.module.product.models.HomeArea;
import com.ixdelin.mobile.module.product.models.ProductArea;
import com.ixdelin.mobile.module.product.models.QuickArea;
import com.ixdelin.mobile.module.product.models.ReqArea;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Implements OnRefreshListener so a pull on refreshLayout calls onRefresh; firstLoad and the
 * visibility callbacks come from BaseFragment.
 */
public class ProductFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * The container given to onCreateView; initToolbar checks whether its parent is a
     * DrawerLayout.
     */
    private ViewGroup containerView;
    /**
     * Survives view recreation: onCreateView hands back the same view unless needReload is set or
     * areaList is empty.
     */
    private View rootView;
    private Context context;

    /**
     * Shown by updateEmptyView whenever areaList has no entries after a load finishes.
     */
    private View emptyView;

    private SwipeRefreshLayout refreshLayout;
    private TextView pageText;
    private ImageButton backTopButton;
    private RecyclerView recyclerView;
    private ProductAreaAdapter areaAdapter;
    /**
     * The single list behind areaAdapter; loads clear and refill it in place so the adapter keeps
     * the same reference, and the bottom productArea is appended as its last entry.
     */
    private List<Area> areaList;
    private HomeArea homeArea;
    private ProductArea productArea;//商品区域对象（每次滑动加载）
    /**
     * Offset sent with the next bottom-products request, set to the number of products gathered so
     * far; after two full pages of 10 it is 20.
     */
    private int productOffset;
    /**
     * True while a page started by reaching the list end is in flight; it blocks further page
     * requests and makes loadMoreProducts append rather than replace.
     */
    private boolean loadingMore;
    /**
     * Set when a page has fewer than 10 products or none, which stops further page requests until
     * onRefresh clears it.
     */
    private boolean noMoreData = false;
    private boolean footerShown;
    /**
     * The sign-in and sign-out events already shown (at first those posted before this fragment
     * was made), so a later onStart does not refresh for them again.
     */
    private Object shownLogined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
    private Object shownLoginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
    /**
     * Set when a visual config arrives, so the next onCreateView inflates a fresh layout even
     * though areaList already has entries.
     */
    private boolean needReload = false;

    /**
     * Running sum of vertical scroll deltas, compared with statusBarHeight to decide whether the
     * back-to-top button shows.
     */
    private int scrollDistance;
    private int statusBarHeight;

    /**
     * Runs the delayed spinner start; every load completion removes refreshRunnable so the spinner
     * cannot appear after the data has already arrived.
     */
    private Handler handler = new Handler();
    private LinearLayoutManager layoutManager;

    private View toolbarBgView;
    /**
     * Taken from the toolbar's CoordinatorLayout params in alpha-toolbar mode only, so it stays
     * null otherwise and every use checks for that.
     */
    private ToolbarAlphaBehavior toolbarAlphaBehavior;
    private ToolbarBgBehavior toolbarBgBehavior;
    private Button cartCountButton;
    private Toolbar toolbar;
    private View msgCountView;

    /**
     * The fake status bar is added or removed on every call, before any inflation, so switching
     * the alpha-toolbar theme takes effect on the next view creation.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        containerView = container;
        if (ThemeConfig.isAlphaToolbar()) {
            removeFakeStatusBar();
        } else {
            addFakeStatusBar();
        }
        ToastUtil.log("ProductFragment onCreateView");
        // First creation: the cart badge updater runs without a target view, then the layout is
        // inflated and wired.
        if (rootView == null) {
            //加载购物车数目
            new CartBadgeUpdater(context).update();
            inflateContent(inflater, container);
        } else {
            // areaList is non-null here, because a non-null rootView means initContentViews has
            // already run and created the list.
            if (needReload || areaList.isEmpty()) {
                // Cleared before inflating, so one config change causes exactly one fresh
                // inflation.
                needReload = false;
                inflateContent(inflater, container);
            }
        }
        return rootView;
    }

    /**
     * Each inflation rebinds every view field, while areaList and areaAdapter carry over and are
     * attached to the new RecyclerView.
     */
    private void inflateContent(LayoutInflater inflater, ViewGroup container) {
        if (ThemeConfig.isAlphaToolbar())
            rootView = inflater.inflate(R.layout.mproduct_fragment_product_alpha, container, false);
        else
            rootView = inflater.inflate(R.layout.mproduct_fragment_product, container, false);
        setupViews(rootView);
    }

    private void setupViews(View rootView) {
        emptyView = rootView.findViewById(R.id.empty);
        // Kept hidden until a load finishes and updateEmptyView decides.
        emptyView.setVisibility(View.GONE);
        ImageView backgroundImageView = (ImageView) rootView.findViewById(R.id.bg_image);
        ThemeConfig.applyBackground(backgroundImageView);
        initToolbar(rootView);
        initContentViews(rootView);
    }

    /**
     * 初始化Toolbar
     */
    private void initToolbar(View rootView) {
        // The toolbar background view and its behavior are only looked up when the theme has one;
        // loadHomeData later passes the same bg_toolbar view to the adapter.
        if (ThemeConfig.hasToolbarBg()) {
            toolbarBgView = rootView.findViewById(R.id.bg_toolbar);
            if (toolbarBgView != null) {
                toolbarBgBehavior = (ToolbarBgBehavior) ((CoordinatorLayout.LayoutParams) toolbarBgView.getLayoutParams()).getBehavior();
            }
        }
        toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView titleView = (TextView) toolbar.findViewById(R.id.title);
        ImageButton scanButton = (ImageButton) rootView.findViewById(R.id.sweep);
        TextView searchView = (TextView) toolbar.findViewById(R.id.search_edit);
        ImageButton cartButton = (ImageButton) toolbar.findViewById(R.id.cart);
        ImageButton search = (ImageButton) toolbar.findViewById(R.id.search);

        // The message icon, its click handler and msgCountView exist only with this flag; onResume
        // checks the same flag before registering the message listener that writes to
        // msgCountView.
        if (getResources().getBoolean(R.bool.showHomeMessageIcon)) {
            rootView.findViewById(R.id.msg_layout).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.msg_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Guests are sent to login instead of to any message page.
                    if (LocalStore.getInstance().isGuest(context)) {
                        LoginHelper.startLogin(context);
                    } else {
                        //BBC版本
                        if (getResources().getInteger(R.integer.business) < 1001) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(getActivity().getString(R.string.app_id).concat("://module.account.message.center")));
                            intent.putExtra("INTENT_KEY_IS_BBC", true);
                            startActivity(intent);
                        } else if (getResources().getInteger(R.integer.support) < 1001) {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(getActivity().getString(R.string.app_id).concat("://module.account.message.center")));
                            intent.putExtra("INTENT_KEY_IS_BBC", false);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent();
                            intent.setData(Uri.parse(getActivity().getString(R.string.app_id).concat("://module.account.message.notice")));
                            startActivity(intent);
                        }
                    }
                }
            });
            msgCountView = rootView.findViewById(R.id.tv_msg_num);
        }

        // Nav style 1 shows a title plus a search icon; any other style shows the search field
        // with a tinted icon instead.
        if (ThemeConfig.getNavStyle() == 1) {
            searchView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);
            search.setVisibility(View.VISIBLE);

            NavTitleHelper.setupTitle(context, titleView, R.bool.hidden_nav_title_product, R.string.activity_main_tab_product, R.string.activity_main_nav_product);

            search.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, SearchActivity.class));
                }
            });
        } else {
            searchView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);
            search.setVisibility(View.GONE);

            // mutate() lets the color filter tint only this left drawable, not other users of the
            // same drawable resource.
            Drawable drawable = searchView.getCompoundDrawables()[0];
            drawable.mutate();
            drawable.setColorFilter(searchView.getResources().getColor(R.color.normal_hint_color), PorterDuff.Mode.SRC_ATOP);
            searchView.setCompoundDrawables(drawable, null, null, null);
            searchView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(context, SearchActivity.class));
                }
            });
        }

        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(context, ScannerActivity.class);
                intent.putExtra("fromWhere", 3);
                startActivity(intent);
            }
        });
        cartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(context, CartActivity.class));
            }
        });

        // Hides the whole cart block; the button listener is still attached but cannot be reached.
        if (context.getResources().getBoolean(R.bool.hideHomeCart)) {
            rootView.findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }

        cartCountButton = (Button) rootView.findViewById(R.id.cart_num);

        // Alpha-toolbar mode gives the toolbar a top-to-bottom gradient that ends fully
        // transparent.
        if (ThemeConfig.isAlphaToolbar()) {
            GradientDrawable shadowDrawable = new GradientDrawable(
                    GradientDrawable.Orientation.TOP_BOTTOM,
                    new int[]{0x47000000, 0});
            shadowDrawable.mutate();
            toolbar.setBackgroundDrawable(shadowDrawable);
            int color = context.getResources().getColor(R.color.color_primary);
            StatusBarUtil.setStatusBar(getActivity(), 0, color, toolbar);

            // Kept so onFragmentClickVisible and the back-to-top button can restore or reset the
            // toolbar's scroll-linked state.
            toolbarAlphaBehavior = (ToolbarAlphaBehavior) ((CoordinatorLayout.LayoutParams) toolbar.getLayoutParams()).getBehavior();
        }
        // When the fragment sits directly in a DrawerLayout, the toolbar becomes the action bar
        // and gets a drawer toggle; a detached fragment returns early because it has no activity
        // to attach the toolbar to.
        if (containerView.getParent() instanceof DrawerLayout) {
            if (getActivity() == null) {
                return;
            }
            DrawerLayout mDrawerLayout = (DrawerLayout) containerView.getParent();
            AppCompatActivity activity = (AppCompatActivity) getActivity();
            activity.setSupportActionBar(toolbar);
            ActionBarDrawerToggle mDrawerToggle = new ActionBarDrawerToggle(activity, mDrawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
            mDrawerToggle.setDrawerIndicatorEnabled(true);
            mDrawerLayout.setDrawerListener(mDrawerToggle);
            mDrawerToggle.syncState();
        }
    }

    /**
     * 增加假状态栏
     */
    private void addFakeStatusBar() {
        ToastUtil.log("StatusBar bc addFakeStatusBar called");
        if (getActivity() == null) {
            return;
        }
        // The decor-id check prevents a second insertion on repeated onCreateView calls, and the
        // StatusBarUtil view must already exist for anything to be added.
        if (getActivity().findViewById(R.id.normal_status_bar_in_decor_id) == null && getActivity().findViewById(StatusBarUtil.STATUS_BAR_VIEW_ID) != null) {
            ToastUtil.log("StatusBar bc addFakeStatusBar add");
            //假状态栏
            View statusBar = new View(context);
            statusBar.setId(R.id.normal_status_bar_in_liner_id);
            statusBar.setBackgroundColor(getResources().getColor(R.color.color_primary));
            View statusBarDecor = new View(context);
            statusBarDecor.setId(R.id.normal_status_bar_in_decor_id);
            statusBarDecor.setBackgroundColor(getResources().getColor(R.color.color_primary));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, StatusBarUtil.getStatusBarHeight(context));
            // Despite its name, this is the android.R.id.content view, not the window decor.
            ViewGroup decorView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            if (decorView.getChildAt(0) instanceof LinearLayout) {
                ((LinearLayout) decorView.getChildAt(0)).addView(statusBar, 0, params);
            } else if (decorView.getChildAt(0).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) decorView.getChildAt(0).getLayoutParams()).setMargins(0, StatusBarUtil.getStatusBarHeight(context), 0, 0);
            }
            decorView.addView(statusBarDecor, params);
        }
    }

    /**
     * 去除假状态栏
     */
    private void removeFakeStatusBar() {
        ToastUtil.log("StatusBar bc removeFakeStatusBar called");
        if (getActivity() == null) {
            return;
        }
        if (getActivity().findViewById(R.id.normal_status_bar_in_decor_id) != null) {
            ToastUtil.log("StatusBar bc removeFakeStatusBar remove");
            ViewGroup decorView = (ViewGroup) getActivity().findViewById(android.R.id.content);
            View statusBarDecorView = getActivity().findViewById(R.id.normal_status_bar_in_decor_id);
            decorView.removeView(statusBarDecorView);

            if (decorView.getChildAt(0) instanceof LinearLayout) {
                View statusBarView = getActivity().findViewById(R.id.normal_status_bar_in_liner_id);
                ((LinearLayout) decorView.getChildAt(0)).removeView(statusBarView);
            } else if (decorView.getChildAt(0).getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
                ((ViewGroup.MarginLayoutParams) decorView.getChildAt(0).getLayoutParams()).setMargins(0, 0, 0, 0);
            }
        }
    }

    @Override
    public void onFragmentClickVisible() {
        ToastUtil.log("ProductFragment onFragmentClickVisible");
        super.onFragmentClickVisible();
        if (ThemeConfig.isAlphaToolbar()) {
            if (toolbarAlphaBehavior != null && toolbar != null) {
                toolbarAlphaBehavior.restore(toolbar);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume so the badge reflects cart changes made on other screens.
        updateCartCount();
        if (getResources().getBoolean(R.bool.showHomeMessageIcon) && !LocalStore.getInstance().isGuest(getActivity())) {
            //增加消息监听
            registerMsgListener();
        }
    }

    /**
     * 监听消息
     */
    private void registerMsgListener() {
        MessageBadgeHelper.register(new MessageBadgeHelper.MessageBadgeListener() {
            @Override
            public void onHasUnread() {
                msgCountView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNoUnread() {
                msgCountView.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 更新购物车数量
     */
    public void updateCartCount() {
        new CartBadgeUpdater(context).update(cartCountButton);
    }

    /**
     * Deferred spinner start; posted 100 ms after the content views are set up and removed by
     * whichever load finishes first.
     */
    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            refreshLayout.setRefreshing(true);
        }
    };


    private void initContentViews(final View rootView) {
        refreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.refresh_layout);//整个view的容器
        //设置风火轮颜色
        refreshLayout.setColorSchemeResources(R.color.orange, R.color.green, R.color.blue);
        refreshLayout.setOnRefreshListener(this);
        if (ThemeConfig.isAlphaToolbar()) {
            final int displacement = ScreenUtils.dpToPx(context, 64);
            // In alpha-toolbar mode the spinner starts 64dp down and travels to 5/3 of that; if
            // dpToPx gives 192 px, the end offset is 192 * 5 / 3 = 320 px.
            refreshLayout.setProgressViewOffset(false, displacement, displacement * 5 / 3);
        }

        recyclerView = (RecyclerView) rootView.findViewById(R.id.recycler_view);//商品的列表

        // Checked so repeated setup cannot stack decorations, which would add the spacing more
        // than once.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
                @Override
                public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                    // The adapter position indexes areaList directly, so this relies on adapter
                    // items matching list entries one to one.
                    int position = parent.getChildAdapterPosition(view);
                    Area area = areaList.get(position);

                    outRect.left = 0;
                    // Spacing mode 2 trims 3dp from the first area and 6dp from the rest; at 1 px
                    // per dp and an area spacing of 10, the first gets 7 and the others 4.
                    if (ThemeConfig.getSpacingMode() == 2) {
                        if (parent.getChildAdapterPosition(view) == 0)
                            outRect.top = ThemeConfig.getAreaSpacing(area.getConfig()) - ScreenUtils.dpToPx(context, 3);
                        else
                            outRect.top = ThemeConfig.getAreaSpacing(area.getConfig()) - ScreenUtils.dpToPx(context, 6);
                    } else
                        outRect.top = ThemeConfig.getAreaSpacing(area.getConfig());
                    // With a toolbar background, the first area's top becomes spacing plus 80dp,
                    // replacing the mode-2 value, so content starts below the background.
                    if (parent.getChildAdapterPosition(view) == 0 && ThemeConfig.hasToolbarBg()) {
                        outRect.top = ThemeConfig.getAreaSpacing(area.getConfig()) + ScreenUtils.dpToPx(context, 80);
                    }
                    outRect.right = 0;
                    outRect.bottom = 0;

                    // Without the visual config, the top banner and quick menu areas get no top
                    // gap, overriding everything set above.
                    if (!ThemeConfig.useVisualConfig) {
                        if ("topBanner".equals(area.getRecommendArea())
                                || "quickMenu".equals(area.getRecommendArea())) {
                            outRect.top = 0;
                        }
                    }
                }
            });
        }
        // The spinner appears only if no load completes within 100 ms.
        handler.postDelayed(refreshRunnable, 100);

        // The list and adapter are created once and reused, so a re-inflated screen shows the data
        // it already has without another request.
        if (areaList == null) {
            areaList = new ArrayList<>();
        }
        if (areaAdapter == null) {
            areaAdapter = new ProductAreaAdapter(areaList);
        }
        recyclerView.setAdapter(areaAdapter);
        // A new layout manager is needed for each new RecyclerView; the field lets the back-to-top
        // button scroll this one.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // With statusBarHeight 60, the button shows once the summed scroll passes 60 px
                // and hides when the sum falls back to 60 or below.
                scrollDistance += dy;
                if (scrollDistance - statusBarHeight > 0) {
                    backTopButton.setVisibility(View.VISIBLE);
                } else {
                    backTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // Paging starts when a scroll state change finds the list unable to scroll further
                // down, and only while bottom products are enabled.
                if (!recyclerView.canScrollVertically(1) && ThemeConfig.showBottomProducts()) {
                    if (!loadingMore && !noMoreData) {
                        // Both branches set loadingMore, show the spinner and request the next
                        // page.
                        if (ThemeConfig.useVisualConfig) {
                            if (ThemeConfig.showBottomProducts()) {
                                loadingMore = true;
                                refreshLayout.setRefreshing(true);
                                loadMoreProducts();
                            }
                        } else {
                            loadingMore = true;
                            refreshLayout.setRefreshing(true);
                            loadMoreProducts();
                        }

                    } else if (noMoreData) {
                        footerShown = true;
                        TextView textView = (TextView) rootView.findViewById(R.id.load_more_footer);
                        if (textView != null) {
                            textView.setText(R.string.all_already_reach_bottom);
                        }
                    }
                }
            }
        });
        initBackTop();
        // Data is only requested when the list is empty, so reusing a filled list skips the
        // network call. This is the first load, so becoming visible does not start a second one
        // that would race it.
        if (areaList.isEmpty()) {
            firstLoad = false;
            loadHomeData();
        }
    }

    private void initBackTop() {
        // The status bar height is reused as the scroll threshold for the back-to-top button.
        statusBarHeight = ScreenUtils.getStatusBarHeight(context);
        pageText = (TextView) rootView.findViewById(R.id.page);
        backTopButton = (ImageButton) rootView.findViewById(R.id.back_top);
        pageText.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The counter is reset along with the jump, because it only sums deltas and would
                // otherwise keep the old distance.
                scrollDistance = 0;
                layoutManager.scrollToPosition(0);

                if (ThemeConfig.isAlphaToolbar()) {
                    if (toolbarAlphaBehavior != null && toolbar != null) {
                        // Puts the alpha toolbar back to its top-of-list state after the jump.
                        toolbarAlphaBehavior.updateOffset(toolbar, 0);
                        toolbarAlphaBehavior.resetOffset();
                    }
                }

                if (toolbarBgBehavior != null && toolbarBgView != null) {
                    toolbarBgBehavior.reset(toolbarBgView);
                }
            }
        });
    }

    /**
     * Visual-config mode sends one request entry per configured block and replaces the list with
     * the answer; otherwise the home area is fetched and loadBanners builds the list. Both paths
     * end by requesting bottom products or stopping the spinner.
     */
    private void loadHomeData() {
        if (ThemeConfig.useVisualConfig) {
            HPVisualConfig visualConfig = AppConfigManager.getInstance().getVisualConfig();
            if (visualConfig == null) {
                // With no cached config, the spinner stops and the config is fetched; the list is
                // built later, after the sticky event has caused a reattach and a new load.
                handler.removeCallbacks(refreshRunnable);
                refreshLayout.setRefreshing(false);
                loadUiConfig();
            } else {
                // An empty block list leaves only bottom products to show, after a toast.
                if (visualConfig.getBlocks() == null || visualConfig.getBlocks().isEmpty()) {
                    handler.removeCallbacks(refreshRunnable);
                    refreshLayout.setRefreshing(false);
                    ToastUtil.show(context, R.string.visual_config_empty_toast);
                    // The old bottom products go, as the refresh starts them again from the first page.
                    areaList.clear();
                    areaAdapter.notifyDataSetChanged();
                    if (ThemeConfig.showBottomProducts()) {
                        loadMoreProducts();
                    }
                    return;
                }

                if (ThemeConfig.hasToolbarBg()) {
                    areaAdapter.setToolbarBgView(rootView.findViewById(R.id.bg_toolbar));
                }

                // Each request entry carries the block's type and key; type 4 also carries the
                // advertising style, 3 when the block has no config.
                List<ReqArea> areas = new ArrayList<>();
                for (HPVisualConfig.Block block : visualConfig.getBlocks()) {
                    ReqArea area = new ReqArea();
                    area.setType(block.getType());
                    area.setKey(block.getKey());
                    if (block.getType() == 4) {
                        area.setStyle(block.getConfig() != null ? block.getConfig().getAdvStyle() : 3);
                    }
                    areas.add(area);
                }

                ProductAreaApiManager.getInstance().getAreas(areas, new SimpleObserver() {
                    @Override
                    public void onSuccess(Object o) {
                        // The observer hands back an Object that is cast to the area list
                        // requested.
                        List<Area> areas = (List<Area>) o;
                        handleAreas(areas);
                    }

                    // The list is replaced before loadMoreProducts, so the bottom area, which
                    // starts null after onRefresh, is appended after the configured areas.
                    public void handleAreas(List<Area> areas) {
                        ToastUtil.log("areaList : " + areas);
                        areaList.clear();
                        areaList.addAll(areas);
                        areaAdapter.notifyDataSetChanged();
                        handler.removeCallbacks(refreshRunnable);
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                        if (ThemeConfig.showBottomProducts()) {
                            loadMoreProducts();
                        }
                    }

                    @Override
                    public void onFail(Throwable error) {
                        // On failure the list is emptied and the error shown, but bottom products
                        // are still requested when enabled.
                        areaList.clear();
                        areaAdapter.notifyDataSetChanged();
                        showLoadError();
                        handler.removeCallbacks(refreshRunnable);
                        refreshLayout.setRefreshing(false);
                        updateEmptyView();
                        if (ThemeConfig.showBottomProducts()) {
                            loadMoreProducts();
                        }
                    }
                });
            }
        } else {
            ProductApi2.getInstance().getHomeArea(new ApiCallbacks.ApiCallback<HomeArea>() {
                @Override
                public void onSuccess(HomeArea result) {
                    // The stored home area is read by loadBanners and buildAreaList.
                    homeArea = result;
                    loadBanners();
                }

                @Override
                public void onFail(Throwable error) {
                    // As when the banners fail: the list is cleared, the error shown, and the
                    // bottom products still requested; their answer stops the spinner.
                    areaList.clear();
                    areaAdapter.notifyDataSetChanged();
                    showLoadError();
                    loadMoreProducts();
                }
            });
        }
    }

    /**
     * Adds the roll banners to the stored home area, then rebuilds the list. Non-empty banners are
     * stored and "rollAdvertising" is inserted after "advertising" in the sequence, so [topBanner,
     * advertising, quickMenu] becomes [topBanner, advertising, rollAdvertising, quickMenu]; if
     * "advertising" is absent, indexOf gives -1 and the entry goes first.
     */
    private void loadBanners() {
        ProductApi2.getInstance().getRollBanners(new ApiCallbacks.ApiCallback<List<NewBanner>>() {
            @Override
            public void onSuccess(List<NewBanner> newBanners) {
                if (newBanners != null && newBanners.size() > 0 && homeArea != null) {
                    homeArea.setRollAdvertising(newBanners);
                    int index = homeArea.getSeq().indexOf("advertising");
                    homeArea.getSeq().add(index + 1, "rollAdvertising");
                }
                areaList.clear();
                // Visual-config mode builds the list from blocks and stops the spinner without
                // bottom products; otherwise the home area's own list is used and the
                // bottom-products answer stops the spinner.
                if (ThemeConfig.useVisualConfig) {
                    areaList.addAll(buildAreaList());
                    areaAdapter.notifyDataSetChanged();
                    handler.removeCallbacks(refreshRunnable);
                    refreshLayout.setRefreshing(false);
                } else {
                    areaList.addAll(homeArea.getAreas());
                    areaAdapter.notifyDataSetChanged();
                    loadMoreProducts();
                }
                updateEmptyView();
            }

            // On failure the list is still cleared, and the spinner is handled the same way as on
            // success.
            @Override
            public void onFail(Throwable error) {
                showLoadError();
                areaList.clear();
                areaAdapter.notifyDataSetChanged();
                showLoadError();
                if (ThemeConfig.useVisualConfig) {
                    handler.removeCallbacks(refreshRunnable);
                    refreshLayout.setRefreshing(false);
                } else {
                    loadMoreProducts();
                }
                updateEmptyView();
            }
        });
    }

    /**
     * Shows the empty view whenever areaList has no entries.
     */
    private void updateEmptyView() {
        if (areaList.isEmpty()) {
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }

    /**
     * Requests a page of 10 "home_bottom" products from productOffset. The first non-empty page is
     * stored and appended to areaList; later pages are appended during scroll paging and replace
     * the products otherwise. Example: a first page of 10 sets offset 10, and a next page of 4
     * gives 14 products, offset 14 and noMoreData.
     */
    private void loadMoreProducts() {
        ProductApi2.getInstance().getProductArea("home_bottom", productOffset, 10, new ApiCallbacks.ApiCallback<ProductArea>() {
            @Override
            public void onSuccess(ProductArea productArea) {
                if (productArea != null && productArea.getProducts() != null && !productArea.getProducts().isEmpty()) {
                    // The returned object itself goes into areaList, so later pages extend the
                    // same object the adapter shows.
                    if (ProductFragment.this.productArea == null) {
                        ProductFragment.this.productArea = productArea;
                        areaList.add(ProductFragment.this.productArea);
                        loadingMore = false;
                    } else {
                        if (loadingMore) {
                            ProductFragment.this.productArea.getProducts().addAll(productArea.getProducts());
                        } else {
                            ProductFragment.this.productArea.getProducts().clear();
                            ProductFragment.this.productArea.getProducts().addAll(productArea.getProducts());
                        }
                        loadingMore = false;

                    }
                    // Uses the size of the page just returned, not the accumulated total, to
                    // detect the last page.
                    if (productArea.getProducts().size() < 10) {
                        noMoreData = true;
                    }
                    productOffset = ProductFragment.this.productArea.getProducts().size();
                    areaAdapter.notifyDataSetChanged();
                } else {
                    // A null or empty page marks the end and leaves the list unchanged.
                    noMoreData = true;
                }
                handler.removeCallbacks(refreshRunnable);
                refreshLayout.setRefreshing(false);
                updateEmptyView();
            }

            @Override
            public void onFail(Throwable error) {
                handler.removeCallbacks(refreshRunnable);
                refreshLayout.setRefreshing(false);
                loadingMore = false;
                showLoadError();
                updateEmptyView();
            }
        });
    }

    @Override
    public void onVisibilityChanged(boolean visible) {
        if (visible && firstLoad && areaList.isEmpty()) {
            refreshLayout.setRefreshing(true);
            onRefresh();
        }
    }

    @Override
    public void onRefresh() {
        firstLoad = false;
        loadingMore = false;
        noMoreData = false;
        productArea = null;
        productOffset = 0;
        footerShown = false;
        loadHomeData();
    }

    /**
     * Turns visual-config blocks into areas from the stored home area. A null home area or empty
     * block list gives an empty list, and no config returns homeArea.getAreas() unchanged. Block
     * types 1 to 8 each pick one home-area part and attach the block's config; unknown types and
     * empty parts are skipped.
     */
    private List<Area> buildAreaList() {
        if (homeArea == null) {
            return new ArrayList<>();
        }
        HPVisualConfig visualConfig = AppConfigManager.getInstance().getVisualConfig();
        if (visualConfig == null) {
            return homeArea.getAreas();
        } else {
            if (visualConfig.getBlocks() == null || visualConfig.getBlocks().isEmpty()) {
                return new ArrayList<>();
            }
            List<Area> areas = new ArrayList<>();
            for (HPVisualConfig.Block block : visualConfig.getBlocks()) {
                // For types 3 and 5 to 8, the config and show type are set on the home area's own
                // objects, so a block repeated for the same part adds that object twice, carrying
                // the last block's settings.
                switch (block.getType()) {
                    case 1:
                        if (homeArea.getTopBanner() != null && !homeArea.getTopBanner().isEmpty()) {
                            BannerArea area = new BannerArea();
                            area.setRecommendArea("topBanner");
                            area.setBanners(homeArea.getTopBanner());
                            area.setConfig(block.getConfig());
                            areas.add(area);
                        }
                        break;
                    case 2:
                        if (homeArea.getQuickMenu() != null && !homeArea.getQuickMenu().isEmpty()) {
                            QuickArea area = new QuickArea();
                            area.setRecommendArea("quickMenu");
                            area.setQuicks(homeArea.getQuickMenu());
                            area.setConfig(block.getConfig());
                            areas.add(area);
                        }
                        break;
                    case 3:
                        if (homeArea.getHome_area_article() != null
                                && homeArea.getHome_area_article().getArticles() != null
                                && !homeArea.getHome_area_article().getArticles().isEmpty()) {
                            homeArea.getHome_area_article().setConfig(block.getConfig());
                            areas.add(homeArea.getHome_area_article());
                        }
                        break;
                    case 4:
                        if (block.getConfig() != null) {
                            // Style 3 needs more than 2 advertising entries, so 2 show nothing and
                            // 3 show a banner area; style 1 uses the roll banners that loadBanners
                            // stored.
                            if (block.getConfig().getAdvStyle() == 3) {
                                if (homeArea.getAdvertising() != null && homeArea.getAdvertising().size() > 2) {
                                    BannerArea area = new BannerArea();
                                    area.setRecommendArea("advertising");
                                    area.setBanners(homeArea.getAdvertising());
                                    area.setConfig(block.getConfig());
                                    areas.add(area);
                                }
                            } else if (block.getConfig().getAdvStyle() == 1) {
                                if (homeArea.getRollAdvertising() != null && !homeArea.getRollAdvertising().isEmpty()) {
                                    BannerArea area = new BannerArea();
                                    area.setRecommendArea("rollAdvertising");
                                    area.setBanners(homeArea.getRollAdvertising());
                                    area.setConfig(block.getConfig());
                                    areas.add(area);
                                }
                            }
                        }
                        break;
                    case 5:
                        if (homeArea.getHome_area_panic() != null
                                && homeArea.getHome_area_panic().getProducts() != null
                                && !homeArea.getHome_area_panic().getProducts().isEmpty()) {
                            homeArea.getHome_area_panic().setConfig(block.getConfig());
                            // A product style of 0 keeps the area's existing show type.
                            if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                homeArea.getHome_area_panic().setShowType(block.getConfig().getProductStyle());
                            }
                            areas.add(homeArea.getHome_area_panic());
                        }
                        break;
                    case 6:
                        if (homeArea.getHome_area_group() != null
                                && homeArea.getHome_area_group().getProducts() != null
                                && !homeArea.getHome_area_group().getProducts().isEmpty()) {
                            homeArea.getHome_area_group().setConfig(block.getConfig());
                            if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                homeArea.getHome_area_group().setShowType(block.getConfig().getProductStyle());
                            }
                            areas.add(homeArea.getHome_area_group());
                        }
                        break;
                    case 7:
                        // Type 7 picks one of four numbered product areas by the block key; other
                        // keys add nothing.
                        if (block.getKey() == 1) {
                            if (homeArea.getHome_area_01() != null && homeArea.getHome_area_01().getProducts() != null
                                    && !homeArea.getHome_area_01().getProducts().isEmpty()) {
                                homeArea.getHome_area_01().setConfig(block.getConfig());
                                if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                    homeArea.getHome_area_01().setShowType(block.getConfig().getProductStyle());
                                }
                                areas.add(homeArea.getHome_area_01());
                            }
                        } else if (block.getKey() == 2) {
                            if (homeArea.getHome_area_02() != null && homeArea.getHome_area_02().getProducts() != null
                                    && !homeArea.getHome_area_02().getProducts().isEmpty()) {
                                homeArea.getHome_area_02().setConfig(block.getConfig());
                                if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                    homeArea.getHome_area_02().setShowType(block.getConfig().getProductStyle());
                                }
                                areas.add(homeArea.getHome_area_02());
                            }
                        } else if (block.getKey() == 3) {
                            if (homeArea.getHome_area_03() != null && homeArea.getHome_area_03().getProducts() != null
                                    && !homeArea.getHome_area_03().getProducts().isEmpty()) {
                                homeArea.getHome_area_03().setConfig(block.getConfig());
                                if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                    homeArea.getHome_area_03().setShowType(block.getConfig().getProductStyle());
                                }
                                areas.add(homeArea.getHome_area_03());
                            }
                        } else if (block.getKey() == 4) {
                            if (homeArea.getHome_area_04() != null && homeArea.getHome_area_04().getProducts() != null
                                    && !homeArea.getHome_area_04().getProducts().isEmpty()) {
                                homeArea.getHome_area_04().setConfig(block.getConfig());
                                if (block.getConfig() != null && block.getConfig().getProductStyle() != 0) {
                                    homeArea.getHome_area_04().setShowType(block.getConfig().getProductStyle());
                                }
                                areas.add(homeArea.getHome_area_04());
                            }
                        }
                        break;
                    case 8:
                        if (homeArea.getHome_area_article_item() != null
                                && homeArea.getHome_area_article_item().getArticles() != null
                                && !homeArea.getHome_area_article_item().getArticles().isEmpty()) {
                            homeArea.getHome_area_article_item().setConfig(block.getConfig());
                            // An article style of 0 keeps the existing show type.
                            if (block.getConfig() != null && block.getConfig().getArticleStyle() != 0) {
                                homeArea.getHome_area_article_item().setShowType(block.getConfig().getArticleStyle());
                            }
                            areas.add(homeArea.getHome_area_article_item());
                        }
                        break;
                }
            }
            return areas;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop. Sticky events posted earlier are therefore
        // delivered as soon as the fragment starts, and again on each later start.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        // Unregistering before super.onStop keeps events from reaching a stopped fragment.
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onHomeUiConfigChange(AMEvent.BCHomeUiConfig event) {
        ToastUtil.log("ProductFragment onHomeUiConfigChange");
        AMEvent.BCHomeUiConfig homeUiConfig = EventBus.getDefault().removeStickyEvent(AMEvent.BCHomeUiConfig.class);
        if (homeUiConfig != null) {
            ToastUtil.log("ProductFragment beginTransaction");
            android.support.v4.app.FragmentManager fm = ((AppCompatActivity) context).getSupportFragmentManager();
            fm.beginTransaction().detach(this).attach(this).commitAllowingStateLoss();
        }
    }

    /**
     * Success stores the config, marks the view for re-inflation and posts the sticky event that
     * reattaches the fragment. Failure does nothing, so the spinner is already stopped and the
     * list stays as it was until the next refresh.
     */
    private void loadUiConfig() {
        ApiCallbacks.ApiCallback apiCallback = new ApiCallbacks.ApiCallback<HPVisualConfig>() {
            @Override
            public void onSuccess(HPVisualConfig entity) {
                needReload = true;
                AppConfigManager.getInstance().setVisualConfig(entity);
                EventBus.getDefault().postSticky(new AMEvent.BCHomeUiConfig());
            }

            @Override
            public void onFail(Throwable error) {

            }
        };
        AddressApi.getInstance().getHomeVisualConfig(apiCallback);
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginedEvent(AMEvent.Logined event) {
        // Compares the current sticky event by identity, so the same object redelivered on each
        // onStart is ignored and only a newly posted login refreshes.
        AMEvent.Logined logined = EventBus.getDefault().getStickyEvent(AMEvent.Logined.class);
        if (logined != null && logined != shownLogined) {
            shownLogined = logined;
            onRefresh();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN, sticky = true)
    public void onLoginOutEvent(AMEvent.LoginOut event) {
        // Same identity check as for login: each logout event object causes one refresh.
        AMEvent.LoginOut loginOut = EventBus.getDefault().getStickyEvent(AMEvent.LoginOut.class);
        if (loginOut != null && loginOut != shownLoginOut) {
            shownLoginOut = loginOut;
            onRefresh();
        }
    }
}
