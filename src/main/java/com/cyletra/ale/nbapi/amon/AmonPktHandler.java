/*
 * Netty handler that hands each UDP datagram to amonDecoder. It claims a pre-allocated
 * AmonRawMessage slot from a Reactor processor, copies the bytes after the PAPI header into the
 * slot's array, records the sender and receive time, and commits the slot. The copy, commit and
 * buffer release all run on the Netty event-loop thread.
 */
package com.cyletra.ale.nbapi.amon;

import com.cyletra.ale.nbapi.feed.util.MathUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.socket.DatagramPacket;

import java.net.InetSocketAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import reactor.core.processor.Operation;
import reactor.core.processor.Processor;
import reactor.core.processor.spec.ProcessorSpec;
import reactor.function.Supplier;

public class AmonPktHandler extends SimpleChannelInboundHandler<DatagramPacket> {
	private static final Logger LOG = LoggerFactory.getLogger(AmonPktHandler.class.getName());
    //this is used to schedule work
 	final int dataBufferSize = MathUtils.roundToPower2(256 * Runtime.getRuntime().availableProcessors());
 	
 	private final AmonDecoder amonDecoder = new AmonDecoder();
 	
 	/**
 	 * Static, so shared by every handler instance; counter cycles from 0 to 9999, and now is reset
 	 * whenever counter is 0.
 	 */
 	static long counter = 0;
 	static long now = System.currentTimeMillis();
 	private final Processor<AmonRawMessage> processor = new ProcessorSpec().dataSupplier(new Supplier<AmonRawMessage>() {
 		@Override
 		public AmonRawMessage get() {
 			return new AmonRawMessage();
 		}
 	}).consume(amonDecoder)
 			.dataBufferSize(dataBufferSize).get();

 	@Override
 	public void channelReadComplete(ChannelHandlerContext ctx) throws Exception {
         ctx.flush();
     }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
    DatagramPacket pkt = (DatagramPacket)msg;

    	Operation<AmonRawMessage> op = processor.prepare();
    	AmonRawMessage rawMsg = op.get();
    	// The slot's own array is filled and passed back to set, so no array is allocated per
    	// datagram; a 1044-byte datagram puts 1000 bytes at index 0 and leaves the rest untouched.
    	byte[] bufferCopy = rawMsg.getByteArray();
    	// skip the 44-byte PAPI header
    	pkt.content().getBytes(AmonSocketUDP.papi_hdr_len, bufferCopy, 0, pkt.content().readableBytes() - AmonSocketUDP.papi_hdr_len);
    	rawMsg.set( bufferCopy, ((InetSocketAddress)pkt.sender()).getAddress());
    	rawMsg.recvTime = System.currentTimeMillis();
    	op.commit();
    	// channelRead is overridden without calling super, so the base class never releases the
    	// datagram and it is released here.
    	pkt.content().release();

		if (counter == 0L)
			now = System.currentTimeMillis();
		counter++;
		if (counter == 10000) {
			counter = 0L;
		}
    }

    @Override
    public void channelUnregistered(ChannelHandlerContext ctx) throws Exception {
    	super.channelUnregistered(ctx);
    }

    @Override
    public void handlerAdded(ChannelHandlerContext ctx) throws Exception {
        LOG.debug("AmonPktHandler added");
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
    	System.err.println("exceptionCaught");
        cause.printStackTrace();
        ctx.close();
    }

	/**
	 * channelRead above does not delegate to the base class, so this body is not reached through
	 * it.
	 */
	@Override
	protected void channelRead0(ChannelHandlerContext arg0, DatagramPacket arg1)
			throws Exception {
	}
	public AmonDecoder getAmonDecoder() {
		return amonDecoder;
	}
}
