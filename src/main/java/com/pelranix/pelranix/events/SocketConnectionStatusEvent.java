/*
 * Pairs a Boolean connection flag with a class id, both set once in the constructor and returned
 * unchanged by the getters.
 */
package com.pelranix.pelranix.events;

public class SocketConnectionStatusEvent {
    private Boolean isConnected;
    private String classId;

    public SocketConnectionStatusEvent(Boolean isConnected, String classId) {
        this.isConnected = isConnected;
        this.classId = classId;
    }

    public String getClassId() {
        return classId;
    }

    public Boolean getIsConnected() {
        return isConnected;
    }
}
