package com.melneren.easynetty.client.core;

import io.netty.channel.ChannelInboundHandlerAdapter;

/**
 * Netty client base
 * <pre>
 *     The inbound handler that each client is: AbstractNettyClient overrides its channel events.
 * </pre>
 */
public abstract class AbstractBaseNettyClient extends ChannelInboundHandlerAdapter {
}
