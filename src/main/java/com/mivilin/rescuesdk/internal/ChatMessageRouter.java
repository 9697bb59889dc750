/*
 * Splits a chat byte stream into newline-terminated messages, tries each parser in order, and
 * routes a parsed message to the handler registered for its exact class. Text waits in pending
 * until a newline arrives. When a partial message's handler starts an assembler, the following
 * data feeds that assembler first until its declared length is met. The finished message is
 * dispatched through the same handler map, and the leftover bytes rejoin normal parsing.
 * setHandlers also adds handlers for the nested partial classes of chunked message types.
 */
package com.mivilin.rescuesdk.internal;

import com.annimon.stream.Stream;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

public class ChatMessageRouter {
    private Logger logger = Loggers.getLogger(getClass());
    private List<MessageParser<? extends ChatMessage>> parsers = new ArrayList<>();
    /**
     * Lookup is by exact runtime class, so a subclass of a registered type finds no handler.
     */
    private LinkedHashMap<Class<? extends ChatMessage>, MessageHandler<? extends ChatMessage>> handlers = new LinkedHashMap<>();
    private String pending = "";
    /**
     * Set only while the body of a chunked message is being collected; null otherwise.
     */
    private ChatMessageAssembler<? extends ChatMessage> assembler;

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    public void setParsers(List<MessageParser<? extends ChatMessage>> parsers) {
        this.parsers = parsers;
    }

    public void setHandlers(Map<Class<? extends ChatMessage>, MessageHandler<? extends ChatMessage>> handlers) {
        // Replaces any earlier handlers; entries are copied, so later changes to the caller's map
        // have no effect here.
        this.handlers = new LinkedHashMap<>();
        this.handlers.putAll(handlers);
        registerNestedAssemblers(handlers);
    }

    /**
     * For each ChunkedMessage key, every nested PartialMessage class gets an AssemblerHandler. For
     * example, SessionParams yields PartialSessionParams. These are added last, so they replace a
     * handler given for the same class.
     */
    private void registerNestedAssemblers(Map<Class<? extends ChatMessage>, MessageHandler<? extends ChatMessage>> map) {
        Map<Class<? extends ChatMessage>, MessageHandler<? extends ChatMessage>> assemblers = new HashMap<>();
        Stream.of(map)
                .map(Map.Entry::getKey)
                .filter(ChunkedMessage.class::isAssignableFrom)
                .map(Class::getDeclaredClasses)
                .flatMap(Stream::of)
                .filter(PartialMessage.class::isAssignableFrom)
                .forEach(c -> putAssembler(assemblers, c));
        this.handlers.putAll(assemblers);
    }

    private void putAssembler(Map map, Class type) {
        map.put(type, new AssemblerHandler<>());
    }

    public void onData(byte[] data) {
        // While an assembler is active it takes bytes first, and only what it returns is parsed.
        if (assembler != null) {
            data = resolveData(data);
        }
        processData(data);
    }

    private byte[] resolveData(byte[] data) {
        // If the assembler completed during earlier parsing, its remainder is taken and the new
        // data is kept whole. Otherwise the data goes to the assembler. Example: 5 bytes still
        // needed and "abcdefg\nX" arrives: "abcde" completes it, and "fg\nX" is returned for
        // parsing.
        byte[] assembled;
        if (assembler.isComplete()) {
            assembled = takeAssembled();
        } else {
            assembler.appendBytes(data);
            // The assembler took all of the data, so only its remainder, if any, is left to parse.
            data = new byte[0];
            if (assembler.isComplete()) {
                assembled = takeAssembled();
            } else {
                assembled = null;
            }
        }
        // Bytes past the message's end, then any data not given to the assembler, go to parsing
        return assembled != null ? (new String(assembled) + new String(data)).getBytes() : data;
    }

    private void processData(byte[] data) {
        String dataStr = new String(data);
        // Only the new chunk is checked for a newline; a chunk without one is just buffered.
        boolean hasLF = hasLineBreak(dataStr);
        pending += dataStr;
        if (hasLF) {
            boolean hasLineBreak;
            do {
                // Each pass removes one message or one line. The loop stops when pending is empty
                // or holds no newline, leaving a partial line for the next call.
                pending = consumeMessages(pending);
                hasLineBreak = hasLineBreak(pending);
            } while (pending.length() > 0 && hasLineBreak);
        }
    }

    private boolean hasLineBreak(String dataStr) {
        return dataStr.indexOf('\n') != -1;
    }

    /**
     * The first parser returning a message decides the cut, which is the length of that message's
     * encode(). So encode must reproduce the consumed text exactly. If no parser matches, the
     * first line is dropped.
     */
    private String consumeMessages(String buffer) {
        // Default cut, kept when no parser matches or a matched encode is longer than the buffer.
        String updatedBuffer = buffer.substring(buffer.indexOf('\n') + 1);
        boolean handled = false;
        for (MessageParser<? extends ChatMessage> parser : parsers) {
            ChatMessage message = parser.parse(buffer);
            if (message == null) {
                continue;
            }
            String prefix = message.encode();
            // A later parser that also parses overwrites this cut. Example: "TRAFFIC:1:2\nREST"
            // parsed into a message whose encode is 12 chars leaves "REST".
            if (buffer.length() >= prefix.length()) {
                updatedBuffer = buffer.substring(prefix.length());
            }
            handled = dispatchMessage(message);
            if (handled) {
                break;
            }
        }
        if (!handled) {
            // The text is still cut even when unhandled, so the loop always progresses.
            logger.warn("Unhandled chat message: {}", pending);
        }
        return updatedBuffer;
    }

    /**
     * The bytes past the finished message become the data to parse, and clearing the assembler
     * sends the next onData straight to parsing.
     */
    private byte[] takeAssembled() {
        byte[] assembled = assembler.remainderBytes();
        clearAssembler();
        return assembled;
    }

    private void clearAssembler() {
        this.assembler = null;
    }

    private boolean dispatchMessage(ChatMessage message) {
        Class<? extends ChatMessage> type = message.getClass();
        MessageHandler handler = handlers.get(type);
        if (handler != null) {
            handler.handleMessage(message);
            return true;
        }
        return false;
    }

    /**
     * Registered for partial message classes; each partial message starts a fresh assembler,
     * replacing any current one. The full message is dispatched through dispatchMessage, so its
     * class needs its own handler entry.
     */
    class AssemblerHandler<U extends ChatMessage> implements MessageHandler {

        @Override
        public void handleMessage(ChatMessage message) {
            startWith((PartialMessage<U>) message);
        }

        public void startWith(PartialMessage<U> message) {
            ChatMessageAssembler assembler = new ChatMessageAssembler<>(msg -> dispatchMessage(msg));
            // Set before setMessage, so if the first content already completes the message, the
            // router still holds this assembler and takes its remainder on the next onData.
            setAssembler(assembler);
            assembler.setMessage(message);
        }

        private void setAssembler(ChatMessageAssembler<? extends ChatMessage> assembler) {
            ChatMessageRouter.this.assembler = assembler;
        }
    }
}
