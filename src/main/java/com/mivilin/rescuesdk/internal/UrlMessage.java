package com.mivilin.rescuesdk.internal;

/**
 * A URL sent through the chat, as the line "URL:<url>\n".
 */
public class UrlMessage implements ChatMessage {
    private static final String PREFIX = "URL:";
    private final String url;

    public UrlMessage(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @Override
    public String encode() {
        return PREFIX + url + "\n";
    }

    /**
     * Reads a URL line; the URL is the text between the prefix and the line break.
     */
    public static class Parser implements MessageParser<UrlMessage> {
        @Override
        public UrlMessage parse(String text) {
            String value = MessageParser.lineValue(PREFIX, text);
            return value == null ? null : new UrlMessage(value);
        }
    }
}
