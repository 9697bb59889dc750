/*
 * Encodes a type 140 message whose payload length is zero.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage140 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_140, 0).toByteArray();
    }

}
