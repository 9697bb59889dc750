/*
 * Republishes each chat forward message as a ChatForwardEvent that carries its payload.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

class ChatForwardHandler implements MessageHandler {

    private final EventDispatcher eventDispatcher;

    @Override
    public void handleMessage(ChatMessage message) {
        // The cast assumes only ChatForwardMessage instances reach this handler; any other type
        // throws ClassCastException.
        forward((ChatForwardMessage) message);
    }

    ChatForwardHandler(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    public void forward(ChatForwardMessage chatForward) {
        eventDispatcher.dispatch(new ChatForwardEvent(chatForward.getPayload()));
    }
}
