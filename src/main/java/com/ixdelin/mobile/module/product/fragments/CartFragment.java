/*
 * Shows the user's cart as blocks of products, followed by a paged list of recommended products,
 * with a bottom bar that is either the pay bar or the edit bar. Each resume calls loadCart, which
 * runs a fixed chain: the server cart list rebuilds blocks, adjustCartCounts snaps quantities to
 * each item's minimum and step, and calculateCart asks the server for per-block totals before the
 * bar, the select-all box and the empty state are refreshed. The blocks list is the same instance
 * the adapter renders, so it is cleared and refilled in place and never replaced. The editMode
 * flag decides which bar and which select-all checkbox are kept in sync. Checkout first validates
 * the selection, then may warn about first-order offers across freight templates or split
 * integral-shop items from normal items.
 */
package com.ixdelin.mobile.module.product.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.design.widget.BottomSheetDialog;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.AppConfigManager;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.FavorAddResponse;
import com.ixdelin.mobile.module.common.models.FavorPost;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.LoginHelper;
import com.ixdelin.mobile.module.common.utils.NavTitleHelper;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.widget.SpaceItemDecoration;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.activities.OrderConfirmActivity;
import com.ixdelin.mobile.module.product.adapters.PromotionActive;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.helpers.CartBadgeUpdater;
import com.ixdelin.mobile.module.product.helpers.CartEmptyTipHelper;
import com.ixdelin.mobile.module.product.models.BlockResult;
import com.ixdelin.mobile.module.product.models.CalcCartData;
import com.ixdelin.mobile.module.product.models.CartBlock;
import com.ixdelin.mobile.module.product.models.CartProductCountData;
import com.ixdelin.mobile.module.product.models.CartProductItem;
import com.ixdelin.mobile.module.product.models.ProductArea;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import okhttp3.ResponseBody;

/**
 * One onClick serves the pay, favourite and delete buttons, told apart by view id. One
 * onCheckedChanged serves both select-all checkboxes, so code that sets either box must first
 * detach this listener.
 */
public class CartFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

    private Context context;
    private View rootView;
    private RecyclerView recyclerView;
    /**
     * The toolbar label that toggles edit mode; it is not an input field.
     */
    private TextView editText;
    private View payLayout, editLayout, bottomLayout;
    private PromotionActive adapter;
    /**
     * Handed to the adapter as its data source in initViews; loadCart clears and refills this same
     * list so the adapter sees every change.
     */
    private List<CartBlock> blocks;
    private CheckBox payCheckBox, editCheckBox;
    private TextView totalPayText;
    private Button payButton, favButton, deleteButton;
    /**
     * Last total written by updatePayInfo, taken from the server block results rather than from
     * item prices.
     */
    private long totalPrice;
    /**
     * False means the pay bar and payCheckBox are active; true means the edit bar and editCheckBox
     * are active.
     */
    private boolean editMode;
    private View loading, emptyView;
    private Drawable checkedDrawable;
    private LinearLayoutManager layoutManager;
    private ImageButton backTopButton;
    private TextView pageIndicator;
    private ProductArea productArea;
    /**
     * Paging state for the recommended products. loadedCount is the offset of the next request,
     * noMoreData stops further requests, loadingMore blocks overlapping requests and tells
     * onSuccess to append, and footerShown makes the bottom-reached text be set once.
     */
    private boolean noMoreData = false;
    /**
     * totalItemCount is the number of product rows across all kept blocks; the select-all boxes
     * show checked when getCheckedKindCount equals it.
     */
    private int totalItemCount, loadedCount;
    private boolean loadingMore;
    private boolean footerShown;
    /**
     * Sum of all vertical scroll deltas since the last back-to-top tap, compared with
     * scrollThreshold, which is one screen height.
     */
    private int scrollOffset;
    private int scrollThreshold;

    //Separate pay
    private int normalCount;
    /**
     * These totals and item lists are rebuilt by needSeparatePay and read later by
     * bindSeparatePayItem, so the dialog always shows the selection as of the last pay tap.
     */
    private long normalPrice;
    private int integralCount;
    private long integralPrice;
    private long integralAmount;
    private ArrayList<CartProductItem> normalItems;
    private ArrayList<CartProductItem> integralItems;

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The context is refreshed on every call, but the view tree is inflated once and reused
        // while rootView is set, so the list, adapter and scroll listener survive tab switches.
        context = getActivity();

        if (rootView == null) {
            // The badge is refreshed only when the view is first built; later refreshes happen
            // after quantities are pushed in adjustCartCounts.
            new CartBadgeUpdater(context).update();
            rootView = inflater.inflate(R.layout.mproduct_fragment_cart, container, false);
            initViews(rootView);
        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up cart changes made on other screens.
        loadCart();
    }

    private void initViews(final View rootView) {
        // mutate gives this drawable its own state, so the colour filter below does not tint other
        // users of the same resource.
        checkedDrawable = context.getResources().getDrawable(R.drawable.ic_pay_selected);
        checkedDrawable.mutate();
        checkedDrawable.setColorFilter(context.getResources().getColor(R.color.text_color_high_light), PorterDuff.Mode.SRC_ATOP);
        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        TextView title = (TextView) rootView.findViewById(R.id.title);
        NavTitleHelper.setupTitle(context, title, R.bool.hidden_nav_title_pcart, R.string.activity_main_tab_pcart, R.string.activity_main_nav_pcart);
        editText = (TextView) toolbar.findViewById(R.id.edit);
        // Toggles editMode and swaps the bars. Around each setCheckBoxState call the listener is
        // detached, because setChecked would otherwise fire onCheckedChanged, which checks or
        // unchecks every item and calls checkAllCart.
        toolbar.findViewById(R.id.edit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editMode) {
                    editText.setText(R.string.activity_cart_toolbar_edit);
                    editMode = false;
                    editLayout.setVisibility(View.GONE);
                    payLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    payCheckBox.setOnCheckedChangeListener(null);
                    // Select-all shows checked only when checked kinds equal all rows. For
                    // example, 3 rows with 2 checked and 1 presell count as 3, so the box is
                    // checked.
                    if (getCheckedKindCount() == totalItemCount) {
                        setCheckBoxState(payCheckBox, true);
                    } else {
                        setCheckBoxState(payCheckBox, false);
                    }
                    payCheckBox.setOnCheckedChangeListener(CartFragment.this);
                    // The pay bar is visible again, so its total and button state are recomputed
                    // from the current blocks.
                    updatePayInfo();
                } else {
                    // Entering edit mode shows the edit bar and only syncs editCheckBox; the pay
                    // totals are left as they were.
                    editText.setText(R.string.activity_cart_toolbar_edit_done);
                    editMode = true;
                    editLayout.setVisibility(View.VISIBLE);
                    bottomLayout.setVisibility(View.VISIBLE);
                    payLayout.setVisibility(View.GONE);
                    editCheckBox.setOnCheckedChangeListener(null);
                    if (getCheckedKindCount() == totalItemCount) {
                        setCheckBoxState(editCheckBox, true);
                    } else {
                        setCheckBoxState(editCheckBox, false);
                    }
                    editCheckBox.setOnCheckedChangeListener(CartFragment.this);
                }
            }
        });
        recyclerView = (RecyclerView) rootView.findViewById(R.id.shop_list);
        payLayout = rootView.findViewById(R.id.pay_layout);
        editLayout = rootView.findViewById(R.id.edit_layout);
        bottomLayout = rootView.findViewById(R.id.bottom);
        // The edit bar starts hidden; the editMode branch further down sets the final visibility.
        editLayout.setVisibility(View.GONE);
        payCheckBox = (CheckBox) rootView.findViewById(R.id.pay_checkbox);
        payCheckBox.setOnCheckedChangeListener(this);
        editCheckBox = (CheckBox) rootView.findViewById(R.id.edit_checkbox);
        editCheckBox.setOnCheckedChangeListener(this);
        totalPayText = (TextView) rootView.findViewById(R.id.total_pay);
        payButton = (Button) rootView.findViewById(R.id.pay_button);
        payButton.setOnClickListener(this);
        favButton = (Button) rootView.findViewById(R.id.fav_button);
        favButton.setOnClickListener(this);
        deleteButton = (Button) rootView.findViewById(R.id.delete_button);
        deleteButton.setOnClickListener(this);
        loading = rootView.findViewById(R.id.loading);
        emptyView = rootView.findViewById(R.id.empty);
        emptyView.setVisibility(View.GONE);
        CartEmptyTipHelper.setEmptyCartText((TextView) rootView.findViewById(R.id.empty_text));
        // The null checks keep an existing list and adapter, so the data and the adapter's
        // reference to it stay the same object.
        if (blocks == null) {
            blocks = new ArrayList<>();
        }
        if (adapter == null) {
            // The adapter calls back after a row is changed. The callback resyncs the active bar
            // and checkbox. cartChanged true reloads the whole cart from the server; false only
            // refreshes the empty state.
            adapter = new PromotionActive(blocks, new PromotionActive.OnCartChangedListener() {
                @Override
                public void onCartChanged(boolean cartChanged) {
                    // Shown again here because updateEmptyState hides the edit label while the
                    // cart is empty.
                    editText.setVisibility(View.VISIBLE);
                    if (editMode) {
                        payLayout.setVisibility(View.GONE);
                        editLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                        editCheckBox.setOnCheckedChangeListener(null);
                        if (getCheckedKindCount() == totalItemCount) {
                            setCheckBoxState(editCheckBox, true);
                        } else {
                            setCheckBoxState(editCheckBox, false);
                        }
                        editCheckBox.setOnCheckedChangeListener(CartFragment.this);
                        updateEditButtons();
                    } else {
                        payLayout.setVisibility(View.VISIBLE);
                        bottomLayout.setVisibility(View.VISIBLE);
                        editLayout.setVisibility(View.GONE);
                        payCheckBox.setOnCheckedChangeListener(null);
                        if (getCheckedKindCount() == totalItemCount) {
                            setCheckBoxState(payCheckBox, true);
                        } else {
                            setCheckBoxState(payCheckBox, false);
                        }
                        payCheckBox.setOnCheckedChangeListener(CartFragment.this);
                        updatePayInfo();
                    }
                    // A reload ends in calculateCart, which calls updateEmptyState itself;
                    // otherwise it is called directly.
                    if (cartChanged) {
                        loadCart();
                    } else {
                        updateEmptyState();
                    }
                }
            });
        }
        // Restores the toolbar label, bar and checkbox for the current editMode, using the same
        // detach-set-reattach order as the toggle.
        if (adapter != null && editMode) {
            editText.setText(R.string.activity_cart_toolbar_edit_done);
            bottomLayout.setVisibility(View.VISIBLE);
            editLayout.setVisibility(View.VISIBLE);
            payLayout.setVisibility(View.GONE);
            editCheckBox.setOnCheckedChangeListener(null);
            // The > 0 guard keeps the box unchecked for an empty cart, where both counts are 0.
            if (getCheckedKindCount() > 0 && getCheckedKindCount() == totalItemCount) {
                setCheckBoxState(editCheckBox, true);
            } else {
                setCheckBoxState(editCheckBox, false);
            }
            editCheckBox.setOnCheckedChangeListener(CartFragment.this);
        } else {
            editText.setText(R.string.activity_cart_toolbar_edit);
            editLayout.setVisibility(View.GONE);
            payLayout.setVisibility(View.VISIBLE);
            bottomLayout.setVisibility(View.VISIBLE);
            payCheckBox.setOnCheckedChangeListener(null);
            if (getCheckedKindCount() > 0 && getCheckedKindCount() == totalItemCount) {
                setCheckBoxState(payCheckBox, true);
            } else {
                setCheckBoxState(payCheckBox, false);
            }
            payCheckBox.setOnCheckedChangeListener(CartFragment.this);
        }
        // Attaching the adapter only when none is set avoids resetting the list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(adapter);
        }
        // The back-to-top button scrolls through this layout manager instance, so it must be
        // assigned before initBackTop runs.
        layoutManager = new LinearLayoutManager(context);
        recyclerView.setLayoutManager(layoutManager);
        // The spacing decoration (8 dp on one side) is added only once, so repeated setup does not
        // stack gaps.
        if (recyclerView.getItemDecorationCount() == 0) {
            recyclerView.addItemDecoration(new SpaceItemDecoration(0, 0, ScreenUtils.dpToPx(context, 8), 0));
        }
        // onScrolled drives the back-to-top button; onScrollStateChanged drives paging of
        // recommended products when the list reaches its end.
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Example: with a screen height of 1920 px, after scrolling down 2000 px the
                // offset is 80 px past the threshold and the button shows; scrolling back up by
                // 100 px hides it.
                scrollOffset += dy;
                if (scrollOffset - scrollThreshold > 0) {
                    backTopButton.setVisibility(View.VISIBLE);
                } else {
                    backTopButton.setVisibility(View.GONE);
                }
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false when the list cannot move further down, meaning
                // the last item is reached. Checking on a state change rather than on every scroll
                // step limits the check to once per gesture phase.
                if (!recyclerView.canScrollVertically(1)) {
                    if (!loadingMore && !noMoreData) {
                        loadingMore = true;
                        loadRecommendProducts();
                    } else if (!footerShown && noMoreData) {
                        footerShown = true;
                        View loadFooter = rootView.findViewById(R.id.load_more_footer);
                        if (loadFooter != null) {
                            ((TextView) loadFooter).setText(R.string.all_already_reach_bottom);
                        }
                    }
                }
            }
        });
        initBackTop();
        // The first page of recommendations loads right away, with loadingMore false and
        // loadedCount 0.
        loadRecommendProducts();
    }

    private void initBackTop() {
        // One screen height of scrolling is needed before the back-to-top button appears.
        scrollThreshold = ScreenUtils.getScreenHeight(context);
        pageIndicator = (TextView) rootView.findViewById(R.id.page);
        backTopButton = (ImageButton) rootView.findViewById(R.id.back_top);
        pageIndicator.setVisibility(View.GONE);
        backTopButton.setVisibility(View.GONE);
        backTopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The offset is zeroed by hand because the jump to position 0 is not added up from
                // dy values, so the button hides on the next callback.
                scrollOffset = 0;
                layoutManager.scrollToPosition(0);
            }
        });
    }

    private void loadRecommendProducts() {
        // Requests up to 10 recommended products for the shop_cart area, starting at offset
        // loadedCount.
        ProductApi2.getInstance().getProductArea("shop_cart", loadedCount, 10, new ApiCallbacks.ApiCallback<ProductArea>() {
            @Override
            public void onSuccess(ProductArea page) {
                // A null or empty page ends paging without touching the list already shown.
                if (page != null && page.getProducts() != null && !page.getProducts().isEmpty()) {
                    // The first page is stored and handed to the adapter. Later pages are appended
                    // when the request came from reaching the bottom, and otherwise replace the
                    // held products. For example, 10 and then 10 more give loadedCount 20.
                    if (productArea == null) {
                        productArea = page;
                        adapter.setProductArea(productArea);
                        loadingMore = false;
                    } else {
                        if (loadingMore) {
                            productArea.getProducts().addAll(page.getProducts());
                        } else {
                            productArea.getProducts().clear();
                            productArea.getProducts().addAll(page.getProducts());
                        }
                        loadingMore = false;
                    }
                    adapter.notifyDataSetChanged();
                    emptyView.setVisibility(View.GONE);
                    // A short page is taken as the last one. For example, a page of 7 after 20
                    // loaded items sets noMoreData, and loadedCount becomes 27.
                    if (page.getProducts().size() < 10) {
                        noMoreData = true;
                    }
                    // The next offset is the number of products now held, not the page number.
                    loadedCount = productArea.getProducts().size();
                } else {
                    noMoreData = true;
                }
            }

            @Override
            public void onFail(Throwable throwable) {
                // Clearing the flag on failure lets the next bottom reach retry the same offset.
                loadingMore = false;
            }
        });
    }

    /**
     * Swaps the checkbox icon to match the state. Callers detach the listener first, because
     * setChecked fires onCheckedChanged.
     */
    private void setCheckBoxState(CheckBox checkBox, boolean checked) {
        checkBox.setChecked(checked);
        if (checked) {
            checkBox.setButtonDrawable(checkedDrawable);
        } else {
            checkBox.setButtonDrawable(R.drawable.ic_pay_normal);
        }
    }

    @Override
    public void onClick(View v) {
        // All three buttons need at least one checked kind. Presell rows count toward that number
        // even when they are unchecked.
        if (getCheckedKindCount() == 0) {
            ToastUtil.show(context, R.string.activity_cart_toast_no_check);
            return;
        }
        if (v.getId() == R.id.pay_button) {
            // Guests are sent to login instead of checkout.
            if (LocalStore.getInstance().isGuest(context)) {
                LoginHelper.startLogin(context);
            } else {
                // checkSelectedProducts has already shown the reason with a toast when it returns
                // false.
                if (!checkSelectedProducts()) {
                    return;
                }
                // 选中首单优惠商品且涉及多个运费模板时弹出提示
                boolean isHaveFistBuy = false;
                // Only the first checked non-presell item of each block adds its freight id,
                // because of the break. Example: a first-buy block with freight A and a normal
                // block with freight B give the set {A, B}, size 2, so the dialog appears.
                Set<String> freightIdSet = new HashSet<>();
                for (CartBlock block :
                        blocks) {
                    if (block.isFirstBuy()) {
                        boolean isChecked = false;
                        if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                            for (CartProductItem item : block.getProducts()) {
                                if (item.isChecked() && !item.isPresell()) {
                                    isChecked = true;
                                    freightIdSet.add(item.getFreightId());
                                    break;
                                }
                            }
                        }
                        if (isChecked) {
                            isHaveFistBuy = true;
                        }
                    } else if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                        for (CartProductItem item : block.getProducts()) {
                            if (item.isChecked() && !item.isPresell()) {
                                freightIdSet.add(item.getFreightId());
                                break;
                            }
                        }
                    }
                }
                if (isHaveFistBuy && freightIdSet.size() > 1) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
                    builder.setMessage(R.string.active_dialog_content_first_order);
                    builder.setPositiveButton(R.string.dialog_cart_delete_confirm_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Confirming strips the offer from checked non-presell items in
                            // first-buy blocks, making them normal non-gift items, and empties
                            // those blocks' gifts. It then goes straight to order confirm without
                            // the separate-pay check.
                            for (CartBlock block :
                                    blocks) {
                                if (block.isFirstBuy()) {
                                    if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                                        for (CartProductItem item : block.getProducts()) {
                                            if (item.isChecked() && !item.isPresell()) {
                                                item.setSpecialOfferId("");
                                                item.setSpecialOfferType(CartBlock.TYPE_NORMAL);
                                                item.setGift(false);
                                            }
                                        }
                                    }
                                    block.setGifts(new ArrayList<CartProductItem>());
                                }
                            }
                            goToOrderConfirm();
                            dialog.dismiss();
                        }
                    });
                    builder.setNegativeButton(R.string.dialog_cart_delete_confirm_cancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.create().show();
                } else {
                    // Only a selection that mixes integral-shop items with normal items opens the
                    // separate-pay sheet.
                    if (needSeparatePay()) {
                        showSeparatePayDialog();
                    } else {
                        goToOrderConfirm();
                    }
                }
            }
        } else if (v.getId() == R.id.fav_button) {
            addToFavorites();
        } else if (v.getId() == R.id.delete_button) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.AppCompatAlertDialogStyle);
            builder.setMessage(R.string.dialog_cart_delete_confirm_notice);
            builder.setPositiveButton(R.string.dialog_cart_delete_confirm_sure, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Collects the cart object id of every checked item, presell included.
                    // deleteCartItems reloads the cart on success.
                    ArrayList<String> ids = new ArrayList<>();
                    for (CartBlock block : blocks) {
                        if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                            for (CartProductItem productItem : block.getProducts()) {
                                if (productItem.isChecked()) {
                                    ids.add(productItem.getObjectId());
                                }
                            }
                        }
                    }
                    deleteCartItems(ids);
                }
            });
            builder.setNegativeButton(R.string.dialog_cart_delete_confirm_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builder.create().show();
        }
    }

    /**
     * Rebuilds the separate-pay totals from every checked item, presell included. Quantity is
     * multiplied by unit price; for example, a normal item at 1500 with count 2 adds 2 to
     * normalCount and 3000 to normalPrice. Integral items add both a price and an integral amount.
     */
    private boolean needSeparatePay() {
        boolean result = false;

        normalCount = 0;
        normalPrice = 0;
        integralCount = 0;
        integralPrice = 0;
        integralAmount = 0;
        // Fresh lists on each call, so the dialog buttons send only the current selection.
        normalItems = new ArrayList<>();
        integralItems = new ArrayList<>();

        boolean haveNormal = false;
        boolean haveIntegral = false;
        for (CartBlock block : blocks) {
            if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                for (CartProductItem productItem : block.getProducts()) {
                    if (productItem.isChecked()) {
                        if (productItem.isIntegralShopFlag()) {
                            integralItems.add(productItem);
                            integralCount += productItem.getCount();
                            integralPrice += productItem.getIntegralShopPrice() * productItem.getCount();
                            integralAmount += productItem.getIntegralShopAmount() * productItem.getCount();
                            haveIntegral = true;
                        } else {
                            normalItems.add(productItem);
                            normalCount += productItem.getCount();
                            normalPrice += productItem.getPrice() * productItem.getCount();
                            haveNormal = true;
                        }
                    }
                }
            }
        }

        // True only when both groups are non-empty; a selection of one kind goes straight to
        // goToOrderConfirm.
        if (haveIntegral && haveNormal) {
            result = true;
        }
        return result;
    }

    private void showSeparatePayDialog() {
        // The sheet is shown only while the fragment is attached to an activity.
        if (getActivity() != null) {
            final BottomSheetDialog dialog = new BottomSheetDialog(getActivity());
            View contentView = getLayoutInflater().inflate(R.layout.mproduct_dialog_separate_pay, null);
            bindSeparatePayItem(contentView.findViewById(R.id.normal_item), true);
            bindSeparatePayItem(contentView.findViewById(R.id.integral_item), false);
            dialog.setContentView(contentView);
            dialog.show();
        }
    }

    /**
     * Fills one row of the sheet from the totals computed in needSeparatePay. Its button opens
     * order confirm with just that group's items under the cart_data extra.
     */
    private void bindSeparatePayItem(View itemView, boolean normal) {
        TextView title = (TextView) itemView.findViewById(R.id.title);
        TextView count = (TextView) itemView.findViewById(R.id.count);
        TextView price = (TextView) itemView.findViewById(R.id.price);
        Button button = (Button) itemView.findViewById(R.id.btn);

        if (normal) {
            title.setText(R.string.cart_separate_pay_title_normal);
            count.setText(String.format(context.getString(R.string.cart_separate_pay_count), normalCount));
            price.setText(String.format(context.getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(normalPrice)));
            ScreenUtils.highlightPrice(price);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, OrderConfirmActivity.class);
                    intent.putExtra("cart_data", normalItems);
                    startActivity(intent);
                }
            });
        } else {
            title.setText(R.string.cart_separate_pay_title_integral);
            count.setText(String.format(context.getString(R.string.cart_separate_pay_count), integralCount));
            price.setText(String.format(context.getString(R.string.activity_my_order_total), ScreenUtils.formatPrice(integralPrice)));
            // The integral row passes the summed integral amount, cast to int, so the style helper
            // can show it alongside the price.
            ScreenUtils.setTotalPriceStyle(price, R.color.text_color_high_light, true, (int) integralAmount, integralPrice);
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, OrderConfirmActivity.class);
                    intent.putExtra("cart_data", integralItems);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * Builds the checkout list block by block: checked non-presell items, then all of the block's
     * gifts. Each gift takes the freight id of the last checked item in its own block. Example: a
     * block with checked items of freight A then B gives its gifts freight B.
     */
    private void goToOrderConfirm() {
        ArrayList<CartProductItem> selectedCartItems = new ArrayList<>();
        for (CartBlock block : blocks) {
            String freightId = "";
            if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                for (CartProductItem item : block.getProducts()) {
                    if (item.isChecked() && !item.isPresell()) {
                        selectedCartItems.add(item);
                        freightId = item.getFreightId();
                    }
                }
            }
            // Gifts are added whether or not any item in the block is checked.
            if (block.getGifts() != null && !block.getGifts().isEmpty()) {
                for (CartProductItem giftItem : block.getGifts()) {
                    giftItem.setFreightId(freightId);
                }
                selectedCartItems.addAll(block.getGifts());
            }
        }
        Intent intent = new Intent(context, OrderConfirmActivity.class);
        intent.putExtra("cart_data", selectedCartItems);
        startActivity(intent);
    }

    /**
     * 检查选择的商品
     *
     * @return true 正常
     */
    private boolean checkSelectedProducts() {
        // More than 80 checked kinds stops checkout. This count includes presell rows.
        if (getCheckedKindCount() > 80) {
            // 判断商品种类
            ToastUtil.show(context, R.string.cart_toast_big_than_30);
            return false;
        }
        // Checks run item by item in list order, and the first failure shows its toast and
        // returns. An invalid item shows a gift or product message, a count above the limit-buy
        // number fails (limit 2 with count 3), and a count above stock fails unless stock is -1.
        for (CartBlock block : blocks) {
            if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                for (CartProductItem item : block.getProducts()) {
                    if (item.isChecked()) {
                        if (!item.isValid()) {
                            if (item.isGift()) {
                                ToastUtil.show(context, R.string.cart_toast_no_valid_gift);
                                return false;
                            } else {
                                ToastUtil.show(context, R.string.cart_toast_no_valid_product);
                                return false;
                            }
                        }
                        if (item.isLimitBuy() && item.getCount() > item.getLimitBuyNumber()) {
                            ToastUtil.show(context, R.string.cart_toast_big_than_limit);
                            return false;
                        }
                        if (item.getStock() != -1 && item.getCount() > item.getStock()) {
                            ToastUtil.show(context, R.string.activity_cart_no_more);
                            return false;
                        }
                    }
                }
            }
        }
        return true;
    }

    /**
     * 获取选择的商品的种类数量
     */
    private int getCheckedKindCount() {
        // Counts rows, not quantities, and counts presell rows whether checked or not. Example:
        // one checked row, one unchecked row and one presell row give 2.
        int count = 0;
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        if (item.isChecked() || item.isPresell()) {
                            count += 1;
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * 获取选择的商品数量
     */
    private int getCheckedCount() {
        // Sums quantities of checked non-presell rows. Example: checked rows with counts 2 and 3
        // give 5.
        int count = 0;
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        if (item.isChecked() && !item.isPresell()) {
                            count += item.getCount();
                        }
                    }
                }
            }
        }
        return count;
    }

    /**
     * Starts the chain load → adjustCartCounts → calculateCart; the empty state and bars are
     * refreshed at the end of calculateCart. On failure the previous blocks stay as they were and
     * only the empty state and spinner are updated.
     */
    public void loadCart() {
        ProductApi2.getInstance().getCartBlocks(new ApiCallbacks.ApiCallback<List<CartBlock>>() {
            @Override
            public void onSuccess(List<CartBlock> cartBlockList) {
                // Cleared in place because the adapter holds this same list; totalItemCount is
                // rebuilt alongside it.
                blocks.clear();
                totalItemCount = 0;
                if (cartBlockList != null && !cartBlockList.isEmpty()) {
                    for (CartBlock cartBlock : cartBlockList) {
                        if (cartBlock.getProducts() != null && !cartBlock.getProducts().isEmpty()) {
                            // Package blocks get their master product moved to the front before
                            // being kept; blocks without products are dropped.
                            if (cartBlock.getSpecialOfferType() == CartBlock.TYPE_PACKAGE) {
                                CartFragment.this.moveMasterProductFirst(cartBlock);
                            }
                            blocks.add(cartBlock);
                            totalItemCount += cartBlock.getProducts().size();
                        }
                    }
                }

                // The spinner hides as soon as the list arrives, while totals are still being
                // computed.
                adjustCartCounts();
                loading.setVisibility(View.GONE);
            }

            @Override
            public void onFail(Throwable throwable) {
                // The spinner also hides on failure, so it does not stay visible.
                updateEmptyState();
                loading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Snaps each quantity in non-package blocks to the item's minimum plus a whole number of
     * steps, and pushes only the changed rows to the server.
     */
    private void adjustCartCounts() {
        ArrayList<CartProductCountData> counts = new ArrayList<>();
        for (CartBlock block : blocks) {
            if (block.getSpecialOfferType() != CartBlock.TYPE_PACKAGE && block.getProducts() != null && !block.getProducts().isEmpty()) {
                for (CartProductItem cartItem :
                        block.getProducts()) {
                    int oldCount = cartItem.getCount();
                    // Minimum and step values below 1 are treated as 1, which also keeps the
                    // modulo below from dividing by zero.
                    int minBuyNumber = cartItem.getMinBuyNumber() < 1 ? 1 : cartItem.getMinBuyNumber();
                    int addNumber = cartItem.getAddNumber() < 1 ? 1 : cartItem.getAddNumber();
                    if (cartItem.getCount() - minBuyNumber < 0) {
                        cartItem.setCount(minBuyNumber);
                    } else {
                        // Counts above the minimum are rounded down to the nearest valid step.
                        // Example: minimum 3, step 2, count 8 gives excess (8-3)%2 = 1, so the
                        // count becomes 7. Count 2 is below the minimum and becomes 3.
                        int excess = (cartItem.getCount() - minBuyNumber) % addNumber;
                        cartItem.setCount(cartItem.getCount() - excess);
                    }
                    // Only rows whose count actually moved are sent.
                    if (cartItem.getCount() != oldCount) {
                        CartProductCountData countData = new CartProductCountData();
                        countData.setNumber(cartItem.getCount());
                        countData.setShopCartId(cartItem.getObjectId());
                        counts.add(countData);
                    }
                }
            }
        }
        // calculateCart runs whether no update was needed, the update succeeded or the update
        // failed, so totals are always refreshed.
        if (counts.size() == 0) {
            calculateCart();
        } else {
            ProductApi2.getInstance().updateCartCounts(counts, new ApiCallbacks.ApiCallback<ResponseBody>() {
                @Override
                public void onSuccess(ResponseBody responseBody) {
                    // After a successful push, the cart-changed flag is cleared and the badge is
                    // refreshed to the new quantities.
                    AppConfigManager.getInstance().setCartChanged(false);
                    new CartBadgeUpdater(context).update();
                    calculateCart();
                }

                @Override
                public void onFail(Throwable throwable) {
                    calculateCart();
                }
            });
        }
    }

    /**
     * Tags every product in the block with the package type, then moves the master product to
     * index 0. If several are flagged as master, the last one found is moved.
     */
    private void moveMasterProductFirst(CartBlock cartBlock) {
        CartProductItem master = null;
        for (CartProductItem product :
                cartBlock.getProducts()) {
            product.setSpecialOfferType(CartBlock.TYPE_PACKAGE);
            if (product.isMasterProduct()) {
                master = product;
            }
        }
        if (master != null) {
            cartBlock.getProducts().remove(master);
            cartBlock.getProducts().add(0, master);
        }
    }

    /**
     * Sends one entry per block, in blocks order, even when the block has no checked items, so the
     * server results can be matched to blocks by index.
     */
    private void calculateCart() {
        ArrayList<CalcCartData> calcCartDatas = new ArrayList<>();
        for (CartBlock block : blocks) {
            ArrayList<CartProductItem> productItems = new ArrayList<>();
            if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                for (CartProductItem item : block.getProducts()) {
                    if (item.isChecked() && !item.isPresell()) {
                        productItems.add(item);
                    }
                }
            }
            // Each entry carries the block's offer id and type with its checked non-presell items.
            CalcCartData calcCartData = new CalcCartData();
            calcCartData.setProducts(productItems);
            calcCartData.setSpecialOfferId(block.getSpecialOfferId());
            calcCartData.setSpecialOfferType(block.getSpecialOfferType());
            calcCartDatas.add(calcCartData);
        }
        ProductApi2.getInstance().calcCart(calcCartDatas, new ApiCallbacks.ApiCallback<List<BlockResult>>() {
            @Override
            public void onSuccess(List<BlockResult> resultList) {
                if (resultList != null && !resultList.isEmpty()) {
                    // Results are applied by position. If fewer results come back than blocks, the
                    // later blocks keep their previous result; a null or empty result list clears
                    // every block's result.
                    for (int i = 0; i < blocks.size(); i++) {
                        if (resultList.size() > i) {
                            blocks.get(i).setBlockResult(resultList.get(i));
                        }
                    }
                } else {
                    for (CartBlock block : blocks) {
                        block.setBlockResult(null);
                    }
                }
                adapter.notifyDataSetChanged();
                updatePayInfo();
                // The checkbox of the active mode is resynced after the recalculation, with its
                // listener detached so no check-all request is triggered.
                if (editMode) {
                    editCheckBox.setOnCheckedChangeListener(null);
                    if (getCheckedKindCount() > 0 && getCheckedKindCount() == totalItemCount) {
                        setCheckBoxState(editCheckBox, true);
                    } else {
                        setCheckBoxState(editCheckBox, false);
                    }
                    editCheckBox.setOnCheckedChangeListener(CartFragment.this);
                } else {
                    payCheckBox.setOnCheckedChangeListener(null);
                    if (getCheckedKindCount() > 0 && getCheckedKindCount() == totalItemCount) {
                        setCheckBoxState(payCheckBox, true);
                    } else {
                        setCheckBoxState(payCheckBox, false);
                    }
                    payCheckBox.setOnCheckedChangeListener(CartFragment.this);
                }
                updateEmptyState();
            }

            @Override
            public void onFail(Throwable throwable) {
                ToastUtil.showError(context, throwable);
                updateEmptyState();
            }
        });
    }

    /**
     * The total comes from the server block results, not from item prices, so it only changes
     * after calculateCart. haveIntegral switches the price text to the style that also shows the
     * integral total.
     */
    private void updatePayInfo() {
        long payTotal = 0, integralPayTotal = 0;
        boolean haveChecked = false, haveIntegral = false;
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        if (item.isChecked()) {
                            if (item.isIntegralShopFlag()) {
                                haveChecked = true;
                                haveIntegral = true;
                            } else {
                                haveChecked = true;
                            }
                        }
                    }
                }
                // Blocks without a result add nothing to either total.
                if (block.getBlockResult() != null) {
                    payTotal += block.getBlockResult().getTotalAmount();
                    integralPayTotal += block.getBlockResult().getTotalIntegralAmount();
                }
            }
        }
        totalPrice = payTotal;
        totalPayText.setText(String.format(context.getString(R.string.product_price), ScreenUtils.formatPrice(totalPrice)));
        ScreenUtils.setTotalPriceStyle(totalPayText, R.color.text_color_high_light, haveIntegral, (int) integralPayTotal, totalPrice);
        payButton.setText(String.format(context.getString(R.string.activity_cart_to_pay), getCheckedCount()));
        // The pay button needs a checked row and a positive non-presell quantity. Example: counts
        // 2 and 3 show 5 in its label.
        payButton.setEnabled(haveChecked && getCheckedCount() > 0);
        // Favourite and delete are enabled whenever getCheckedKindCount is positive.
        if (getCheckedKindCount() > 0) {
            favButton.setEnabled(true);
            deleteButton.setEnabled(true);
        } else {
            favButton.setEnabled(false);
            deleteButton.setEnabled(false);
        }
    }

    /**
     * In edit mode, favourite and delete are enabled as soon as any row, presell included, is
     * checked.
     */
    private void updateEditButtons() {
        boolean haveChecked = false;
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        if (item.isChecked()) {
                            if (!haveChecked) {
                                haveChecked = true;
                            }
                        }
                    }
                }
            }
        }
        favButton.setEnabled(haveChecked);
        deleteButton.setEnabled(haveChecked);
    }

    /**
     * Runs only on user taps, since every code path that sets the boxes detaches this listener
     * first. Presell items are always unchecked, and every other item takes the new state.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        // Presell items are never selected by select-all.
                        if (item.isPresell()) {
                            item.setChecked(false);
                        } else {
                            item.setChecked(isChecked);
                        }
                    }
                }
            }
        }
        // The icon is swapped here because this path does not go through setCheckBoxState.
        if (isChecked) {
            buttonView.setButtonDrawable(checkedDrawable);
        } else {
            buttonView.setButtonDrawable(R.drawable.ic_pay_normal);
        }
        // The server is told about the bulk change, and totals are recalculated only after it
        // succeeds; on failure the local check states stay changed.
        ProductApi2.getInstance().checkAllCart(isChecked, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody response) {
                calculateCart();
            }

            @Override
            public void onFail(Throwable throwable) {
                ToastUtil.showError(context, throwable);
            }
        });
    }

    private void addToFavorites() {
        // Guests see a sign-in prompt instead.
        if (LocalStore.getInstance().isGuest(context.getApplicationContext())) {
            showSignInDialog();
            return;
        }
        String userId = LocalStore.getInstance().getUserId(context);

        List<FavorPost> favorPosts = new ArrayList<>();
        final ArrayList<String> ids = new ArrayList<>();
        if (blocks != null) {
            for (CartBlock block : blocks) {
                if (block.getProducts() != null && !block.getProducts().isEmpty()) {
                    for (CartProductItem item : block.getProducts()) {
                        if (item.isChecked()) {
                            // One favourite entry per checked row; the same rows' cart ids are
                            // kept so they can be removed afterwards.
                            FavorPost post = new FavorPost(item.getProductId(), 1, "");
                            favorPosts.add(post);
                            ids.add(item.getObjectId());
                        }
                    }
                }
            }
        }
        ProductApi2.getInstance().addFavorites(userId, favorPosts, new ApiCallbacks.ApiCallback<FavorAddResponse>() {
            @Override
            public void onSuccess(FavorAddResponse response) {
                ToastUtil.show(context, R.string.toast_favor_add_success);
                // A successful favourite removes the favourited rows from the cart, which then
                // reloads; on failure the cart is left untouched.
                deleteCartItems(ids);
            }

            @Override
            public void onFail(Throwable error) {
                ToastUtil.show(context, R.string.toast_favor_add_fail);
            }
        });
    }

    /**
     * A successful delete reloads the whole cart; a failure only shows the error, leaving the list
     * unchanged.
     */
    private void deleteCartItems(List<String> ids) {
        ProductApi2.getInstance().deleteCart(ids, new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                loadCart();
            }

            @Override
            public void onFail(Throwable reason) {
                ToastUtil.showError(context, reason);
            }
        });
    }

    private void showSignInDialog() {
        // Confirming starts login; the cancel button has no listener, so it just closes the
        // dialog.
        new AlertDialog.Builder(context)
                .setMessage(context.getString(R.string.activity_product_detail_need_sign_in))
                .setPositiveButton(context.getString(R.string.confirm), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        LoginHelper.startLogin(context);
                    }
                }).setNegativeButton(context.getString(R.string.cancel), null).create().show();
    }

    private void updateEmptyState() {
        // An empty cart hides the edit label and both bars. The empty view shows only if no
        // recommended products have loaded, so recommendations are not covered. A non-empty cart
        // restores the label and bar for the current editMode.
        if (blocks.size() == 0) {
            if (productArea == null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            editText.setVisibility(View.GONE);
            payLayout.setVisibility(View.GONE);
            editLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);
        } else {
            emptyView.setVisibility(View.GONE);
            editText.setVisibility(View.VISIBLE);
            if (editMode) {
                editText.setText(R.string.activity_cart_toolbar_edit_done);
                editLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
                payLayout.setVisibility(View.GONE);
            } else {
                editText.setText(R.string.activity_cart_toolbar_edit);
                editLayout.setVisibility(View.GONE);
                payLayout.setVisibility(View.VISIBLE);
                bottomLayout.setVisibility(View.VISIBLE);
            }
        }
    }
}
