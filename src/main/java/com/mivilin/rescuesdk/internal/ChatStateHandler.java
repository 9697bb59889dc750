/*
 * Acts on chat state messages. An enabled state creates a ChatClient on the server, dispatches
 * ChatConnectedEvent with it, and adds it to the dispatcher. A disabled state dispatches
 * ChatDisconnectedEvent.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.chat.event.ChatConnectedEvent;
import com.mivilin.rescuesdk.api.chat.event.ChatDisconnectedEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

class ChatStateHandler implements MessageHandler {

    private final ChatServer server;
    private final EventDispatcher eventDispatcher;

    @Override
    public void handleMessage(ChatMessage message) {
        handleChatState((ChatStateMessage) message);
    }

    ChatStateHandler(ChatServer server, EventDispatcher eventDispatcher) {
        this.server = server;
        this.eventDispatcher = eventDispatcher;
    }

    public void handleChatState(ChatStateMessage chatState) {
        if (chatState.isEnabled()) {
            // Each enabled message builds a new client and adds it, so a repeated enabled state
            // adds a second client.
            ChatClient chatClient = new ChatClient(server, eventDispatcher, new ChatLog());
            eventDispatcher.dispatch(new ChatConnectedEvent(chatClient));
            eventDispatcher.add(chatClient);
        } else {
            eventDispatcher.dispatch(new ChatDisconnectedEvent());
        }
    }
}
