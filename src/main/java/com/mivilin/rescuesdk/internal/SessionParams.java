/*
 * Chat message carrying a session parameter string, encoded as "SESSPARAMS:<length>\n<params>".
 * Chat counts as enabled unless InitialChatState is exactly "0"; a null lookup counts as "1". Its
 * nested partial class and parsers let the router collect the body as a chunked message.
 * PartialSessionParams is nested and a PartialMessage, so the router registers an assembler for
 * it.
 */
package com.mivilin.rescuesdk.internal;

import com.annimon.stream.Optional;

import java.util.Locale;

public class SessionParams implements ChunkedMessage {

    private static final String PREFIX = "SESSPARAMS:";
    private final String params;
    private boolean chatEnabled;

    public SessionParams(String params) {
        this.params = params;
        chatEnabled = !"0".equals(Optional.ofNullable(new ParameterString(params).get("InitialChatState")).orElse("1"));
    }

    public boolean isChatEnabled() {
        return chatEnabled;
    }

    @Override
    public String encode() {
        // Example: params "a=1" encodes as "SESSPARAMS:3\na=1"; the router cuts consumed text by
        // this length.
        return String.format(Locale.US, "%s%d\n%s", PREFIX, params.length(), params);
    }

    public static class SessionParamsDecoder extends ChunkedMessageParser {

        @Override
        protected ChatMessage fromPartial(PartialMessage message) {
            return decode(message);
        }

        @Override
        protected MessageParser<PartialMessage<SessionParams>> getPartialParser() {
            return new PartialSessionParams.Parser();
        }

        /**
         * The assembled content is the whole params string; the chat flag is derived in the
         * constructor.
         */
        protected SessionParams decode(PartialMessage<SessionParams> message) {
            return new SessionParams(message.getContent());
        }
    }

    public static class PartialSessionParams extends PartialMessage<SessionParams> {

        protected PartialSessionParams(int length, String header, String content) {
            super(length, header, content);
        }

        @Override
        public MessageParser<SessionParams> getParser() {
            // The assembler uses this decoder to turn header plus collected body into a full
            // SessionParams.
            return new SessionParamsDecoder();
        }

        public static class Parser extends PartialMessageParser<SessionParams> {

            public Parser() {
                super(PREFIX);
            }

            @Override
            protected PartialMessage<SessionParams> createMessage(int length, String header, String content) {
                return new PartialSessionParams(length, header, content);
            }

            @Override
            protected int parseLength(String line) {
                // Reads the number after the prefix, e.g. "SESSPARAMS:12" gives 12; a non-numeric
                // tail throws NumberFormatException.
                return Integer.parseInt(line.substring(prefix.length()));
            }
        }
    }
}
