package com.mivilin.rescuesdk.api.chat.event;

import java.net.URL;

/**
 * Sent when the technician sends a URL through the chat channel.
 */
public class UrlMessageEvent {

    private final URL url;

    public UrlMessageEvent(URL url) {
        this.url = url;
    }

    public URL getUrl() {
        return url;
    }
}
