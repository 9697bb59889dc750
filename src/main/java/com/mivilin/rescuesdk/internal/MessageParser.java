package com.mivilin.rescuesdk.internal;

/**
 * Reads one message from the start of the text. Returns null when the text does not start with a
 * complete message; otherwise the message's encode() is exactly the text it was read from.
 */
public interface MessageParser<T extends ChatMessage> {
    T parse(String text);
}
