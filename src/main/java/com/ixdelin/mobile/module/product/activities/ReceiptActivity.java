/*
 * Lets the user say whether a receipt is needed and, if so, enter its head type, head name, tax
 * number and content item, then returns them to the caller as a four-string array under the
 * "receipt" extra. onCreate copies any earlier array from the intent extras into headType,
 * headName, contentItem and headNumber, and initViews uses them to preset the need/no-need toggle,
 * the head radio group and the text fields. Content choices arrive later from ProductApi2 and are
 * added as radio buttons whose ids are their list indices, so the confirm handler can map the
 * checked id back into receiptItems.
 */
package com.ixdelin.mobile.module.product.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;
import com.ixdelin.mobile.module.product.models.Receipt;

import java.util.ArrayList;

public class ReceiptActivity extends BaseProductActivity implements View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private Context context;
    private Button needButton, noNeedButton;
    private RelativeLayout headLayout, contentLayout;
    private LinearLayout headContainer,numberContainer;
    private RadioGroup contentRadioGroup,headRadioGroup;
    /**
     * Values from the incoming bundle; they are read only while presetting the views and when the
     * content list arrives, never updated from user edits.
     */
    private String headType, contentItem, headName, headNumber;
    private EditText numberEdit,companyEdit;
    // [0] head type, [1] head name, [2] content item, [3] tax number
    private String[] receiptData;
    /**
     * Content choices from the server, null until getReceiptSetting succeeds; position i matches
     * the radio button with id i.
     */
    private ArrayList<String> receiptItems;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_receipt);
        Bundle bundle = getIntent().getExtras();
        if (null != bundle){
            // The array is read in the order head type, head name, content item, tax number, the
            // same layout that onClick builds into receiptData.
            String[] bundleReceipt = bundle.getStringArray("receipt");
            headType = bundleReceipt[0];
            contentItem = bundleReceipt[2];
            headName = bundleReceipt[1];
            headNumber = bundleReceipt[3];
        }
        initViews();
    }


    private void initViews() {
        context = this;
        // A new array for each start; a slot that onClick never fills stays null, for example [2]
        // when no content list has loaded.
        receiptData = new String[4];
        setupToolbar();
        needButton = (Button) findViewById(R.id.receipt_info_need);
        noNeedButton = (Button) findViewById(R.id.receipt_info_no_need);
        needButton.setOnClickListener(this);
        noNeedButton.setOnClickListener(this);
        needButton.setSelected(true);
        headLayout = (RelativeLayout) findViewById(R.id.head_layout);
        contentLayout = (RelativeLayout) findViewById(R.id.content_layout);
        headContainer = (LinearLayout) findViewById(R.id.ll_head_layout);
        numberContainer = (LinearLayout) findViewById(R.id.ll_number_layout);
        numberEdit = (EditText) findViewById(R.id.receipt_edit_number);
        companyEdit = (EditText) findViewById(R.id.receipt_edit_company);
        headRadioGroup = (RadioGroup) findViewById(R.id.radio_group_receipt_head);
        contentRadioGroup = (RadioGroup) findViewById(R.id.radio_group_receipt_content);
        headRadioGroup.setOnCheckedChangeListener(this);

        findViewById(R.id.receipt_confirm).setOnClickListener(this);

        // The request is started before the presets below, but its callback reads contentItem,
        // which onCreate has already filled.
        loadReceiptItems();

        // An empty head name is taken to mean no receipt was chosen before, so this branch decides
        // the final toggle state and overrides the selection made above.
        if (TextUtils.isEmpty(headName)){
            needButton.setSelected(false);
            noNeedButton.setSelected(true);
            headLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
        }else {
            needButton.setSelected(true);
            noNeedButton.setSelected(false);
            headLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
            // Any head type other than the self string, including an empty one, is treated as a
            // company head and restores the tax number; checking the radio also fires
            // onCheckedChanged, which sets the number row and hint.
            if (TextUtils.isEmpty(headType) || !headType.equals(getString(R.string.pro_activity_receipt_head_self))) {
                headRadioGroup.check(R.id.receipt_radio_company);
                numberEdit.setText(headNumber);
            } else {
                headRadioGroup.check(R.id.receipt_radio_self);
            }
            companyEdit.setText(headName);
            // Puts the cursor after the restored name.
            companyEdit.setSelection(headName.length());
        }
    }

    /**
     * A failure is ignored, which leaves contentRadioGroup empty and receiptItems null, so
     * confirming then leaves receiptData[2] as null.
     */
    private void loadReceiptItems() {
        ProductApi2.getInstance().getReceiptSetting(new ApiCallbacks.ApiCallback<Receipt>() {
            @Override
            public void onFail(Throwable reason) {

            }

            @Override
            public void onSuccess(Receipt model) {
                if (null != model && null != model.getList()) {
                    receiptItems = (ArrayList<String>) model.getList();
                    for (int i = 0; i < receiptItems.size(); i++) {
                        RadioButton radioButton = new RadioButton(context);
                        radioButton.setButtonDrawable(R.drawable.ic_radio_bg);
                        // The id is the list index so onClick can call
                        // receiptItems.get(contentId); the third item, for example, gets id 2.
                        radioButton.setId(i);
                        radioButton.setTextColor(context.getResources().getColor(R.color.normal_font_color));
                        radioButton.setTextSize(14);
                        // With no saved item the first button is preselected; otherwise the one
                        // whose text equals contentItem.
                        if (TextUtils.isEmpty(contentItem)) {
                            if (i == 0){
                                radioButton.setChecked(true);
                            }
                        }else {
                            if (contentItem.equals(receiptItems.get(i))){
                                radioButton.setChecked(true);
                            }
                        }
                        radioButton.setGravity(Gravity.CENTER_VERTICAL);
                        radioButton.setText(receiptItems.get(i));
                        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        radioButton.setPadding(ScreenUtils.dpToPx(context, 8), ScreenUtils.dpToPx(context, 10), 0, ScreenUtils.dpToPx(context, 10));
                        radioButton.setLayoutParams(params);
                        contentRadioGroup.addView(radioButton);
                    }
                    // When the saved item is not in the list nothing is checked, so the button
                    // with id 0, the first item, is checked instead.
                    if (contentRadioGroup.getCheckedRadioButtonId() < 0) {
                        contentRadioGroup.check(0);
                    }
                }
            }
        });
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pro_activity_receipt_info_label);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.receipt_info_need) {
            needButton.setSelected(true);
            noNeedButton.setSelected(false);
            headLayout.setVisibility(View.VISIBLE);
            contentLayout.setVisibility(View.VISIBLE);
        } else if (id == R.id.receipt_info_no_need) {
            needButton.setSelected(false);
            noNeedButton.setSelected(true);
            headLayout.setVisibility(View.GONE);
            contentLayout.setVisibility(View.GONE);
        } else if (id == R.id.receipt_confirm) {
            // The selected state of needButton is the only flag that records whether a receipt is
            // wanted.
            if (needButton.isSelected()) {
                // A self head needs only a name and clears the tax number to null; a company head
                // needs both name and tax number. A missing value shows a toast and returns,
                // keeping the activity open.
                if (headRadioGroup.getCheckedRadioButtonId() == R.id.receipt_radio_self) {
                    receiptData[1] = companyEdit.getText().toString();
                    receiptData[0] = getString(R.string.pro_activity_receipt_head_self);
                    if (TextUtils.isEmpty(receiptData[1])) {
                        ToastUtil.show(context, R.string.pro_activity_receipt_toast);
                        return;
                    }
                    receiptData[3] = null;

                } else {
                    receiptData[0] = getString(R.string.pro_activity_receipt_head_company);
                    receiptData[1] = companyEdit.getText().toString();
                    if (TextUtils.isEmpty(receiptData[1])) {
                        ToastUtil.show(context, R.string.pro_activity_receipt_toast);
                        return;
                    }
                    receiptData[3] = numberEdit.getText().toString();
                    if (TextUtils.isEmpty(receiptData[3])) {
                        ToastUtil.show(context, R.string.pro_activity_receipt_head_number_hint);
                        return;
                    }
                }
                int contentId = contentRadioGroup.getCheckedRadioButtonId();
                // The bounds check covers the case where the content list has not loaded, or a
                // button id falls outside the list.
                if (null != receiptItems && contentId >=0 && contentId < receiptItems.size()) {
                    receiptData[2] = receiptItems.get(contentId);
                }
                Intent intent = new Intent();
                intent.putExtra("receipt", receiptData);
                setResult(RESULT_OK, intent);
                finish();
            } else {
                // No array is attached, so the caller gets RESULT_OK without a "receipt" extra,
                // which marks that no receipt is wanted.
                setResult(RESULT_OK, new Intent());
                finish();
            }
        }
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        if (checkedId == R.id.receipt_radio_self) {
            numberContainer.setVisibility(View.GONE);
            companyEdit.setHint(getString(R.string.pro_activity_receipt_head_self_hint));
        } else {
            numberContainer.setVisibility(View.VISIBLE);
            companyEdit.setHint(getString(R.string.pro_activity_receipt_head_company_hint));

        }
    }
}
