/*
 * Runs one chat session on the executor: it reads request lines up to the first blank one, writes
 * an OK greeting, then starts the protocol connection. A later loss of that connection dispatches
 * ChatDisconnectedEvent and ChatSessionClosedEvent. disconnect() closes the connection and, once
 * the connection reports it has gone, notifies this session's own listeners. The closed flag keeps
 * a connection that has been disconnected from being started.
 */
package com.mivilin.rescuesdk.internal;

import com.mivilin.rescuesdk.api.chat.event.ChatDisconnectedEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.concurrent.Executor;

public class ChatSession extends AbstractConnection implements Session {

    private final Executor executor;
    private final ProtocolConnection connection;
    private final EventDispatcher eventDispatcher;
    /**
     * Read and written only inside synchronized methods.
     */
    private boolean closed;
    private final Transport transport;

    public ChatSession(Executor executor, EventDispatcher eventDispatcher, Transport transport, ProtocolConnection connection) {
        this.executor = executor;
        this.eventDispatcher = eventDispatcher;
        this.connection = connection;
        this.transport = transport;
    }

    @Override
    public void start() {
        // serve runs on the executor, so start returns at once.
        executor.execute(this::serve);
    }

    /**
     * An IOException at any step ends serving without opening the connection, and disconnects the
     * session.
     */
    private void serve() {
        try {
            readHeaders();
            writeGreeting();
            openConnection();
        } catch (IOException e) {
            disconnect();
        }
    }

    @Override
    protected synchronized void doDisconnect() {
        // Registered before connection.disconnect() and removed on first call, so this session
        // relays the connection's disconnect to its own listeners once.
        connection.addDisconnectListener(new Disconnectable.Listener() {
            @Override
            public void onDisconnected() {
                connection.removeDisconnectListener(this);
                notifyDisconnected();
            }
        });
        connection.disconnect();
        // Both this and openConnection are synchronized, so openConnection either finishes first
        // or sees closed and skips the start.
        closed = true;
    }

    private synchronized void openConnection() throws IOException {
        if (!closed) {
            connection.addDisconnectListener(new Disconnectable.Listener() {
                @Override
                public void onDisconnected() {
                    connection.removeDisconnectListener(this);
                    eventDispatcher.dispatch(new ChatDisconnectedEvent());
                    eventDispatcher.dispatch(new ChatSessionClosedEvent());
                }
            });
            connection.start();
        }
    }

    private void writeGreeting() throws IOException {
        OutputStreamWriter writer = transport.getWriter();
        // Flushed at once, because the writer buffers and the connection starts right after.
        writer.write("OK\n\n\n");
        writer.flush();
    }

    private void readHeaders() throws IOException {
        String s;
        // Stops at the first empty line or at end of stream; header text is discarded, and end of
        // stream raises no error.
        while ((s = transport.getReader().readLine()) != null) {
            if (s.isEmpty()) {
                break;
            }
        }
    }
}
