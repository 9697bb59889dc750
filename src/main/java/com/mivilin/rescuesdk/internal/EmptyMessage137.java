/*
 * Encodes a type 137 message whose payload length is zero.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage137 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_137, 0).toByteArray();
    }

}
