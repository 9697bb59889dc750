package com.mivilin.rescuesdk.internal;

/**
 * The start of a chunked message: its header line and as much of the body as has arrived.
 */
public abstract class PartialMessage<T extends ChatMessage> implements ChatMessage {
    private final int length;
    private final String header;
    private final String content;

    protected PartialMessage(int length, String header, String content) {
        this.length = length;
        this.header = header;
        this.content = content;
    }

    /**
     * The full body's size in bytes of the default charset.
     */
    public int getLength() {
        return length;
    }

    public String getHeader() {
        return header;
    }

    public String getContent() {
        return content;
    }

    /**
     * Parses the assembled header and body into the full message.
     */
    public abstract MessageParser<T> getParser();

    @Override
    public String encode() {
        return header + content;
    }
}
