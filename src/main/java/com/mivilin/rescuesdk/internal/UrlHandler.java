package com.mivilin.rescuesdk.internal;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.chat.event.UrlMessageEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;

class UrlHandler implements MessageHandler {
    private final Logger logger = Loggers.getLogger(getClass());

    private final EventDispatcher eventDispatcher;

    @Override
    public void handleMessage(ChatMessage message) {
        handleUrl((UrlMessage) message);
    }

    @Inject
    public UrlHandler(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void handleUrl(UrlMessage url) {
        String urlStr = url.getUrl();
        try {
            URL frontendURL = new URL(urlStr);
            eventDispatcher.dispatch(new UrlMessageEvent(frontendURL));
        } catch (MalformedURLException e) {
            try {
                urlStr = "http://" + urlStr;
                URL frontendURL = new URL(urlStr);
                eventDispatcher.dispatch(new UrlMessageEvent(frontendURL));
            } catch (MalformedURLException me) {
                // Logs the text as received, not the prefixed retry.
                logger.warn("Malformed URL received: {}", url.getUrl());
            }
        }
    }
}
