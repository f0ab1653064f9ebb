/*
 * Tests AbstractNettyClient through anonymous subclasses of the generic Client, each run against a
 * Peer on loopback. The trailing {} records each concrete type argument in a class signature at
 * run time, which a plain new Client<String>(...) would not. Client greets through doOnConnection,
 * records every message doService gets, returns one fixed reply and counts closes. The tests cover
 * a greeting on connect, both directions of conversion for Hex, byte[], JSONObject, String and
 * Object, direct writes, each way a connection can end, and that a refused connect or a malformed
 * message is printed while the client keeps serving.
 */
package com.melneren.easynetty.client;

import com.alibaba.fastjson.JSONObject;
import com.melneren.easycore.tool.Hex;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * A caller's own subclasses of AbstractNettyClient, one per type, against a local peer.
 */
class AbstractNettyClientTest {

    /** Sends greeting on connect, keeps what doService receives and answers reply. */
    static class Client<T> extends AbstractNettyClient<T> {
        /**
         * Written by whichever thread calls doService and read by the test thread, so the list
         * must be thread-safe.
         */
        final List<Object> served = new CopyOnWriteArrayList<>();
        /**
         * Opened once by doCloseConnection; tests wait up to 5 seconds for it.
         */
        final CountDownLatch closed = new CountDownLatch(1);
        private final T greeting;
        private final T reply;

        Client(int port, T greeting, T reply) throws Exception {
            super("test", "127.0.0.1", port);
            this.greeting = greeting;
            this.reply = reply;
        }

        @Override
        public T doOnConnection(ChannelHandlerContext ctx) {
            return greeting;
        }

        @Override
        public T doService(Channel channel, T msg) {
            // Recorded before the reply is returned, so by the time the peer holds the reply, this
            // list already holds the message.
            served.add(msg);
            return reply;
        }

        @Override
        public void doCloseConnection(ChannelHandlerContext ctx) {
            closed.countDown();
        }
    }

    @Test
    void sendsOnConnect() throws Exception {
        try (Peer peer = new Peer(false)) {
            new Client<String>(peer.port(), "hello", null) {}.run();
            assertEquals("hello", peer.received(5));
        }
    }

    /** Returns what doService got for incoming, once the peer got answer and nothing else. */
    private static Object exchange(Peer peer, Client<?> client, String incoming, String answer) throws Exception {
        client.run();
        peer.send(incoming);
        // The whole received text must equal the answer, so any greeting would fail it; callers
        // therefore pass a null greeting.
        assertEquals(answer, peer.received(answer.length()));
        return client.served.get(0);
    }

    @Test
    void convertsEachTypeBothWays() throws Exception {
        try (Peer peer = new Peer(false)) {
            // The Hex reply goes out as the bytes "ok", and the incoming "hi" reaches doService as
            // hex 6869.
            Object hex = exchange(peer, new Client<Hex>(peer.port(), null, Hex.newHex("6f6b")) {}, "hi", "ok");
            assertEquals("6869", ((Hex) hex).getHex());
        }
        try (Peer peer = new Peer(false)) {
            Object bytes = exchange(peer, new Client<byte[]>(peer.port(), null, "ok".getBytes()) {}, "hi", "ok");
            assertArrayEquals("hi".getBytes(), (byte[]) bytes);
        }
        try (Peer peer = new Peer(false)) {
            JSONObject reply = JSONObject.parseObject("{\"ok\":1}");
            Object json = exchange(peer, new Client<JSONObject>(peer.port(), null, reply) {}, "{\"n\":2}", "{\"ok\":1}");
            assertEquals(2, ((JSONObject) json).getIntValue("n"));
        }
        try (Peer peer = new Peer(false)) {
            assertEquals("hi", exchange(peer, new Client<String>(peer.port(), null, "ok") {}, "hi", "ok"));
        }
        try (Peer peer = new Peer(false)) {
            // With Object as the type, incoming bytes arrive as the String "hi", and the reply 42
            // goes out as the text "42".
            assertEquals("hi", exchange(peer, new Client<Object>(peer.port(), null, 42) {}, "hi", "42"));
        }
    }

    @Test
    void writesAtAnyTime() throws Exception {
        try (Peer peer = new Peer(false)) {
            Client<String> client = new Client<String>(peer.port(), null, null) {};
            client.run();
            // Both writes reach the peer in call order, giving "xy".
            client.write("x");
            client.writeBytes("y".getBytes());
            assertEquals("xy", peer.received(2));
        }
    }

    interface Ending {
        void end(Client<String> client, Peer peer) throws Exception;
    }

    @Test
    void eachEndingRunsDoCloseConnection() throws Exception {
        // The three endings are a client close, a peer close, and an exception fired into the
        // pipeline.
        Ending[] endings = {
                (client, peer) -> client.close(),
                (client, peer) -> peer.close(),
                (client, peer) -> client.factory.getChannel(client.getKey()).pipeline()
                        .fireExceptionCaught(new IllegalStateException("test")),
        };
        for (Ending ending : endings) {
            try (Peer peer = new Peer(false)) {
                Client<String> client = new Client<String>(peer.port(), null, null) {};
                client.run();
                ending.end(client, peer);
                // Confirms the socket really ended before checking that doCloseConnection ran.
                peer.awaitEnd();
                assertTrue(client.closed.await(5, TimeUnit.SECONDS));
            }
        }
    }

    @Test
    void failuresArePrintedAndServingGoesOn() throws Exception {
        int port;
        // Binding port 0 takes a free loopback port. Closing it at once leaves nothing listening,
        // so the connect is refused.
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        PrintStream err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Captures System.err with autoflush, so the printed failure can be searched.
        System.setErr(new PrintStream(printed, true));
        new Client<String>(port, null, null) {}.run();
        System.setErr(err);
        assertTrue(printed.toString().contains("Connection refused"));

        try (Peer peer = new Peer(false)) {
            Client<JSONObject> client = new Client<JSONObject>(peer.port(), null, JSONObject.parseObject("{}")) {};
            client.run();
            // "not json" cannot be parsed into a JSONObject; the test expects it to get no reply
            // and no doService call.
            peer.send("not json");
            // a pause, so that the two messages arrive as two reads
            Thread.sleep(300);
            peer.send("{\"n\":2}");
            // Only the reply to the second message arrives, so the received text is exactly "{}".
            assertEquals("{}", peer.received(2));
            // JSONObject equality compares contents, so a freshly parsed object matches the served
            // one.
            assertEquals(List.of(JSONObject.parseObject("{\"n\":2}")), client.served);
        }
    }
}
