/*
 * Protocol message that can serialize itself into a byte array.
 */
package com.mivilin.rescuesdk.internal;

public interface EncodableMessage extends ProtocolMessage {

    byte[] encode();
}
