/*
 * Reusable holder that receivePacket fills in place: the bytes go into the caller's final buffer,
 * with the length, sender and payload start offset set beside them.
 */
package com.cyletra.ale.nbapi.amon;

import java.net.InetAddress;

public class AmonPacket {
    private final byte[] buffer;
    private InetAddress address;
    private int length; // < bufferLength
    /**
     * Starts at 0, and implementations that never set it leave that value.
     */
    private int amonPayloadOffset = 0;
    
	public AmonPacket(byte[] buffer) {
		this.buffer = buffer;
	}

	public byte[] getBuffer() {
		return buffer;
	}

	public InetAddress getAddress() {
		return address;
	}

	public void setAddress(InetAddress address) {
		this.address = address;
	}

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public int getAmonPayloadOffset() {
		return amonPayloadOffset;
	}

	public void setAmonPayloadOffset(int amonPayloadOffset) {
		this.amonPayloadOffset = amonPayloadOffset;
	}

}
