/*
 * Carries one event kind from the nested enum and, for events built with the three-argument
 * constructor, a test start time and a reason the test ended. Fields are set only by the
 * constructors and read back through getters.
 */
package com.pelranix.pelranix.events;

import java.util.Date;

public class MyAccessibilityServiceEvent {
    private MyAccessibilityServiceEventType eventType;

    private TestEndedReason testEndedReason;
    private Date testStartTime;
    /**
     * Leaves the start time and end reason null, so their getters return null for events built
     * this way.
     */
    public MyAccessibilityServiceEvent(MyAccessibilityServiceEventType eventType) {
        this.eventType = eventType;
    }

    public MyAccessibilityServiceEvent(MyAccessibilityServiceEventType eventType, Date testStartTime, TestEndedReason testEndedReason) {
        this.eventType = eventType;
        this.testStartTime = testStartTime;
        this.testEndedReason = testEndedReason;
    }

    public MyAccessibilityServiceEventType getEventType() {
        return eventType;
    }

    public TestEndedReason getTestEndedReason() {
        return testEndedReason;
    }

    public Date getTestStartTime() {
        return testStartTime;
    }

    public enum MyAccessibilityServiceEventType {
        SCREEN_TAPPED,
        TEST_ENDED,
        CHANGE_STATUS_BAR_COLOR,
        CHANGE_STATUS_BAR_COLOR_TRANSPARENT
    }

    public enum TestEndedReason {
        EMERGENCY_EXITED,
        TEST_ENDED,
        TEACKER_KICKED,
        PIN_MODE_EXITED,
        INVALID_ACCESS_TOKEN,
        EXITED_SELF_LOCK
    }
}
