/*
 * Shows one order line's product summary beside a remark box capped at 100 characters, and sends
 * the remark to the server when the toolbar's save text is tapped. bindItem reads the Item and a
 * shop flag from the launching Intent, prefills any existing remark and keeps an "n/100" counter
 * in step with edits. setupToolbar runs first, but its click handler reads remarkInput and item
 * only when tapped, after bindItem has set both. On success the sent remark goes back to the
 * caller with RESULT_OK; on failure the save text is re-enabled and the error message is toasted.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.common.utils.ImageLoader;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ImageUrlUtils;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.models.Item;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import okhttp3.ResponseBody;

// 订单备注
public class OrderRemarkInputActivity extends BaseActivity {

    private EditText remarkInput;
    private Item item;
    /**
     * Passed to applyPriceColor when the price colour is chosen; false when the launching Intent
     * lacks the extra.
     */
    private boolean shopFlag;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_order_remark_input);
        initViews();
    }

    private void initViews() {
        setupToolbar();
        bindItem();
    }

    private void setupToolbar() {
        // The member id is read once, when the toolbar is built, and is reused for every save tap.
        final String userId = LocalStore.getInstance().getUserId(this);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        ((TextView) toolbar.findViewById(R.id.title)).setText(R.string.activity_common_remark);
        final TextView saveView = (TextView) toolbar.findViewById(R.id.txt);
        saveView.setText(R.string.activity_common_remark_save);
        saveView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled until the request answers, so a second tap cannot send a duplicate
                // update while one is in flight.
                saveView.setEnabled(false);
                final String remark = remarkInput.getText().toString();
                // The order id and the item's numeric id, turned into a string, pick the line to
                // update; an empty box sends an empty remark.
                ProductApi2.getInstance().updateRemark(userId, item.getOrderId(), String.valueOf(item.getId()), remark, new ApiCallbacks.ApiCallback<ResponseBody>() {
                    @Override
                    public void onSuccess(ResponseBody result) {
                        // The returned text is the one sent, so the caller receives exactly what
                        // the server saved.
                        setResult(RESULT_OK, new Intent().putExtra("intent_key_remark_txt", remark));
                        finish();
                    }

                    @Override
                    public void onFail(Throwable err) {
                        // Re-enabled so the user can retry; the screen stays open with the typed
                        // text kept.
                        saveView.setEnabled(true);
                        ToastUtil.show(OrderRemarkInputActivity.this, err.getMessage());
                    }
                });
            }
        });
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void bindItem(){
        // item must be present: every later step in this method dereferences it.
        item = (Item) getIntent().getSerializableExtra("intent_key_product_item");
        shopFlag = getIntent().getBooleanExtra("intent_key_shop_flag", false);
        remarkInput = (EditText) findViewById(R.id.item_order_remark_txt);
        // Capping input at 100 characters keeps the counter below within "100/100".
        InputFilter[] filters = {new InputFilter.LengthFilter(100)};
        remarkInput.setFilters(filters);
        if(!TextUtils.isEmpty(item.getRemark())){
            remarkInput.setText(item.getRemark());
            // Puts the cursor after the prefilled text, e.g. at 12 for a 12-character remark.
            remarkInput.setSelection(item.getRemark().length());
        }
        final TextView countText = (TextView) findViewById(R.id.txt_no);
        // Starting count, e.g. "12/100" for a 12-character saved remark or "0/100" when none was
        // saved.
        countText.setText(remarkInput.getText().toString().length()+"/100");
        remarkInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Recounted after each edit; the filter trims pasted text first, so a long paste
                // still shows "100/100".
                countText.setText(s.toString().length()+"/100");
            }
        });
        ImageView coverImage = (ImageView) findViewById(R.id.item_order_product_icon);
        TextView titleView = (TextView) findViewById(R.id.item_order_product_title);
        TextView amountView = (TextView) findViewById(R.id.item_order_product_no);
        TextView priceView = (TextView) findViewById(R.id.item_order_product_price);
        TextView tagtextview = (TextView) findViewById(R.id.product_label);
        TextView customtextView = (TextView) findViewById(R.id.item_order_product_attr);
        EditText remarkBtn = (EditText) findViewById(R.id.item_order_remark_txt);
        String coverIcon = item.getCoverIcon();
        String title = item.getTitle();
        int amount = item.getCount();
        long price = item.getPrice();
        String customtext = item.getCustomAttrInfo();

        // The cover is requested at 86 by 86 with a placeholder shown until it loads.
        ImageLoader.with(this).load(ImageUrlUtils.getResizedUrl(this, coverIcon, 86, 86)).placeholder(R.mipmap.def_item).into(coverImage);
        titleView.setText(title);
        amountView.setText(String.format(getString(R.string.activity_my_order_product_no), amount));

        priceView.setVisibility(View.VISIBLE);
        // Gift items show a gift label instead of a price and skip the price colouring.
        if (item.isGift()) {
            priceView.setText(R.string.cart_promotion_gift);
        } else {
            priceView.setText(String.format(getString(R.string.activity_my_order_product_price), ScreenUtils.formatPrice(price)));
            ScreenUtils.applyPriceColor(priceView, R.color.r_color_major, shopFlag, item);
        }
        customtextView.setText(customtext);

        if (TextUtils.isEmpty("")) {
            tagtextview.setVisibility(View.GONE);
        } else {
            tagtextview.setVisibility(View.VISIBLE);
            tagtextview.setText("" );
        }
        // The tag view ends hidden whichever branch ran above.
        tagtextview.setVisibility(View.GONE);


    }
}
