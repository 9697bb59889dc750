/*
 * Encodes a type 139 message carrying no payload bytes.
 */
package com.mivilin.rescuesdk.internal;

public class EmptyMessage139 implements EncodableMessage {

    @Override
    public byte[] encode() {
        return new MessageWriter(MessageTypes.TYPE_139, 0).toByteArray();
    }

}
