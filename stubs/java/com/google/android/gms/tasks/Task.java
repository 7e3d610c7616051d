// Stand-in for the Google Play services Tasks API: a task is complete when it is made (see Tasks);
// listeners are always called later on the main looper, even on a complete task.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {
    private final T mResult;
    private final Exception mException;

    Task(final T result, final Exception exception) {
        mResult = result;
        mException = exception;
    }

    public boolean isSuccessful() {
        return mException == null;
    }

    public T getResult() {
        if (mException != null) {
            throw new RuntimeException(mException);
        }
        return mResult;
    }

    public <X extends Throwable> T getResult(final Class<X> exceptionType) throws X {
        if (exceptionType.isInstance(mException)) {
            throw exceptionType.cast(mException);
        }
        return getResult();
    }

    public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
        post(() -> listener.onComplete(this));
        return this;
    }

    public Task<T> addOnSuccessListener(final OnSuccessListener<? super T> listener) {
        if (mException == null) {
            post(() -> listener.onSuccess(mResult));
        }
        return this;
    }

    public Task<T> addOnFailureListener(final OnFailureListener listener) {
        if (mException != null) {
            post(() -> listener.onFailure(mException));
        }
        return this;
    }

    private static void post(final Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }
}
