package com.mivilin.rescuesdk.api.chat.event;

import com.mivilin.rescuesdk.internal.ChatClient;

/**
 * Sent when the chat channel is enabled; carries the chat client that was registered on the bus.
 */
public class ChatConnectedEvent {

    private final ChatClient chatClient;

    public ChatConnectedEvent(ChatClient chatClient) {
        this.chatClient = chatClient;
    }
}
