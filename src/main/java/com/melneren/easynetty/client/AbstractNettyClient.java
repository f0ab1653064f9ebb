/*
 * Netty handler for a client that turns each received byte array into the type argument T, hands
 * it to the subclass's doService, and sends back whatever doService returns after converting it to
 * bytes. T is resolved by reflection in the constructor, and both decoding and encoding branch on
 * that class. Outgoing bytes always go to the channel that the ChannelFactory returns for this
 * client's key. On connect, doOnConnection supplies a first message; on disconnect,
 * doCloseConnection runs.
 */
package com.melneren.easynetty.client;

import com.alibaba.fastjson.JSONObject;
import com.melneren.easycore.tool.Console;
import com.melneren.easycore.tool.Hex;
import com.melneren.easycore.utils.ByteUtils;
import com.melneren.easycore.utils.JSONUtils;
import com.melneren.easynetty.client.core.AbstractBaseNettyClient;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.util.ReferenceCountUtil;

import java.lang.reflect.ParameterizedType;
import java.util.Arrays;

public abstract class AbstractNettyClient<T> extends AbstractBaseNettyClient implements Runnable {

    protected String key;

    protected ChannelFactory factory;

    protected Class<T> tClass;

    /**
     * 初始化
     *
     * @param host 连接地址
     */
    public AbstractNettyClient(String key, String host, int port) throws Exception {
        this.key = key;
        // Resolved once here; channelRead and write compare against it by class identity, not by
        // the runtime type of each message.
        this.tClass = getTClass();
        this.factory = new ChannelFactory(this, host, port);
    }

    /**
     * 链接建立
     *
     * @param ctx ctx
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        Console.info(getClass(), key + "-> 客户端与服务端建立连接...");
        // Passing through write means a null from doOnConnection sends nothing when the connection
        // opens.
        this.write(this.doOnConnection(ctx));
    }


    /**
     * 写出数据
     *
     * @param ctx ctx
     */
    public abstract T doOnConnection(ChannelHandlerContext ctx) throws Exception;

    /**
     * 客户端关闭
     *
     * @param ctx ctx
     * @throws Exception
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        Console.info(getClass(), key + "-> 客户端与服务端连接关闭...");
        doCloseConnection(ctx);
    }


    /**
     * No-op hook; subclasses override it to react after the connection closes.
     */
    public void doCloseConnection(ChannelHandlerContext ctx) throws Exception {
    }

    /**
     * 数据读取中
     *
     * @param ctx           ctx
     * @param messageObject msg
     */
    @Override
    public void channelRead(ChannelHandlerContext ctx, Object messageObject) throws Exception {
        try {
            System.out.println("sadsada");
            // The cast expects the pipeline to deliver byte[]; any other message type throws, and
            // the catch block prints the error while finally still releases the message.
            byte[] response = (byte[]) messageObject;
            T tMess = null;
            if (response != null) {
                //判断实体类
                if (Hex.class == this.tClass) {
                    tMess = (T) Hex.newHex(ByteUtils.bytesToHexString(response));
                } else if (byte[].class == this.tClass) {
                    tMess = (T) response;
                } else if (JSONObject.class == this.tClass) {
                    tMess = (T) JSONUtils.parse(response);
                }

                // Hex, byte[], JSONObject, String and Object are converted. For any other type,
                // doService receives null.
                if (Object.class == this.tClass || String.class == this.tClass) {
                    tMess = (T) new String(response);
                }
            }
            // doService is called even when tMess stays null, and a null return means no reply is
            // written.
            this.write(doService(ctx.channel(), tMess));

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            // Runs on success and on failure; for a plain byte[] ReferenceCountUtil.release does
            // nothing, since the array is not reference counted.
            ReferenceCountUtil.release(messageObject);
        }
    }

    public abstract T doService(Channel channel, T msg) throws Exception;

    /**
     * 数据读取完成
     *
     * @param ctx ctx
     */
    @Override
    public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
        // Flushes anything still pending on this context once Netty finishes the current batch of
        // reads.
        ctx.flush();
    }

    /**
     * 按实体类型转换为字节后写出
     *
     * @param msg msg
     */
    public void write(T msg) throws Exception {
        // Null messages are dropped silently; otherwise the encoding follows tClass, so a Hex goes
        // back through hexStringToByte, while JSONObject and Object use toString() and the
        // platform default charset.
        if (msg != null) {
            System.out.println("测试 -> " + msg);
            if (Hex.class == this.tClass) {
                writeBytes(ByteUtils.hexStringToByte(((Hex) msg).getHex()));
            } else if (byte[].class == this.tClass) {
                writeBytes((byte[]) msg);
            } else if (JSONObject.class == this.tClass) {
                writeBytes(msg.toString().getBytes());
            } else if (String.class == this.tClass) {
                writeBytes(((String) msg).getBytes());
            } else if (Object.class == this.tClass) {
                writeBytes(msg.toString().getBytes());
            } else {
                writeBytes(((String) msg).getBytes());
            }
        }
    }

    public void writeBytes(byte[] bytes) throws Exception {
        // A null array is skipped; any other array is logged and then sent with writeAndFlush, so
        // it needs no later flush.
        if (bytes != null) {
            Console.info(getClass(), key + " -> " + Arrays.toString(bytes));
            factory.getChannel(key).writeAndFlush(bytes);
        }
    }

    /**
     * 异常处理
     *
     * @param ctx   ctx
     * @param cause cause
     */
    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        cause.printStackTrace();
        // Closing the context fires channelInactive, which in turn calls doCloseConnection.
        ctx.close();
    }

    public String getKey() {
        return key;
    }

    @Override
    public void run() {
        try {
            // Fetches the channel for key and discards it; failures are printed, because
            // Runnable.run cannot throw checked exceptions.
            factory.getChannel(key);
            Console.log(getClass(), key + "-> 建立一个连接");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // Closes whatever channel the factory currently holds for this key.
        factory.getChannel(key).close();
    }

    public Class<T> getTClass() {
        // The type argument is read from this class's generic superclass, so a concrete client must
        // extend a parameterized AbstractNettyClient directly.
        return (Class<T>) ((ParameterizedType) this.getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    }


}
