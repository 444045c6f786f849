/*
 * Lets the user redeem a voucher by typing a code and pressing exchange. The button is enabled
 * only while the input has at least one character. On success the activity shows a toast, returns
 * RESULT_OK to its caller and closes. On failure it shows a server-supplied message when one can
 * be parsed, and the screen stays open.
 */
package com.ixdelin.mobile.module.product.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.listeners.SimpleTextWatcher;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.R;
import com.ixdelin.mobile.module.product.api.ProductApi2;

import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class VoucherExchangeActivity extends BaseProductActivity {
    private EditText codeInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mproduct_activity_voucher_exchange);
        init();
    }

    private void init() {
        initToolbar();
        initViews();
    }

    private void initViews() {
        codeInput = (EditText) findViewById(R.id.voucher_code);
        final Button exchangeButton = (Button) findViewById(R.id.exchange_btn);
        exchangeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                exchange();
            }
        });

        // The button starts disabled because the input starts empty. The watcher then enables or
        // disables it on each edit.
        exchangeButton.setEnabled(false);
        codeInput.addTextChangedListener(new SimpleTextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Only length is checked, so a code made of spaces enables the button.
                if (s.length() > 0) {
                    exchangeButton.setEnabled(true);
                } else {
                    exchangeButton.setEnabled(false);
                }
            }
        });
    }


    private void exchange() {
        // The code is sent exactly as typed, without trimming. Pressing the button again while a
        // request is pending sends another request.
        ProductApi2.getInstance().exchangeVoucher(codeInput.getText().toString(), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                ToastUtil.show(VoucherExchangeActivity.this, R.string.pro_activity_voucher_exchange_success);
                // RESULT_OK tells the launching screen that a voucher was redeemed.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(Throwable throwable) {
                try {
                    // The failure message is parsed as JSON carrying "errorMessage". If parsing
                    // fails, the plain error is shown instead; the screen stays open either way.
                    JSONObject jsonObject = new JSONObject(throwable.getMessage());
                    // A missing "errorMessage" key also throws JSONException, so it takes the same
                    // fallback as a body that is not JSON.
                    String message = jsonObject.getString("errorMessage");
                    ToastUtil.show(VoucherExchangeActivity.this, message);
                } catch (JSONException e) {
                    e.printStackTrace();
                    ToastUtil.showError(VoucherExchangeActivity.this, throwable);
                }
            }
        });
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pro_activity_voucher_exchange_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
