/*
 * Callback pair receiving either a result of type T or an MWApiError.
 */
package com.galsanix.sdk.callbacks;

import com.galsanix.sdk.callbacks.errors.MWApiError;

public interface MWApiCallback<T> {
    void onSuccess(T t);
    void onError(MWApiError apiError);
}
