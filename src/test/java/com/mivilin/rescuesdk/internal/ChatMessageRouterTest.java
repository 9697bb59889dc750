package com.mivilin.rescuesdk.internal;

import static org.junit.Assert.assertEquals;

import com.mivilin.rescuesdk.api.chat.event.UrlMessageEvent;
import com.mivilin.rescuesdk.api.eventbus.EventDispatcher;
import com.mivilin.rescuesdk.api.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class ChatMessageRouterTest {

    /**
     * JUnit makes a new instance for each test, so each test starts with an empty list.
     */
    private final List<String> events = new ArrayList<>();

    /** The README example: the router below, fed a chat state line and a chunk split over two reads. */
    @Test
    public void readmeExample() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.add(new Object() {
            @Subscribe
            public void onEvent(Object event) {
                System.out.println("event: " + describe(event));
            }
        });
        dispatcher.add(recorder());
        ChatMessageRouter router = newRouter(dispatcher);

        // CHATSTATE:0 gives ChatDisconnectedEvent. SESSPARAMS:19 announces a 19-byte body, of
        // which "InitialChat" is the first 11 bytes; the next read's "State=1\n" completes it and
        // gives ChatConnectedEvent before the URL line is routed.
        router.onData("CHATSTATE:0\nSESSPARAMS:19\nInitialChat".getBytes());
        router.onData("State=1\nURL:example.com/help\n".getBytes());

        assertEquals(Arrays.asList("ChatDisconnectedEvent", "ChatConnectedEvent",
                "UrlMessageEvent http://example.com/help"), events);
    }

    /** README example, too: a router given its parsers and the handlers that send events. */
    static ChatMessageRouter newRouter(EventDispatcher dispatcher) {
        ChatServer server = new ChatServer();
        ChatMessageRouter router = new ChatMessageRouter();
        // There are only four parsers, so any other prefix, such as HELLO below, is an unknown
        // line.
        router.setParsers(Arrays.asList(
                new ChatStateMessage.Parser(),
                new SessionParams.PartialSessionParams.Parser(),
                new UrlMessage.Parser(),
                new ChatForwardMessage.Parser()));
        Map<Class<? extends ChatMessage>, MessageHandler<? extends ChatMessage>> handlers = new HashMap<>();
        handlers.put(ChatStateMessage.class, new ChatStateHandler(server, dispatcher));
        handlers.put(SessionParams.class, new SessionParamsHandler(server, dispatcher));
        handlers.put(UrlMessage.class, new UrlHandler(dispatcher));
        handlers.put(ChatForwardMessage.class, new ChatForwardHandler(dispatcher));
        router.setHandlers(handlers);
        return router;
    }

    @Test
    public void linesSplitAcrossReadsAreJoinedAndUnknownLinesDropped() {
        ChatMessageRouter router = router();
        // The CHATSTATE and CHATFORWARD lines are split mid-word across reads and still arrive
        // whole; HELLO:1 is dropped and CHATSTATE:2 yields no event.
        router.onData("CHATST".getBytes());
        router.onData("ATE:1\nCHATFORWARD:he".getBytes());
        router.onData("llo\n".getBytes());
        router.onData("HELLO:1\n".getBytes());
        router.onData("CHATSTATE:2\n".getBytes());
        router.onData("URL:https://example.com/a\n".getBytes());

        assertEquals(Arrays.asList("ChatConnectedEvent", "ChatForwardEvent hello",
                "UrlMessageEvent https://example.com/a"), events);
    }

    @Test
    public void anUnknownLineDropsOnlyItselfNotTheLinesReadWithIt() {
        ChatMessageRouter router = router();
        // HELLO is dropped, the URL is routed at once, and the unfinished CHATST waits for the
        // next read.
        router.onData("HELLO:1\nURL:a.example\nCHATST".getBytes());
        router.onData("ATE:1\n".getBytes());
        assertEquals(Arrays.asList("UrlMessageEvent http://a.example", "ChatConnectedEvent"), events);
    }

    @Test
    public void sessionParamsChunksAreAssembledBeforeTheNextLines() {
        ChatMessageRouter router = router();
        // The body arrives over three reads; no part of it is read as a line.
        router.onData("SESSPARAMS:19\n".getBytes());
        router.onData("InitialChat".getBytes());
        router.onData("State=1\nURL:a.example\n".getBytes());
        // A whole chunk in one read, chat off, followed by a line; the next read is still routed.
        router.onData("SESSPARAMS:18\nInitialChatState=0CHATFORWARD:x\n".getBytes());
        assertEquals(Arrays.asList("ChatConnectedEvent", "UrlMessageEvent http://a.example",
                "ChatForwardEvent x"), events);
        // Routing still works after that chunk: CHATSTATE:0 becomes the fourth event.
        router.onData("CHATSTATE:0\n".getBytes());
        assertEquals("ChatDisconnectedEvent", events.get(3));
    }

    private ChatMessageRouter router() {
        EventDispatcher dispatcher = new EventDispatcher();
        dispatcher.add(recorder());
        return newRouter(dispatcher);
    }

    private Object recorder() {
        return new Object() {
            @Subscribe
            public void onEvent(Object event) {
                events.add(describe(event));
            }
        };
    }

    /**
     * Adds the URL or payload to the class name, so the assertions check content as well as type.
     */
    static String describe(Object event) {
        String name = event.getClass().getSimpleName();
        if (event instanceof UrlMessageEvent) {
            return name + " " + ((UrlMessageEvent) event).getUrl();
        }
        if (event instanceof ChatForwardEvent) {
            return name + " " + ((ChatForwardEvent) event).getPayload();
        }
        return name;
    }
}
