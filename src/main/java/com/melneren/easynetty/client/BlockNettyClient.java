package com.melneren.easynetty.client;

import com.melneren.easycore.utils.ByteUtils;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Netty client
 * <p>Decription:</p>
 * <pre>
 *     Blocking client built on AbstractNettyClient.
 *     Sends data on connection and waits for the server's response.
 * </pre>
 */
@ChannelHandler.Sharable
public class BlockNettyClient extends AbstractNettyClient<byte[]> {
    /**等待时长，ms*/
    private int waittime;
    /**消息队列*/
    private List<String> list=Collections.synchronizedList(new ArrayList<>());
    private String data;
    private String response;
    private volatile int isWait;

    public BlockNettyClient(String key, String host, int port,String data) throws Exception {
        this(key, host, port,data, 300);
    }

    /**
     * construction function
     * @param key    make client identity
     * @param host   remote host address
     * @param port   remote port number
     * @param data   data sent on connection
     * @param waittime waittime
     * @throws Exception
     */
    public BlockNettyClient(String key, String host, int port, String data, int waittime) throws Exception {
        super(key, host, port);
        this.waittime = waittime;
        this.data=data;
    }

    /**
     * 连接成功后，向服务端发送数据
     * @param ctx ChannelHandlerContext
     * @throws Exception
     */
    @Override
    public byte[] doOnConnection(ChannelHandlerContext ctx) throws Exception{
        // Set before writing so that getResponse keeps waiting until doService stores a reply and
        // resets the flag to 0.
        isWait=1;
        write(data.getBytes());
        return null;
    }

    /**
     * receives a response to the private variable response
     * @param channel channel
     * @param msg msg
     * @return always null
     * @throws Exception
     */
    @Override
    public byte[] doService(Channel channel, byte[] msg) throws Exception {
        response = ByteUtils.bytesToHexString(msg);
        // Releases getResponse; the latest reply overwrites any earlier one.
        isWait=0;
        return null;
    }

    /**
     * Get the response message, waittime for the response
     * @return the response
     */
    public String getResponse() throws Exception{
        // Checks every waittime ms and returns only after the flag is cleared. The first check
        // comes after a full sleep, so a call takes at least waittime (300 ms by default).
        while(true){
            Thread.sleep(waittime);
            if(isWait==1){
                continue;
            }
            break;
        }
        return response;
    }

    /**
     * Only queues the message; run() sends it later.
     */
    public void doSend(String data) throws Exception{
        list.add(data);
    }

    /** starts the client, then keeps sending queued messages */
    @Override
    public void run(){
        try {
            // The queue is drained only after super.run() returns.
            super.run();
            while(true) {
                // Sends queued messages oldest first, one per pass, and sleeps waittime only when
                // the queue is empty.
                if (list.size() > 0) {
                    String message = list.get(0);
                    list.remove(0);
                    write(message.getBytes());
                }else{
                    Thread.sleep(waittime);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
