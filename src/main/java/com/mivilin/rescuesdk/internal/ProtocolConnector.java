package com.mivilin.rescuesdk.internal;

import java.io.IOException;
import java.util.List;

/**
 * Connects a transport to the protocol's clients: each line read from the transport is sent to
 * every client as "TYPE:line\n". The end of the stream, a read error or disconnect closes the
 * transport and tells the listeners once.
 */
public class ProtocolConnector extends AbstractConnection implements ProtocolConnection {
    private final Transport transport;
    private final String type;
    private final List<ProtocolClient> clients;

    public ProtocolConnector(Transport transport, String type, List<ProtocolClient> clients) {
        this.transport = transport;
        this.type = type;
        this.clients = clients;
    }

    /**
     * Reads on a thread of its own, so the caller is not blocked.
     */
    @Override
    public void start() {
        transport.setName(type);
        new Thread(this::forwardLines, type).start();
    }

    private void forwardLines() {
        try {
            String line;
            while ((line = transport.getReader().readLine()) != null) {
                for (ProtocolClient client : clients) {
                    client.sendFormatted("%s:%s\n", type, line);
                }
            }
        } catch (IOException e) {
            // A read error ends the connection like the end of the stream.
        }
        transport.close();
        notifyDisconnected();
    }

    @Override
    protected void doDisconnect() {
        // Closing the transport also ends a blocked read.
        transport.close();
        notifyDisconnected();
    }

    /**
     * Builds the connection for a transport; ProtocolConnector::new is one.
     */
    public interface Factory {
        ProtocolConnection create(Transport transport, String type, List<ProtocolClient> clients);
    }
}
