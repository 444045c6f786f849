/*
 * Shows the subject and amount of a payment, asks the backend through
 * AddressApi.createCashierOrder for a cashier order built from the intent extras, and only then
 * enables the pay button. Tapping the button hands the stored cashier info to PayProvider.pay. A
 * paid answer sets RESULT_OK and closes; an unpaid one shows a status and re-enables the button
 * for another try. The cashier field is the state shared between the create callback and pay(),
 * and the disabled button makes pay() run only after the create call succeeded.
 */
package com.ixdelin.mobile.module.common.activities;

import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.R;
import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.models.CashierCreateInfo;
import com.ixdelin.mobile.module.common.models.CashierCreateRequest;
import com.ixdelin.mobile.module.common.utils.ScreenUtils;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.pay.PayProvider;

/**
 * The cashier: creates the cashier order for what the caller wants paid and hands it to the pay
 * provider. Extras: orderId and bilNum (comma-joined for several orders), order_price (long,
 * cents), order_subject, payType (0 order, 5 group buy, 10 top-up with the package's objectId,
 * 21 presell deposit with bilNum ending "_dj"). The result is RESULT_OK only when the provider
 * answers paid; leaving unpaid gives RESULT_CANCELED.
 */
public class PayActivity extends BaseActivity {
    /**
     * Set only by a successful create call; pay() passes it to the provider, which is why the
     * button stays disabled until then.
     */
    private CashierCreateInfo cashier;
    private Button payButton;
    private TextView amountText;
    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mcommon_activity_pay);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.pay_title);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Set before anything can fail or be left, so closing through the up arrow, back or after
        // a failed create reports RESULT_CANCELED; only a paid answer overwrites it.
        setResult(RESULT_CANCELED);

        String subject = getIntent().getStringExtra("order_subject");
        long price = getIntent().getLongExtra("order_price", 0L);
        ((TextView) findViewById(R.id.pay_subject)).setText(subject);
        amountText = (TextView) findViewById(R.id.pay_amount);
        // Shows the caller's price at once; the create callback replaces it with the amount the
        // server returned.
        showAmount(price);
        statusText = (TextView) findViewById(R.id.pay_status);
        payButton = (Button) findViewById(R.id.pay_button);
        payButton.setEnabled(false);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });

        CashierCreateRequest request = new CashierCreateRequest();
        request.setOrderId(getIntent().getStringExtra("orderId"));
        request.setBillNum(getIntent().getStringExtra("bilNum"));
        request.setObjectId(getIntent().getStringExtra("objectId"));
        request.setAmount(price);
        request.setSubject(subject);
        // payType defaults to 0, the plain order case, when the extra is absent.
        request.setPayType(getIntent().getIntExtra("payType", 0));
        AddressApi.getInstance().createCashierOrder(request, new ApiCallbacks.ApiCallback<CashierCreateInfo>() {
            @Override
            public void onSuccess(CashierCreateInfo info) {
                cashier = info;
                showAmount(info.getAmount());
                payButton.setEnabled(true);
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(PayActivity.this, e);
                // Falls back to the server_error string when the exception carries no message,
                // null or empty; the pay button stays disabled, so this screen cannot pay after a
                // failed create.
                statusText.setText(TextUtils.isEmpty(e.getMessage()) ? getString(R.string.server_error) : e.getMessage());
            }
        });
    }

    private void showAmount(long cents) {
        amountText.setText(ScreenUtils.replaceMoneyUnit(this,
                String.format(getString(R.string.pay_amount), ScreenUtils.formatPrice(cents))));
        ScreenUtils.highlightPrice(amountText);
    }

    private void pay() {
        // Disabled while the provider runs so a second tap cannot start another payment for the
        // same cashier order.
        payButton.setEnabled(false);
        statusText.setText(R.string.pay_in_progress);
        PayProvider.pay(this, cashier, new PayProvider.PayCallback() {
            @Override
            public void onResult(boolean paid) {
                if (paid) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    statusText.setText(R.string.pay_not_paid);
                    payButton.setEnabled(true);
                }
            }
        });
    }
}
