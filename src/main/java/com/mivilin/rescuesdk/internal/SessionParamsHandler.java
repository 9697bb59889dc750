/*
 * When session params enable chat, creates a ChatClient on the server, dispatches
 * ChatConnectedEvent with it and adds it to the dispatcher. Params with chat disabled dispatch
 * nothing.
 */
package com.mivilin.rescuesdk.internal;

import com.google.inject.Inject;
import com.mivilin.rescuesdk.api.chat.event.ChatConnectedEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

class SessionParamsHandler implements MessageHandler {

    private final ChatServer server;
    private final EventDispatcher eventDispatcher;

    @Override
    public void handleMessage(ChatMessage message) {
        handleSessionParams((SessionParams) message);
    }

    @Inject
    SessionParamsHandler(ChatServer server, EventDispatcher eventDispatcher) {
        this.server = server;
        this.eventDispatcher = eventDispatcher;
    }

    public void handleSessionParams(SessionParams sessionParams) {
        // Each enabled params message creates and adds a new client, even if one already exists.
        if (sessionParams.isChatEnabled()) {
            ChatClient chatClient = new ChatClient(server, eventDispatcher, new ChatLog());
            eventDispatcher.dispatch(new ChatConnectedEvent(chatClient));
            eventDispatcher.add(chatClient);
        }
    }
}
