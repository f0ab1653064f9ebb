/*
 * Opens TCP client connections through one NIO event loop group shared by every instance, and
 * caches one channel per key. The constructor fixes the remote address and a pipeline that turns
 * inbound bytes into byte[] for the caller's handler and turns its byte[] writes back into bytes.
 * getChannel reuses a cached channel while it is open and otherwise starts a new connect, storing
 * the channel before waiting on it. The map is guarded by its own monitor.
 */
package com.melneren.easynetty.client;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.bytes.ByteArrayDecoder;
import io.netty.handler.codec.bytes.ByteArrayEncoder;

import java.util.HashMap;
import java.util.Map;

/**
 * Channel factory
 * <pre>
 *     Connects a client to host:port and keeps one open channel for each key.
 * </pre>
 */
public class ChannelFactory {
    /**所有客户端共用的事件循环*/
    private static final EventLoopGroup GROUP = new NioEventLoopGroup();

    /**
     * Configured once, so each connect() builds a fresh channel with the same address and
     * pipeline.
     */
    private final Bootstrap bootstrap;
    /**每个key的通道*/
    private final Map<String, Channel> channels = new HashMap<>();

    /**
     * construction function
     * @param client handler that ends each channel's pipeline, receiving byte[]
     * @param host   remote host address
     * @param port   remote port number
     */
    public ChannelFactory(ChannelHandler client, String host, int port) {
        this.bootstrap = new Bootstrap().group(GROUP).channel(NioSocketChannel.class).remoteAddress(host, port)
                .handler(new ChannelInitializer<Channel>() {
                    @Override
                    protected void initChannel(Channel channel) {
                        // The handler is last, so writes made through its context pass back
                        // through the encoder, and inbound data reaches it already decoded.
                        channel.pipeline().addLast(new ByteArrayDecoder(), new ByteArrayEncoder(), client);
                    }
                });
    }

    /**
     * Returns the key's open channel, connecting when it has none. The channel is kept before the
     * connect completes, so that channelActive, asking during the connect, gets the same one.
     * @param key client identity
     * @return the channel; a failed connect is thrown
     */
    public Channel getChannel(String key) {
        ChannelFuture future;
        synchronized (channels) {
            Channel channel = channels.get(key);
            // A channel whose connect is still pending is already open, so a concurrent caller
            // gets it back at once. A closed channel, after a failed connect or a peer close,
            // falls through to a new connect.
            if (channel != null && channel.isOpen()) {
                return channel;
            }
            // connect() returns at once with the channel created but not yet connected.
            future = bootstrap.connect();
            channels.put(key, future.channel());
        }
        // The wait happens outside the lock, so other keys are not held up. A failed connect is
        // rethrown here, and its closed channel stays in the map until the next call replaces it.
        return future.syncUninterruptibly().channel();
    }
}
