/*
 * Shows one product's detail screen. It reads the product id and optional group values from the
 * launching intent, loads the product through ProductApi2, then puts a ProductInfoFragment into
 * the container and sets up the bottom bar. Until the product arrives, a progress bar is shown and
 * the bottom bar is hidden; if the load fails, the error is shown and the screen closes. A scroll
 * listener maps the scroll position to one of three toolbar tabs, and tapping a tab scrolls to
 * that section. The bottom bar's labels, colors and click targets depend on the product's
 * promotion type and times, and the flags set there later decide which action code onClick passes
 * to the fragment.
 */
package com.ixdelin.mobile.module.product.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.IntentUtils;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.PriceUtils;
import com.ixdelin.mobile.module.common.utils.PreferenceUtils;
import com.ixdelin.mobile.module.common.utils.StatusBarUtil;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ShareUtils;
import com.ixdelin.mobile.module.common.utils.NotificationHelper;
import com.ixdelin.mobile.module.common.models.FavorAddResponse;
import com.ixdelin.mobile.module.common.models.FavorList;
import com.ixdelin.mobile.module.common.models.FavorPost;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ShareContent;
import com.ixdelin.mobile.module.common.models.SupportProduct;
import com.ixdelin.mobile.module.common.widget.ToggleImageButton;
import com.ixdelin.mobile.module.common.widget.ToolbarAlphaBehavior;
import com.ixdelin.mobile.module.common.widget.magicindicator.MagicIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.TabTitleView;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.UIUtil;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.CommonNavigator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.CommonNavigatorAdapter;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.abs.IPagerTitleView;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.indicators.LinePagerIndicator;
import com.ixdelin.mobile.module.common.widget.magicindicator.buildins.commonnavigator.titles.SimplePagerTitleView;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.helpers.PromotionUtils;
import com.ixdelin.mobile.module.product.fragments.ProductInfoFragment;
import com.tbruyelle.rxpermissions2.RxPermissions;

import java.text.SimpleDateFormat;
import java.util.Date;

import io.reactivex.functions.Consumer;
import okhttp3.ResponseBody;

/**
 * One activity-level click handler serves the cart, bottom-bar, favorite, customer-service and
 * share views, telling them apart by view id in onClick.
 */
public class ProductDetailActivity extends BaseProductActivity implements View.OnClickListener {

    private TextView cart;
    private Button cartNum;
    private TextView addToCart;
    private RelativeLayout addFavor;
    private TextView addFavorTv;
    private ToggleImageButton addFavorIcon;
    private RelativeLayout customerService;
    private Context context;
    private String productId;
    private Product product;
    private String shareUrl;
    private ImageButton toolbarShare;
    private Toolbar toolbar;
    private LinearLayout bottomBar;
    private TextView toolbarTitle;
    private ProductInfoFragment productFragment;
    private LinearLayout llAddToCart;
    private LinearLayout llBuyNow;
    private TextView addToGroup;
    private TextView buyNow;
    private TextView buyNowExtra;
    private String userId;
    /**
     * Pixel height of 86dp, subtracted from each section's top so that a tab jump leaves the
     * section just below the toolbar. At 3x density this is 258px.
     */
    private int toolbarHeight = 0;
    /**
     * Set from the checkFavor result or the addFavor response, and sent to deleteFavor by
     * cancelFavor.
     */
    private String favorId;   //收藏记录id
    /**
     * Price last worked out by updateBottomBar, updatePanicPrice or refreshGroupPrice. In the
     * group-buy branch it ends as the group price, although the add-to-cart label was built from
     * the member price computed just before.
     */
    private long currentPrice;
    private MagicIndicator tabLayout;
    private NestedScrollView scrollView;
    /**
     * Scroll offsets of the comment list and the web detail section, less toolbarHeight. The value
     * -1 means not yet measured. Only the scroll listener sets them, on the first scroll event
     * after layout.
     */
    private int commentTop = -1, webTop = -1;
    /**
     * Index 0 to 2 of the highlighted tab. It is compared before each update so the navigator is
     * refreshed only when a section boundary is crossed, not on every scroll frame.
     */
    private int currentTab = 0;
    /**
     * Group id and price come from intent extras and default to 0. They are passed unchanged to
     * ProductInfoFragment.newInstance.
     */
    private int groupId;
    private int groupPrice;
    private ProgressBar progressBar;
    /**
     * True only when the distribution branch of updateBottomBar finds benefits of at least 1. The
     * add-to-cart button then opens sharing instead of a fragment action.
     */
    private boolean distributable;
    private View btnLayout;
    private ImageButton btnBackTop;
    private TextView addToCartExtra;
    /**
     * Set when the distribution branch shows either benefits or savings. The buy-now click then
     * sends action 5 instead of 3.
     */
    private boolean distributionShown;
    /**
     * True only in the presell branch after the presell has started and presellType is not 1. The
     * add-to-cart click then sends action 6 instead of 1.
     */
    private boolean reserveMode;
    private ToolbarAlphaBehavior toolbarBehavior;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_product_detail);
        context = this;
        // Read now so checkFavor can use it right away; onResume reads it again in case the login
        // state changed while the screen was hidden.
        userId = LocalStore.getInstance().getUserId(context);
        toolbarHeight = ScreenUtils.dpToPx(context, 86);
        // The id may arrive as a String or an int extra. If the string is missing or empty, the
        // int extra is used, and a missing int becomes "0".
        productId = getIntent().getStringExtra("id");
        if (TextUtils.isEmpty(productId)) {
            productId = getIntent().getIntExtra("id", 0) + "";
        }

        groupId = getIntent().getIntExtra("intent_key_group_id", 0);
        groupPrice = getIntent().getIntExtra("intent_key_group_price", 0);

        // Views must be bound before the network calls start, because both callbacks write to
        // views such as progressBar, bottomBar and the favor widgets.
        initViews();
        progressBar.setVisibility(View.VISIBLE);
        bottomBar.setVisibility(View.GONE);
        // The product and favorite requests run independently, so their callbacks may arrive in
        // either order. Only the product callback shows the bottom bar.
        fetchProduct(productId);
        checkFavor(productId);
    }

    private void initViews() {
        initToolbar();

        scrollView = findViewById(R.id.nested_scroll_view);
        // Keeps the tab indicator in step with the section on screen. Section tops are measured
        // lazily here because views have no layout positions until they have been laid out.
        scrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                if (commentTop == -1)
                    commentTop = findViewById(R.id.product_comment_recyclerview).getTop() - toolbarHeight;
                if (webTop == -1)
                    webTop = findViewById(R.id.web_layout).getTop() - toolbarHeight;

                // Example: if toolbarHeight is 258, the comment list top is 1500 and the web
                // layout top is 3000, then commentTop is 1242 and webTop is 2742. scrollY 1000
                // selects tab 0, 2000 selects tab 1, and 3000 selects tab 2.
                if (scrollY >= 0 && scrollY < commentTop) {
                    if (currentTab != 0) {
                        tabLayout.onPageSelected(0);
                        currentTab = 0;
                        tabLayout.getNavigator().notifyDataSetChanged();
                        // The back-to-top button layout is visible only while the web detail
                        // section (tab 2) is current.
                        btnLayout.setVisibility(View.GONE);
                    }
                } else if (scrollY < webTop) {
                    if (currentTab != 1) {
                        tabLayout.onPageSelected(1);
                        currentTab = 1;
                        tabLayout.getNavigator().notifyDataSetChanged();
                        btnLayout.setVisibility(View.GONE);
                    }
                } else {
                    if (currentTab != 2) {
                        tabLayout.onPageSelected(2);
                        currentTab = 2;
                        tabLayout.getNavigator().notifyDataSetChanged();
                        btnLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        // A build resource can hide the cart entry completely; its click listener is still
        // attached below but cannot be reached.
        if (context.getResources().getBoolean(R.bool.hideHomeCart)) {
            findViewById(R.id.cart_layout).setVisibility(View.GONE);
        }

        cart = (TextView) findViewById(R.id.cart);
        cartNum = (Button) findViewById(R.id.cart_num);
        addToCart = (TextView) findViewById(R.id.add_to_cart);
        addToCartExtra = findViewById(R.id.add_to_cart_extra);
        llAddToCart = (LinearLayout) findViewById(R.id.ll_add_to_cart);
        bottomBar = (LinearLayout) findViewById(R.id.bottom);
        progressBar = findViewById(R.id.progressbar);

        llBuyNow = (LinearLayout) findViewById(R.id.ll_buy_now);
        buyNow = (TextView) findViewById(R.id.buy_now);
        buyNowExtra = (TextView) findViewById(R.id.buy_now_extra);

        cart.setOnClickListener(this);
        llAddToCart.setOnClickListener(this);
        llBuyNow.setOnClickListener(this);
        // The badge stays hidden until updateCartBadge hands cartNum to CartBadgeUpdater in
        // onResume.
        cartNum.setVisibility(View.GONE);

        addFavor = (RelativeLayout) findViewById(R.id.add_favor);
        addFavorTv = (TextView) findViewById(R.id.add_favor_tv);
        addFavorIcon = (ToggleImageButton) findViewById(R.id.add_favor_icon);
        customerService = (RelativeLayout) findViewById(R.id.customer_service);

        addFavor.setOnClickListener(this);
        customerService.setOnClickListener(this);

        // The customer-service entry appears only when the integer resource "support" is below
        // 1001.
        if (getResources().getInteger(R.integer.support) < 1001) {
            customerService.setVisibility(View.VISIBLE);
        } else {
            customerService.setVisibility(View.GONE);
        }

        addToGroup = findViewById(R.id.add_to_group);

        btnLayout = findViewById(R.id.btn_layout);
        // Hidden at start because the scroll listener shows it only on reaching tab 2.
        btnLayout.setVisibility(View.GONE);

        btnBackTop = findViewById(R.id.btn_back_top);
    }

    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbarTitle = (TextView) toolbar.findViewById(R.id.toolbar_title);
        toolbarTitle.setText(R.string.activity_product_detail_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // The title text is set but hidden, so only the tab indicator fills the toolbar.
        toolbarTitle.setVisibility(View.GONE);

        toolbarShare = (ImageButton) findViewById(R.id.toolbar_share);
        toolbarShare.setOnClickListener(this);

        tabLayout = findViewById(R.id.tab_layout);
        final CommonNavigator commonNavigator = new CommonNavigator(context);
        // The navigator holds a fixed count of three tab titles, in this order: product, comments,
        // detail.
        commonNavigator.setScrollPivotX(0.65f);
        commonNavigator.setAdapter(new CommonNavigatorAdapter() {
            @Override
            public int getCount() {
                return 3;
            }

            @Override
            public IPagerTitleView getTitleView(Context context, final int position) {
                SimplePagerTitleView simpleTitleView = new TabTitleView(context);
                simpleTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                if (position == 0)
                    simpleTitleView.setText(R.string.pro_activity_detail_tab_product);
                else if (position == 1)
                    simpleTitleView.setText(R.string.pro_activity_detail_tab_comment);
                else
                    simpleTitleView.setText(R.string.pro_activity_detail_tab_detail);
                simpleTitleView.setNormalColor(getResources().getColor(R.color.navigation_bar_tab_fc));
                simpleTitleView.setSelectedColor(getResources().getColor(R.color.navigation_bar_fc));
                simpleTitleView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tab taps scroll programmatically and pass the same target offset to the
                        // toolbar behavior so its fade matches the new position. commentTop and
                        // webTop are still -1 if no scroll event has happened yet.
                        if(position == 0){
                            scrollToTop();
                        } else if(position == 1){
                            scrollView.scrollTo(0, commentTop);
                            toolbarBehavior.updateOffset(toolbar, commentTop);
                        } else if(position == 2){
                            scrollView.scrollTo(0, webTop);
                            toolbarBehavior.updateOffset(toolbar, webTop);
                        }
                    }
                });
                return simpleTitleView;
            }

            @Override
            public IPagerIndicator getIndicator(Context context) {
                LinePagerIndicator indicator = new LinePagerIndicator(context);
                indicator.setMode(LinePagerIndicator.MODE_EXACTLY);
                indicator.setLineHeight(UIUtil.dip2px(context, 3));
                indicator.setLineWidth(UIUtil.dip2px(context, 25));
                indicator.setRoundRadius(UIUtil.dip2px(context, 0));
                indicator.setStartInterpolator(new AccelerateInterpolator());
                indicator.setEndInterpolator(new DecelerateInterpolator(2.0f));
                indicator.setColors(getResources().getColor(R.color.navigation_bar_fc));
                return indicator;
            }
        });
        tabLayout.setNavigator(commonNavigator);

        // Both colors are 0, which is transparent. The array is handed to the toolbar behavior,
        // which fades using it.
        int[] colors = {0, 0};
        GradientDrawable gradientDrawable = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, colors);
        gradientDrawable.mutate();

        toolbar.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        StatusBarUtil.setStatusBar(this, 0, context.getResources().getColor(R.color.color_primary), toolbar);

        // The toolbar's layout params must be CoordinatorLayout params that carry a
        // ToolbarAlphaBehavior; otherwise this cast and the calls after it fail.
        toolbarBehavior = (ToolbarAlphaBehavior) ((CoordinatorLayout.LayoutParams) toolbar.getLayoutParams()).getBehavior();
        toolbarBehavior.setColors(colors);
        // The fade reaches its end at two thirds of the screen width. For example, a 1080px wide
        // screen gives a max offset of 720px.
        toolbarBehavior.setMaxOffset(2 * ScreenUtils.getScreenWidth(context) / 3);
        // The tab indicator and the share button background are the views the behavior fades as
        // the offset changes.
        toolbarBehavior.setFadeViews(new View[]{tabLayout});
        toolbarBehavior.setFadeDrawables(new Drawable[]{toolbarShare.getBackground()});
    }

    /**
     * Scrolls to the top both ways and resets the toolbar behavior's offset to 0, so the toolbar
     * fade returns to its starting state.
     */
    public void scrollToTop() {
        scrollView.fullScroll(NestedScrollView.FOCUS_UP);
        scrollView.scrollTo(0, 0);
        toolbarBehavior.updateOffset(toolbar, 0);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshed on every resume, so the badge reflects cart changes made on other screens.
        updateCartBadge();
        // The share link is rebuilt on each resume with the current user. For example, host +
        // "/product/42" becomes ".../product/42?uid=7" when a user id is stored, and stays bare
        // for an empty id.
        shareUrl = ShareUtils.getShareHost(this) + "/product/" + productId;
        userId = LocalStore.getInstance().getUserId(context);
        if (!TextUtils.isEmpty(userId))
            shareUrl += "?uid=" + userId;
    }

    public Product getProduct() {
        return product;
    }

    private void fetchProduct(final String id) {
        // The callback stores the product, then builds the fragment and bottom bar. Every method
        // that reads product assumes this has succeeded.
        ProductApi2.getInstance().getProduct(id, new ApiCallbacks.ApiCallback<Product>() {
            @Override
            public void onSuccess(Product product) {
                ToastUtil.log("fetchProductData product : " + product);
                progressBar.setVisibility(View.GONE);
                bottomBar.setVisibility(View.VISIBLE);
                // The field must be set before loadFragment, because loadFragment and
                // updateBottomBar read it.
                ProductDetailActivity.this.product = product;
                loadFragment();
            }

            @Override
            public void onFail(Throwable throwable) {
                progressBar.setVisibility(View.GONE);
                ToastUtil.showError(ProductDetailActivity.this, throwable);
                // A failed load closes the screen rather than leaving an empty detail page.
                finish();
            }
        });
    }

    private void loadFragment() {
        // The fragment receives the id, the group values from the intent and the product's two
        // detail payloads.
        productFragment = ProductInfoFragment.newInstance(productId, groupId, groupPrice, product.getDetail(), product.getSimpleDetail());
        getSupportFragmentManager()
                .beginTransaction()
                .replace(R.id.container, productFragment)
                .commitAllowingStateLoss();

        btnBackTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((ProductDetailActivity) context).scrollToTop();
            }
        });

        // The bottom bar can only be built once product is set, so it is configured here rather
        // than in initViews.
        updateBottomBar();
    }

    /**
     * Rebuilds the buy-now and add-to-cart buttons from the product and the device clock. It first
     * resets texts, sizes, colors, listeners and reserveMode to the plain state, so a repeated
     * call does not keep a previous branch's settings. Exactly one branch then applies: group buy,
     * promotion, presell, distribution, or plain.
     */
    public void updateBottomBar() {
        // Uses the device clock, while getPromotionPrice and share compare against the product's
        // server time.
        long currentTime = System.currentTimeMillis();
        buyNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16f);
        buyNowExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        llBuyNow.setBackgroundColor(getResources().getColor(R.color.red));
        buyNow.setText(R.string.product_quick_button_text);
        buyNowExtra.setVisibility(View.GONE);
        llBuyNow.setOnClickListener(this);

        llAddToCart.setBackgroundResource(R.drawable.bg_btn_no_corner);
        addToCart.setText(R.string.productCartTitle);
        addToCartExtra.setVisibility(View.GONE);
        llAddToCart.setOnClickListener(this);
        reserveMode = false;
        // Group-buy branch: the panic switch is on, the promotion type is 1 or 2, and the group
        // has not ended. Buy-now is swapped for the join-group button.
        if (product.isPanicSwitch() && (product.getPromotionType() == 1 || product.getPromotionType() == 2) && currentTime < product.getGroupEnd()) {
            llBuyNow.setVisibility(View.GONE);
            addToGroup.setVisibility(View.VISIBLE);

            // Alpha 150 of 255 dims the add-to-cart background. mutate keeps this change from
            // reaching other views that share the drawable.
            llAddToCart.getBackground().mutate().setAlpha(150);
            // Products with custom attributes show the member price of the first attribute; others
            // use the base product price.
            if (product.getCustomAttrs() != null && product.getCustomAttrs().size() > 0) {
                currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getCustomAttrs().get(0).getPrice());
            } else {
                currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
            }
            addToCart.setText(String.format(context.getApplicationContext()
                    .getString(R.string.pro_group_purchase_add_to_cart), ScreenUtils.formatPrice(currentPrice)));
            ScreenUtils.highlightPrice(addToCart);

            // This repeats the enclosing test, so within this branch currentPrice is set to the
            // group price.
            if (product.isPanicSwitch() && (product.getPromotionType() == 1 || product.getPromotionType() == 2) && currentTime < product.getGroupEnd()) {
                currentPrice = product.getGroupPrice();
            } else {
                currentPrice = product.getPrice();
            }
            addToGroup.setText(String.format(context.getApplicationContext()
                    .getString(R.string.pro_group_purchase_add_to_group)));
            ScreenUtils.highlightPrice(addToGroup);
            // The join-group button takes clicks only after the group's begin time; before that,
            // it gets a grey background and no listener.
            if (currentTime > product.getGroupBegin()) {
                //团购开始，添加点击效果
                addToGroup.setOnClickListener(this);
            } else {
                //团购未开始，设为灰色背景，不加点击效果
                addToGroup.setBackgroundColor(getResources().getColor(R.color.voucher_color_gray));
            }
        } else if (PromotionUtils.isPromotionProduct(product)) {
            currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
        } else if (product.getPromotionType() == 7 && currentTime < product.getPresell().getPresellEndAt()) {
            if (currentTime < product.getPresell().getPresellStartAt()) {
                // The buy-now label shows the presell start time, formatted with the pattern from
                // the pre_sell_start_time string resource.
                buyNow.setText(new SimpleDateFormat(getString(R.string.pre_sell_start_time)).format(new Date(product.getPresell().getPresellStartAt())));
                buyNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                llBuyNow.setBackgroundResource(R.drawable.bg_btn_no_corner);
                llBuyNow.setOnClickListener(null);
                buyNowExtra.setText(String.format(getString(R.string.pre_sell_send_time), product.getPresell().getPlanDeliveryTime()));
                buyNowExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                buyNowExtra.setVisibility(View.VISIBLE);

                // The reminder flag is stored under the product id and the presell start time. A
                // new start time therefore reads as not set, and the label offers to set a
                // reminder again.
                boolean cancelNotification = PreferenceUtils.getBoolean(context, "b2c_" + product.getId(), String.valueOf(product.getPresell().getPresellStartAt()), false);
                if (cancelNotification) {
                    addToCart.setText(R.string.notification_cancel);
                } else {
                    addToCart.setText(R.string.notification_set);
                }
                // This listener replaces the activity handler set during the reset, so onClick
                // never sees this click in this state.
                llAddToCart.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Calendar read and write permissions are requested on every tap, and
                        // nothing happens if they are refused.
                        new RxPermissions(ProductDetailActivity.this).request("android.permission.READ_CALENDAR", "android.permission.WRITE_CALENDAR").subscribe(new Consumer<Boolean>() {
                            @Override
                            public void accept(Boolean granted) throws Exception {
                                if (granted) {
                                    // The flag is read again at tap time, because an earlier tap
                                    // may have changed it after the label was drawn.
                                    boolean cancel = PreferenceUtils.getBoolean(context, "b2c_" + product.getId(),
                                            String.valueOf(product.getPresell().getPresellStartAt()), false);
                                    if (cancel) {
                                        NotificationHelper.deleteCalendarEvent(context, getString(R.string.ixdelin_app_name),
                                                getString(R.string.pre_sell_notification_content),
                                                product.getPresell().getPresellStartAt(),
                                                new NotificationHelper.Callback() {
                                                    @Override
                                                    public void onFailed(NotificationHelper.Callback.Error e) {
                                                        ToastUtil.show(context, R.string.notification_cancel_failed);
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        ToastUtil.show(context, R.string.notification_cancel_success);
                                                        addToCart.setText(R.string.notification_set);
                                                        PreferenceUtils.putBoolean(context, "b2c_" + product.getId(),
                                                                String.valueOf(product.getPresell().getPresellStartAt()), false);
                                                    }
                                                });
                                    } else {
                                        // The event starts at the presell start and ends 5 * 60 *
                                        // 1000 = 300000 ms (five minutes) later. The flag and
                                        // label change only in onSuccess.
                                        NotificationHelper.addCalendarEvent(context, getString(R.string.ixdelin_app_name),
                                                getString(R.string.pre_sell_notification_content),
                                                product.getPresell().getPresellStartAt(), product.getPresell().getPresellStartAt() + 5 * 60 * 1000, 3,
                                                new NotificationHelper.Callback() {
                                                    @Override
                                                    public void onFailed(NotificationHelper.Callback.Error e) {
                                                        ToastUtil.show(context, R.string.notification_set_failed);
                                                    }

                                                    @Override
                                                    public void onSuccess() {
                                                        ToastUtil.show(context, R.string.pre_sell_notification_content_toast);
                                                        addToCart.setText(R.string.notification_cancel);
                                                        PreferenceUtils.putBoolean(context, "b2c_" + product.getId(),
                                                                String.valueOf(product.getPresell().getPresellStartAt()), true);
                                                    }
                                                });
                                    }
                                }
                            }
                        });
                    }
                });
                llAddToCart.setBackgroundResource(R.drawable.bg_btn_no_corner);
            } else {
                // After the presell has started, presellType 1 keeps the plain buttons. Other
                // types disable buy-now and turn add-to-cart into a deposit payment that sends
                // action 6.
                if (product.getPresell().getPresellType() != 1) {
                    buyNow.setText(new SimpleDateFormat(getString(R.string.pre_sell_end_time)).format(new Date(product.getPresell().getPresellEndAt())));
                    buyNow.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                    llBuyNow.setBackgroundResource(R.drawable.bg_btn_no_corner);
                    llBuyNow.setOnClickListener(null);
                    buyNowExtra.setText(String.format(getString(R.string.pre_sell_send_time_all_money), product.getPresell().getPlanDeliveryTime()));
                    buyNowExtra.setTextSize(TypedValue.COMPLEX_UNIT_SP, 10f);
                    buyNowExtra.setVisibility(View.VISIBLE);

                    addToCart.setText(R.string.pre_sell_reserve_pay);
                    addToCartExtra.setVisibility(View.VISIBLE);
                    llAddToCart.setOnClickListener(this);
                    // The deposit is divided by 100 before formatting. For example, a deposit of
                    // 5000 is formatted as 50.0 by the activity_reserve_money pattern.
                    String price = String.format(getString(R.string.activity_reserve_money),
                            product.getPresell().getDepositPrice() / 100.0f);
                    addToCartExtra.setText(ScreenUtils.styleReserveMoney(context, price));
                    llAddToCart.setBackgroundResource(R.drawable.bg_btn_no_corner);
                    reserveMode = true;
                }
            }
            currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
        } else if (context.getResources().getInteger(R.integer.show_distribution_profits) == 1) {
            if (product.getDistributionBenefits() >= 1 || product.getSavedMoney() >= 1) {
                distributionShown = true;

                if (product.getDistributionBenefits() >= 1) {
                    distributable = true;
                    addToCart.setText(R.string.distribute_sell_button);
                    llAddToCart.setBackgroundColor(context.getResources().getColor(R.color.red));
                    addToCartExtra.setVisibility(View.VISIBLE);
                    // Benefits are divided by 100 for display. For example, 250 is formatted as
                    // 2.5.
                    String text = String.format(getString(R.string.activity_reserve_money),
                            product.getDistributionBenefits() / 100.0);
                    addToCartExtra.setText(ScreenUtils.styleReserveMoney(context, text));
                    ScreenUtils.highlightPrice(addToCartExtra);
                } else {
                    // Without benefits the add-to-cart button is removed, and distributable is
                    // cleared so a later click cannot share.
                    llAddToCart.setVisibility(View.GONE);
                    distributable = false;
                }

                // Savings relabel buy-now and show the saved amount divided by 100. Without
                // savings it shows the plain buy label.
                if (product.getSavedMoney() >= 1) {
                    buyNow.setText(R.string.distribute_buy_button);
                    llBuyNow.setBackgroundResource(R.drawable.bg_btn_no_corner);
                    String save = String.format(getString(R.string.activity_reserve_money), product.getSavedMoney() / 100.0f);
                    buyNowExtra.setText(ScreenUtils.styleReserveMoney(context, save));
                    buyNowExtra.setVisibility(View.VISIBLE);
                    ScreenUtils.highlightPrice(buyNowExtra);
                } else {
                    buyNow.setText(R.string.text_but_now);
                    llBuyNow.setBackgroundResource(R.drawable.bg_btn_no_corner);
                }
            }

            currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
        } else {
            currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
        }
    }

    /**
     * Called with a newly chosen price. It updates the add-to-cart label only while the same
     * group-buy test used by updateBottomBar still holds on the device clock.
     */
    public void updatePanicPrice(long price) {
        long currentTime = System.currentTimeMillis();
        if (product.isPanicSwitch() && (product.getPromotionType() == 1 || product.getPromotionType() == 2) && currentTime < product.getGroupEnd()) {
            currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), price);
            addToCart.setText(String.format(context.getApplicationContext()
                    .getString(R.string.pro_group_purchase_add_to_cart), ScreenUtils.formatPrice(currentPrice)));
            ScreenUtils.highlightPrice(addToCart);
        }
    }

    /**
     * Recomputes the add-to-cart label from the first custom attribute price, or the product price
     * when there are no attributes. It acts only when the join-group button is visible, which only
     * the group-buy branch of updateBottomBar brings about.
     */
    public void refreshGroupPrice() {
        //改变addToCart价格显示
        if (addToGroup.getVisibility() == View.VISIBLE) {
            llAddToCart.getBackground().mutate().setAlpha(150);
            if (product.getCustomAttrs() != null && product.getCustomAttrs().size() > 0) {
                currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getCustomAttrs().get(0).getPrice());
            } else {
                currentPrice = PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), product.getPrice());
            }
            addToCart.setText(String.format(context.getApplicationContext()
                    .getString(R.string.pro_group_purchase_add_to_cart), ScreenUtils.formatPrice(currentPrice)));
            ScreenUtils.highlightPrice(addToCart);
        }
    }

    @Override
    public void onClick(View v) {
        // CLEAR_TOP reuses an existing cart activity in the back stack, closing whatever is above
        // it, instead of stacking another one.
        if (v.getId() == R.id.cart) {
            Intent cartIntent = new Intent(this, CartActivity.class);
            cartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(cartIntent);
        } else if (v.getId() == R.id.ll_add_to_cart) {
            // Priority order: distributable shares first; otherwise reserveMode picks action 6 and
            // the default is 1. Nothing happens before the fragment exists.
            if (distributable) {
                share();
            } else if (productFragment != null) {
                if (reserveMode) {
                    productFragment.handleAction(6);
                } else {
                    productFragment.handleAction(1);
                }
            }
        } else if (v.getId() == R.id.ll_buy_now) {
            if (productFragment != null) {
                // distributionShown picks action 5; otherwise action 3 is sent.
                if (distributionShown) {
                    productFragment.handleAction(5);
                } else {
                    productFragment.handleAction(3);
                }
            }
        } else if (v.getId() == R.id.add_to_group) {
            if (productFragment != null) {
                // A first custom attribute that is present and non-null opens the attribute-aware
                // group dialog; otherwise the plain group dialog opens. Both receive 2.
                if (product.getCustomAttrs() != null && !product.getCustomAttrs().isEmpty() && product.getCustomAttrs().get(0) != null) {
                    productFragment.showGroupAttrDialog(2);
                } else {
                    productFragment.showGroupDialog(2);
                }
            }
        } else if (v.getId() == R.id.add_favor) {
            if (addFavorIcon.isChecked()) cancelFavor();
            else addFavor();
        } else if (v.getId() == R.id.customer_service) {
            // Any exception while building the support product, such as product still being null,
            // is printed and the support screen is not opened.
            try {
                SupportProduct supportProduct = new SupportProduct(product.getId());
                supportProduct.setType(1);
                supportProduct.setCover(product.getCoverIcon());
                supportProduct.setTitle(product.getTitle());
                // The price handed to support comes from getPromotionPrice, which follows the
                // server time rather than the device clock.
                supportProduct.setPrice(getPromotionPrice());
                AppConfigManager.getInstance().setSupportProduct(supportProduct);
                startActivity(IntentUtils.getSupportIntent(context));
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (v.getId() == R.id.toolbar_share) {
            share();
        }
    }

    /**
     * Starts from the base or points-shop price and replaces it with the active promotion price
     * while the product's server time is before that promotion's end. Type 0 uses the panic price,
     * types 1 and 2 the group price, and type 7 the presell price. Other types keep the starting
     * price.
     */
    private long getPromotionPrice() {
        //获取产品的原价格
        long price = product.getPrice();
        if (product.isIntegralShopFlag()) {
            price = product.getIntegralShopPrice();
        }
        //活动价格
        if (product.isPanicSwitch()) {
            switch (product.getPromotionType()) {
                //秒杀
                case 0:
                    if (product.getServerTime() < product.getPanicEnd()) {
                        price = product.getPanicPrice();
                    }
                    break;
                //团购
                case 1:
                case 2:
                    if (product.getServerTime() < product.getGroupEnd()) {
                        price = product.getGroupPrice();
                    }
                    break;
                case 7:
                    if (product.getServerTime() < product.getPresell().getPresellEndAt()) {
                        price = product.getPresell().getPresellPrice();
                    }
            }
        }
        return price;
    }

    /**
     * Builds the share content from the product and the shareUrl prepared in onResume, then passes
     * it to ShareUtils. It returns silently while the product has not loaded.
     */
    private void share() {
        if (product == null) {
            return;
        }
        String title = product.getTitle();
        long price = product.getPrice();
        int integralAmount = 0;
        boolean isPanic = product.isPanicSwitch();
        if (isPanic) {
            switch (product.getPromotionType()) {
                // The title gets the panic-price prefix only while panic status is not 2, stock
                // count is positive and server time is inside the panic window. The price switches
                // whenever server time is before the panic end, even before it begins.
                case 0:
                    //秒杀
                    if (2 != product.getPanicStatus() && product.getPanicCount() > 0 && product.getServerTime() < product.getPanicEnd()
                            && product.getPanicBegin() < product.getServerTime()) {
                        title = String.format(context.getString(R.string.share_panic_product),
                                ScreenUtils.formatPrice(product.getPanicPrice()), title);
                    }
                    if (product.getServerTime() < product.getPanicEnd()) {
                        price = product.getPanicPrice();
                    }
                    break;
                // The group title prefix needs groupStatus 1 and server time inside the group
                // window. The price switches to the group price whenever server time is before the
                // group end.
                case 1:
                case 2:
                    //团购
                    if (product.getGroupStatus() == 1 && product.getGroupBegin() < product.getServerTime() && product.getServerTime() < product.getGroupEnd()) {
                        title = String.format(context.getString(R.string.share_group_product),
                                ScreenUtils.formatPrice(product.getGroupPrice()), title);
                    }
                    if (product.getServerTime() < product.getGroupEnd()) {
                        price = product.getGroupPrice();
                    }
                    break;
            }

        } else if (product.isIntegralShopFlag()) {
            // Points-shop price and amount are used only when the panic switch is off.
            price = product.getIntegralShopPrice();
            integralAmount = product.getIntegralShopAmount();
        }

        // The mini-program path is built from a fixed page path and a "product/<id>" query.
        String path = "/pages/b2c/product/detail/index";
        String query = "product/" + productId;
        String miniProgramPath = ShareUtils.getMiniProgramPath(this, path, query);

        // An empty cover icon is sent as null, so no picture URL is passed.
        ShareContent shareInfo = new ShareContent.Builder()
                .title(title)
                .desc(product.getDescription())
                .earning(product.getDistributionBenefits())
                .shareImage(getResources().getBoolean(R.bool.share_image))
                .price(price)
                .integral(integralAmount)
                .picUrl(TextUtils.isEmpty(product.getCoverIcon()) ? null : product.getCoverIcon())
                .shareUrl(shareUrl)
                .circleShare(true)
                .circleShareType(1)
                .miniProgramPath(miniProgramPath)
                .circleShareId(product.getId())
                .copyToShare(true)
                .build();

        ShareUtils.share(this, shareInfo);
    }

    /**
     * A new CartBadgeUpdater is created on each call and asked to update the cartNum badge.
     */
    public void updateCartBadge() {
        new CartBadgeUpdater(context).update(cartNum);
    }

    //增加收藏
    private void addFavor() {
        // Guests are asked to sign in, and no favorite request is sent.
        if (LocalStore.getInstance().isGuest(getApplicationContext())) {
            new AlertDialog.Builder(this)
                    .setMessage(getString(R.string.activity_product_detail_need_sign_in))
                    .setPositiveButton(getString(R.string.confirm), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            LoginHelper.startLogin(context);
                        }
                    })
                    .setNegativeButton(getString(R.string.cancel), null)
                    .create().show();
        } else {
            // The favor view is disabled until the request returns, so repeated taps cannot send
            // duplicate requests.
            addFavor.setEnabled(false);
            // Integer.parseInt requires the product id to be numeric text; otherwise it throws
            // NumberFormatException.
            FavorPost favorPost = new FavorPost(Integer.parseInt(product.getId()), 1, "");
            ProductApi2.getInstance().addFavor(userId, favorPost, new ApiCallbacks.ApiCallback<FavorAddResponse>() {
                @Override
                public void onSuccess(FavorAddResponse response) {
                    // The returned record id is kept so a later cancel can delete this record. The
                    // checked state is set by the animation, not here.
                    favorId = String.valueOf(response.getId());
                    animateFavorIcon();
                    addFavor.setEnabled(true);
                    ToastUtil.show(context, R.string.toast_favor_add_success);
                }

                @Override
                public void onFail(Throwable throwable) {
                    addFavor.setEnabled(true);
                    ToastUtil.show(context, R.string.toast_favor_add_fail);
                }
            });
        }
    }

    //取消收藏
    private void cancelFavor() {
        // Disabled for the length of the delete request, like addFavor. The checked state is
        // cleared only on success, so a failure leaves the favorite shown.
        addFavor.setEnabled(false);

        // Deletes by the favor record id from checkFavor or addFavor, not by product id.
        ProductApi2.getInstance().deleteFavor(userId, favorId, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                addFavor.setEnabled(true);
                setFavorChecked(false);
                ToastUtil.show(context, R.string.toast_favor_cancel_success);
            }

            @Override
            public void onFail(Throwable throwable) {
                addFavor.setEnabled(true);
                ToastUtil.show(context, R.string.toast_favor_cancel_fail);
            }
        });
    }

    private void checkFavor(String id) {
        ProductApi2.getInstance().getFavor(userId, id, new ApiCallbacks.ApiCallback<FavorList>() {
            @Override
            public void onSuccess(FavorList favorList) {
                // A null produceResults in the response means the product is not a favorite; any
                // failure is also shown as not a favorite.
                if (favorList.getResultList().getProduceResults() == null) {
                    // it is not a fav product
                    setFavorChecked(false);
                } else {
                    // it is fav already
                    setFavorChecked(true);
                    // The record id is taken from the first favor entry only. If the list is
                    // empty, favorId keeps its previous value.
                    if (favorList.getFavorProduct() != null && favorList.getFavorProduct().size() > 0) {
                        // Save the favorId
                        favorId = favorList.getFavorProduct().get(0).getSelfId();
                    }
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                setFavorChecked(false);
            }
        });
    }

    // Animate the favor icon
    private void animateFavorIcon() {
        // Spins the icon one full turn in 300ms. Then it scales X and Y together from 0.2 to 1
        // over another 300ms with overshoot, so the whole effect takes 600ms.
        AnimatorSet animSet = new AnimatorSet();

        ObjectAnimator rotateAnim = ObjectAnimator.ofFloat(addFavorIcon, "rotation", 0, 360);
        rotateAnim.setDuration(300);
        rotateAnim.setInterpolator(new AccelerateInterpolator());

        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(addFavorIcon, "scaleX", 0.2f, 1f);
        scaleXAnim.setDuration(300);
        scaleXAnim.setInterpolator(new OvershootInterpolator());
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(addFavorIcon, "scaleY", 0.2f, 1f);
        scaleYAnim.setDuration(300);
        scaleYAnim.setInterpolator(new OvershootInterpolator());
        // The icon turns checked when the scale-up starts, which is after the rotation has
        // finished.
        scaleYAnim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                setFavorChecked(true);
            }
        });

        animSet.play(rotateAnim);
        animSet.play(scaleXAnim).with(scaleYAnim).after(rotateAnim);
        animSet.start();
    }

    /**
     * Keeps the toggle icon and its label in step; every favorite state change in this screen goes
     * through here.
     */
    private void setFavorChecked(boolean checked) {
        if (checked) {
            addFavorIcon.setChecked(true);
            addFavorTv.setText(R.string.activity_detail_already_fav);
        } else {
            addFavorIcon.setChecked(false);
            addFavorTv.setText(R.string.activity_detail_fav);
        }
    }
}
