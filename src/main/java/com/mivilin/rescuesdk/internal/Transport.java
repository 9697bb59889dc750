/*
 * Bidirectional link used by sessions: a line reader for input, a writer and raw stream for
 * output, close, and a name setter.
 */
package com.mivilin.rescuesdk.internal;

import java.io.OutputStream;
import java.io.OutputStreamWriter;

public interface Transport {
    LineReader getReader();

    OutputStreamWriter getWriter();

    void close();

    OutputStream getOutputStream();

    void setName(String name);
}
