package com.mivilin.rescuesdk.internal;

/**
 * Formats bytes for text lines.
 */
public final class ByteFormatting {

    private ByteFormatting() {
    }

    /**
     * Two lowercase hex digits per byte, for example {1, -1} gives "01ff". Null gives null.
     */
    public static String format(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        StringBuilder hex = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }
}
