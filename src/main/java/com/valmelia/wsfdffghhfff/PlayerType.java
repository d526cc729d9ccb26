package com.valmelia.wsfdffghhfff;

/**
 * How the screens play their tracks. Every screen streams through AudioService.
 */
public enum PlayerType {
    STREAM
}
