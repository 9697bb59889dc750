/*
 * Encodes a type 133 message whose payload length is zero.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage133 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_133, 0).toByteArray();
    }

}
