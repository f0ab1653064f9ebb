/*
 * A background thread accepts the one connection, publishes its socket through a future for send()
 * and close(), and appends each read to a buffer that received() polls. The latch opens when the
 * read loop ends for any reason.
 */
package com.melneren.easynetty.client;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Test peer
 * <pre>
 *     The tests' server on 127.0.0.1 at a free port: accepts one connection, keeps what it receives
 *     and, with echo, first writes each read back.
 * </pre>
 */
class Peer implements AutoCloseable {

    /**
     * Port 0 lets the system pick a free port, with a backlog of one and on loopback only.
     */
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private final CompletableFuture<Socket> accepted = new CompletableFuture<>();
    /**
     * Synchronized, since the accept thread appends while the test thread reads.
     */
    private final StringBuffer received = new StringBuffer();
    private final CountDownLatch ended = new CountDownLatch(1);

    Peer(boolean echo) throws IOException {
        new Thread(() -> {
            try (Socket socket = server.accept()) {
                accepted.complete(socket);
                byte[] buffer = new byte[1024];
                // read gives -1 at end of stream, which ends the loop when the client closes.
                for (int n; (n = socket.getInputStream().read(buffer)) > 0; ) {
                    // The echo is written before the bytes are recorded, so once received() sees
                    // them, their echo has already been sent.
                    if (echo) {
                        socket.getOutputStream().write(buffer, 0, n);
                    }
                    received.append(new String(buffer, 0, n));
                }
            } catch (IOException ignored) {
                // the connection ended by an error or by close()
            }
            // Reached after a normal end and after an IOException alike, so awaitEnd covers both.
            ended.countDown();
        }).start();
    }

    int port() {
        return server.getLocalPort();
    }

    /** Waits for length bytes and returns all that was received. */
    String received(int length) throws InterruptedException {
        // Polls every 10 ms until length characters have arrived, and fails the test after 5
        // seconds.
        for (long deadline = System.currentTimeMillis() + 5000; received.length() < length; Thread.sleep(10)) {
            assertTrue(System.currentTimeMillis() < deadline, "timed out");
        }
        return received.toString();
    }

    void awaitEnd() throws InterruptedException {
        assertTrue(ended.await(5, TimeUnit.SECONDS));
    }

    void send(String text) throws Exception {
        // Waits up to 5 seconds for the connection and throws if none came.
        accepted.get(5, TimeUnit.SECONDS).getOutputStream().write(text.getBytes());
    }

    @Override
    public void close() throws Exception {
        // Closing the server stops a pending accept. Closing the accepted socket makes the blocked
        // read fail and ends the thread. With no connection, the get times out after 5 seconds and
        // throws.
        server.close();
        accepted.get(5, TimeUnit.SECONDS).close();
    }
}
