package com.pelranix.pelranix.utilities;

/**
 * A student's state in a running test. The order follows the server's takingTest values 1 to 4;
 * the ordinal is passed in Bundles, so the order must stay.
 */
public enum StudentStatus {
    OFFLINE,
    ONLINE,
    LEFT,
    DISCONNECTED
}
