package com.mivilin.rescuesdk.internal;

/**
 * Acts on one routed chat message.
 */
public interface MessageHandler<T extends ChatMessage> {
    void handleMessage(T message);
}
