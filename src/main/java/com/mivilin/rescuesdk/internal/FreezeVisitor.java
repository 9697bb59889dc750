/*
 * Routes incoming freeze and unfreeze video stream payloads to a FreezeControl. Only these two
 * visit methods are overridden here. The nested factory builds a fresh visitor for each message,
 * ignores the message itself, and shares one injected handler across all the visitors it creates.
 */
package com.mivilin.rescuesdk.internal;

import com.google.inject.Inject;

import rescueProtocol.FreezeVideoStream;
import rescueProtocol.Message;
import rescueProtocol.Payload;
import rescueProtocol.UnfreezeVideoStream;

public class FreezeVisitor extends Payload.Visitor {

    private final FreezeControl handler;

    public FreezeVisitor(FreezeControl handler) {
        this.handler = handler;
    }

    @Override
    public void visitFreezeVideoStream(FreezeVideoStream freezeVideoStream) {
        handler.freeze();
    }

    @Override
    public void visitUnfreezeVideoStream(UnfreezeVideoStream unfreezeVideoStream) {
        handler.unfreeze();
    }

    public static class FreezeVisitorFactory implements VisitorFactory {

        private final FreezeControl handler;

        @Inject
        public FreezeVisitorFactory(FreezeControl handler) {
            this.handler = handler;
        }

        @Override
        public Payload.Visitor create(Message message) {
            return new FreezeVisitor(handler);
        }
    }
}
