package com.ixdelin.mobile.module.common.api;

/**
 * The callback the API wrappers answer through, on the main thread.
 */
public class ApiCallbacks {

    public interface ApiCallback<T> {
        void onSuccess(T t);

        void onFail(Throwable e);
    }
}
