package com.mivilin.rescuesdk.internal;

/**
 * Marks a message whose body may arrive over several reads. The router assembles the PartialMessage
 * classes nested in it.
 */
public interface ChunkedMessage extends ChatMessage {
}
