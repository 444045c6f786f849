package com.ixdelin.mobile.module.common.utils;

import com.ixdelin.mobile.module.common.api.AddressApi;
import com.ixdelin.mobile.module.common.api.ApiCallbacks;

import okhttp3.ResponseBody;

/**
 * The unread dot of the message icon: asks the server how many of the signed-in member's messages
 * are unread and tells the listener whether there are any. A failed request leaves the dot as is.
 */
public class MessageBadgeHelper {

    public interface MessageBadgeListener {
        void onHasUnread();

        void onNoUnread();
    }

    public static void register(final MessageBadgeListener listener) {
        AddressApi.getInstance().getUnreadMessageCount(new ApiCallbacks.ApiCallback<ResponseBody>() {
            @Override
            public void onSuccess(ResponseBody body) {
                int count;
                try {
                    count = Integer.parseInt(body.string().trim());
                } catch (Exception e) {
                    return;
                }
                if (count > 0) {
                    listener.onHasUnread();
                } else {
                    listener.onNoUnread();
                }
            }

            @Override
            public void onFail(Throwable error) {
            }
        });
    }
}
