/*
 * Tests BlockNettyClient, started as a Runnable on a daemon thread, against a Peer that echoes
 * when a test reads replies. The tests cover sending the initial data, hex replies, the order of
 * queued messages, queueing from the test thread while the worker sends, and close.
 */
package com.melneren.easynetty.client;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * BlockNettyClient against an echoing peer, started as a caller starts it.
 */
class BlockNettyClientTest {

    private static BlockNettyClient start(BlockNettyClient client) {
        Thread thread = new Thread(client);
        // Daemon, so a run() that never returns cannot keep the test JVM alive.
        thread.setDaemon(true);
        thread.start();
        return client;
    }

    @Test
    void sendsDataOnConnectAndReturnsReplyAsHex() throws Exception {
        try (Peer peer = new Peer(true)) {
            BlockNettyClient client = start(new BlockNettyClient("block", "127.0.0.1", peer.port(), "hi"));
            assertEquals("hi", peer.received(2));
            // The peer echoes "hi", which getResponse gives as hex 6869.
            assertEquals("6869", client.getResponse());
        }
    }

    @Test
    void sendsQueuedMessagesOldestFirst() throws Exception {
        try (Peer peer = new Peer(true)) {
            BlockNettyClient client = start(new BlockNettyClient("block", "127.0.0.1", peer.port(), "a", 100));
            // queued before the connect: the data still goes first
            client.doSend("b");
            client.doSend("c");
            assertEquals("abc", peer.received(3));
            // the replies to b and c may come in one read: the latest reply ends with c
            assertTrue(client.getResponse().endsWith("63"));
        }
    }

    @Test
    void queuesMessagesFromAnotherThreadWithoutLoss() throws Exception {
        try (Peer peer = new Peer(false)) {
            BlockNettyClient client = start(new BlockNettyClient("block", "127.0.0.1", peer.port(), "a", 1));
            // Waits for the initial "a", so the connection is up before queueing starts.
            peer.received(1);
            for (int i = 0; i < 20000; i++) {
                client.doSend("b");
                if (i % 100 == 0) {
                    // goes on queueing while the worker drains
                    Thread.sleep(1);
                }
            }
            // All 20001 bytes must arrive in order within the peer's 5-second poll.
            assertEquals("a" + "b".repeat(20000), peer.received(20001));
        }
    }

    @Test
    void closeEndsConnection() throws Exception {
        try (Peer peer = new Peer(true)) {
            BlockNettyClient client = start(new BlockNettyClient("block", "127.0.0.1", peer.port(), "hi"));
            peer.received(2);
            client.close();
            // Fails unless the peer's read loop ends within 5 seconds.
            peer.awaitEnd();
        }
    }
}
