/*
 * One slot of the Reactor pipeline: a 64 KiB array, the sender address and a receive time.
 */
package com.cyletra.ale.nbapi.amon;

import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class AmonRawMessage {

	private byte[] buffer = new byte[65536];
	
	private InetAddress fromIp;
	
	public long recvTime = 0L;

	public byte[] getByteArray() {
		return buffer;
	}
	
	public void set(final byte[] b, final InetAddress f) {
		buffer = b;
		fromIp = f;
	}
	
	public ByteBuffer getByteBuffer(int offset) {
		// Wraps without copying, in big-endian order for AmonXdr; the limit is the array's end,
		// not the message's.
		ByteBuffer tmp = ByteBuffer.wrap(buffer, offset, buffer.length-offset);
		tmp.order(ByteOrder.BIG_ENDIAN);
		return tmp;
	}
	
	public ByteBuffer getByteBuffer() {
		return getByteBuffer(0);
	}

	public InetAddress getFromIp() {
		return fromIp;
	}
}
