/*
 * Turns the data in a message reader into a protocol message object.
 */
package com.mivilin.rescuesdk.internal;

public interface MessageDecoder {
    ProtocolMessage decode(MessageReader buffer);
}
