package com.pelranix.pelranix.events;

/**
 * Tells the join screen and the lockdown service that the student's test is over, and why.
 */
public class TestEndedEvent {
    public static final int TEST_ENDED = 0;
    public static final int TEST_KICKED_OUT = 1;
    public static final int INVALID_ACCESS_TOKEN = 2;

    private final int reason;

    public TestEndedEvent(int reason) {
        this.reason = reason;
    }

    public int getReason() {
        return reason;
    }
}
