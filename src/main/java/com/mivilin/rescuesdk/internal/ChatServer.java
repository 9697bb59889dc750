package com.mivilin.rescuesdk.internal;

import com.google.inject.Inject;

/**
 * The session's chat server side, shared by the chat clients created for it. Injected as one
 * instance per session.
 */
public class ChatServer {

    @Inject
    public ChatServer() {
    }
}
