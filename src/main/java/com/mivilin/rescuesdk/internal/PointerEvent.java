/*
 * Pointer input message holding a position, an action, a pointer and a click count. It can be
 * built directly, or decoded by the nested factory through the private constructor. That
 * constructor reads five ints in the order x, y, action, pointer, clickCount, so this order is the
 * layout expected in the buffer.
 */
package com.mivilin.rescuesdk.internal;

public class PointerEvent implements ProtocolMessage {

    private int x;
    private int y;
    private int action;
    private int pointer;
    private int clickCount;

    public PointerEvent(int x, int y, int action, int pointer, int clickCount) {
        this.x = x;
        this.y = y;
        this.action = action;
        this.pointer = pointer;
        this.clickCount = clickCount;
    }

    private PointerEvent(MessageReader buffer) {
        x = buffer.readInt();
        y = buffer.readInt();
        action = buffer.readInt();
        pointer = buffer.readInt();
        clickCount = buffer.readInt();
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getAction() {
        return action;
    }

    public int getPointer() {
        return pointer;
    }

    public int getClickCount() {
        return clickCount;
    }

    public static class PointerEventFactory implements MessageDecoder {
        @Override
        public ProtocolMessage decode(MessageReader buffer) {
            return create(buffer);
        }

        public PointerEvent create(MessageReader buffer) {
            return new PointerEvent(buffer);
        }

    }
}
