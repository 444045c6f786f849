package com.ixdelin.mobile.module.product.api;

import io.reactivex.disposables.Disposable;
import io.reactivex.Observer;

import com.ixdelin.mobile.module.common.utils.ToastUtil;

/**
 * Observer that forwards next values and errors to {@link #onSuccess(Object)} and {@link #onFail(Throwable)}.
 * (Observer's own onError takes the error first; the handler has its own name so that the two do
 * not collide.)
 */
public abstract class SimpleObserver<T> implements Observer<T> {
    @Override
    public void onSubscribe(Disposable disposable) {
    }

    @Override
    public void onComplete() {
    }

    @Override
    public void onNext(T t) {
        onSuccess(t);
    }

    /**
     * Every error shows a toast with its message before onFail runs, so subclasses need not show
     * their own.
     */
    @Override
    public void onError(Throwable e) {
        ToastUtil.show("onError : " + e.getMessage());

        onFail(e);
    }

    public abstract void onFail(Throwable e);

    public abstract void onSuccess(T data);
}
