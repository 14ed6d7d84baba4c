/*
 * Two-valued state that a reader reports through getConnectStatus.
 */
package com.rscja.deviceapi.interfaces;

/**
 * The reader's connection state.
 */
public enum ConnectionStatus {
    CONNECTED,
    DISCONNECTED
}
