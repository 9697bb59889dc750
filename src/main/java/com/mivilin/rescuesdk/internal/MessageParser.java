package com.mivilin.rescuesdk.internal;

/**
 * Reads one message from the start of the text. Returns null when the text does not start with a
 * complete message; otherwise the message's encode() is exactly the text it was read from.
 */
public interface MessageParser<T extends ChatMessage> {
    T parse(String text);

    /**
     * The value of a "<prefix><value>\n" line at the start of the text, or null when the text
     * does not start with the prefix or holds no complete line yet.
     */
    static String lineValue(String prefix, String text) {
        int lineEnd = text.indexOf('\n');
        if (!text.startsWith(prefix) || lineEnd == -1) {
            return null;
        }
        return text.substring(prefix.length(), lineEnd);
    }
}
