package com.mivilin.rescuesdk.api.chat.event;

/**
 * Sent when the chat channel is disabled or its connection has ended.
 */
public class ChatDisconnectedEvent {
}
