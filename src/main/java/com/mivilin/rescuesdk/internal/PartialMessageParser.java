package com.mivilin.rescuesdk.internal;

/**
 * Reads the start of a chunked message: a header line "prefix + length" and then at most length
 * bytes of body, as far as the text goes.
 */
public abstract class PartialMessageParser<T extends ChatMessage> implements MessageParser<PartialMessage<T>> {
    protected final String prefix;

    protected PartialMessageParser(String prefix) {
        this.prefix = prefix;
    }

    protected abstract PartialMessage<T> createMessage(int length, String header, String content);

    /**
     * Reads the body length from the header line, given without its line break.
     */
    protected abstract int parseLength(String line);

    @Override
    public PartialMessage<T> parse(String text) {
        String value = MessageParser.lineValue(prefix, text);
        if (value == null) {
            return null;
        }
        String line = prefix + value;
        int length;
        try {
            length = parseLength(line);
        } catch (NumberFormatException e) {
            return null;
        }
        if (length < 0) {
            return null;
        }
        String content = upToBytes(text.substring(line.length() + 1), length);
        return createMessage(length, line + "\n", content);
    }

    /**
     * The longest start of text that takes at most maxBytes bytes in the default charset, so bytes
     * past the body stay in the router's buffer.
     */
    private static String upToBytes(String text, int maxBytes) {
        int bytes = 0;
        int end = 0;
        while (end < text.length()) {
            int next = end + Character.charCount(text.codePointAt(end));
            int size = text.substring(end, next).getBytes().length;
            if (bytes + size > maxBytes) {
                break;
            }
            bytes += size;
            end = next;
        }
        return text.substring(0, end);
    }
}
