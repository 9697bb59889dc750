package com.mivilin.rescuesdk.internal;

/**
 * Parses a whole chunked message: its partial parser reads the header and body, and fromPartial
 * builds the message once the body is complete.
 */
public abstract class ChunkedMessageParser<T extends ChatMessage> implements MessageParser<T> {

    protected abstract T fromPartial(PartialMessage<T> message);

    protected abstract MessageParser<PartialMessage<T>> getPartialParser();

    /**
     * Returns null until the text holds the whole body.
     */
    @Override
    public T parse(String text) {
        PartialMessage<T> partial = getPartialParser().parse(text);
        if (partial == null || partial.getContent().getBytes().length < partial.getLength()) {
            return null;
        }
        return fromPartial(partial);
    }
}
