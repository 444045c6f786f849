package com.ixdelin.mobile.module.product.api;

import b.a.b.b_2;
import b.a.k;

import com.ixdelin.mobile.module.common.util.ToastUtil;

/**
 * Observer that forwards next values and errors to {@link #onSuccess(Object)} and {@link #onError(Throwable)}.
 */
public abstract class SimpleObserver<T> implements k<T> {
    @Override
    public void a(b_2 disposable) {
    }

    @Override
    public void m_() {
    }

    @Override
    public void a_(T t) {
        onSuccess(t);
    }

    /**
     * Every error shows a toast with its message before onError runs, so subclasses need not show
     * their own.
     */
    @Override
    public void a(Throwable e) {
        ToastUtil.show("onError : " + e.getMessage());

        onError(e);
    }

    public abstract void onError(Throwable e);

    public abstract void onSuccess(T data);
}
