/*
 * Protocol handler of type "CHAT" that creates a ChatSession for each transport, using a
 * factory-made ProtocolConnection over the shared client list. logFx formats one effect log line
 * and sends it only to clients whose id is 2.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import java.util.List;
import java.util.concurrent.Executor;

public class ChatProtocol extends ProtocolHandler {

    private static final String TYPE = "CHAT";
    public static final int PORT = 19000;

    private Executor executor;
    private final List<ProtocolClient> clients;
    private final EventDispatcher eventDispatcher;
    private final ProtocolConnector.Factory factory;

    public ChatProtocol(Executor executor, List<ProtocolClient> clients, EventDispatcher eventDispatcher, ProtocolConnector.Factory factory) {
        super(TYPE);

        this.executor = executor;
        this.clients = clients;
        this.eventDispatcher = eventDispatcher;
        this.factory = factory;
    }

    @Deprecated
    public void logFx(int sid, String tag, String fxName, long id, byte[] ui, String status) {
        String values = ByteFormatting.format(ui);

        // Nulls become empty strings, so the line always has six fields. Example: sid 3, tag "t",
        // fxName "f", id 7, no values, no status: "FXLOG:3:t:f:7::\n".
        values = values != null ? values : "";
        tag = tag != null ? tag : "";
        fxName = fxName != null ? fxName : "";
        status = status != null ? status : "";

        for (ProtocolClient client : clients) {
            if (client.id() == 2) {
                client.sendFormatted(
                        "FXLOG:%d:%s:%s:%d:%s:%s\n",
                        sid, tag, fxName, id, values, status);
            }
        }
    }

    @Override
    protected Session createSession(Transport transport) {
        // Each transport gets its own new connection and session.
        ProtocolConnection connection = factory.create(transport, TYPE, clients);

        return new ChatSession(executor, eventDispatcher, transport, connection);
    }
}
