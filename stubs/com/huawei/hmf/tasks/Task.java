// Replacement for HMS tasks (not served): the outcome of an asynchronous call. Listeners added
// after it has finished are called at once.
package com.huawei.hmf.tasks;

import java.util.ArrayList;
import java.util.List;

public class Task<T> {
    private boolean done;
    private T result;
    private Exception error;
    private final List<OnSuccessListener<T>> successListeners = new ArrayList<>();
    private final List<OnFailureListener> failureListeners = new ArrayList<>();

    public synchronized Task<T> addOnSuccessListener(OnSuccessListener<T> listener) {
        if (!done) {
            successListeners.add(listener);
        } else if (error == null) {
            listener.onSuccess(result);
        }
        return this;
    }

    public synchronized Task<T> addOnFailureListener(OnFailureListener listener) {
        if (!done) {
            failureListeners.add(listener);
        } else if (error != null) {
            listener.onFailure(error);
        }
        return this;
    }

    /**
     * Scan Kit's Task has no public completion method and is completed through
     * TaskCompletionSource; here the task completes itself and runs listeners on the calling
     * thread.
     */
    public synchronized void succeed(T value) {
        done = true;
        result = value;
        for (OnSuccessListener<T> listener : successListeners) {
            listener.onSuccess(value);
        }
    }

    public synchronized void fail(Exception e) {
        done = true;
        error = e;
        for (OnFailureListener listener : failureListeners) {
            listener.onFailure(e);
        }
    }
}
