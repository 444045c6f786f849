/*
 * Builds the product page from the Product that the host ProductDetailActivity already holds, and
 * fills its extra rows with independent requests. The arguments carry the opened-for group and its
 * price, which change the group prices shown and ordered. The bottom bar calls handleAction, which
 * checks for a guest, then for a needed attribute choice, then runs perform. perform either posts
 * to the cart or builds a ProductData for the order confirmation. selectedAttr and count are the
 * state shared by the price rows, the cart post and the order data. context is cleared in
 * onDestroyView, and the callbacks test it before touching views.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.ImageSlideViewerActivity;
import com.ixdelin.mobile.module.common.activities.WebViewActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.Comment;
import com.ixdelin.mobile.module.common.models.GroupRule;
import com.ixdelin.mobile.module.common.models.MaxResponse;
import com.ixdelin.mobile.module.common.models.PreSell;
import com.ixdelin.mobile.module.common.models.Product;
import com.ixdelin.mobile.module.common.models.ProductCustomData;
import com.ixdelin.mobile.module.common.models.VipDiscount;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.PriceUtils;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.DetailWebviewActivity;
import com.ixdelin.mobile.module.product.activities.OrderConfirmActivity;
import com.ixdelin.mobile.module.product.activities.PreSellOrderConfirmActivity;
import com.ixdelin.mobile.module.product.activities.ProductDetailActivity;
import com.ixdelin.mobile.module.product.activities.ProductPackageActivity;
import com.ixdelin.mobile.module.product.activities.ReviewActivity;
import com.ixdelin.mobile.module.product.activities.VipDiscountActivity;
import com.ixdelin.mobile.module.product.adapters.review.CommentAdapter;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.PromotionUtils;
import com.ixdelin.mobile.module.product.models.GroupPurchase;
import com.ixdelin.mobile.module.product.models.PackageProducts;
import com.ixdelin.mobile.module.product.models.PostedProduct;
import com.ixdelin.mobile.module.product.models.ProductData;
import com.ixdelin.mobile.module.product.models.Promotion;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.ResponseBody;

/**
 * The product part of the detail screen: gallery, price and title, the running group buy, flash
 * sale or presell, the chosen attribute and count, promotions, member prices, bundle deals, the
 * first reviews (R.id.product_comment_recyclerview) and the HTML detail (R.id.web_layout). The
 * detail screen's bottom bar hands its buttons to handleAction.
 */
public class ProductInfoFragment extends Fragment implements View.OnClickListener {
    /** Add to cart; while a group buy runs the button buys alone, at the member price. */
    public static final int ACTION_ADD_TO_CART = 1;
    /** Group buy: join one of the open groups or open a new one. */
    public static final int ACTION_GROUP = 2;
    /**
     * Buys at once through the order confirmation with no group (buy(0)), at the price of the
     * running flash sale or presell, else the member price.
     */
    public static final int ACTION_BUY_NOW = 3;
    /** Buy from the distribution bar ("buy and save"). */
    public static final int ACTION_DISTRIBUTION_BUY = 5;
    /** Pay the deposit of a presell. */
    public static final int ACTION_DEPOSIT = 6;
    /** Only choose the attribute and count. */
    private static final int ACTION_CHOOSE = 0;
    /** The group id of an order that opens a new group; the server gives the group its id. */
    public static final int NEW_GROUP = -1;

    /**
     * How many reviews loadComments fetches for the preview; comment_more opens ReviewActivity for
     * the rest.
     */
    private static final int COMMENT_PREVIEW = 3;

    /**
     * productId, groupId, groupPrice, detail and simpleDetail are read from the arguments in
     * onCreate. groupId is 0 when absent, and currentGroupPrice uses groupPrice only when it is
     * above 0.
     */
    private String productId;
    private int groupId;
    private int groupPrice;
    /**
     * Passed unchanged to WebDetailFragment and to the full-screen DetailWebviewActivity.
     */
    private String detail;
    private String simpleDetail;

    /**
     * Set in onCreateView and cleared in onDestroyView. Every request callback tests it, so an
     * answer arriving after the view is gone touches nothing.
     */
    private Context context;
    /**
     * Taken from the host activity when the view is made. When it is null nothing is shown or
     * loaded, and handleAction and the dialogs return at once.
     */
    private Product product;
    /**
     * The attribute confirmed in the picker, null until then. With count it drives basePrice,
     * memberPrice, the cart post, the order data and the package screen's extras.
     */
    private ProductCustomData selectedAttr;
    /**
     * Starts at 1; only the picker's confirm changes it.
     */
    private int count = 1;
    /**
     * Shared with commentAdapter, so loadComments refills this same list and notifies the adapter
     * rather than replacing it.
     */
    private final List<Comment> comments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    /**
     * Kept from loadVipDiscounts for the VipDiscountActivity intent; it stays null when nothing
     * came back, and the row then stays hidden.
     */
    private ArrayList<VipDiscount> vipDiscounts;

    private TextView galleryIndicator;
    private TextView priceText;
    private TextView originalPriceText;
    private TextView activityInfo;
    private View attrLayout;
    private TextView attrText;
    private View groupLayout;
    private TextView groupText;
    private View promotionLayout;
    private TextView promotionText;
    private View vipLayout;
    private TextView vipText;
    private View packageLayout;
    private TextView packageText;
    private TextView commentTitle;
    private TextView commentEmpty;

    /**
     * The values go into the arguments bundle so a recreated fragment gets them back in onCreate.
     */
    public static ProductInfoFragment newInstance(String productId, int groupId, int groupPrice, String detail, String simpleDetail) {
        ProductInfoFragment fragment = new ProductInfoFragment();
        Bundle args = new Bundle();
        args.putString("productId", productId);
        args.putInt("groupId", groupId);
        args.putInt("groupPrice", groupPrice);
        args.putString("detail", detail);
        args.putString("simpleDetail", simpleDetail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            productId = args.getString("productId");
            groupId = args.getInt("groupId");
            groupPrice = args.getInt("groupPrice");
            detail = args.getString("detail");
            simpleDetail = args.getString("simpleDetail");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        context = getActivity();
        View view = inflater.inflate(R.layout.mproduct_fragment_product_info, container, false);
        // The host must be a ProductDetailActivity; any other host makes this cast throw
        // ClassCastException.
        product = ((ProductDetailActivity) getActivity()).getProduct();
        bindViews(view);
        if (product != null) {
            showProduct(view);
            loadPromotions();
            loadVipDiscounts();
            loadPackages();
            loadComments();
            // The open-group count is fetched only while the group row is shown.
            if (isGroupActive()) {
                loadGroupCount();
            }
        }
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // On a fresh start only; after recreation the child fragment manager restores the earlier
        // WebDetailFragment itself. commitAllowingStateLoss does not throw if the state has
        // already been saved.
        if (savedInstanceState == null) {
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.web_container, WebDetailFragment.newInstance(detail, simpleDetail))
                    .commitAllowingStateLoss();
        }
    }

    private void bindViews(View view) {
        galleryIndicator = (TextView) view.findViewById(R.id.gallery_indicator);
        priceText = (TextView) view.findViewById(R.id.info_price);
        originalPriceText = (TextView) view.findViewById(R.id.info_original_price);
        activityInfo = (TextView) view.findViewById(R.id.info_activity);
        attrLayout = view.findViewById(R.id.attr_layout);
        attrText = (TextView) view.findViewById(R.id.attr_text);
        groupLayout = view.findViewById(R.id.group_layout);
        groupText = (TextView) view.findViewById(R.id.group_text);
        promotionLayout = view.findViewById(R.id.promotion_layout);
        promotionText = (TextView) view.findViewById(R.id.promotion_text);
        vipLayout = view.findViewById(R.id.vip_layout);
        vipText = (TextView) view.findViewById(R.id.vip_text);
        packageLayout = view.findViewById(R.id.package_layout);
        packageText = (TextView) view.findViewById(R.id.package_text);
        commentTitle = (TextView) view.findViewById(R.id.comment_title);
        commentEmpty = (TextView) view.findViewById(R.id.comment_empty);

        attrLayout.setOnClickListener(this);
        groupLayout.setOnClickListener(this);
        vipLayout.setOnClickListener(this);
        packageLayout.setOnClickListener(this);
        view.findViewById(R.id.comment_more).setOnClickListener(this);
        view.findViewById(R.id.group_rule).setOnClickListener(this);
        view.findViewById(R.id.web_fullscreen).setOnClickListener(this);

        RecyclerView commentList = (RecyclerView) view.findViewById(R.id.product_comment_recyclerview);
        commentList.setLayoutManager(new LinearLayoutManager(context));
        // Nested scrolling is off so the review list scrolls with the page that holds it, not on
        // its own.
        commentList.setNestedScrollingEnabled(false);
        commentAdapter = new CommentAdapter(context, comments);
        commentList.setAdapter(commentAdapter);
    }

    private void showProduct(View view) {
        setupGallery(view);
        ((TextView) view.findViewById(R.id.info_title)).setText(product.getTitle());
        TextView description = (TextView) view.findViewById(R.id.info_description);
        description.setText(product.getDescription());
        description.setVisibility(TextUtils.isEmpty(product.getDescription()) ? View.GONE : View.VISIBLE);
        attrLayout.setVisibility(hasAttrs() ? View.VISIBLE : View.GONE);
        groupLayout.setVisibility(isGroupActive() ? View.VISIBLE : View.GONE);
        showPrice();
        showActivityInfo();
        showAttr();
    }

    private void setupGallery(View view) {
        // Falls back to the cover icon when there are no pictures. With neither, the pager has no
        // pages and the indicator is hidden.
        final ArrayList<String> pics = new ArrayList<>();
        if (product.getPics() != null) {
            pics.addAll(product.getPics());
        }
        if (pics.isEmpty() && !TextUtils.isEmpty(product.getCoverIcon())) {
            pics.add(product.getCoverIcon());
        }
        ViewPager pager = (ViewPager) view.findViewById(R.id.gallery_pager);
        int width = ScreenUtils.getScreenWidth(context);
        // Makes the pager square, as tall as the screen is wide.
        pager.getLayoutParams().height = width;
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return pics.size();
            }

            @Override
            public Object instantiateItem(ViewGroup container, final int position) {
                ImageView image = new ImageView(context);
                image.setScaleType(ImageView.ScaleType.CENTER_CROP);
                ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(pics.get(position)))
                        .placeholder(R.mipmap.def_item_details).error(R.mipmap.def_item_details).into(image);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(context, ImageSlideViewerActivity.class);
                        // The viewer gets the whole list and the tapped position. The product's
                        // video, when set, goes along as "videos".
                        intent.putStringArrayListExtra("pics", pics);
                        intent.putExtra("position", position);
                        if (!TextUtils.isEmpty(product.getVideo())) {
                            intent.putExtra("videos", product.getVideo());
                        }
                        startActivity(intent);
                    }
                });
                container.addView(image);
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }
        });
        galleryIndicator.setVisibility(pics.isEmpty() ? View.GONE : View.VISIBLE);
        // The indicator starts at 1/n and onPageSelected moves it; the third of five pictures
        // shows 3/5.
        galleryIndicator.setText(pics.isEmpty() ? "" : "1/" + pics.size());
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                galleryIndicator.setText((position + 1) + "/" + pics.size());
            }
        });
    }

    /** The price the product sells at now; the original price is struck through beside it when higher. */
    private void showPrice() {
        // The first running sale wins, in the same order buildProductData uses: group buy, then
        // flash sale, then presell, else the member price of basePrice.
        long price;
        if (isGroupActive()) {
            price = currentGroupPrice(groupId);
        } else if (PromotionUtils.isPromotionProduct(product)) {
            price = product.getPanicPrice();
        } else if (isPresellOn()) {
            price = product.getPresell().getPresellPrice();
        } else {
            price = memberPrice();
        }
        priceText.setText(getString(R.string.pro_price, ScreenUtils.formatPrice(price)));
        // The struck price is the larger of the original and base prices, so a member discount
        // alone also strikes one. With base 1000, original 0 and member price 900, the row shows
        // 900 with 1000 struck. The struck price hides when it is not above the shown price.
        long original = Math.max(product.getOriginalPrice(), basePrice());
        originalPriceText.setVisibility(original > price ? View.VISIBLE : View.GONE);
        originalPriceText.setText(getString(R.string.pro_price, ScreenUtils.formatPrice(original)));
        // OR-ing keeps the other paint flags, and repeating it on each showPrice call changes
        // nothing.
        originalPriceText.setPaintFlags(originalPriceText.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
    }

    private void showActivityInfo() {
        // Uses the same order of sales as showPrice. However, a presell that has not started yet
        // still gets its info line here, because only its end is tested, while isPresellOn also
        // needs the start.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
        long now = System.currentTimeMillis();
        String info = null;
        if (isGroupActive()) {
            // Before the group buy begins the line says when it starts; after that, when it ends.
            info = now > product.getGroupBegin()
                    ? String.format(getString(R.string.pro_info_group_running), format.format(new Date(product.getGroupEnd())))
                    : String.format(getString(R.string.pro_info_group_coming), format.format(new Date(product.getGroupBegin())));
        } else if (PromotionUtils.isPromotionProduct(product)) {
            // The flash-sale line takes its end time and getPanicCount.
            info = String.format(getString(R.string.pro_info_panic), format.format(new Date(product.getPanicEnd())), product.getPanicCount());
        } else if (product.getPromotionType() == 7 && product.getPresell() != null && now < product.getPresell().getPresellEndAt()) {
            PreSell presell = product.getPresell();
            // presellType 1 picks the full-payment text and any other type the deposit text. Both
            // texts take the start, end, deposit and planned delivery time.
            info = String.format(getString(presell.getPresellType() == 1 ? R.string.pro_info_presell_full : R.string.pro_info_presell_deposit),
                    format.format(new Date(presell.getPresellStartAt())), format.format(new Date(presell.getPresellEndAt())),
                    ScreenUtils.formatPrice(presell.getDepositPrice()), presell.getPlanDeliveryTime());
        }
        // With no sale the line is hidden, and setText(null) clears it.
        activityInfo.setVisibility(info == null ? View.GONE : View.VISIBLE);
        activityInfo.setText(info);
    }

    private void showAttr() {
        // Products without attributes have this row hidden by showProduct and are left untouched
        // here.
        if (!hasAttrs()) {
            return;
        }
        String chosen = selectedAttr == null ? getString(R.string.pro_attr_please_choose) : selectedAttr.getName();
        attrText.setText(String.format(getString(R.string.pro_attr_chosen), chosen, count));
    }

    // ---- what the detail screen's bottom bar asks for

    /**
     * Carries out a bottom-bar action (the ACTION_ codes). Buying and the cart are a member's, so a
     * guest is sent to sign in; a product with attributes asks for one first.
     */
    public void handleAction(int action) {
        // Does nothing before the product is known or after the view is gone.
        if (product == null || context == null) {
            return;
        }
        if (LocalStore.getInstance().isGuest(context)) {
            LoginHelper.startLogin(context);
            return;
        }
        // The picker's confirm calls perform with this same action, so the action resumes once an
        // attribute is chosen.
        if (hasAttrs() && selectedAttr == null) {
            showAttrDialog(action);
            return;
        }
        perform(action);
    }

    /** Group buy of a product with attributes: choose the attribute and count, then the group. */
    public void showGroupAttrDialog(int action) {
        if (product == null || context == null) {
            return;
        }
        if (LocalStore.getInstance().isGuest(context)) {
            LoginHelper.startLogin(context);
            return;
        }
        // Unlike handleAction, this opens the picker even when an attribute is already chosen. Its
        // confirm then runs perform, which reaches showGroupDialog.
        showAttrDialog(action);
    }

    /**
     * The groups to join: the one the screen was opened for, else the open groups of the product;
     * and opening a new group, at the group price.
     */
    public void showGroupDialog(int action) {
        if (product == null || context == null) {
            return;
        }
        if (LocalStore.getInstance().isGuest(context)) {
            LoginHelper.startLogin(context);
            return;
        }
        // The dialog shows at once with an empty list, and the rule and group requests fill it in
        // as they answer.
        View view = LayoutInflater.from(context).inflate(R.layout.mproduct_dialog_group, null, false);
        final LinearLayout list = (LinearLayout) view.findViewById(R.id.group_list);
        final TextView empty = (TextView) view.findViewById(R.id.group_empty);
        final TextView ruleText = (TextView) view.findViewById(R.id.group_rule_text);
        Button open = (Button) view.findViewById(R.id.group_open);
        // The open button's price comes from currentGroupPrice(NEW_GROUP). That is the opened-for
        // group's price when the screen came with a group id and price, else the product's group
        // price.
        open.setText(String.format(getString(R.string.pro_group_open), ScreenUtils.formatPrice(currentGroupPrice(NEW_GROUP))));
        final AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.pro_group_dialog_title).setView(view).create();
        open.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                buy(NEW_GROUP);
            }
        });
        // However the dialog closes, by a button or by cancelling, the detail screen refreshes its
        // group price.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (getActivity() instanceof ProductDetailActivity) {
                    ((ProductDetailActivity) getActivity()).refreshGroupPrice();
                }
            }
        });
        dialog.show();

        ProductApi2.getInstance().getGroupRule(productId, new ApiCallbacks.ApiCallback<GroupRule>() {
            @Override
            public void onSuccess(GroupRule rule) {
                // The rule line changes only for a positive group count; otherwise the layout's
                // own text stays.
                if (rule != null && rule.getGroupCount() > 0) {
                    ruleText.setText(String.format(getString(R.string.pro_group_rule_count), rule.getGroupCount()));
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("group rule " + e);
            }
        });
        // A screen opened for one group lists only that group, and a failure or null answer
        // quietly shows the empty text. Otherwise up to 10 open groups are listed, ending soonest
        // first, and a failure also shows a toast.
        if (groupId > 0) {
            ProductApi2.getInstance().getGroup(productId, groupId, new ApiCallbacks.ApiCallback<GroupPurchase>() {
                @Override
                public void onSuccess(GroupPurchase group) {
                    showGroups(dialog, list, empty, group == null ? Collections.<GroupPurchase>emptyList() : Collections.singletonList(group));
                }

                @Override
                public void onFail(Throwable e) {
                    showGroups(dialog, list, empty, Collections.<GroupPurchase>emptyList());
                }
            });
        } else {
            ProductApi2.getInstance().getGroups(productId, 10, new ApiCallbacks.ApiCallback<MaxResponse<GroupPurchase>>() {
                @Override
                public void onSuccess(MaxResponse<GroupPurchase> result) {
                    showGroups(dialog, list, empty, result == null || result.getResults() == null
                            ? Collections.<GroupPurchase>emptyList() : result.getResults());
                }

                @Override
                public void onFail(Throwable e) {
                    ToastUtil.showError(context, e);
                    showGroups(dialog, list, empty, Collections.<GroupPurchase>emptyList());
                }
            });
        }
    }

    private void showGroups(final AlertDialog dialog, LinearLayout list, TextView empty, List<GroupPurchase> groups) {
        // Rows are rebuilt from scratch on each call.
        list.removeAllViews();
        SimpleDateFormat format = new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault());
        for (final GroupPurchase group : groups) {
            View row = LayoutInflater.from(context).inflate(R.layout.mproduct_item_group, list, false);
            ((TextView) row.findViewById(R.id.group_leader)).setText(String.format(getString(R.string.pro_group_leader), group.getLeaderName()));
            // The missing count is clamped at 0; a group needing 5 with 7 joined shows 0, not -2.
            int missing = Math.max(0, group.getRequiredCount() - group.getJoinedCount());
            ((TextView) row.findViewById(R.id.group_missing)).setText(String.format(getString(R.string.pro_group_missing),
                    missing, format.format(new Date(group.getEndAt()))));
            row.findViewById(R.id.group_join).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    // Buys with the group's own id. currentGroupPrice gives groupPrice only when
                    // that id is the opened-for group; other groups get the product's group price.
                    buy(group.getId());
                }
            });
            list.addView(row);
        }
        empty.setVisibility(groups.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void perform(int action) {
        // ACTION_CHOOSE and unknown codes fall to default and do nothing, so the picker opened
        // from the attribute row only saves the choice.
        switch (action) {
            case ACTION_ADD_TO_CART:
                if (isGroupActive()) {
                    // While a group buy runs, the cart button goes straight to the order
                    // confirmation with no group instead of posting to the cart.
                    buy(0);
                } else {
                    addToCart();
                }
                break;
            case ACTION_GROUP:
                showGroupDialog(action);
                break;
            case ACTION_BUY_NOW:
            case ACTION_DISTRIBUTION_BUY:
                buy(0);
                break;
            case ACTION_DEPOSIT:
                payDeposit();
                break;
            default:
                break;
        }
    }

    /** The attribute and count picker; its confirm carries out the action it was opened for. */
    private void showAttrDialog(final int action) {
        View view = LayoutInflater.from(context).inflate(R.layout.mproduct_dialog_product_attr, null, false);
        final TextView price = (TextView) view.findViewById(R.id.attr_price);
        final TextView stock = (TextView) view.findViewById(R.id.attr_stock);
        final TextView countText = (TextView) view.findViewById(R.id.attr_count);
        final RadioGroup options = (RadioGroup) view.findViewById(R.id.attr_options);
        ImageLoader.with(context).load(ImageUrlUtils.getFullUrl(product.getCoverIcon()))
                .placeholder(R.mipmap.def_item_details).error(R.mipmap.def_item_details)
                .into((ImageView) view.findViewById(R.id.attr_cover));
        final List<ProductCustomData> attrs = product.getCustomAttrs() == null
                ? new ArrayList<ProductCustomData>() : product.getCustomAttrs();
        // chosen and amount are one-element arrays so the listeners can change them. Only confirm
        // copies them into selectedAttr and count, so closing the dialog otherwise leaves the
        // page's choice as it was. indexOf gives -1 when nothing was chosen, and then no option
        // starts checked.
        final int[] chosen = {attrs.indexOf(selectedAttr)};
        final int[] amount = {count};
        for (int i = 0; i < attrs.size(); i++) {
            RadioButton option = new RadioButton(context);
            // Each button gets a generated id so RadioGroup can tell them apart. Its position is
            // kept as the tag, which the change listener maps back to attrs.
            option.setId(View.generateViewId());
            option.setTag(i);
            option.setText(attrs.get(i).getName());
            options.addView(option);
            if (i == chosen[0]) {
                option.setChecked(true);
            }
        }
        final Runnable refresh = new Runnable() {
            @Override
            public void run() {
                // Shows the member price of the chosen attribute's price, else of the product
                // price, and that attribute's or the product's stock. The count is shown as it
                // stands.
                ProductCustomData attr = chosen[0] >= 0 ? attrs.get(chosen[0]) : null;
                long base = attr != null ? attr.getPrice() : product.getPrice();
                price.setText(getString(R.string.pro_price, ScreenUtils.formatPrice(PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), base))));
                stock.setText(String.format(getString(R.string.pro_attr_stock), attr != null ? attr.getStock() : product.getStock()));
                countText.setText(String.valueOf(amount[0]));
            }
        };
        refresh.run();
        options.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                View option = group.findViewById(checkedId);
                chosen[0] = option == null ? -1 : (Integer) option.getTag();
                // Changing the option clamps the count to the new maxCount; with 5 chosen and an
                // option of stock 3, the count drops to 3.
                amount[0] = Math.min(amount[0], maxCount(chosen[0] >= 0 ? attrs.get(chosen[0]) : null));
                refresh.run();
            }
        });
        view.findViewById(R.id.attr_minus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The count never goes below 1.
                amount[0] = Math.max(1, amount[0] - 1);
                refresh.run();
            }
        });
        view.findViewById(R.id.attr_plus).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int max = maxCount(chosen[0] >= 0 ? attrs.get(chosen[0]) : null);
                // At the cap the count stays as it is and a toast says so.
                if (amount[0] < max) {
                    amount[0]++;
                    refresh.run();
                } else {
                    ToastUtil.show(context, R.string.pro_attr_max_count);
                }
            }
        });
        final AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        view.findViewById(R.id.attr_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With attributes, confirm needs one picked; a product without attributes confirms
                // with its count alone.
                if (!attrs.isEmpty() && chosen[0] < 0) {
                    ToastUtil.show(context, R.string.pro_attr_please_choose);
                    return;
                }
                selectedAttr = chosen[0] >= 0 ? attrs.get(chosen[0]) : null;
                count = amount[0];
                dialog.dismiss();
                // The rows and the activity's flash-sale price are updated before perform, so the
                // order or cart post uses the new choice.
                showAttr();
                showPrice();
                if (getActivity() instanceof ProductDetailActivity) {
                    ((ProductDetailActivity) getActivity()).updatePanicPrice(basePrice());
                }
                perform(action);
            }
        });
        dialog.show();
    }

    /** The most one order may take: the stock when it is kept, and the member's buying limit. */
    private int maxCount(ProductCustomData attr) {
        // A stock of 0 or less is taken as unkept and sets no cap. The buying limit applies only
        // when limitBuy is on and the number is above 0. With stock 8 and limit 5 the result is 5;
        // with stock 0 and no limit it is Integer.MAX_VALUE.
        int max = Integer.MAX_VALUE;
        int stock = attr != null ? attr.getStock() : product.getStock();
        if (stock > 0) {
            max = stock;
        }
        if (product.isLimitBuy() && product.getLimitBuyNumber() > 0) {
            max = Math.min(max, product.getLimitBuyNumber());
        }
        return max;
    }

    private void addToCart() {
        PostedProduct posted = new PostedProduct();
        // The product id must be numeric, or parseInt throws NumberFormatException.
        posted.setProductId(Integer.parseInt(product.getId()));
        posted.setTitle(product.getTitle());
        posted.setProductIcon(product.getCoverIcon());
        posted.setCount(count);
        // The cart line carries the member price of basePrice, with no sale price applied.
        posted.setPrice(memberPrice());
        posted.setFreightId(product.getFreightId());
        if (selectedAttr != null) {
            posted.setAttrText(selectedAttr.getName());
            posted.setCustomAttrKey(selectedAttr.getKey());
        }
        posted.setIntegralShopFlag(product.isIntegralShopFlag());
        posted.setIntegralShopAmount(product.getIntegralShopAmount());
        posted.setIntegralShopPrice(product.getIntegralShopPrice());
        List<PostedProduct> body = new ArrayList<>();
        body.add(posted);
        ProductApi2.getInstance().addToCart(body, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                // The answer may arrive after the view is gone; context is null then and nothing
                // is shown.
                if (context == null) {
                    return;
                }
                ToastUtil.showAddToCartSuccess(context);
                if (getActivity() instanceof ProductDetailActivity) {
                    ((ProductDetailActivity) getActivity()).updateCartBadge();
                }
            }

            @Override
            public void onFail(Throwable e) {
                if (context != null) {
                    ToastUtil.showError(context, e);
                }
            }
        });
    }

    /** To the order confirmation with this product; a group id other than 0 buys in a group. */
    private void buy(int groupId) {
        Intent intent = new Intent(context, OrderConfirmActivity.class);
        intent.putExtra("intent_key_product_data", buildProductData(groupId));
        startActivity(intent);
    }

    /** The presell deposit order: the presell order confirmation with this product. */
    private void payDeposit() {
        Intent intent = new Intent(context, PreSellOrderConfirmActivity.class);
        // With group 0, buildProductData adds the presell and its price when the presell is on.
        intent.putExtra("intent_key_product_data", buildProductData(0));
        startActivity(intent);
    }

    /** The product as the order confirmation reads it, priced by the sale it is bought in. */
    private ProductData buildProductData(int groupId) {
        // The data is filled first with the member price and the attribute's or product's stock.
        // The branch at the end then overrides them for a sale, in showPrice's order: group id,
        // then flash sale, then a running presell.
        ProductData data = new ProductData();
        data.setId(product.getId());
        data.setTitle(product.getTitle());
        data.setImageUrl(product.getCoverIcon());
        data.setCount(count);
        data.setPrice(memberPrice());
        data.setOriginalPrice(product.getOriginalPrice());
        data.setValid(true);
        data.setStock(selectedAttr != null ? selectedAttr.getStock() : product.getStock());
        data.setStockControl(product.getStockControl());
        if (selectedAttr != null) {
            data.setCustomAttrKey(selectedAttr.getKey());
            data.setAttrText(selectedAttr.getName());
            data.setAttrContent(selectedAttr.getName());
        }
        data.setIntegralExchangePermit(product.isIntegralExchangePermit());
        data.setIntegralExchangeScale(product.getIntegralExchangeScale());
        // A null freight id is sent as an empty string.
        data.setFreightId(product.getFreightId() == null ? "" : product.getFreightId());
        data.setChecked(true);
        data.setNeedPost(product.isNeedPost());
        data.setHideBalancePay(product.isHideBalancePay());
        data.setSupportPrepayCard(product.isSupportPrepayCard());
        data.setSerialNumber(product.getSerialNumber());
        data.setIntegralShopFlag(product.isIntegralShopFlag());
        data.setIntegralShopAmount(product.getIntegralShopAmount());
        data.setIntegralShopPrice(product.getIntegralShopPrice());
        data.setLimitBuy(product.isLimitBuy());
        data.setLimitBuyNumber(product.getLimitBuyNumber());
        if (product.getCategories() != null && !product.getCategories().isEmpty()) {
            ArrayList<String> types = new ArrayList<>();
            for (Product.Category category : product.getCategories()) {
                types.add(category.getName());
            }
            data.setType(types);
        }
        // groupId is 0 for a plain buy, NEW_GROUP (-1) to open a group, or an existing group's id;
        // any value but 0 takes the group price.
        if (groupId != 0) {
            data.setGroupId(groupId);
            data.setPrice(currentGroupPrice(groupId));
        } else if (PromotionUtils.isPromotionProduct(product)) {
            // A flash sale uses its own price and its remaining panic count as the stock, with
            // stock control set to 1. Its per-user limit becomes the buying limit.
            data.setPrice(product.getPanicPrice());
            data.setStock(product.getPanicCount());
            data.setStockControl(1);
            data.setLimitBuy(true);
            data.setLimitBuyNumber(product.getSingleUserLimitCount());
            data.setPanic(true);
        } else if (isPresellOn()) {
            data.setPresell(product.getPresell());
            data.setPrice(product.getPresell().getPresellPrice());
        }
        return data;
    }

    // ---- the product's rules

    private boolean hasAttrs() {
        return product.getCustomAttrs() != null && !product.getCustomAttrs().isEmpty();
    }

    /** The same test as the detail screen's bottom bar: group buy on, type 1 or 2, before its end. */
    private boolean isGroupActive() {
        // Only the end is tested, so a group buy that has not begun still counts as active.
        // showActivityInfo and onClick tell the two apart with getGroupBegin.
        return product.isPanicSwitch() && (product.getPromotionType() == 1 || product.getPromotionType() == 2)
                && System.currentTimeMillis() < product.getGroupEnd();
    }

    /** A presell (type 7) that has started and not ended. */
    private boolean isPresellOn() {
        long now = System.currentTimeMillis();
        PreSell presell = product.getPresell();
        // The start is inclusive and the end exclusive: the presell is on at presellStartAt and
        // off at presellEndAt.
        return product.getPromotionType() == 7 && presell != null
                && presell.getPresellStartAt() <= now && now < presell.getPresellEndAt();
    }

    /** The group price; joining the group this screen was opened for keeps that group's price. */
    private long currentGroupPrice(int forGroupId) {
        // Example: opened with groupId 12 and groupPrice 900, for a product whose group price is
        // 1000. Joining 12 or opening a new group costs 900, and joining group 15 costs 1000; with
        // groupPrice 0 every case costs 1000.
        if (groupPrice > 0 && (forGroupId == groupId || forGroupId == NEW_GROUP && groupId > 0)) {
            return groupPrice;
        }
        return product.getGroupPrice();
    }

    private long basePrice() {
        return selectedAttr != null ? selectedAttr.getPrice() : product.getPrice();
    }

    private long memberPrice() {
        // Applies the member price map to basePrice, through PriceUtils with this context.
        return PriceUtils.getMemberPrice(context, product.getMemberPriceMap(), basePrice());
    }

    // ---- the extra rows

    private void loadPromotions() {
        ProductApi2.getInstance().getPromotions(productId, new ApiCallbacks.ApiCallback<List<Promotion>>() {
            @Override
            public void onSuccess(List<Promotion> promotions) {
                // The row stays hidden unless at least one promotion comes back. Names are listed
                // one per line, and a failure is only logged.
                if (context == null || promotions == null || promotions.isEmpty()) {
                    return;
                }
                List<String> titles = new ArrayList<>();
                for (Promotion promotion : promotions) {
                    titles.add(promotion.getName());
                }
                promotionText.setText(TextUtils.join("\n", titles));
                promotionLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("promotions " + e);
            }
        });
    }

    private void loadVipDiscounts() {
        ProductApi2.getInstance().getVipDiscounts(productId, new ApiCallbacks.ApiCallback<List<VipDiscount>>() {
            @Override
            public void onSuccess(List<VipDiscount> discounts) {
                if (context == null || discounts == null || discounts.isEmpty()) {
                    return;
                }
                // The list is copied into an ArrayList for the intent extra; the row shows how
                // many discounts there are.
                vipDiscounts = new ArrayList<>(discounts);
                vipText.setText(String.format(getString(R.string.pro_vip_discount_count), discounts.size()));
                vipLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("vip discounts " + e);
            }
        });
    }

    private void loadPackages() {
        // Asks for at most 21 bundles; the row shows how many came back.
        ProductApi2.getInstance().getPackages(productId, 21, new ApiCallbacks.ApiCallback<List<PackageProducts>>() {
            @Override
            public void onSuccess(List<PackageProducts> packages) {
                if (context == null || packages == null || packages.isEmpty()) {
                    return;
                }
                packageText.setText(String.format(getString(R.string.pro_package_count), packages.size()));
                packageLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("packages " + e);
            }
        });
    }

    private void loadGroupCount() {
        // Only the count is shown, so a page of one group is enough; the row shows
        // result.getCount().
        ProductApi2.getInstance().getGroups(productId, 1, new ApiCallbacks.ApiCallback<MaxResponse<GroupPurchase>>() {
            @Override
            public void onSuccess(MaxResponse<GroupPurchase> result) {
                if (context != null && result != null) {
                    groupText.setText(String.format(getString(R.string.pro_group_count), result.getCount()));
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("groups " + e);
            }
        });
    }

    /** The first reviews, and the count of rated reviews as the reviews screen counts them. */
    private void loadComments() {
        // The title shows 0 until the count answers, and keeps 0 if the count fails.
        commentTitle.setText(String.format(getString(R.string.pro_comment_title), 0));
        ProductApi2.getInstance().getCommentCount(productId, 100, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                try {
                    // The body can be read only once, and it is parsed here as a JSON object.
                    JSONObject counts = new JSONObject(body.string());
                    // Only the good, normal and bad keys are added, and optInt gives 0 for a
                    // missing key. {"0":1,"1":2,"2":5,"3":4} gives 8.
                    int all = counts.optInt("2") + counts.optInt("1") + counts.optInt("0");
                    if (context != null) {
                        commentTitle.setText(String.format(getString(R.string.pro_comment_title), all));
                    }
                } catch (Exception e) {
                    ToastUtil.log("comment count " + e);
                }
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.log("comment count " + e);
            }
        });
        // Type 100 sends no type filter, so the preview holds the first COMMENT_PREVIEW reviews of
        // every rating, newest first.
        ProductApi2.getInstance().getComments(productId, 100, 0, COMMENT_PREVIEW, new ApiCallbacks.ApiCallback<MaxResponse<Comment>>() {
            @Override
            public void onSuccess(MaxResponse<Comment> result) {
                if (context == null) {
                    return;
                }
                // Cleared before the refill so a repeat load adds no duplicate rows; the empty
                // text shows when none came back.
                comments.clear();
                if (result != null && result.getResults() != null) {
                    comments.addAll(result.getResults());
                }
                commentAdapter.notifyDataSetChanged();
                commentEmpty.setVisibility(comments.isEmpty() ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onFail(Throwable e) {
                if (context != null) {
                    commentEmpty.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.attr_layout) {
            showAttrDialog(ACTION_CHOOSE);
        } else if (id == R.id.group_layout) {
            // Before the group buy begins, the row only shows a toast. With attributes the picker
            // comes first and its confirm opens the group list; without them the list opens at
            // once.
            if (System.currentTimeMillis() <= product.getGroupBegin()) {
                ToastUtil.show(context, R.string.pro_group_not_started);
            } else if (hasAttrs()) {
                showGroupAttrDialog(ACTION_GROUP);
            } else {
                showGroupDialog(ACTION_GROUP);
            }
        } else if (id == R.id.group_rule) {
            showGroupRule();
        } else if (id == R.id.vip_layout) {
            Intent intent = new Intent(context, VipDiscountActivity.class);
            // Carries the discounts loadVipDiscounts kept; the row is only visible once they have
            // come.
            intent.putExtra("vip_discount_list", vipDiscounts);
            startActivity(intent);
        } else if (id == R.id.package_layout) {
            Intent intent = new Intent(context, ProductPackageActivity.class);
            intent.putExtra("product_id", productId);
            intent.putExtra("attr_text", selectedAttr == null ? null : selectedAttr.getName());
            intent.putExtra("attr_key", selectedAttr == null ? null : selectedAttr.getKey());
            intent.putExtra("product_pic", product.getCoverIcon());
            intent.putExtra("product_stock", selectedAttr != null ? selectedAttr.getStock() : product.getStock());
            // The package screen gets basePrice, not the member price.
            intent.putExtra("product_price", basePrice());
            startActivity(intent);
        } else if (id == R.id.comment_more) {
            Intent intent = new Intent(context, ReviewActivity.class);
            intent.putExtra("id", productId);
            startActivity(intent);
        } else if (id == R.id.web_fullscreen) {
            Intent intent = new Intent(context, DetailWebviewActivity.class);
            intent.putExtra("content", detail);
            intent.putExtra("simple_detail", simpleDetail);
            startActivity(intent);
        }
    }

    /** The group-buy rule text, in the web page screen. */
    private void showGroupRule() {
        ProductApi2.getInstance().getGroupRule(productId, new ApiCallbacks.ApiCallback<GroupRule>() {
            @Override
            public void onSuccess(GroupRule rule) {
                if (context == null) {
                    return;
                }
                // A missing or empty rule shows a toast instead of opening a blank page.
                if (rule == null || TextUtils.isEmpty(rule.getContent())) {
                    ToastUtil.show(context, R.string.empty);
                    return;
                }
                Intent intent = new Intent(context, WebViewActivity.class);
                intent.putExtra("intent_key_title", getString(R.string.pro_activity_detail_group_rule_action));
                intent.putExtra("intent_key_content", rule.getContent());
                startActivity(intent);
            }

            @Override
            public void onFail(Throwable e) {
                if (context != null) {
                    ToastUtil.showError(context, e);
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing context is what the pending request callbacks check before they touch any view.
        context = null;
    }
}
