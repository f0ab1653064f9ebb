/*
 * Runs BlockNettyClient from the command line: it starts the client on its own thread, prints the
 * reply to the initial data, queues one more message, prints the latest reply and then ends the
 * process.
 */
package com.melneren.easynetty.example;

import com.melneren.easynetty.client.BlockNettyClient;

/**
 * Example
 * <pre>
 *     Sends data to host:port, prints the reply as hex, sends one more message and prints its reply.
 *     Arguments: host port data
 * </pre>
 */
public class BlockNettyClientExample {

    public static void main(String[] args) throws Exception {
        BlockNettyClient client = new BlockNettyClient("example", args[0], Integer.parseInt(args[1]), args[2]);
        new Thread(client).start();
        System.out.println("response: " + client.getResponse());
        client.doSend("bye");
        // doSend only queues: give run() one waittime (300 ms) to send it before reading the reply
        Thread.sleep(300);
        System.out.println("response: " + client.getResponse());
        client.close();
        // Ends the JVM even though the client's non-daemon thread may still be running.
        System.exit(0);
    }
}
