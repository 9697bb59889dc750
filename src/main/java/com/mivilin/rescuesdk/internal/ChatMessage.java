package com.mivilin.rescuesdk.internal;

/**
 * One message of the chat line protocol.
 */
public interface ChatMessage {
    /**
     * Returns the message's text, exactly as it appears on the wire.
     */
    String encode();
}
