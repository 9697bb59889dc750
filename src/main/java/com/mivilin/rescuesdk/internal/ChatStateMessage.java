package com.mivilin.rescuesdk.internal;

/**
 * Turns the chat on or off: "CHATSTATE:1\n" enables it, "CHATSTATE:0\n" disables it.
 */
public class ChatStateMessage implements ChatMessage {
    private static final String PREFIX = "CHATSTATE:";
    private final boolean enabled;

    public ChatStateMessage(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public String encode() {
        return PREFIX + (enabled ? "1" : "0") + "\n";
    }

    /**
     * Reads a chat state line; any value other than "0" or "1" is not one.
     */
    public static class Parser implements MessageParser<ChatStateMessage> {
        @Override
        public ChatStateMessage parse(String text) {
            String value = MessageParser.lineValue(PREFIX, text);
            if ("1".equals(value) || "0".equals(value)) {
                return new ChatStateMessage(value.equals("1"));
            }
            return null;
        }
    }
}
