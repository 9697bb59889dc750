/*
 * Encodes a type 144 message with a zero-length payload.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage144 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_144, 0).toByteArray();
    }
}
