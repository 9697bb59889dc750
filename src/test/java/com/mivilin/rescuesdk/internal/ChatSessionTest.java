/*
 * Tests a chat session end to end and on its own, recording every event from one shared dispatcher
 * as its simple class name and releasing a latch when the session-closed event arrives. The first
 * test drives ChatProtocol over a fake transport whose input is a chat header block followed by
 * one body line. It then checks the reply written back, the line handed to the protocol client,
 * the events raised and that the transport was closed. The other two tests build ChatSession
 * directly over a fake connection, with an executor that either runs tasks at once or only queues
 * them, to check what disconnect does and when. JUnit creates a new instance for each test, so
 * these fields start empty every time.
 */
package com.mivilin.rescuesdk.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;

public class ChatSessionTest {

    /**
     * Synchronized so that a subscriber called on a thread other than the test's can add to it
     * while the test later reads it.
     */
    private final List<String> events = Collections.synchronizedList(new ArrayList<>());
    /**
     * Counted down once, by ChatSessionClosedEvent; the first test waits on it for at most 10 s
     * before making its checks.
     */
    private final CountDownLatch closed = new CountDownLatch(1);
    private final EventDispatcher bus = new EventDispatcher();

    @Before
    public void setUp() {
        // The handler takes Object so that events of every type reach it, which is why the lists
        // below can name both the disconnect and the close events.
        bus.add(new Object() {
            @Subscribe
            public void onEvent(Object event) {
                events.add(event.getClass().getSimpleName());
                if (event instanceof ChatSessionClosedEvent) {
                    closed.countDown();
                }
            }
        });
    }

    @Test
    public void chatTransportIsGreetedForwardedAndItsEndReported() throws Exception {
        // A "CHAT / 1" start line and one header line, then a blank line that ends the header
        // block, then "hello" as the body line.
        FakeTransport transport = new FakeTransport("CHAT / 1\nHost: a\n\nhello\n");
        List<String> sent = Collections.synchronizedList(new ArrayList<>());
        // A client with id 1 that records each formatted line instead of sending it, so the test
        // can see exactly what the protocol passed on.
        ProtocolClient client = new ProtocolClient() {
            public int id() {
                return 1;
            }

            public void sendFormatted(String fmt, Object... args) {
                sent.add(String.format(fmt, args));
            }
        };
        // Runnable::run makes the protocol's work run on the calling thread;
        // ProtocolConnector::new is the factory the protocol uses to link the session to the
        // client list.
        new ChatProtocol(Runnable::run, Collections.singletonList(client), bus, ProtocolConnector::new)
                .handle(transport);

        assertTrue(closed.await(10, TimeUnit.SECONDS));
        assertEquals("OK\n\n\n", transport.written());
        // The body line "hello" reaches the client exactly once, formatted as "CHAT:hello\n".
        assertEquals(Collections.singletonList("CHAT:hello\n"), sent);
        // The disconnect event must come before the close event, and each must appear only once.
        assertEquals(List.of("ChatDisconnectedEvent", "ChatSessionClosedEvent"), events);
        assertTrue(transport.closed);
    }

    @Test
    public void disconnectTellsListenersOnce() {
        FakeConnection connection = new FakeConnection();
        ChatSession session = new ChatSession(Runnable::run, bus, new FakeTransport("\n"), connection);
        session.start();
        // told[0] counts calls to the listener added before disconnecting, and told[1] counts
        // calls to the one added after it.
        int[] told = new int[2];
        session.addDisconnectListener(() -> told[0]++);

        session.disconnect();
        // A second disconnect must change nothing: the counts, the events and the single start
        // checked below stay as after the first.
        session.disconnect();
        // Nothing happens after this line, yet told[1] must be 1, so a listener added after
        // disconnecting is called during addDisconnectListener itself.
        session.addDisconnectListener(() -> told[1]++);

        assertEquals(1, connection.starts);
        assertEquals(1, told[0]);
        assertEquals(1, told[1]);
        assertTrue(session.isDisconnectRequested());
        assertEquals(List.of("ChatDisconnectedEvent", "ChatSessionClosedEvent"), events);
    }

    @Test
    public void sessionDisconnectedBeforeServingNeverStartsTheConnection() {
        FakeConnection connection = new FakeConnection();
        List<Runnable> queued = new ArrayList<>();
        // queued::add stores the serving task instead of running it, so start() only schedules the
        // work and the test decides when it runs.
        ChatSession session = new ChatSession(queued::add, bus, new FakeTransport("\n"), connection);
        session.start();
        session.disconnect();
        // The queued task runs only after disconnect, so it has to see the request and skip
        // starting the connection.
        queued.get(0).run();

        assertEquals(0, connection.starts);
        // Not even the disconnect or close events are raised for a session that never served.
        assertEquals(List.of(), events);
    }

    /** A connection that ends as soon as it is disconnected. */
    static class FakeConnection extends AbstractConnection implements ProtocolConnection {
        int starts;

        @Override
        public void start() {
            starts++;
        }

        @Override
        protected void doDisconnect() {
            notifyDisconnected();
        }
    }

    /** Lines come from fixed text; what is written is kept. */
    static class FakeTransport implements Transport {
        private final LineReader reader;
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        /**
         * Volatile so that a close made on another thread is seen by the test's assertion.
         */
        volatile boolean closed;

        FakeTransport(String input) {
            reader = new LineReader(new ByteArrayInputStream(input.getBytes(StandardCharsets.UTF_8)));
        }

        String written() {
            return out.toString(StandardCharsets.UTF_8);
        }

        public LineReader getReader() {
            return reader;
        }

        public OutputStreamWriter getWriter() {
            // Each call wraps the same buffer in a new writer, so text appears in written() only
            // once the caller has flushed it.
            return new OutputStreamWriter(out, StandardCharsets.UTF_8);
        }

        public void close() {
            closed = true;
        }

        public OutputStream getOutputStream() {
            return out;
        }

        public void setName(String name) {
        }
    }
}
