/*
 * Runs a Netty UDP listener on the given port and passes every datagram to one AmonPktHandler, the
 * same instance that getPktHandler returns. run blocks the calling thread until the bound channel
 * closes, for example when the handler's exceptionCaught closes it, and then shuts the event loop
 * down.
 */
package com.cyletra.ale.nbapi.amon;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.FixedRecvByteBufAllocator;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDatagramChannel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AmonNettyReceiver {

    private static final Logger LOG = LoggerFactory.getLogger(AmonNettyReceiver.class);
    
    private static final int RECV_BUFFER_SIZE = 65536;

    private final int amonSocket;

    AmonPktHandler pktHandler = new AmonPktHandler();

    public AmonNettyReceiver(int amonSocket) {
    	this.amonSocket = amonSocket;
    }

    public AmonPktHandler getPktHandler() {
		return pktHandler;
	}

	public void run() throws Exception {
        EventLoopGroup group = new NioEventLoopGroup();
        try {
            Bootstrap b = new Bootstrap();

            b.group(group)
             .channel(NioDatagramChannel.class)
             .option(ChannelOption.RCVBUF_ALLOCATOR, new FixedRecvByteBufAllocator(RECV_BUFFER_SIZE))
             .handler(pktHandler);

            b.bind(amonSocket).sync().channel().closeFuture().await();
        } finally {
            group.shutdownGracefully();
        }
    }

	public static void main(String[] args) throws Exception {
        AmonNettyReceiver receiver = new AmonNettyReceiver(40000);
        receiver.run();
        
        // Wait for input to shutdown.
        System.in.read();
    }
}
