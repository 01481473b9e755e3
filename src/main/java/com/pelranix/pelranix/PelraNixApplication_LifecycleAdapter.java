package com.pelranix.pelranix;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

/**
 * Routes process lifecycle events to PelraNixApplication: ON_START goes to onMoveToForeground and
 * ON_STOP to onMoveToBackground. When a logger is given, each call runs only if the logger
 * approves it.
 */
public class PelraNixApplication_LifecycleAdapter implements GeneratedAdapter {

    final PelraNixApplication mReceiver;

    PelraNixApplication_LifecycleAdapter(PelraNixApplication receiver) {
        this.mReceiver = receiver;
    }

    @Override
    public void callMethods(LifecycleOwner owner, Lifecycle.Event event,
            boolean onAny, MethodCallsLogger logger) {
        boolean hasLogger = logger != null;
        // No handler listens for ON_ANY, so the ON_ANY pass does nothing.
        if (onAny) {
            return;
        }
        if (event == Lifecycle.Event.ON_START) {
            if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
                    mReceiver.onMoveToForeground();
            }
            return;
        }
        if (event == Lifecycle.Event.ON_STOP) {
            if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
                    mReceiver.onMoveToBackground();
            }
            return;
        }
    }
 }
