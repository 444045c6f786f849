/*
 * Checks BaseApi's failure path: a cart-count request made without a session is refused by the
 * test server, and the callback must get a BaseApi.ApiException with status 401 and the server's
 * message instead of onSuccess. Both callbacks add to one list, so the test can wait for whichever
 * answers and then check its type.
 */
package com.ixdelin.mobile.module.common.api;

import static com.ixdelin.mobile.module.AppTestSupport.freshStart;
import static com.ixdelin.mobile.module.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ixdelin.mobile.module.product.api.ProductApi2;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {

    /** A refused request (a guest asking for a cart) reaches onFail, not onSuccess, with the server's code and message. */
    @Test
    public void refusedReplyReachesOnFailWithTheServersMessage() throws Exception {
        freshStart();
        // BaseApi is set up with this run's application before any request goes through
        // ProductApi2.
        BaseApi.init(RuntimeEnvironment.getApplication());
        final List<Object> answers = new ArrayList<>();
        ProductApi2.getInstance().getCartCount(new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                answers.add(body);
            }

            @Override
            public void onFail(Throwable error) {
                answers.add(error);
            }
        });
        // Polls until either callback has added an answer; get(0) is that first answer.
        waitUntil(() -> !answers.isEmpty());

        // The failure message is the answer as text, so a failing run shows what actually came
        // back.
        assertTrue(String.valueOf(answers.get(0)), answers.get(0) instanceof BaseApi.ApiException);
        assertEquals(401, ((BaseApi.ApiException) answers.get(0)).getCode());
        assertEquals("please sign in", ((BaseApi.ApiException) answers.get(0)).getMessage());
    }
}
