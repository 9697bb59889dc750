package com.mivilin.rescuesdk.internal;

/**
 * Sent with the payload of a chat forward message.
 */
public class ChatForwardEvent {
    private final String payload;

    public ChatForwardEvent(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }
}
