/*
 * Stand-in for the account module's sign-in screen, which is not part of these modules: it signs
 * in as a member that the backend stand-in knows (by phone, through POST mems), stores what
 * LocalStore reads, and posts AMEvent.Logined; when a member is signed in it offers sign-out,
 * which clears LocalStore and posts AMEvent.LoginOut. Opened by LoginHelper's deep link
 * <app_id>://module.account.login.
 */
package com.ixdelin.mobile.module.account;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixdelin.mobile.module.common.activities.BaseActivity;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;
import com.ixdelin.mobile.module.common.api.BaseApi;
import com.ixdelin.mobile.module.common.models.AMEvent;
import com.ixdelin.mobile.module.common.utils.LocalStore;
import com.ixdelin.mobile.module.common.utils.ToastUtil;
import com.ixdelin.mobile.module.product.api.ProductApi;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

public class SignInActivity extends BaseActivity {
    private EditText phoneInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(this);
        title.setText("Sign in (stand-in for the account module)");
        layout.addView(title);
        phoneInput = new EditText(this);
        phoneInput.setHint("Phone");
        phoneInput.setText("13800000001");
        layout.addView(phoneInput);
        Button signIn = new Button(this);
        signIn.setText("Sign in");
        signIn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                signIn(phoneInput.getText().toString().trim());
            }
        });
        layout.addView(signIn);
        if (!LocalStore.getInstance().isGuest(this)) {
            Button signOut = new Button(this);
            signOut.setText("Sign out");
            signOut.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    signOut();
                }
            });
            layout.addView(signOut);
        }
        setContentView(layout);
    }

    void signIn(String phone) {
        RequestBody body = RequestBody.create(MediaType.parse("application/json"), "{\"phone\":" + JSONObject.quote(phone) + "}");
        BaseApi.enqueue(BaseApi.create(ProductApi.class).registerOrLogin(body), new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody responseBody) {
                try {
                    JSONObject member = new JSONObject(responseBody.string());
                    String token = (String) member.remove("sessionToken");
                    LocalStore.getInstance().saveLogin(SignInActivity.this, token, member.getString("objectId"), member);
                } catch (Exception e) {
                    onFail(e);
                    return;
                }
                EventBus.getDefault().removeStickyEvent(AMEvent.LoginOut.class);
                EventBus.getDefault().postSticky(new AMEvent.Logined());
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onFail(Throwable e) {
                ToastUtil.showError(SignInActivity.this, e);
            }
        });
    }

    void signOut() {
        LocalStore.getInstance().clearLogin(this);
        EventBus.getDefault().removeStickyEvent(AMEvent.Logined.class);
        EventBus.getDefault().postSticky(new AMEvent.LoginOut());
        setResult(RESULT_OK);
        finish();
    }
}
