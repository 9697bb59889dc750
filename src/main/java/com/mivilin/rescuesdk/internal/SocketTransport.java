/*
 * Transport over a NetworkSocket: a line reader on its input, its raw output stream, and writers
 * built on that output. close shuts the output, then the socket.
 */
package com.mivilin.rescuesdk.internal;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class SocketTransport implements Transport {
    private final LineReader reader;
    private final OutputStream out;
    private final NetworkSocket socket;

    public SocketTransport(NetworkSocket socket) throws IOException {
        this.reader = new LineReader(socket.getInputStream());
        this.out = socket.getOutputStream();
        this.socket = socket;
    }

    @Override
    public LineReader getReader() {
        return reader;
    }

    @Override
    public OutputStreamWriter getWriter() {
        // Each call wraps the stream in a new default-charset writer that buffers, so callers must
        // flush.
        return new OutputStreamWriter(out);
    }

    @Override
    public OutputStream getOutputStream() {
        return out;
    }

    @Override
    public void close() {
        // A failure here is swallowed so the socket is still closed.
        try {
            out.close();
        } catch (IOException e) {
            // Ignore if closing failed.
        }
        try {
            socket.close();
        } catch (IOException e) {
            // Ignore for the sake of closing
        }
    }

    @Override
    public void setName(String name) {
        socket.setName(name);
    }
}
