/*
 * Encodes a type 136 message carrying no payload bytes.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage136 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_136, 0).toByteArray();
    }

}
