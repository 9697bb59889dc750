/*
 * Wraps a Socket and passes stream access and close straight to it, keeping a label that toString
 * puts before the socket's own text.
 */
package com.mivilin.rescuesdk.internal;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

/**
 * A TCP socket with a name, which toString shows.
 */
public class NetworkSocket {
    private final Socket socket;
    /**
     * Starts empty, so before setName the text is a space followed by the socket.
     */
    private String name = "";

    public NetworkSocket(Socket socket) {
        this.socket = socket;
    }

    public InputStream getInputStream() throws IOException {
        return socket.getInputStream();
    }

    public OutputStream getOutputStream() throws IOException {
        return socket.getOutputStream();
    }

    public void close() throws IOException {
        socket.close();
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name + " " + socket;
    }
}
