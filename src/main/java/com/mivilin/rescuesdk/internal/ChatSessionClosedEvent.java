package com.mivilin.rescuesdk.internal;

/**
 * Sent when a chat session's connection has ended.
 */
public class ChatSessionClosedEvent {
}
