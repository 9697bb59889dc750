package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.chat.event.ChatDisconnectedEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;

/**
 * The chat as the app sees it, announced by ChatConnectedEvent and registered on the bus. It leaves
 * the bus when the chat disconnects.
 */
public class ChatClient {
    private final ChatServer server;
    private final EventDispatcher eventDispatcher;
    private final ChatLog log;

    public ChatClient(ChatServer server, EventDispatcher eventDispatcher, ChatLog log) {
        this.server = server;
        this.eventDispatcher = eventDispatcher;
        this.log = log;
    }

    @Subscribe
    public void onChatDisconnected(ChatDisconnectedEvent event) {
        eventDispatcher.remove(this);
    }
}
