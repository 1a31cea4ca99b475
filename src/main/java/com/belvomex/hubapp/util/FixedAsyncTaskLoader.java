package com.belvomex.hubapp.util;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

/**
 * An AsyncTaskLoader that keeps its last result (null included) and delivers it again on start,
 * watches its sources while started once (bindObservers, until reset: unbindObservers) and
 * reloads when onContentChanged is called.
 */
public abstract class FixedAsyncTaskLoader<D> extends AsyncTaskLoader<D> {
    private D mData;
    private boolean mHasData;
    private boolean mObserving;

    public FixedAsyncTaskLoader(Context context) {
        super(context);
    }

    public abstract void bindObservers();

    public abstract void unbindObservers();

    @Override
    protected void onStartLoading() {
        if (mHasData) {
            deliverResult(mData);
        }
        if (!mObserving) {
            mObserving = true;
            bindObservers();
        }
        if (takeContentChanged() || !mHasData) {
            forceLoad();
        }
    }

    @Override
    public void deliverResult(D data) {
        if (isReset()) {
            return;
        }
        mData = data;
        mHasData = true;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onStopLoading() {
        cancelLoad();
    }

    @Override
    protected void onReset() {
        onStopLoading();
        mData = null;
        mHasData = false;
        if (mObserving) {
            mObserving = false;
            unbindObservers();
        }
    }
}
