/*
 * Encodes a type 134 message with a zero-length payload.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage134 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_134, 0).toByteArray();
    }

}
