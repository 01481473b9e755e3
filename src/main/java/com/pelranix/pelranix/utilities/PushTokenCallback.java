/*
 * Callback that receives either a push token or an error message.
 */
package com.pelranix.pelranix.utilities;

public interface PushTokenCallback {
    void onSuccess(String pushToken);

    void onError(String errorMessage);
}
