package com.mivilin.rescuesdk.internal;

import rescueProtocol.Message;
import rescueProtocol.Payload;

/**
 * Gives the visitor that handles a received protocol message's payload.
 */
public interface VisitorFactory {
    Payload.Visitor create(Message message);
}
