package com.mivilin.rescuesdk.internal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Reads UTF-8 lines ended by "\n" or "\r\n". It reads byte by byte, so nothing past the returned
 * line is taken from the stream.
 */
public class LineReader {
    private final InputStream in;

    public LineReader(InputStream in) {
        this.in = in;
    }

    /**
     * Returns the next line without its terminator, or null at the end of the stream. A last line
     * without a terminator is returned as it is.
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            line.write(b);
        }
        if (b == -1 && line.size() == 0) {
            return null;
        }
        String text = new String(line.toByteArray(), StandardCharsets.UTF_8);
        return text.endsWith("\r") ? text.substring(0, text.length() - 1) : text;
    }
}
