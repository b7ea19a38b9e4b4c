// Stand-in for Google Play services Tasks (not served here): the result of an asynchronous call,
// completed by a TaskCompletionSource; listeners are called on the main thread once it completes.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {

    private final List<OnCompleteListener<T>> listeners = new ArrayList<>();
    private boolean complete;
    private T result;
    private Exception exception;

    public synchronized boolean isSuccessful() {
        return complete && exception == null;
    }

    public synchronized T getResult() {
        return result;
    }

    public synchronized Exception getException() {
        return exception;
    }

    public synchronized Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
        if (complete) {
            notifyLater(listener);
        } else {
            listeners.add(listener);
        }
        return this;
    }

    synchronized void complete(T result, Exception exception) {
        this.result = result;
        this.exception = exception;
        this.complete = true;
        for (OnCompleteListener<T> listener : listeners) {
            notifyLater(listener);
        }
        listeners.clear();
    }

    private void notifyLater(final OnCompleteListener<T> listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
    }
}
