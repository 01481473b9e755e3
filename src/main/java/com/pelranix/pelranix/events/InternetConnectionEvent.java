/*
 * Holds a connection flag fixed at construction and reports it either as the Boolean itself or as
 * the int codes IS_CONNECTED (1) and IS_DISCONNECTED (0).
 */
package com.pelranix.pelranix.events;

public class InternetConnectionEvent {
    public static final int IS_CONNECTED = 1;
    public static final int IS_DISCONNECTED = 0;

    private final Boolean mIsInternetConnected;

    public InternetConnectionEvent(Boolean isConnected) {
        mIsInternetConnected = isConnected;
    }

    public int getStatus() {
        // Unboxes the Boolean, so a null flag throws NullPointerException here instead of mapping
        // to either code.
        if(mIsInternetConnected) {
            return IS_CONNECTED;
        }
        return IS_DISCONNECTED;
    }

    public Boolean isConnected() {
        return mIsInternetConnected;
    }
}
