/*
 * Stand-in for an Adjust event (see Adjust.java). Only the members the SDK calls.
 */
package com.adjust.sdk;

public final class AdjustEvent {
    final String eventToken;

    public AdjustEvent(String eventToken) {
        this.eventToken = eventToken;
    }
}
