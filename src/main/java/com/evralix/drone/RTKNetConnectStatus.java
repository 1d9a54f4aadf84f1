/*
 * Listeners receive the failure values; getConnectStatus returns the current value.
 */
package com.evralix.drone;

/**
 * Connection state of the RTK corrections relay, as GduRtkManager reports it.
 */
public enum RTKNetConnectStatus {
    DISCONNECT,
    CONNECTED,
    SERVER_CONNECTED,
    SERVER_COMMUNICATE,
    CONNECT_FAILED,
    FORBID_CONNECT,
    SERVER_UNAUTHORIZED,
    GGA_GOT_FAILED
}
