/*
 * Encodes a type 138 message with a zero-length payload.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage138 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_138, 0).toByteArray();
    }

}
