/*
 * Decoded view transform. The private constructor reads an int resolution followed by six floats:
 * scale, rotation, view origin x and y, and source origin x and y. It packs them into a
 * ViewTransform. The read order fixes the layout expected in the buffer, and since the constructor
 * is private, the nested factory is the only way to create one.
 */
package com.mivilin.rescuesdk.internal;

public class TransformMessage implements ProtocolMessage {

    private final ViewTransform transform;

    private TransformMessage(MessageReader buffer) {
        int resolution = buffer.readInt();
        float scale = buffer.readFloat();
        float rotation = buffer.readFloat();
        float viewOriginX = buffer.readFloat();
        float viewOriginY = buffer.readFloat();
        float sourceOriginX = buffer.readFloat();
        float sourceOriginY = buffer.readFloat();
        transform = new ViewTransform(resolution,
                scale, rotation, viewOriginX, viewOriginY, sourceOriginX, sourceOriginY
        );
    }

    public ViewTransform getTransform() {
        return transform;
    }

    public static class TransformMessageFactory implements MessageDecoder {
        @Override
        public ProtocolMessage decode(MessageReader buffer) {
            return create(buffer);
        }

        public TransformMessage create(MessageReader buffer) {
            return new TransformMessage(buffer);
        }
    }


}
