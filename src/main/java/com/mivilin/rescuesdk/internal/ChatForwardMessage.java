package com.mivilin.rescuesdk.internal;

/**
 * A payload forwarded through the chat to the app, as the line "CHATFORWARD:<payload>\n".
 */
public class ChatForwardMessage implements ChatMessage {
    private static final String PREFIX = "CHATFORWARD:";
    private final String payload;

    public ChatForwardMessage(String payload) {
        this.payload = payload;
    }

    public String getPayload() {
        return payload;
    }

    @Override
    public String encode() {
        return PREFIX + payload + "\n";
    }

    /**
     * Reads a forward line; the payload is the text between the prefix and the line break.
     */
    public static class Parser implements MessageParser<ChatForwardMessage> {
        @Override
        public ChatForwardMessage parse(String text) {
            String value = MessageParser.lineValue(PREFIX, text);
            return value == null ? null : new ChatForwardMessage(value);
        }
    }
}
