package com.belvomex.hubapp.util;

import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/**
 * A Future that is already done with a known value. It can't be cancelled.
 */
public class ConstantFuture<T> implements Future<T> {
    private final T mValue;

    public ConstantFuture(T value) {
        mValue = value;
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public T get() {
        return mValue;
    }

    @Override
    public T get(long timeout, TimeUnit unit) {
        return mValue;
    }
}
