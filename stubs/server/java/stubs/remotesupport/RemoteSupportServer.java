/*
 * Stands in for the SDK's remote-support service, which checks the developer (licence) key and
 * the PIN code before a technician may see the camera. It listens on 127.0.0.1 only and speaks the
 * session's line protocol: it reads "KEY <developer key>" and "PIN <pin code>", then answers
 * "REFUSED ..." and closes, for every key: like a licence server without the licence, it accepts
 * none.
 */
package stubs.remotesupport;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;

public class RemoteSupportServer {

    public static final int DEFAULT_PORT = 18750;

    private static final AtomicInteger refused = new AtomicInteger();
    private static ServerSocket serverSocket;

    /**
     * Starts listening on the port (0 picks a free one) and returns the port bound.
     */
    public static synchronized int start(int port) throws IOException {
        stop();
        final ServerSocket server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        serverSocket = server;
        Thread acceptor = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    new Thread(() -> refuse(client), "remote-support-client").start();
                } catch (IOException e) {
                    // Closed by stop().
                }
            }
        }, "remote-support-server");
        acceptor.setDaemon(true);
        acceptor.start();
        return server.getLocalPort();
    }

    public static synchronized void stop() throws IOException {
        if (serverSocket != null) {
            serverSocket.close();
            serverSocket = null;
        }
    }

    /**
     * How many sessions were refused since the class loaded, so a test can tell it was reached.
     */
    public static int refusedCount() {
        return refused.get();
    }

    // Reads the key and PIN lines, then refuses the key whatever it is.
    private static void refuse(Socket client) {
        try (Socket socket = client) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            String key = in.readLine();
            String pin = in.readLine();
            System.out.println("remote-support stand-in: refused " + (key == null ? "no key" : "the developer key")
                    + (pin == null ? "" : " (PIN given)"));
            refused.incrementAndGet();
            Writer out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
            out.write("REFUSED developer key not licensed\n");
            out.flush();
        } catch (IOException e) {
            // The client went away; nothing to answer.
        }
    }

    public static void main(String[] args) throws IOException, InterruptedException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
        System.out.println("remote-support stand-in listening on 127.0.0.1:" + port);
        // The server threads are daemons: wait here until the process is stopped.
        Thread.currentThread().join();
    }
}
