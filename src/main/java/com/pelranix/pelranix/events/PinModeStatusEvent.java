package com.pelranix.pelranix.events;

/**
 * Posted every second while PelraNixApplication listens to screen pinning.
 */
public class PinModeStatusEvent {
    private final boolean pinModeActive;

    public PinModeStatusEvent(boolean pinModeActive) {
        this.pinModeActive = pinModeActive;
    }

    public boolean getPinModeStatus() {
        return pinModeActive;
    }
}
