package com.mivilin.rescuesdk.internal;

/**
 * The log of one chat client's conversation. A new client starts with an empty log.
 */
public class ChatLog {
}
