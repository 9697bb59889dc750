/*
 * Collects the body of a chunked chat message whose declared byte length may span several reads.
 * setMessage takes the length, the parser and the first content. appendBytes then adds bytes until
 * that length is reached. At that point header plus body is parsed and given to the listener, and
 * any bytes past the end are kept as the remainder for the caller.
 */
package com.mivilin.rescuesdk.internal;

import org.slf4j.Logger;

public class ChatMessageAssembler<V extends ChatMessage> implements MessageHandler {
    private final Logger logger = Loggers.getLogger(getClass());
    private final Listener<V> listener;
    /**
     * Buffer to store the assembled message
     */
    private String buffer = "";

    private String remainder = "";
    private PartialMessage<V> currentMessage;
    /**
     * Expected byte length for the message
     */
    protected int expectedLength;
    MessageParser<V> parser;

    @Override
    public void handleMessage(ChatMessage message) {
        setMessage((PartialMessage<V>) message);
    }

    ChatMessageAssembler(Listener<V> listener) {
        this.listener = listener;
    }

    /**
     * Counts the buffer in default-charset bytes, not chars; it reaches zero once the message is
     * complete.
     */
    public int remainingBytes() {
        return expectedLength - buffer.getBytes().length;
    }

    public byte[] remainderBytes() {
        return remainder.getBytes();
    }

    public void setMessage(PartialMessage<V> message) {
        this.currentMessage = message;
        this.parser = message.getParser();
        this.expectedLength = currentMessage.getLength();
        appendBytes(currentMessage.getContent().getBytes());
    }

    public void appendBytes(byte[] bytes) {
        final String appendedText = new String(bytes);
        final int appendedLength = appendedText.getBytes().length;
        final int remainingBytes = remainingBytes();
        // Strictly less, so data that exactly fills the message also delivers. Example: expected
        // 10, buffered 6, 4 appended: remaining is 4, the whole chunk is added, the remainder is
        // empty and deliver runs.
        if (appendedLength < remainingBytes) {
            buffer += appendedText;
        } else {
            buffer += new String(appendedText.getBytes(), 0, remainingBytes);
            remainder = new String(appendedText.getBytes(), remainingBytes, appendedText.getBytes().length - remainingBytes);
            deliver(currentMessage.getHeader() + buffer);
        }
    }

    protected void deliver(String message) {
        V fullMessage = parser.parse(message);
        // A null parse result is only logged; the listener is not called.
        if (fullMessage != null) {
            listener.onFullMessageArrived(fullMessage);
        } else {
            logger.warn("Unable to parse chat message: {}", message);
        }
    }

    public boolean isComplete() {
        return remainingBytes() == 0;
    }

    public interface Listener<U> {
        void onFullMessageArrived(U message);
    }
}
