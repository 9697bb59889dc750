/*
 * Round-trips a text message through its encoder, MessageReader and its factory, and compares the
 * exact encoded bytes of a two-int resolution message and of eight payload-less messages. It also
 * feeds hand-built payloads to several factories to pin the order in which they read fields. The
 * message helper builds those payloads with MessageWriter under one fixed type code, which these
 * factory checks do not look at.
 */
package com.mivilin.rescuesdk.internal;

import static java.lang.Float.floatToIntBits;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

/** Binary messages: [int32 type][int32 payload length][payload], big-endian, through writer and reader. */
public class MessageReaderTest {

    @Test
    public void textMessageRoundTrips() {
        // Non-ASCII text makes the length header count UTF-8 bytes, not chars: this string has 7
        // chars but 11 bytes (ü and ß take 2 each, ✓ takes 3).
        TextMessage text = new TextMessage("Gr\u00fc\u00dfe \u2713");
        byte[] bytes = text.encode();
        MessageReader reader = new MessageReader(bytes);

        assertEquals(MessageTypes.TYPE_320, reader.getType());
        assertEquals("Gr\u00fc\u00dfe \u2713".getBytes(StandardCharsets.UTF_8).length, reader.getDataLength());
        // The encoded size is exactly the header plus the payload, so nothing is padded or added
        // at the end.
        assertEquals(MessageWriter.HEADER_SIZE + reader.getDataLength(), bytes.length);
        assertEquals(text, new TextMessage.TextMessageFactory().decode(reader));
    }

    @Test
    public void encodersWriteTheHeaderAndPayloadBigEndian() {
        // Trace: type 0x144, then length 8 for two ints, then 640 = 0x280 and 480 = 0x1E0, each as
        // four big-endian bytes.
        assertArrayEquals(new byte[]{0, 0, 1, 0x44, 0, 0, 0, 8, 0, 0, 2, (byte) 0x80, 0, 0, 1, (byte) 0xE0},
                new ResolutionMessage(640, 480).encode());

        EncodableMessage[] empties = {new EmptyMessage133(), new EmptyMessage134(), new EmptyMessage136(),
                new EmptyMessage137(), new EmptyMessage138(), new EmptyMessage139(), new EmptyMessage140(),
                new EmptyMessage144()};
        int[] types = {133, 134, 136, 137, 138, 139, 140, 144};
        for (int i = 0; i < empties.length; i++) {
            // Each of these messages is only the header with length 0; the type fits in the low
            // byte, and (byte) 144 keeps its bit pattern even though it is negative as a signed
            // byte.
            assertArrayEquals(new byte[]{0, 0, 0, (byte) types[i], 0, 0, 0, 0}, empties[i].encode());
        }
    }

    @Test
    public void decodersReadTheirFieldsInOrder() {
        PositionMessage position = new PositionMessage.PositionMessageFactory()
                .create(message(7, floatToIntBits(1.5f), floatToIntBits(-2.25f)));
        assertEquals(7, position.getValue());
        assertEquals(1.5f, position.getX(), 0f);
        assertEquals(-2.25f, position.getY(), 0f);

        PointerEvent pointer = new PointerEvent.PointerEventFactory().create(message(10, 20, 1, 2, 3));
        assertArrayEquals(new int[]{10, 20, 1, 2, 3}, new int[]{pointer.getX(), pointer.getY(),
                pointer.getAction(), pointer.getPointer(), pointer.getClickCount()});

        ViewTransform t = new TransformMessage.TransformMessageFactory().create(message(4,
                floatToIntBits(2f), floatToIntBits(90f), floatToIntBits(3f), floatToIntBits(4f),
                floatToIntBits(5f), floatToIntBits(6f))).getTransform();
        assertEquals(4, t.resolution);
        assertArrayEquals(new float[]{2f, 90f, 3f, 4f, 5f, 6f}, new float[]{t.scale, t.rotation,
                t.viewOriginX, t.viewOriginY, t.sourceOriginX, t.sourceOriginY}, 0f);

        // A negative value checks that the sign survives the big-endian write and read.
        assertEquals(-5, new IntValueMessage.IntValueMessageFactory().create(message(-5)).getValue());
    }

    private static MessageReader message(int... payload) {
        // Four bytes per int gives the payload length written into the header.
        MessageWriter writer = new MessageWriter(MessageTypes.TYPE_301, 4 * payload.length);
        writer.writeInts(payload);
        return new MessageReader(writer.toByteArray());
    }
}
