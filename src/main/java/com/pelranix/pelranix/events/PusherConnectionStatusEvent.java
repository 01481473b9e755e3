/*
 * Bundles an int status code, meant to be one of the three constants, with a class id and a JSON
 * object named customCalc, all fixed at construction.
 */
package com.pelranix.pelranix.events;

import org.json.JSONObject;

public class PusherConnectionStatusEvent {
    public static final int SUBSCRIBED_TO_CHANNEL = 0;
    public static final int CONNECTED = 1;
    public static final int DISCONNECTED = 2;

    /**
     * Not checked against the constants; any int passed in is returned unchanged by getStatus.
     */
    private int statusUpdate;
    private String classId;
    private JSONObject customCalc;

    public PusherConnectionStatusEvent(int statusUpdate, String classId, JSONObject customCalc) {
        this.statusUpdate = statusUpdate;
        this.classId = classId;
        this.customCalc = customCalc;
    }

    public String getClassId() {
        return classId;
    }

    public JSONObject getCustomCalc() {
        return customCalc;
    }

    public int getStatus() {
        return statusUpdate;
    }
}
